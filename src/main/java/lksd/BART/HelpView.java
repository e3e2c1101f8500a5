package lksd.BART;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

/**
 * Shows the help text from the "help.txt" asset in a scrolling view, built in the constructor
 * and made the activity's content.
 */
public class HelpView extends View {

	public HelpView(Context context) {
		super(context);
		setFocusable(true);

		Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		//Title
		TextView title = new TextView(context);
		title.setGravity(Gravity.LEFT);
		title.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		title.setTextColor(Theme.colorTitleBarText);
		title.setText(" " + BART.appName + " Help");
		title.setWidth(width);
		title.setLayoutParams(
				new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView text = new TextView(context);
		text.setTextColor(Theme.colorText);
		text.setBackgroundColor(Theme.colorBackground);
		text.setTextSize(16);
		text.setPadding(10, 10, 10, 10);
		text.setText(readHelp());

		//Put the title and the scrollable text together
		LinearLayout LL = new LinearLayout(context);
		LL.setOrientation(LinearLayout.VERTICAL);
		ScrollView sv = new ScrollView(context);
		sv.addView(text);
		sv.setBackgroundColor(Theme.colorBackground);
		LL.addView(title);
		LL.addView(sv);
		LL.setBackgroundColor(Theme.colorBackground);

		BART.BARTActivity.setContentView(LL);
	}

	/**
	 * The whole help asset as one string (UTF-8); after an IOException, what was read so far.
	 */
	private String readHelp() {
		StringBuilder help = new StringBuilder();
		try {
			InputStream inst = BART.assets.open("help.txt");
			BufferedReader buf = new BufferedReader(new InputStreamReader(inst, "UTF-8"));
			String line;
			while ((line = buf.readLine()) != null)
				help.append(line).append("\n");
			inst.close();
		} catch (IOException e) {
			BART.debug(HelpView.class.getName(), "IOException: " + e, Level.SEVERE);
		}
		return help.toString();
	}
}
