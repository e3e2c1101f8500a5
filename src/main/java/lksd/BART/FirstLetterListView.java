/*
 * Shows a full-screen list of heading entries for one first letter and lets the user jump to one.
 * The constructor builds a title bar and a list, installs them as the activity's content, and then
 * reads the 8-byte records between firstPtr and lastPtr from the chosen version's AlphabeticTitles
 * file into listHeadingVerses. That same list backs the adapter and the click handler, so a list
 * position indexes it directly. Tapping a row opens that verse's chapter in the chosen pane and
 * returns to the main view. A pinch anywhere on the layout changes the shared verse-list scale,
 * keeps it between 0.5 and 15, and resizes the rows.
 */
package lksd.BART;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * View listing the headings that start with a chosen first letter
 * 
 */
public class FirstLetterListView extends View {
	/**
	 * Static, so ScaleListener and buildList reach the current list through it; each new instance
	 * replaces it.
	 */
	public static ListView 	listView;
	FirstLetterListAdapter ddAdapter;
	/**
	 * Width left for verse text beside the row icon. It is first set from the activity width when
	 * the class loads and is recomputed in buildList.
	 */
	public static int	verseWidth;
	InputMethodManager 	imm;
	private int			viewWidth;
	private int			viewHeight;
	private ScaleGestureDetector mScaleDetector;
	Context				ctx;
	String				firstLetter = "";
    /**
     * Holds the records read in the constructor; it is the adapter's data, so click positions map
     * one-to-one onto it.
     */
    private ArrayList<HeadingVerse> 	listHeadingVerses = new ArrayList<HeadingVerse>();
	private ArrayList<FirstLetterListRow> listRows;
	/**
	 * Set by onScale and cleared on ACTION_DOWN, so the up handler can tell that the gesture was a
	 * pinch.
	 */
	boolean				bScaleDone = false;

    long	startTime = System.currentTimeMillis();

    static
    {
    	verseWidth = BART.BARTActivity.viewWidth - FirstLetterListAdapter.iconWidth;
    }

