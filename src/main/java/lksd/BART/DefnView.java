/*
 * Builds a scrollable panel from one definition record passed as a newline-separated string. The
 * first line becomes a centred heading after "Strong's number ", and lines two to seven each
 * become a labelled horizontal row. A row is added only if its line exists and is non-empty.
 * Labels use the theme text colour. Body text uses the colour of the main view's text style paint
 * at index 2, and only the "Original Word" body gets the interface font or its fallback typeface.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class DefnView extends ScrollView {

	int viewWidth = 0;
	int viewHeight = 0;
	
	/**
	 * Both sizes are applied as density-independent pixels; the heading is drawn four units larger
	 * than label and body text.
	 */
	int hdgTextSize = 24;
	int textSize = 20;

	public DefnView(Context context, String defn, int iViewWidth, int iViewHeight) {
		super(context);
		viewWidth = iViewWidth;
		viewHeight = iViewHeight;
		
		setVerticalScrollBarEnabled(true);
		setScrollContainer(true);

		// Used for the heading and every body field. Its weight of 100 against the label's weight
		// of 1 gives the body far more of a row's spare width than the label gets.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100F);
		// Shared by every horizontal row, so all rows are sized the same way.
		LinearLayout.LayoutParams paramsRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1F);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		
		LinearLayout defnLayout = new LinearLayout(context);
		defnLayout.setPadding(10, 10, 10, 10);
		defnLayout.setBackgroundColor(Theme.colorBackground);
        defnLayout.setOrientation(LinearLayout.VERTICAL);
        defnLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        // The style paint is copied into a new TextPaint, and only its colour is read from the
        // copy.
        TextPaint orginalTextPaint = new TextPaint(BART.mainView.textStyle.getPaint(2));
        int color = orginalTextPaint.getColor();

        // The string is split on "\n" and each "\r" is then stripped, so CRLF input works:
        // "H1\r\nword\r\n" gives ["H1", "word"]. Java's split drops trailing empty strings, so
        // missing trailing fields just shorten the array, which the length checks below handle.
        String[] defnsData = defn.split("\n");
        for (int i = 0;  i < defnsData.length; i++) {
        	defnsData[i] = defnsData[i].replaceAll("\r", "");
        }
        
        TextView hdgText = new TextView(context);
		hdgText.setLayoutParams(params);
		hdgText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		hdgText.setBackgroundColor(Theme.colorBackground);
		hdgText.setTextColor(Theme.colorText);
		hdgText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hdgTextSize);
		// The array is empty only when defn holds nothing but newlines, such as "\n\n"; the
		// heading is then just the prefix. An empty defn splits to [""] and takes the same path.
		hdgText.setText("Strong's number "+(defnsData.length > 0 ? defnsData[0] : ""));
		defnLayout.addView(hdgText);
		
		LinearLayout ll;
		TextView txtLabel;
		TextView txtBody;
		
		// Every field row follows this pattern. A blank line skips only its own row, and later
		// fields keep their fixed index, so index 5 is always shown as "Short Definition".
		if (defnsData.length > 1 && ! "".equals(defnsData[1])) {
			ll = new LinearLayout(context);
			ll.setBackgroundColor(Theme.colorBackground);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(paramsRow);

			txtLabel = new TextView(context);
			txtLabel.setBackgroundColor(Theme.colorBackground);
			txtLabel.setTextColor(Theme.colorText);
			txtLabel.setText("Original Word: ");
			txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			txtLabel.setGravity(Gravity.LEFT);
			ll.addView(txtLabel, labelParams);

			txtBody = new TextView(context);
			txtBody.setLayoutParams(params);
			txtBody.setGravity(Gravity.LEFT);
			// The interface font is loaded before the version's font file is checked. If that file
			// is missing, the typeface of style paint 0 is used instead.
			BART.mainView.loadInterfaceFont();
			if (BART.mainView.version.interfaceFont != null && BART.mainView.version.interfaceFont.exists()) {
				txtBody.setTypeface(Typeface.createFromFile(BART.mainView.version.interfaceFont));
			} else {
				txtBody.setTypeface(BART.mainView.textStyle.getPaint(0).getTypeface());
			}
			txtBody.setBackgroundColor(Theme.colorBackground);
			txtBody.setTextColor(color);
			txtBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			txtBody.setText(defnsData[1]);
			ll.addView(txtBody);
			defnLayout.addView(ll);
		}

		if (defnsData.length > 2 && ! "".equals(defnsData[2])) {
			ll = new LinearLayout(context);
			ll.setBackgroundColor(Theme.colorBackground);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(paramsRow);
			
			txtLabel = new TextView(context);
			txtLabel.setLayoutParams(labelParams);
			txtLabel.setGravity(Gravity.LEFT);
			txtLabel.setBackgroundColor(Theme.colorBackground);
			txtLabel.setTextColor(Theme.colorText);
			txtLabel.setText("Part of Speech: ");
			txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			ll.addView(txtLabel);
			
			txtBody = new TextView(context);
			txtBody.setLayoutParams(params);
			txtBody.setGravity(Gravity.LEFT);
			txtBody.setBackgroundColor(Theme.colorBackground);
			txtBody.setTextColor(color);
			txtBody.setText(defnsData[2]);
			txtBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			ll.addView(txtBody);
			defnLayout.addView(ll);
		}
		
		if (defnsData.length > 3 && ! "".equals(defnsData[3])) {
			ll = new LinearLayout(context);
			ll.setBackgroundColor(Theme.colorBackground);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(paramsRow);
			
			txtLabel = new TextView(context);
			txtLabel.setLayoutParams(labelParams);
			txtLabel.setGravity(Gravity.LEFT);
			txtLabel.setBackgroundColor(Theme.colorBackground);
			txtLabel.setTextColor(Theme.colorText);
			txtLabel.setText("Transliteration: ");
			txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			ll.addView(txtLabel);
			
			txtBody = new TextView(context);
			txtBody.setLayoutParams(params);
			txtBody.setGravity(Gravity.LEFT);
			txtBody.setBackgroundColor(Theme.colorBackground);
			txtBody.setTextColor(color);
			txtBody.setText(defnsData[3]);
			txtBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			ll.addView(txtBody);
			defnLayout.addView(ll);
		}
		
		if (defnsData.length > 4 && ! "".equals(defnsData[4])) {
			ll = new LinearLayout(context);
			ll.setBackgroundColor(Theme.colorBackground);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(paramsRow);
			
			txtLabel = new TextView(context);
			txtLabel.setLayoutParams(labelParams);
			txtLabel.setGravity(Gravity.LEFT);
			txtLabel.setBackgroundColor(Theme.colorBackground);
			txtLabel.setTextColor(Theme.colorText);
			txtLabel.setText("Phonetic Spelling: ");
			txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			ll.addView(txtLabel);
			
			txtBody = new TextView(context);
			txtBody.setLayoutParams(params);
			txtBody.setGravity(Gravity.LEFT);
			txtBody.setBackgroundColor(Theme.colorBackground);
			txtBody.setTextColor(color);
			txtBody.setText(defnsData[4]);
			txtBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			ll.addView(txtBody);
			defnLayout.addView(ll);
		}
		
		if (defnsData.length > 5 && ! "".equals(defnsData[5])) {
			ll = new LinearLayout(context);
			ll.setBackgroundColor(Theme.colorBackground);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(paramsRow);
			
			txtLabel = new TextView(context);
			txtLabel.setLayoutParams(labelParams);
			txtLabel.setGravity(Gravity.LEFT);
			txtLabel.setBackgroundColor(Theme.colorBackground);
			txtLabel.setTextColor(Theme.colorText);
			txtLabel.setText("Short Definition: ");
			txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			ll.addView(txtLabel);
			
			txtBody = new TextView(context);
			txtBody.setLayoutParams(params);
			txtBody.setGravity(Gravity.LEFT);
			txtBody.setBackgroundColor(Theme.colorBackground);
			txtBody.setTextColor(color);
			txtBody.setText(defnsData[5]);
			txtBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			ll.addView(txtBody);
			defnLayout.addView(ll);
		}

		if (defnsData.length > 6 && ! "".equals(defnsData[6])) {
			ll = new LinearLayout(context);
			ll.setBackgroundColor(Theme.colorBackground);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(paramsRow);
			
			txtLabel = new TextView(context);
			txtLabel.setLayoutParams(labelParams);
			txtLabel.setGravity(Gravity.LEFT);
			txtLabel.setBackgroundColor(Theme.colorBackground);
			txtLabel.setTextColor(Theme.colorText);
			txtLabel.setText("Definition: ");
			txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			ll.addView(txtLabel);

			txtBody = new TextView(context);
			txtBody.setLayoutParams(params);
			txtBody.setGravity(Gravity.LEFT);
			txtBody.setBackgroundColor(Theme.colorBackground);
			txtBody.setTextColor(color);
			txtBody.setText(defnsData[6]);
			txtBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			ll.addView(txtBody);
			defnLayout.addView(ll);
		}
		
		// The single vertical layout becomes the ScrollView's only child, which is what lets long
		// definitions scroll.
		addView(defnLayout);
	}
}
