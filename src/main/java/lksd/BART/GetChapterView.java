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

/**
 * Builds a grid of chapter buttons for the pane's current book (curBookStr) and makes it the
 * activity's content in the constructor; choosing a chapter opens the verse picker (GetVerseView).
 */
public class GetChapterView extends View {

	private MainView mainView;

	public GetChapterView(Context context) {
		super(context);
		int colCnt,rowHeight;
		setFocusable(true);

		Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		boolean bLandscape = (width > height);

		// Same grid as GetVerseView: landscape 10 columns, portrait 5.
		if (bLandscape ){
			colCnt=10; rowHeight=height/9;
		} else {
			colCnt=5; rowHeight=height/16;
		}

		int colWidth=width/colCnt;

		// The lower pane is used only when the layout is split and the last touch was not on the
		// main pane.
		if (BART.bSplitLayout == true && BART.bLastTouchedMain == false)
			mainView = BART.mainViewLower;
		else
			mainView = BART.mainView;

		//Right to left orientation, as in GetVerseView
		boolean bRTL = false;
		if (
				(	mainView.version.bRTL && BART.bDisplayEnglishBookNames==false &&
						mainView.version.refBook.get(mainView.version.book[0].toUpperCase())!=null)
		)
			bRTL = true;

		// Number of chapters: the gap between this book's first chapter index and the next
		// book's, from BARTData for HEB and GNT as in GetVerseView.
		int nbrChapters;
		if (mainView.version.version.equals("HEB") || mainView.version.version.equals("GNT"))
		{
			int bookNbrAbsolute = BARTData.getAbsBookNameInx(mainView.curBookStr);
			nbrChapters = BARTData.absBookToChap[bookNbrAbsolute+1] - BARTData.absBookToChap[bookNbrAbsolute];
		}
		else {
			// getBookNbr is 1-based, hence the minus one.
			int bookNbr = mainView.version.getBookNbr(mainView.curBookStr) - 1;
			nbrChapters = mainView.version.bookToChap[bookNbr+1] - mainView.version.bookToChap[bookNbr];
		}

		LinearLayout topSel = new LinearLayout(context);
		topSel.setBackgroundColor(Theme.colorBackground);
		topSel.setOrientation(LinearLayout.VERTICAL);
		topSel.setLayoutParams(
				new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
		topSel.setGravity(Gravity.TOP);
		if (bRTL)
			topSel.setGravity(Gravity.RIGHT);

		//Title
		TextView title = new TextView(context);
		if (bRTL)
			title.setGravity(Gravity.RIGHT);
		else
			title.setGravity(Gravity.LEFT);
		title.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		title.setTextColor(Theme.colorTitleBarText);
		title.setText(BARTData.getLongBookName(mainView.curBookStr) + " - Select Chapter");
		title.setWidth(width);
		title.setLayoutParams(
				new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout btnLayout;
		int wd, colIdx, startOffset;
		int ch = 1;

		//rows loop
		while (ch <= nbrChapters)
		{
			btnLayout = new LinearLayout(context);
			btnLayout.setOrientation(LinearLayout.HORIZONTAL);
			btnLayout.setMinimumHeight(rowHeight);
			btnLayout.setLayoutParams(
					new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			btnLayout.setGravity(Gravity.TOP);
			btnLayout.setBackgroundColor(Theme.colorBackground);
			// cols loop
			for (colIdx = 0; ch <= nbrChapters && colIdx < colCnt; ch++, colIdx++)
			{
				LinearLayout bdlayout = new LinearLayout(context);
				bdlayout.setBackgroundColor(Color.BLACK);
				bdlayout.setLayoutParams(
						new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				// The black holder is 2 pixels larger than the button, so it shows as a border.
				bdlayout.setMinimumHeight(rowHeight+2);
				bdlayout.setMinimumWidth(colWidth+2);

				Button btn = new Button(context);
				btn.setText(mainView.getCVNumber(ch, 0));
				btn.setTextSize(16);
				btn.setBackgroundColor(Color.rgb(255,255, 204));
				btn.setTextColor(Color.BLACK);
				btn.setWidth(colWidth);
				btn.setMinWidth(colWidth);
				btn.setMinHeight(rowHeight);
				btn.setPadding(0, 0, 0, 0);
				bdlayout.addView(btn);
				// Inserting at index 0 puts the first chapter on the right.
				if (bRTL)
					btnLayout.addView(bdlayout,0);
				else
					btnLayout.addView(bdlayout);

				final int j = ch;
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View btn)
					{
						click(j);
					}
				});
			}
			startOffset=0;
			// A short row is padded so its buttons line up, as in GetVerseView.
			if(colIdx < colCnt)
			{
				startOffset = colCnt - colIdx;
				LinearLayout bdlayout = new LinearLayout(context);
				bdlayout.setBackgroundColor(Color.BLACK);
				bdlayout.setLayoutParams(
						new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				wd=startOffset*(colWidth+2);
				bdlayout.setMinimumWidth(wd);

				Button btn = new Button(this.getContext());
				btn.setText("");
				btn.setTextColor(Theme.colorText);
				btn.setBackgroundColor(Theme.colorBackground);
				btn.setWidth(wd-2);
				btn.setMinHeight(rowHeight+2);
				btn.setPadding(0, 0, 0, 0);

				bdlayout.addView(btn);
				// put end, empties on the left if words are RTL
				if (bRTL)
					btnLayout.addView(bdlayout,0);
				else
					btnLayout.addView(bdlayout);
			}
			topSel.addView(btnLayout);
		} //rows loop

		//Put the title and the scrollable button rows together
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

	/**
	 * Sets the pane's chapter and moves on to the verse picker, which reads curBookStr and
	 * curChap.
	 */
	public void click(int ch)
	{
		mainView.curChap = ch;
		BART.BARTActivity.currView = new GetVerseView(BART.BARTActivity);
		BART.BARTActivity.currentView = 3;
	}
}
