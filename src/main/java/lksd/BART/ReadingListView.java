package lksd.BART;

import android.content.Context;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Daily reading: the active pane's chapters are spread evenly over the days of the year, and
 * today's share is shown as a list of chapter buttons; a tap goes to that chapter. Built in the
 * constructor and made the activity's content; it keeps no state, so it can be rebuilt at any
 * time.
 */
public class ReadingListView extends View {

	private MainView mainView;

	public ReadingListView(Context context) {
		super(context);
		setFocusable(true);

		// the pane touched last
		mainView = TitleBar.activeView();
		Version version = mainView.version;

		// Day d (0-based) of a year of nbrDays days reads chapter indexes
		// d*nbrChapters/nbrDays up to (d+1)*nbrChapters/nbrDays-1, so the whole version is read
		// in a year; with fewer chapters than days a day still gets one chapter. E.g. 1189
		// chapters over 365 days: day 0 reads indexes 0-2, day 1 reads 3-5.
		Calendar today = Calendar.getInstance();
		int day = today.get(Calendar.DAY_OF_YEAR) - 1;
		int nbrDays = today.getActualMaximum(Calendar.DAY_OF_YEAR);
		int nbrChapters = version.bookToChap[version.nbrBooks];
		int firstChap = day * nbrChapters / nbrDays;
		int endChap = (day + 1) * nbrChapters / nbrDays;
		if (endChap <= firstChap)
			endChap = Math.min(firstChap + 1, nbrChapters);

		ButtonGrid grid = new ButtonGrid(context, false);

		// one row per chapter
		int b = 0;
		for (int c = firstChap; c < endChap; c++)
		{
			// The book owning chapter index c: bookToChap[b] <= c < bookToChap[b+1].
			while (version.bookToChap[b+1] <= c)
				b++;
			final String bookCode = version.book[b];
			final int ch = c - version.bookToChap[b] + 1;

			grid.topSel.addView(grid.button(BARTData.getLongBookName(bookCode) + " " + mainView.getCVNumber(ch, 0),
					grid.width-2, v -> click(bookCode, ch)));
		}
		grid.show(" " + version.version + " Daily Reading - " + DateFormat.getDateInstance().format(today.getTime()));
	}

	/**
	 * Moves the pane to the start of the chosen chapter and returns to the main view.
	 */
	public void click(String bookCode, int ch)
	{
		BART.saveCurrentPosn();
		mainView.tryGoToRef(bookCode, ch, 1);
		BART.BARTActivity.appendHistory();
		BART.returnToMainView();
	}
}
