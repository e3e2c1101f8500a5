package lksd.BART;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * Builds a grid of search ranges (All, OT, NT and each book code of the active pane's version) and
 * makes it the activity's content in the constructor; choosing one sets BART.searchRange and
 * returns to the search view, which runs the search again.
 */
public class SearchRangeSelector extends View {

	public SearchRangeSelector(Context context) {
		super(context);
		setFocusable(true);

		// Same pane as SearchView, whose version the range applies to.
		Version version = TitleBar.activeView().version;

		// The values SearchView tests: "All", "OT", "NT" or a code of version.book[]. Books
		// without chapters are left out.
		ArrayList<String> ranges = new ArrayList<String>();
		ranges.add("All");
		ranges.add("OT");
		ranges.add("NT");
		for (int b = 0; b < version.nbrBooks; b++)
			if (version.bookToChap[b+1] > version.bookToChap[b])
				ranges.add(version.book[b]);

		// Same grid as GetVerseView: landscape 10 columns, portrait 5.
		ButtonGrid grid = new ButtonGrid(context, false);
		grid.addRows(ranges, grid.bLandscape ? 10 : 5, false, inx -> click(ranges.get(inx)));
		grid.show(" " + version.version + " - Select Search Range");
	}

	/**
	 * Stores the range and goes back to the search view as Back from this view does (BART
	 * onKeyUp, code 9).
	 */
	public void click(String range)
	{
		BART.searchRange = range;
		TitleBar.activeView().loadInterfaceFont();
		BART.BARTActivity.currView = new SearchView(BART.BARTActivity, true, 0);
		BART.BARTActivity.currentView = 4;
	}
}
