/*
 * Builds a verse picker for the chapter shown in the pane last touched, and sets it as the
 * activity's content. The verse count comes from chapter-to-verse index tables: the absolute
 * tables for HEB and GNT, and the version's own tables otherwise. Each verse with words gets a
 * button in a scrollable grid under a title. A click pushes the noted place onto the back array,
 * moves the pane to the verse, and in split layout moves the other pane too. It then appends
 * history and returns to the main view.
 */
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

public class GetVerseView extends View {
	
	private MainView mainView;
	// the place the pane showed when the pickers were opened on it (GetBookView, GetChapterView)
	static BART.BackArrayEntry shownBeforePick;

	/** Notes the place the pane shows when a picker is opened from outside the pickers. */
	static void notePlaceShown(MainView mv) {
		// A new place is noted only when currentView is outside 1 to 3, so moving between pickers
		// keeps the place noted first.
		if (BART.BARTActivity.currentView < 1 || BART.BARTActivity.currentView > 3)
			shownBeforePick = new BART.BackArrayEntry(mv.version.version, mv.curBookStr, mv.curChap, mv.curVerse);
	}
	
	public GetVerseView(Context context) {
		super(context);
		int colCnt,rowHeight;
		setFocusable(true);
		
		Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		boolean bLandscape = (width > height);

		// Landscape gives 10 columns and rows a ninth of the height; portrait gives 5 columns and
		// rows a sixteenth. For example, a portrait width of 480 makes colWidth 96.
		if (bLandscape ){
			colCnt=10; rowHeight=height/9;
		} else {
			colCnt=5; rowHeight=height/16;
		}

		int colWidth=width/colCnt;

		// The lower pane is used only in split layout when the main pane was not touched last.
		if (BART.bSplitLayout == true && BART.bLastTouchedMain == false)
			mainView = BART.mainViewLower;
		else
			mainView = BART.mainView;

		//Right to left orientation
		boolean bRTL = false;
		// Verses run right to left only when the version is RTL, English book names are off, and
		// the version's first book is found in refBook.
		if (
				(	mainView.version.bRTL && BART.bDisplayEnglishBookNames==false &&
						mainView.version.refBook.get(mainView.version.book[0].toUpperCase())!=null)
		)
			bRTL = true;
		int startVerseNbr,endVerseNbr;
		int curVerseIdx;

		// get verse index from /chapToVerse[] array
		if (mainView.version.version.equals("HEB") || mainView.version.version.equals("GNT"))
		{
			int bookNbrAbsolute = BARTData.getAbsBookNameInx(mainView.curBookStr);
			// The chapter index is the book's first chapter index plus curChap - 1. The verse
			// count is the gap to the next chapter's entry: entries 100 and 131 give 31 verses,
			// starting at index 100.
			int curChapIdx = BARTData.absBookToChap[bookNbrAbsolute] + mainView.curChap - 1;
			startVerseNbr = 1;
			endVerseNbr = BARTData.absChapToVerse[curChapIdx+1] - BARTData.absChapToVerse[curChapIdx];
			curVerseIdx = BARTData.absChapToVerse[curChapIdx];
		}
		else {
			int bookNbr = mainView.version.getBookNbr(mainView.curBookStr);
			// getBookNbr is one-based here, so it is reduced by one to index bookToChap.
			int curChapIdx = mainView.version.bookToChap[bookNbr - 1] + mainView.curChap - 1;
			startVerseNbr = 1;
			endVerseNbr = mainView.version.chapToVerse[curChapIdx+1] - mainView.version.chapToVerse[curChapIdx] ;
			curVerseIdx = mainView.version.chapToVerse[curChapIdx];
		}
		
		LinearLayout.LayoutParams bdlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1f);
		LinearLayout.LayoutParams headlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		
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
		title.setLayoutParams(headlp);
		title.setGravity(Gravity.CENTER_VERTICAL);
		if (bRTL)
			title.setGravity(Gravity.RIGHT);
		else
			title.setGravity(Gravity.LEFT);
		title.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		title.setTextColor(Theme.colorTitleBarText);
		title.setText(BARTData.getLongBookName(mainView.curBookStr) + " " + mainView.getCVNumber(mainView.curChap, 0) + " - Select Verse");
		title.setWidth(width);
		
