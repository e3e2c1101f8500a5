package lksd.BART;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * Builds a grid of book buttons for the active pane's version and makes it the activity's content
 * in the constructor; choosing a book opens the chapter picker (GetChapterView).
 */
public class GetBookView extends View {

	private MainView mainView;

	public GetBookView(Context context) {
		super(context);
		setFocusable(true);

		// the pane touched last
		mainView = TitleBar.activeView();
		// the place shown, for Back once a verse is chosen
		GetVerseView.notePlaceShown(mainView);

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
		ArrayList<String> names = new ArrayList<String>();
		for (String bookCode : books)
			names.add(getBookName(bookCode));

		// Book names are long, so landscape gets 4 columns and portrait 2.
		ButtonGrid grid = new ButtonGrid(context, ButtonGrid.isRTL(mainView));
		grid.addRows(names, grid.bLandscape ? 4 : 2, false, inx -> click(books.get(inx)));
		grid.show(mainView.version.version + " - Select Book");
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
