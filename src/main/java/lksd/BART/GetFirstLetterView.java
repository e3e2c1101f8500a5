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

import java.io.IOException;
import java.io.RandomAccessFile;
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

		MainView mainView;
		// The lower pane is used only when the layout is split and the last touch was not on the
		// main pane.
		if (BART.bSplitLayout == true && BART.bLastTouchedMain == false)
			mainView = BART.mainViewLower;
		else
			mainView = BART.mainView;

		boolean bRTL = mainView.version.bRTL;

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
			}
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
		title.setText(" " + mainView.version.version + " - Select First Letter");
		title.setWidth(width);
		title.setLayoutParams(
				new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout btnLayout;
		int colIdx;
		int l = 0;

		//rows loop
		while (l < letters.length)
		{
			btnLayout = new LinearLayout(context);
			btnLayout.setOrientation(LinearLayout.HORIZONTAL);
			btnLayout.setMinimumHeight(rowHeight);
			btnLayout.setLayoutParams(
					new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			btnLayout.setGravity(Gravity.TOP);
			btnLayout.setBackgroundColor(Theme.colorBackground);
			// cols loop
			for (colIdx = 0; l < letters.length && colIdx < colCnt; l++, colIdx++)
			{
				LinearLayout bdlayout = new LinearLayout(context);
				bdlayout.setBackgroundColor(Color.BLACK);
				bdlayout.setLayoutParams(
						new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				// The black holder is 2 pixels larger than the button, so it shows as a border.
				bdlayout.setMinimumHeight(rowHeight+2);
				bdlayout.setMinimumWidth(colWidth+2);

				Button btn = new Button(context);
				btn.setText(letters[l]);
				btn.setTextSize(16);
				btn.setBackgroundColor(Color.rgb(255,255, 204));
				btn.setTextColor(Color.BLACK);
				btn.setWidth(colWidth);
				btn.setMinWidth(colWidth);
				btn.setMinHeight(rowHeight);
				btn.setPadding(0, 0, 0, 0);
				bdlayout.addView(btn);
				// Inserting at index 0 puts the first letter on the right.
				if (bRTL)
					btnLayout.addView(bdlayout,0);
				else
					btnLayout.addView(bdlayout);

				final int j = l;
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View btn)
					{
						click(j);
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
	 * Opens the list of the titles of letter inx: entries firstPtrs[inx] to firstPtrs[inx+1]-1.
	 */
	public void click(int inx)
	{
		BART.BARTActivity.currView = new FirstLetterListView(BART.BARTActivity, letters[inx], firstPtrs[inx], firstPtrs[inx+1]);
		BART.BARTActivity.currentView = 17;
	}
}
