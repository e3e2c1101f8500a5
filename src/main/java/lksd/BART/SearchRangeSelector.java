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
 * Builds a grid of search ranges (All, OT, NT and each book code of the active pane's version) and
 * makes it the activity's content in the constructor; choosing one sets BART.searchRange and
 * returns to the search view, which runs the search again.
 */
public class SearchRangeSelector extends View {

	public SearchRangeSelector(Context context) {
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

		// Same pane as SearchView, whose version the range applies to.
		Version version = (BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower.version : BART.mainView.version;

		// The values SearchView tests: "All", "OT", "NT" or a code of version.book[]. Books
		// without chapters are left out.
		ArrayList<String> ranges = new ArrayList<String>();
		ranges.add("All");
		ranges.add("OT");
		ranges.add("NT");
		for (int b = 0; b < version.nbrBooks; b++)
			if (version.bookToChap[b+1] > version.bookToChap[b])
				ranges.add(version.book[b]);

		LinearLayout topSel = new LinearLayout(context);
		topSel.setBackgroundColor(Theme.colorBackground);
		topSel.setOrientation(LinearLayout.VERTICAL);
		topSel.setLayoutParams(
				new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
		topSel.setGravity(Gravity.TOP);

		//Title
		TextView title = new TextView(context);
		title.setGravity(Gravity.LEFT);
		title.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		title.setTextColor(Theme.colorTitleBarText);
		title.setText(" " + version.version + " - Select Search Range");
		title.setWidth(width);
		title.setLayoutParams(
				new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout btnLayout;
		int colIdx;
		int r = 0;

		//rows loop
		while (r < ranges.size())
		{
			btnLayout = new LinearLayout(context);
			btnLayout.setOrientation(LinearLayout.HORIZONTAL);
			btnLayout.setMinimumHeight(rowHeight);
			btnLayout.setLayoutParams(
					new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			btnLayout.setGravity(Gravity.TOP);
			btnLayout.setBackgroundColor(Theme.colorBackground);
			// cols loop
			for (colIdx = 0; r < ranges.size() && colIdx < colCnt; r++, colIdx++)
			{
				LinearLayout bdlayout = new LinearLayout(context);
				bdlayout.setBackgroundColor(Color.BLACK);
				bdlayout.setLayoutParams(
						new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				// The black holder is 2 pixels larger than the button, so it shows as a border.
				bdlayout.setMinimumHeight(rowHeight+2);
				bdlayout.setMinimumWidth(colWidth+2);

				final String range = ranges.get(r);
				Button btn = new Button(context);
				btn.setText(range);
				btn.setTextSize(16);
				btn.setBackgroundColor(Color.rgb(255,255, 204));
				btn.setTextColor(Color.BLACK);
				btn.setWidth(colWidth);
				btn.setMinWidth(colWidth);
				btn.setMinHeight(rowHeight);
				btn.setPadding(0, 0, 0, 0);
				bdlayout.addView(btn);
				btnLayout.addView(bdlayout);

				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View btn)
					{
						click(range);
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
	 * Stores the range and goes back to the search view as Back from this view does (BART
	 * onKeyUp, code 9).
	 */
	public void click(String range)
	{
		BART.searchRange = range;
		BART.mainView.loadInterfaceFont();
		BART.BARTActivity.currView = new SearchView(BART.BARTActivity, true, 0);
		BART.BARTActivity.currentView = 4;
	}
}
