package lksd.BART;

import android.content.Context;
import android.view.View;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Builds a grid of first-letter buttons from the head of the active pane's
 * "<version>AlphabeticTitles" file and makes it the activity's content in the constructor;
 * choosing a letter opens the list of titles starting with it (FirstLetterListView).
 */
public class GetFirstLetterView extends View {

	private String[] letters = new String[0];
	/**
	 * First entry index of each letter, plus the total entry count at the end, so letter i owns
	 * entries firstPtrs[i] to firstPtrs[i+1]-1.
	 */
	private int[] firstPtrs = new int[1];

	public GetFirstLetterView(Context context) {
		super(context);
		setFocusable(true);

		MainView mainView;
		// the pane touched last
		mainView = TitleBar.activeView();

		// File head: a short count, then that many (UTF letter, short first entry index) pairs,
		// then one (UTF, short total entry count) pair; the entries follow (FirstLetterListView).
		RandomAccessFile dFile = BART.openRandom(mainView.version.versionRoot, mainView.version.version + "AlphabeticTitles", "r");
		if (dFile != null)
		{
			try {
				int nbrLetters = dFile.readShort();
				letters = new String[nbrLetters];
				firstPtrs = new int[nbrLetters + 1];
				for (int inx = 0; inx < nbrLetters; inx++)
				{
					letters[inx] = dFile.readUTF();
					firstPtrs[inx] = dFile.readUnsignedShort();
				}
				dFile.readUTF();
				firstPtrs[nbrLetters] = dFile.readUnsignedShort();
				dFile.close();
			} catch (IOException e) {
				BART.msg("IOException: " + e );
				BART.debug( GetFirstLetterView.class.getName(), "IOException: " + e, Level.SEVERE);
				try {
					dFile.close();
				} catch (IOException ce) {
					// nothing more to do
				}
			}
		}

		// Same grid as GetVerseView: landscape 10 columns, portrait 5.
		ButtonGrid grid = new ButtonGrid(context, mainView.version.bRTL);
		grid.addRows(Arrays.asList(letters), grid.bLandscape ? 10 : 5, false, inx -> click(inx));
		grid.show(" " + mainView.version.version + " - Select First Letter");
	}

	/**
	 * Opens the list of the titles of letter inx: entries firstPtrs[inx] to firstPtrs[inx+1]-1.
	 */
	public void click(int inx)
	{
		BART.BARTActivity.currView = new FirstLetterListView(BART.BARTActivity, letters[inx], firstPtrs[inx], firstPtrs[inx+1]);
		BART.BARTActivity.currentView = 17;
	}
}
