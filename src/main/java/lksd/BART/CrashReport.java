package lksd.BART;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Run on the UI thread when the last run did not end cleanly: tells the user so and offers to
 * send the last run's log file (<root>/<app_name>LastLog.txt, kept at the start) through
 * Android's share intent. Declining does nothing.
 */
public class CrashReport {

	public static void doCrashReport() {
		try {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BART.BARTActivity);
			alertBuilder.setTitle("Crash Report");
			alertBuilder.setMessage("The last run of " + BART.appName + " did not end cleanly. Would you like to send the log file?");
			alertBuilder.setPositiveButton(Strings.getString("Yes"), (di, which) -> {
				di.dismiss();
				sendLog();
			});
			alertBuilder.setNegativeButton("No", (di, which) -> di.dismiss());
			AlertDialog alertDialog = alertBuilder.create();
			alertDialog.show();
			BART.setDialogButtonLayout(alertDialog);
		} catch (Exception e) {
			BART.debug(CrashReport.class.getName() + " doCrashReport", "Exception: " + e, Level.SEVERE);
		}
	}

	/**
	 * Offers the log's text to any app that takes ACTION_SEND (mail, messaging ...). The text is
	 * sent rather than the file, so no file Uri leaves the app.
	 */
	static void sendLog() {
		File logFile = new File(BART.root + "/" + BART.appName + "LastLog.txt");
		StringBuilder log = new StringBuilder();
		try {
			BufferedReader buf = new BufferedReader(new FileReader(logFile));
			String line;
			while ((line = buf.readLine()) != null)
				log.append(line).append("\n");
			buf.close();
		} catch (IOException e) {
			BART.debug(CrashReport.class.getName() + " sendLog", "IOException: " + e, Level.SEVERE);
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, BART.appName + "Log.txt");
		sendIntent.putExtra(Intent.EXTRA_TEXT, log.toString());
		BART.BARTActivity.startActivity(Intent.createChooser(sendIntent, "Send Log File"));
	}
}
