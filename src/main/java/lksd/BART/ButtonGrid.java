package lksd.BART;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * The layout the picker screens share with GetVerseView: a title over scrollable rows of buttons,
 * each in a black holder 2 pixels larger so it shows as a border. Rows are height/9 high in
 * landscape and height/16 in portrait.
 */
class ButtonGrid {

	/** Called with the index of the label whose button was tapped. */
	interface OnPick {
		void pick(int inx);
	}

	private Context context;
	private boolean bRTL;
	final int width, rowHeight;
	final boolean bLandscape;
	/** The vertical layout the rows go in. */
	final LinearLayout topSel;

	ButtonGrid(Context context, boolean bRTL) {
		this.context = context;
		this.bRTL = bRTL;
		Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		int height = display.getHeight();
		bLandscape = (width > height);
		rowHeight = bLandscape ? height/9 : height/16;

		topSel = new LinearLayout(context);
		topSel.setBackgroundColor(Theme.colorBackground);
		topSel.setOrientation(LinearLayout.VERTICAL);
		topSel.setLayoutParams(
				new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
		topSel.setGravity(bRTL ? Gravity.RIGHT : Gravity.TOP);
	}

	/**
	 * Right to left as in GetVerseView: the pane's version is right to left, native book names are
	 * shown and refBook has the upper-cased first book name as a key.
	 */
	static boolean isRTL(MainView mainView)
	{
		return mainView.version.bRTL && BART.bDisplayEnglishBookNames==false &&
				mainView.version.refBook.get(mainView.version.book[0].toUpperCase())!=null;
	}

	/**
	 * Adds rows of colCnt buttons, one per label; a tap passes the label's index to onPick. With
	 * bPad a short row is padded so its buttons line up, as in GetVerseView.
	 */
	void addRows(List<String> labels, int colCnt, boolean bPad, OnPick onPick)
	{
		int colWidth = width/colCnt;
		int colIdx;
		int inx = 0;

		//rows loop
		while (inx < labels.size())
		{
			LinearLayout btnLayout = new LinearLayout(context);
			btnLayout.setOrientation(LinearLayout.HORIZONTAL);
			btnLayout.setMinimumHeight(rowHeight);
			btnLayout.setLayoutParams(
					new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			btnLayout.setGravity(Gravity.TOP);
			btnLayout.setBackgroundColor(Theme.colorBackground);
			// cols loop
			for (colIdx = 0; inx < labels.size() && colIdx < colCnt; inx++, colIdx++)
			{
				final int j = inx;
				addToRow(btnLayout, button(labels.get(inx), colWidth, v -> onPick.pick(j)));
			}
			if (bPad && colIdx < colCnt)
			{
				int wd = (colCnt - colIdx)*(colWidth+2);
				LinearLayout bdlayout = new LinearLayout(context);
				bdlayout.setBackgroundColor(Color.BLACK);
				bdlayout.setLayoutParams(
						new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				bdlayout.setMinimumWidth(wd);

				Button btn = new Button(context);
				btn.setText("");
				btn.setTextColor(Theme.colorText);
				btn.setBackgroundColor(Theme.colorBackground);
				btn.setWidth(wd-2);
				btn.setMinHeight(rowHeight+2);
				btn.setPadding(0, 0, 0, 0);
				bdlayout.addView(btn);
				// put end, empties on the left if words are RTL
				addToRow(btnLayout, bdlayout);
			}
			topSel.addView(btnLayout);
		} //rows loop
	}

	/** Inserting at index 0 puts the first button on the right. */
	private void addToRow(LinearLayout btnLayout, View v)
	{
		if (bRTL)
			btnLayout.addView(v,0);
		else
			btnLayout.addView(v);
	}

	/** A button btnWidth wide in its black holder, with listener as its click listener. */
	LinearLayout button(String label, int btnWidth, View.OnClickListener listener)
	{
		LinearLayout bdlayout = new LinearLayout(context);
		bdlayout.setBackgroundColor(Color.BLACK);
		bdlayout.setLayoutParams(
				new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		// The black holder is 2 pixels larger than the button, so it shows as a border.
		bdlayout.setMinimumHeight(rowHeight+2);
		bdlayout.setMinimumWidth(btnWidth+2);

		Button btn = new Button(context);
		btn.setText(label);
		btn.setTextSize(16);
		btn.setBackgroundColor(Color.rgb(255,255, 204));
		btn.setTextColor(Color.BLACK);
		btn.setWidth(btnWidth);
		btn.setMinWidth(btnWidth);
		btn.setMinHeight(rowHeight);
		btn.setPadding(0, 0, 0, 0);
		bdlayout.addView(btn);
		btn.setOnClickListener(listener);
		return bdlayout;
	}

	/** Puts the title over the scrollable rows and makes them the activity's content. */
	void show(String titleText)
	{
		TextView title = new TextView(context);
		title.setGravity(bRTL ? Gravity.RIGHT : Gravity.LEFT);
		title.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		title.setTextColor(Theme.colorTitleBarText);
		title.setText(titleText);
		title.setWidth(width);
		title.setLayoutParams(
				new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout LL = new LinearLayout(context);
		LL.setOrientation(LinearLayout.VERTICAL);
		ScrollView sv = new ScrollView(context);
		sv.addView(topSel);
		sv.setBackgroundColor(Theme.colorBackground);
		LL.addView(title);
		LL.addView(sv);
		LL.setBackgroundColor(Theme.colorBackground);

		BART.BARTActivity.setContentView(LL);
	}
}