		title.setLayoutParams(
				new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout btnLayout;
		int wd, v, colIdx, startOffset;
		Verse iv=null;

		//rows loop
		v = startVerseNbr;
		while (v<=endVerseNbr)
		{
			btnLayout = new LinearLayout(context);
			btnLayout.setOrientation(LinearLayout.HORIZONTAL);
			btnLayout.setMinimumHeight(rowHeight);
			btnLayout.setLayoutParams(
					new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			btnLayout.setGravity(Gravity.TOP);
			btnLayout.setBackgroundColor(Theme.colorBackground);
			// cols loop; only verses that get a button count as a column
			colIdx = 0;
			// colIdx grows only for verses that get a button, so one row may take more than colCnt
			// verses.
			for (; v<=endVerseNbr && colIdx<colCnt ; v=v+1)
		    {
		    	//set verse values
				int vs, firstWd, lastWd;
				short range;
				// For HEB and GNT every verse gets a button numbered v, because firstWd 1 differs
				// from lastWd 2. Other versions read the cache in order, and curVerseIdx advances
				// even for verses skipped below.
				if(mainView.version.version.equals("HEB")||mainView.version.version.equals("GNT")) {
					vs = v;
					range = 0;
					firstWd = 1;
					lastWd = 2;
				} else {
					iv = mainView.version.getVerseFromCache(curVerseIdx++);
					firstWd = iv.firstWd;
					lastWd = iv.lastWd;
					vs = iv.vs;
					range = iv.range;
				}

		    	// A verse whose first and last word match has no words and gets no button.
		    	if(firstWd==lastWd)
		    		continue;

				LinearLayout bdlayout = new LinearLayout(context);
				bdlayout.setBackgroundColor(Color.BLACK);
				bdlayout.setLayoutParams(
						new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				// The black container is 2 pixels larger than its button, so a black edge shows
				// around each button.
				bdlayout.setMinimumHeight(rowHeight+2);
				bdlayout.setMinimumWidth(colWidth+2);

				Button btn = new Button(context);
		    	// Verse 0 is labelled "Intro".
		    	if(vs==0)
		    		btn.setText("Intro");
		    	else
		    		btn.setText(mainView.getCVNumber(vs, range));
		    	btn.setTextSize(16);
		    	btn.setBackgroundColor(Color.rgb(255,255, 204));
		    	btn.setTextColor(Color.BLACK);
		    	btn.setWidth(colWidth);
		    	btn.setMinWidth(colWidth);
		    	btn.setMinHeight(rowHeight);
		    	btn.setPadding(0, 0, 0, 0);
		    	bdlayout.addView(btn);
		    	// Inserting at index 0 puts each new verse to the left of the previous one.
		    	if (bRTL)
		    		btnLayout.addView(bdlayout,0);
		    	else
		    		btnLayout.addView(bdlayout);
		    	
		    	// The listener captures this final copy of vs.
		    	final int j = vs;
		    	btn.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View btn)
		    		{
		    			click(j);
		    		}
		    	});
		    	colIdx++;
		    }
			startOffset=0;
			// A short row is filled out with one blank button as wide as the missing columns. With
			// 5 columns and 3 buttons, startOffset is 2 and wd is 2*(colWidth+2).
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
	     
		// The layout replaces the activity content; this View itself is never added to it.
		BART.BARTActivity.setContentView(LL);
	}
	
	public void click(int vs)
	{
		// The pickers have set curBookStr and curChap to the choice already: Back returns to the
		// place shown before it.
		BART.backArray.add(shownBeforePick);
		mainView.tryGoToRef(mainView.curBookStr, mainView.curChap, vs);
		mainView.reDraw();
		// In split layout the other pane is the one not chosen in the constructor. Book and
		// chapter are copied first because the mainView field is reassigned here and stays
		// reassigned.
		if (BART.bSplitLayout) {
			String curBookStr = mainView.curBookStr;
			int curChap = mainView.curChap;
			mainView = BART.bLastTouchedMain ? BART.mainViewLower : BART.mainView;
			mainView.tryGoToRef(curBookStr, curChap, vs);
			mainView.reDraw();
		}
		// History is appended only after both panes have moved to the chosen verse.
		BART.BARTActivity.appendHistory();
		BART.returnToMainView();
    }
}
