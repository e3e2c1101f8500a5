package lksd.BART;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * Builds a grid of chapter buttons for the pane's current book (curBookStr) and makes it the
 * activity's content in the constructor; choosing a chapter opens the verse picker (GetVerseView).
 */
public class GetChapterView extends View {

	private MainView mainView;

	public GetChapterView(Context context) {
		super(context);
		setFocusable(true);

		// the pane touched last
		mainView = TitleBar.activeView();
		// the place shown, for Back once a verse is chosen
		GetVerseView.notePlaceShown(mainView);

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
		ArrayList<String> numbers = new ArrayList<String>();
		for (int ch = 1; ch <= nbrChapters; ch++)
			numbers.add(mainView.getCVNumber(ch, 0));

		// Same grid as GetVerseView: landscape 10 columns, portrait 5, short rows padded.
		ButtonGrid grid = new ButtonGrid(context, ButtonGrid.isRTL(mainView));
		grid.addRows(numbers, grid.bLandscape ? 10 : 5, true, inx -> click(inx + 1));
		grid.show(BARTData.getLongBookName(mainView.curBookStr) + " - Select Chapter");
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
