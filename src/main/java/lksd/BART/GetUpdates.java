/*
 * Checks a host for downloadable updates and builds the list of entries the user can install or
 * update. It runs as an AsyncTask. onPreExecute shows a progress dialog unless bJustUpdates is
 * set. doInBackground downloads an index file, retrying the connection up to five times, and saves
 * it locally. It then compares each index line with the matching local "<name>Version.txt" file
 * and fills BART.BARTActivity.versionUpdName and versionInfo. onPostExecute shows an alert for any
 * non-null result, or otherwise records the check time and opens UpdateListActivity or the
 * tutorial. The background thread shares progressMsg, mProgressDialog and bCancelCheckWord with
 * the UI-thread callbacks, and bJustUpdates must be set before execute().
 */
package lksd.BART;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Random;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The String parameter to doInBackground is not read; the Integer progress value drives the dialog
 * bar; a null String result means success and any other value is an error text to show.
 */
public
class GetUpdates extends AsyncTask<String, Integer, String> {
    /**
     * The dialog exists only when onPreExecute ran with bJustUpdates false. It becomes null on
     * cancel or when show() throws, so every use checks for null first.
     */
    ProgressDialog mProgressDialog;
    /**
     * This value is replaced in doInBackground, first with the .php name and then with the .txt
     * name, and error messages report whichever is current.
     */
    String fileName = "BARTIndex" + BART.appName + ".php";
    /**
     * Written by the background thread before each publishProgress and read by onProgressUpdate on
     * the UI thread, so the dialog text follows the current stage.
     */
    String progressMsg = "";
    /**
     * msg holds the list text for the index line being parsed, and resultMsg holds the message
     * returned when the download fails.
     */
    String msg,resultMsg;
    static TextView title;
    /**
     * Counts the entries added to the two update lists; onPostExecute copies it to the activity.
     */
    int nbrMenuItems = 0;
    /**
     * When true, no dialog is shown, entries that are not installed or already up to date are left
     * out, and an empty result shows the tutorial instead of the update list.
     */
    boolean bJustUpdates = false;
    /**
     * Set by the dialog's cancel listener and checked only inside the download copy loop, so
     * cancelling during parsing has no effect.
     */
    boolean bCancelCheckWord = false;

    public GetUpdates(){
    }

