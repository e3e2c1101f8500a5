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

import java.util.ArrayList;

/**
 * Builds a grid of book buttons for the active pane's version and makes it the activity's content
 * in the constructor; choosing a book opens the chapter picker (GetChapterView).
 */
public class GetBookView extends View {

	private MainView mainView;

	public GetBookView(Context context) {
		super(context);
		int colCnt,rowHeight;
		setFocusable(true);

		Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		boolean bLandscape = (width > height);

		// Book names are long, so landscape gets 4 columns and portrait 2.
		if (bLandscape ){
			colCnt=4; rowHeight=height/9;
		} else {
			colCnt=2; rowHeight=height/16;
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

		// HEB and GNT take their chapters from BARTData and switch to each other in tryGoToRef,
		// so they offer all canonical books. Other versions offer their books that have chapters.
		ArrayList<String> books = new ArrayList<String>();
		if (mainView.version.version.equals("HEB") || mainView.version.version.equals("GNT"))
		{
			for (int b = 0; b < BARTData.bookNor.length; b++)
				books.add(BARTData.bookNor[b]);
		}
		else {
			for (int b = 0; b < mainView.version.nbrBooks; b++)
				if (mainView.version.bookToChap[b+1] > mainView.version.bookToChap[b])
					books.add(mainView.version.book[b]);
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
		title.setText(mainView.version.version + " - Select Book");
		title.setWidth(width);
		title.setLayoutParams(
				new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout btnLayout;
		int colIdx;
		int b = 0;

		//rows loop
		while (b < books.size())
		{
			btnLayout = new LinearLayout(context);
			btnLayout.setOrientation(LinearLayout.HORIZONTAL);
			btnLayout.setMinimumHeight(rowHeight);
			btnLayout.setLayoutParams(
					new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			btnLayout.setGravity(Gravity.TOP);
			btnLayout.setBackgroundColor(Theme.colorBackground);
			// cols loop
			for (colIdx = 0; b < books.size() && colIdx < colCnt; b++, colIdx++)
			{
				LinearLayout bdlayout = new LinearLayout(context);
				bdlayout.setBackgroundColor(Color.BLACK);
				bdlayout.setLayoutParams(
						new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				// The black holder is 2 pixels larger than the button, so it shows as a border.
				bdlayout.setMinimumHeight(rowHeight+2);
				bdlayout.setMinimumWidth(colWidth+2);

				final String bookCode = books.get(b);
				Button btn = new Button(context);
				btn.setText(getBookName(bookCode));
				btn.setTextSize(16);
				btn.setBackgroundColor(Color.rgb(255,255, 204));
				btn.setTextColor(Color.BLACK);
				btn.setWidth(colWidth);
				btn.setMinWidth(colWidth);
				btn.setMinHeight(rowHeight);
				btn.setPadding(0, 0, 0, 0);
				bdlayout.addView(btn);
				// Inserting at index 0 puts the first book on the right.
				if (bRTL)
					btnLayout.addView(bdlayout,0);
				else
					btnLayout.addView(bdlayout);

				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View btn)
					{
						click(bookCode);
					}
				});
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
	 * The version's own book name (refBook) unless English names are asked for; otherwise the
	 * English name (the code itself for a code BARTData does not know).
	 */
	private String getBookName(String bookCode)
	{
		Reference ref = mainView.version.refBook.get(bookCode.toUpperCase());
		if (BART.bDisplayEnglishBookNames == false && ref != null)
			return ref.word;
		return BARTData.getLongBookName(bookCode);
	}

	/**
	 * Sets the pane's book and moves on to the chapter picker, which reads curBookStr.
	 */
	public void click(String bookCode)
	{
		mainView.curBookStr = bookCode;
		BART.BARTActivity.currView = new GetChapterView(BART.BARTActivity);
		BART.BARTActivity.currentView = 2;
	}
}