	@SuppressWarnings("deprecation")
	public FirstLetterListView(Context context, String fl, int firstPtr, int lastPtr) {
		super(context);
		ctx = context;

		firstLetter = fl;

		
		MainView mainView;
		// Use the lower pane only in split layout when the main pane was not the last one touched.
		if ( BART.bSplitLayout && !BART.bLastTouchedMain )
		{
			mainView = BART.mainViewLower;
		} else {
			mainView = BART.mainView;
		}

		Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay();
		viewWidth = display.getWidth();      	// deprecated
		viewHeight = display.getHeight();

		LinearLayout.LayoutParams 	params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
		LinearLayout.LayoutParams 	params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		listView = new ListView(ctx);
		// Leaves 100 px of the screen height for the title bar.
		listView.setMinimumHeight(viewHeight-100);

		LinearLayout titleLayout = new LinearLayout(ctx) ;
		titleLayout.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		titleLayout.setMinimumWidth(viewWidth);
		titleLayout.setGravity(Gravity.TOP);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv = new TextView(context);
        tv.setLayoutParams(params1);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setGravity(Gravity.LEFT);
        tv.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
        tv.setTextColor(Theme.colorTitleBarText);
        tv.setText(" " + mainView.version.version + " " + firstLetter);
        tv.setWidth(viewWidth);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		titleLayout.addView(tv);

		// Every touch reaches the scale detector before the children see it, so a pinch over the
		// list or the title is caught.
		LinearLayout rl = new LinearLayout(ctx) {
				@Override
				public boolean dispatchTouchEvent(MotionEvent ev) {
					final int action = ev.getAction();
					if (action ==  MotionEvent.ACTION_DOWN)
					{
						bScaleDone = false;
					}

					mScaleDetector.onTouchEvent(ev);

					if (action ==  MotionEvent.ACTION_UP)
					{
						// When a pinch just ended, save the new scale and consume the up event so
						// the list does not also treat it as a tap.
						if ( bScaleDone )
						{
							bScaleDone = false;
							BART.WriteOptions();
							return true;
						}
					}

					return super.dispatchTouchEvent(ev);
				}
		};

        // Created before any touch can reach rl, since dispatchTouchEvent uses it on every event.
        mScaleDetector = new ScaleGestureDetector(rl.getContext(), new ScaleListener());
        
		rl.setBackgroundColor(0xffcccccc);
		rl.setMinimumWidth(viewWidth);
		rl.setGravity(Gravity.LEFT);
		rl.setOrientation(LinearLayout.VERTICAL);
		{
			listView.setBackgroundColor(Theme.colorBackground);
			listView.setCacheColorHint(Theme.colorBackground);
			listView.setLayoutParams(params);
			listView.setFastScrollEnabled(true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						MainView mainView;
						if ( BART.bSplitLayout && !BART.bLastTouchedMain )
						{
							mainView = BART.mainViewLower;
						} else {
							mainView = BART.mainView;
						}
						// Position indexes listHeadingVerses directly because the adapter was
						// built over that same list.
						int inx = ((HeadingVerse)listHeadingVerses.get(position)).verseNbr;

				    	BART.debug("FirstLetterListView", "onChildClick " + inx, Level.INFO);

					    view.setBackgroundColor(0xff0000ff);

						BART.saveCurrentPosn();

						// Looks up the verse in the version of the pane chosen above, then opens
						// its chapter.
						Verse verse = Verse.getVerseFromCache( mainView.version, inx );
						BART.BARTActivity.handleGoToBookChap(verse.ch);

						BART.returnToMainView();
					}
			});
		}

		rl.addView(titleLayout);
		rl.addView(listView);
		BART.BARTActivity.setContentView(rl);
        
		{
			RandomAccessFile 	dFile = BART.openRandom(mainView.version.versionRoot, mainView.version.version + "AlphabeticTitles", "r");

			// A null file leaves listHeadingVerses empty, so the list shows no rows.
			if ( dFile != null )
			{
				try {
					int  fileSize = (int) dFile.length();

					// skip the title / count entries
					short		nbrBooks = dFile.readShort();
					for ( int inx = 0; inx < nbrBooks && dFile.getFilePointer() < fileSize; ++inx )
					{
						dFile.readUTF();
						dFile.readShort();
					}

					// skip fixed length pointer header
					dFile.readUTF();
					dFile.readShort();
					long	tocPtr = dFile.getFilePointer();

					// extract the selected FirstLetter list

					dFile.seek( tocPtr + firstPtr * 8 );

					// The range is half-open, so when lastPtr is not greater than firstPtr no
					// record is read.
					while( dFile.getFilePointer() < tocPtr + lastPtr * 8 )
					{
					    int		 		ptr;
					    int				verseNbr;
					    HeadingVerse 	headingVerse;
					    
						// read section heading
						
					    ptr 		= dFile.readInt();
					    verseNbr	= dFile.readInt();
						
						headingVerse = new HeadingVerse();
						
						headingVerse.ptr = ptr;
						headingVerse.verseNbr = verseNbr;
						
						listHeadingVerses.add(headingVerse);
					}
						
					dFile.close();

				} catch (IOException e) {
					// Records read before the error stay in the list and are still shown.
					try { dFile.close(); } catch (IOException e2) { }
					BART.msg("IOException: " + e );
					BART.debug( GetFirstLetterView.class.getName(), "IOException: " + e, Level.SEVERE);
				}
			}
		}		

		ddAdapter = new FirstLetterListAdapter(ctx, listHeadingVerses);
		listView.setAdapter(ddAdapter);
		listView.setVisibility(View.VISIBLE);

		listView.setVisibility(View.VISIBLE);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) 
		{
			// The scale accumulates across callbacks: 2.0 times a step of 1.1 gives 2.2, and the
			// result is then clamped to 0.5–15.
			BART.verseListScaleFactor *= detector.getScaleFactor();
			bScaleDone = true;

			// Don't let the object get too small or too large.
			BART.verseListScaleFactor = Math.max(0.5f, Math.min(BART.verseListScaleFactor, 15.0f));

	    	BART.debug("TagListView scaleListener");

			// Row sizes are recomputed from the new scale before the adapter is notified, so the
			// redraw uses them.
			FirstLetterListRow.setFirstLetterListRowSizes(0);
			FirstLetterListAdapter adapter = ( (FirstLetterListAdapter) listView.getAdapter() );
			adapter.notifyDataSetChanged();
			listView.invalidateViews();			

			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) 
		{
			// Shared flag that stays true for the whole pinch.
			BART.bScaleVerseListInProgress = true;
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) 
		{
			BART.bScaleVerseListInProgress = false;
		}
	}



	/**
	 *  public interface method to create a list of FirstLetter matches
	 */
	public void buildList(String fl, int firstPtr, int lastPtr)
	{
		// Updates the letter and the verse width, then redraws the existing rows at the current
		// activity width.
		firstLetter = fl;

    	BART.debug("FirstLetterListView buildList");

		verseWidth = BART.BARTActivity.viewWidth - FirstLetterListAdapter.iconWidth;

		FirstLetterListRow.setFirstLetterListRowSizes(0);

		if ( listView != null )
			listView.invalidateViews();
	}
	
	
	/**
	 * Each element is itself a row view, so getView returns it directly and ignores convertView;
	 * item ids are the positions.
	 */
	public class RowAdapter extends BaseAdapter {
		  private List<FirstLetterListRow> elements;
		  private Context context;

		  public RowAdapter(Context c, List<FirstLetterListRow> rows)
		  {
			elements = rows;
		    context = c;
		  }
		  
		  public void setRows(List<FirstLetterListRow> rows)
		  {
		    elements = rows;
		  }
		  
		  public void addItem()
		  {
		    elements.add(null);
		  }
		  
		  public int getCount()
		  {
		    return elements.size();
		  }
		  
		  public Object getItem(int position)
		  {
		    return elements.get(position);
		  }
		  
		  public void remove(int position)
		  {
		    elements.remove(position);
		  }
		  
		  public void set(int position, int firstLetterListWords)
		  {
			  elements.get(position).setFirstLetterListWords(firstLetterListWords);
		  }
		  
		  public View getView(int position, View convertView, ViewGroup parent)
		  {
			  return elements.get(position);
		  }
		  public long getItemId(int position)
		  {
		    return position;
		  }
	}

}
