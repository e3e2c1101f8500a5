package lksd.BART;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Content of the footnote popup: the text of one footnote (or cross-reference) of a word, drawn
 * with the title paint of the active pane's version.
 */
public class FootnoteView extends ScrollView {

	int viewWidth = 0;
	int viewHeight = 0;

	/**
	 * footnoteInx counts the word's footnote groups from 0, in the order their markers are drawn.
	 * A group is the run of heading words of title type 16 or 17 that starts at a new line and
	 * ends at the next new line or separator.
	 */
	public FootnoteView(Context context, Word footnoteWord, int footnoteInx, int iViewWidth, int iViewHeight) {
		super(context);
		viewWidth = iViewWidth;
		viewHeight = iViewHeight;

		setVerticalScrollBarEnabled(true);
		setScrollContainer(true);

		// The same pane as FootnoteActivity, so the words are read with that pane's version.
		MainView mainView = (BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower : BART.mainView;
		Version version = mainView.version;

		String text = "";
		int titleType = 16;
		if (footnoteWord != null && footnoteWord.hdrWords != null) {
			int group = -1;
			boolean bInGroup = false;
			for (HeadingWord hw : footnoteWord.hdrWords) {
				if (hw == null)
					continue;
				// The separator ends a footnote group and is not a word of it.
				if (hw.wordInx == 0xFFFF) {
					bInGroup = false;
					continue;
				}
				if (hw.bNewLine) {
					bInGroup = (hw.titleType == 16 || hw.titleType == 17);
					if (bInGroup)
						group++;
				}
				if (!bInGroup || group != footnoteInx)
					continue;
				titleType = hw.titleType;
				// Direction marks and formatting markers are not shown.
				if (hw.directionMark != 0 || hw.word == null || hw.word.startsWith("\\"))
					continue;
				text += ("".equals(text) ? "" : " ") + hw.getFullHeadingWord(version);
			}
		}

		Paint paint = mainView.textStyle.getTitlePaint(titleType);

		LinearLayout fnLayout = new LinearLayout(context);
		fnLayout.setPadding(10, 10, 10, 10);
		fnLayout.setBackgroundColor(Theme.colorBackground);
		fnLayout.setOrientation(LinearLayout.VERTICAL);
		fnLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		TextView txtBody = new TextView(context);
		txtBody.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100F));
		txtBody.setGravity(version.bRTL ? Gravity.RIGHT : Gravity.LEFT);
		// Glyph versions hold only glyph codes in their font, so their text uses the interface
		// font when there is one, as DefnView does.
		if (version.bDisplayGlyphs)
			mainView.loadInterfaceFont();
		if (version.bDisplayGlyphs && version.interfaceFont != null && version.interfaceFont.exists()) {
			txtBody.setTypeface(Typeface.createFromFile(version.interfaceFont));
		} else {
			txtBody.setTypeface(paint.getTypeface());
		}
		txtBody.setBackgroundColor(Theme.colorBackground);
		txtBody.setTextColor(paint.getColor());
		txtBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
		txtBody.setText(text);
		fnLayout.addView(txtBody);

		// A ScrollView takes a single direct child; FootnoteActivity puts its click listener on it.
		addView(fnLayout);
	}
}