    @Override
    protected String doInBackground(String... arg){
        BART.debug("GetUpdates ","Starting background task", Level.INFO);
        File root = BART.root;
        progressMsg = "Downloading " + (BART.bBookApp?"book":"version") + " info...";

        // download the file, exit if fails
        try {
            // For example, appName "X" with bAllVersions true requests "XIndexFull.php", which is
            // saved locally as "XIndexFull.txt".
            fileName = BART.BARTActivity.appName + "Index" + (BART.BARTActivity.bAllVersions?"Full":"") + ".php";
            Random rn = new Random();
            // The random number goes in the query as r, so consecutive requests use different
            // URLs.
            int r = rn.nextInt(1000000);
            String fileUrl;
            if (BART.bUpdateAllExistingVersions){
                // Arrays.toString gives "[A, B]"; stripping the first and last characters and the
                // spaces gives "A,B". The comma before additionalVersions is added only when both
                // parts are non-empty, so {"A","B"} with "C" sends "?av=A,B,C&r=…".
                fileUrl = BART.BARTActivity.appUrl + fileName +
                        ("".equals(BART.additionalVersions) && "".equals(BART.versionName) ? "" : "?av=" +
                        (Arrays.toString(BART.versionName).replaceAll("(^.|.$)", "").replaceAll(" ","") + ("".equals(BART.additionalVersions)||BART.versionName.length == 0?"":",") + BART.additionalVersions.replaceAll(" ",""))) +
                        "&r=" + r;
            } else {
                // Without bUpdateAllExistingVersions, only additionalVersions goes in the av
                // parameter and installed versions are not sent.
                fileUrl = BART.BARTActivity.appUrl + fileName +
                        ("".equals(BART.additionalVersions) && "".equals(BART.versionName) ? "" : "?av=" + BART.additionalVersions.replaceAll(" ", "")) +
                        "&r=" + r;
            }
            fileName = fileName.replace(".php", ".txt") ;
            File file = new File(root,fileName);  // create file locally
            // Removes the copy from any earlier run, so the parse below reads only what this
            // download writes.
            if (file.exists()) file.delete();


            BART.debug("GetUpdates ","Requesting resource list from host", Level.INFO);
            URL url = new URL(fileUrl);
            URLConnection conection = url.openConnection();
            conection.setReadTimeout(5000);
            // Each attempt is limited to 5 seconds to connect and 5 seconds per read stall.
            conection.setConnectTimeout(5000);

            // try up to five times to open the URL stream, rethrow the exception of the last attempt
            int attempt = 1;
            InputStream input = null;
            // The first attempt uses the connection opened above, and later attempts open a fresh
            // one. The fifth failure is rethrown to the outer catch, which turns it into
            // resultMsg.
            while (attempt <= 5) {
                progressMsg = "Connecting to host..." + (attempt > 1 ? " attempt " + attempt : "");
                publishProgress(0);
                try {
                    if (attempt > 1) {
                        conection = url.openConnection();
                        conection.setReadTimeout(5000);
                        conection.setConnectTimeout(5000);
                    }
                    conection.connect();
                    BART.debug("GetUpdates ", "Downloading resource list from host", Level.INFO);
                    input = new BufferedInputStream(conection.getInputStream());
                    break;
                } catch (Exception e) {
                    BART.debug("Failed open stream of file " + fileName + " " + (e.getMessage() == null ? "" : e.getMessage()));
                    if (attempt < 5) {
                        attempt++;
                        continue;
                    }
                    throw e;
                }
            }
            OutputStream output = null;
            long total = 0;
            try {
                output = new FileOutputStream(new File(root, fileName));
                // The bar maximum is 100, but only 0 is published during the download, so the bar
                // does not advance here.
                if (mProgressDialog!=null) mProgressDialog.setMax(100);
                publishProgress(0);
                byte data[] = new byte[1024];
                int count;

                while ((count = input.read(data)) != -1) {
                    // Returning a non-null string makes onPostExecute show it as a failure alert.
                    // The finally block still closes both streams, but the partly written file
                    // stays on disk.
                    if (bCancelCheckWord) return "Cancelled download";
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
            } finally {
                // The nested finally closes the input stream even if closing the output throws.
                try {
                    if (output != null) output.close();
                } finally {
                    input.close();
                }
            }

            BART.debug("GetUpdates","Downloaded updates len="+total, Level.INFO);
        } catch (Exception ErrMsg) {
            String errStr = ErrMsg.getMessage();
            if (errStr == null) errStr = "";
            BART.debug("Couldn't download " + (BART.bBookApp?"book":"version") + " index file " + fileName + " - " + errStr);
            resultMsg = "Couldn't download update index.\nCheck your internet connection.";
            return resultMsg;
        }

        progressMsg = "Comparing " + (BART.bBookApp?"books":"versions") + "...";

        // open the resource list file, parse it and save the results in the update lists
        File file = new File(root,fileName);  // open file locally
        String line;
        String versionName;
        String versionFileName;
        InputStream is = null;
        BufferedReader buf;

        // Groups: 1 is a three-character name, 2 to 6 are year/month/day hour:minute, 7 is the
        // size in bytes, 8 is an optional " a.b.c" minimum app version that keeps its leading
        // space, and 9 is optional trailing text.
        Pattern indexLinePattern = Pattern.compile("^(...) ([0-9][0-9][0-9][0-9])/([0-9][0-9]*)/([0-9][0-9]*) ([0-9][0-9]*):([0-9][0-9]*) ([0-9]*)( [0-9]+\\.[0-9]+\\.[0-9]+)?(\\ .*)?$");
        // The leading space is needed because group 8 of the index pattern includes it.
        Pattern appVerPattern = Pattern.compile("^ ([0-9]+)\\.([0-9]+)\\.([0-9]+)$");

        // If the download left no file, control falls through to the "Couldn't find file" result
        // at the end.
        if (file.exists()) {

            int lineCount = 0;
            try {
                BART.debug("GetUpdates", "Opening resource list file", Level.INFO);
                if (mProgressDialog!=null) mProgressDialog.setMax(100);
                publishProgress(0);
                is = new FileInputStream(file);
                buf = new BufferedReader(new InputStreamReader(is));
                // Both lists are cleared before parsing, so they hold only this run's entries, in
                // index-file order.
                BART.BARTActivity.versionUpdName.clear();
                BART.BARTActivity.versionInfo.clear();

                while ((line = buf.readLine()) != null) {

                    // parse the line in the original file index
                    String verFileLine = line;
                    Matcher matcherNew = indexLinePattern.matcher(verFileLine);
                    // Lines that do not fit the pattern are logged and skipped; they add no list
                    // entry.
                    if (!matcherNew.find()) {
                        BART.debug("Error: Failure to find match in lineNew");
                        continue;
                    }
                    versionName = matcherNew.group(1);
                    int mYear = Integer.parseInt(matcherNew.group(2));
                    int mMonth = Integer.parseInt(matcherNew.group(3));
                    int mDay = Integer.parseInt(matcherNew.group(4));
                    int mHour = Integer.parseInt(matcherNew.group(5));
                    int mMinute = Integer.parseInt(matcherNew.group(6));
                    int mSize = Integer.parseInt(matcherNew.group(7));
                    String appVersionMin = matcherNew.group(8);
                    String versionFileLineExtra = matcherNew.group(9);
                    if (versionFileLineExtra != null) versionFileLineExtra = versionFileLineExtra.trim();
                    String mSizeStr = "";
                    // The thresholds are strict. For example, 123456789 bytes gives 117.73…, cut
                    // to "117." and then to "117 Mb"; 1572864 gives "1.5 Mb"; exactly 1048576
                    // falls to the Kb branch as "1024 Kb".
                    if (mSize > 1024 * 1024) {
                        mSizeStr = mSize / 1024.0f / 1024.0f + "";
                        if (mSizeStr.length() > 4) {
                            mSizeStr = mSizeStr.substring(0, 4);
                            if (".".equals(mSizeStr.substring(3))) mSizeStr = mSizeStr.substring(0, 3);
                        }
                        mSizeStr += " Mb";
                    } else if (mSize > 1024) {
                        mSizeStr = mSize / 1024.0f + "";
                        if (mSizeStr.length() > 4) {
                            mSizeStr = mSizeStr.substring(0, 4);
                            if (".".equals(mSizeStr.substring(3))) mSizeStr = mSizeStr.substring(0, 3);
                        }
                        mSizeStr += " Kb";
                    } else {
                        mSizeStr = mSize + " bytes";
                    }

                    BART.debug("Checking for new version of " + versionName);

                    // open the original version file information
                    versionFileName = versionName + "Version.txt";
                    // Progress counts parsed lines against a maximum of 100, so indexes with more
                    // than 100 lines fill the bar early.
                    publishProgress(++lineCount);
                    File verFile = new File(BART.BARTActivity.getVersionFolder(versionFileName), versionFileName);
                    String verFileLineOld = "";
                    // Zero values stand for "not installed": mYearOld of 0 later selects the
                    // "install" wording and the bJustUpdates exclusion.
                    int mYearOld = 0;
                    int mMonthOld = 0;
                    int mDayOld = 0;
                    int mHourOld = 0;
                    int mMinuteOld = 0;

                    if (verFile.exists()) {
                        // read the one line for each version - that lines contains the installation date and time
                        try (InputStream isOld = new FileInputStream(verFile)) {
                            isOld.available();
                            BufferedReader bufOld = new BufferedReader(new InputStreamReader(isOld));
                            // Only the first matching line of the local file is used. Reusing line
                            // is harmless because the outer loop reads its next line afresh.
                            while ((line = bufOld.readLine()) != null) {
                                Matcher matcherOld = indexLinePattern.matcher(line);
                                if (matcherOld.find()) {
                                    verFileLineOld = matcherOld.group(1);
                                    mYearOld = Integer.parseInt(matcherOld.group(2));
                                    mMonthOld = Integer.parseInt(matcherOld.group(3));
                                    mDayOld = Integer.parseInt(matcherOld.group(4));
                                    mHourOld = Integer.parseInt(matcherOld.group(5));
                                    mMinuteOld = Integer.parseInt(matcherOld.group(6));
                                    int mSizeOld = Integer.parseInt(matcherOld.group(7));
                                    String appVersionMinOld = matcherOld.group(8);
                                    String versionFileLineOldExtra = matcherOld.group(9);
                                    if (versionFileLineOldExtra != null)
                                        versionFileLineOldExtra = versionFileLineOldExtra.trim();
                                    break;
                                } else {
                                    System.out.printf("Error: Failure to find match in %s\n", line);
                                }
                            }
                        } catch (IOException e) {
                            BART.debug("getUpdates doInBackground", "IOException: in reading file " + versionFileName + " - " + e.getMessage(), Level.WARNING);
                        }
                    } else {
                        BART.debug("getUpdates doInBackground", "Couldn't find file " + versionFileName, Level.INFO);
                    }

                    boolean okToLoad = true;
                    // An entry with no minimum app version is always loadable.
                    if (appVersionMin != null) {
                        Matcher appVerMatch = appVerPattern.matcher(appVersionMin);
                        if (appVerMatch.find()) {
                            // For example, app version name "2.5", code 41 and minimum " 2.3.40"
                            // passes, since 2 equals 2, 5 ≥ 3 and 41 ≥ 40.
                            int appVerMin = Integer.parseInt(appVerMatch.group(1));
                            int appVerSub = Integer.parseInt(appVerMatch.group(2));
                            int appVerPoint = Integer.parseInt(appVerMatch.group(3));
                            String[] currAppVerArray = BART.appVersionName.split("\\.");
                            // The first two parts of the minimum are checked against the app's
                            // version name in order, and the third against the app's version code.
                            // Both checks must pass. A minimum that doesn't fit appVerPattern leaves
                            // the entry loadable.
                            if ((Integer.parseInt(currAppVerArray[0]) > appVerMin ||
                                    (Integer.parseInt(currAppVerArray[0]) == appVerMin &&
                                    Integer.parseInt(currAppVerArray[1]) >= appVerSub)) &&
                                    BART.appVersionCode >= appVerPoint) {
                                okToLoad = true;
                            } else {
                                okToLoad = false;
                            }
                        }
                    }

                    msg = "";
                    if (okToLoad) {
                        // An entry counts as new or changed when the local line names a different
                        // entry or any date or time field differs; the size is not compared.
                        if (!verFileLineOld.startsWith(versionName) || mYear != mYearOld || mMonth != mMonthOld || mDay != mDayOld || mHour != mHourOld || mMinute != mMinuteOld) {
                            BART.debug("New version of " + versionName + " available.\nFile size " + mSize);
                            // The "APP" entry is listed only when BART.updateFromWeb is set, and
                            // it is never listed as up to date.
                            if ("APP".equals(versionName)){
                                if (BART.updateFromWeb) {
                                    msg = BART.appName + " App update available\n(" + mSizeStr + ")";
                                } else {
                                    msg = "";
                                }
                            } else {
                                // In updates-only mode an entry with no local version file is
                                // skipped, so only installed entries appear.
                                if (bJustUpdates && 0 == mYearOld) {
                                    // don't include if it's a new version when just looking for version updates
                                    msg = "";
                                } else {
                                    msg = versionName + (versionFileLineExtra != null ? " - " + versionFileLineExtra + "\n\t" : " ") + (0 == mYearOld ? "install" : "update") + " (" + mSizeStr + ")";
                                }
                            }
                        } else {
                            BART.debug("No new version of " + versionName + " available");
                            if ("APP".equals(versionName)){
                                msg = "";
                            } else {
                                if (bJustUpdates) {
                                    msg = "";
                                } else {
                                    msg = versionName + (versionFileLineExtra != null ? " - " + versionFileLineExtra + "\n\t" : " ") + "up to date";
                                }
                            }
                        }
                    } else {
                        BART.debug("Version " + versionName + " not supported by app version");
                        // Unsupported entries are listed even in updates-only mode. appVersionMin
                        // keeps its leading space, so the text reads "requires app version 1.2.3".
                        msg = versionName + (versionFileLineExtra != null ? " - " + versionFileLineExtra + "\n\t" : " ") + "requires app version" + appVersionMin;
                    }
                    // An empty msg means "don't list". Both lists are appended together, so their
                    // indexes stay aligned.
                    if (!"".equals(msg)) {
                        BART.BARTActivity.versionUpdName.add(versionName);
                        BART.BARTActivity.versionInfo.add(msg);
                        nbrMenuItems++;
                    }

                }
                is.close();
                // The downloaded index is deleted only after a full parse; null tells
                // onPostExecute the lists are ready.
                file.delete();
                return null;
            } catch (IOException e) {
                BART.debug("getUpdates doInBackground", "IOException: in reading file " + fileName + " - " + e.getMessage(), Level.WARNING);
                return "IOException: in reading file " + fileName + " - " + e.getMessage();
            } finally {
                // Closes the stream on the IOException path as well; a failure while closing is
                // ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        BART.debug("getUpdates doInBackground", "Couldn't find file " + fileName, Level.WARNING);
        return "Couldn't find file " + fileName;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog exists before the first
        // publishProgress.
        super.onPreExecute();
        BART.debug("GetUpdates ","onPreExecute", Level.INFO);
         if (!bJustUpdates) {
             title = new TextView(BART.BARTActivity);
             // A custom white title view replaces the dialog's default title.
             title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
             title.setGravity(Gravity.LEFT); // Align to the left
             title.setBackgroundColor(Color.WHITE); // Background color
             title.setTextColor(Color.BLACK);
             title.setText("Connecting to host...");

             mProgressDialog = new ProgressDialog(BART.BARTActivity);
             mProgressDialog.setIndeterminate(false);
             mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
             mProgressDialog.setCustomTitle(title);
             mProgressDialog.setMessage("Connecting to host...");
             mProgressDialog.setCancelable(true);
             bCancelCheckWord = false;
             // Cancelling nulls mProgressDialog, so later progress updates and onPostExecute skip
             // it. It then sets bCancelCheckWord through runOnUiThread, so the copy loop stops at
             // its next read.
             mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface arg0) {
                     mProgressDialog = null;
                     BART.BARTActivity.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             bCancelCheckWord = true;
                         }
                     });
                 }
             });
             // If show() throws, the task continues without a dialog, just as in updates-only
             // mode.
             try {
                 mProgressDialog.show();
             }catch (Throwable e){
                 mProgressDialog = null;
             }
         } else {
             mProgressDialog = null;
         }
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (mProgressDialog!=null) {
            mProgressDialog.setProgress(progress[0]);
            mProgressDialog.setMessage(progressMsg);
        }
    }
    @Override
    protected void onPostExecute(String result) {
        BART.debug("GetUpdates ","onPostExecute", Level.INFO);
        // A failure to dismiss is ignored, so the result handling below still runs.
        if (mProgressDialog!=null){
            try {
                mProgressDialog.dismiss();
            } catch (Throwable e){}
        }
        // Every non-null result, including a cancelled download, is reported as a failed update.
        if (result != null) {
            BART.alert("Download Update Failed", result);
        } else {

                // These assignments run immediately, while the rest is posted to run later on the
                // UI thread.
                BART.BARTActivity.nbrMenuItems = nbrMenuItems;
                BART.contextMenu = 0;
                BART.BARTActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The check time is saved as epoch milliseconds in string form, and
                        // WriteOptions is called to store it.
                        BART.lastUpdateDate = System.currentTimeMillis() + "";
                        BART.WriteOptions();
                        // In updates-only mode an empty list shows the first-run tutorial;
                        // otherwise the list activity starts, and its result returns to the
                        // activity with request code 2.
                        if (bJustUpdates && BART.BARTActivity.versionUpdName.size() <= 0){
                            BART.BARTActivity.displayTutorialIfFirstTime();
                        } else {
                            Intent intent = new Intent(BART.BARTActivity, UpdateListActivity.class);
                            BART.BARTActivity.startActivityForResult(intent, 2);
                        }
                    }
                });
        }
    }
    /**
     * Posts a short toast near the top of the screen; because it goes through runOnUiThread, it
     * can be called from the background thread.
     */
    private void msg(final String x){
        BART.BARTActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(BART.BARTActivity, x, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, -30, 50);
                toast.show();
            }
        });
    }

}
