/*
 * Shows a full-screen list of glossary words for the version of the active main view, under a
 * title bar that names that version. The constructor builds the layout, makes it the activity's
 * content, reads the version's glossary file into listWords and hands that list to a
 * GlossaryListAdapter. A wrapping layout sends every touch to a pinch detector first. Pinching
 * changes the shared BART.verseListScaleFactor, resizes the rows and redraws the list, and the new
 * scale is saved when the finger lifts.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class GlossaryListView extends View {
	
	/**
	 * Chooses the adapter in the constructor: true uses GlossaryListAdapter over listWords, false
	 * uses RowAdapter over listRows. The pinch handler casts to GlossaryListAdapter, so it relies
	 * on true.
	 */
	private	boolean	bUsingDDVLAdapter = true;		// enables old and new list adapters
	private ArrayList<String> listWords = new ArrayList<String>();
	private ArrayList<GlossaryListRow> listRows;
	public  static ListView listView;
	GlossaryListAdapter ddAdapter;
	
	Context ctx;
	
    private int viewWidth;				// screen dimensions
    private int viewHeight;
    public 	static int verseWidth;

    static {
        // Computed once when the class loads, from BART.viewWidth; rebuildList recomputes it
        // because the screen width can change later.
        verseWidth = BART.viewWidth - GlossaryListAdapter.iconWidth;
    }

    private ScaleGestureDetector mScaleDetector;			// allows for pinch scaling of glossary list

    /**
     * Set by onScale during a gesture and read when the finger lifts, so a pinch ends in one
     * options write instead of a tap on the list.
     */
    boolean	bScaleDone = false;
    long	startTime = System.currentTimeMillis();
    
    int wordNbr;
    int charNbr;
    String word;

	InputMethodManager	imm;
    		
	public GlossaryListView(Context ctx) {
        super(ctx);
        this.ctx = ctx;
        wordNbr = 0;
        charNbr = 0;
        // In split layout the lower pane is used when it, not the main pane, was touched last; its
        // version names the title and selects the glossary file.
        MainView view = BART.bSplitLayout && !BART.bLastTouchedMain ? BART.mainViewLower : BART.mainView;
		// Set up the layout
		Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay(); 
		viewWidth = display.getWidth();
		viewHeight = display.getHeight();
		LinearLayout.LayoutParams fillList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
		LinearLayout.LayoutParams titleTextFill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		
		listView = new ListView(ctx);
		listView.setMinimumHeight(viewHeight - 100);
		
        LinearLayout titleBar = new LinearLayout(ctx);
        titleBar.setBackgroundDrawable(Theme.makeNavButtonDrawable());
        titleBar.setMinimumWidth(viewWidth);
        titleBar.setGravity(Gravity.TOP);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        
        TextView tv = new TextView(ctx);
        tv.setLayoutParams(titleTextFill);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setGravity(Gravity.LEFT);
        tv.setBackgroundDrawable(Theme.makeTitleButtonDrawable()); 
        tv.setTextColor(Theme.colorTitleBarText);
        tv.setText(" " + view.version.version + " Glossary");
        tv.setWidth(viewWidth);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleBar.addView(tv);
		final LinearLayout ll = new LinearLayout(ctx) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent motionEvent) {
				// We're going to pass the event to the pinch detector first since we want it to see the events
				// then the default dispatchTouchEvent will handle the rest.
				int action = motionEvent.getAction();
				// Each new touch starts unscaled, so a tap after an earlier pinch is not
				// swallowed.
				if ( action == MotionEvent.ACTION_DOWN ) {
					bScaleDone = false;
				}
				// The detector sees every event, including ones the list will also get, so it can
				// follow both pointers of a pinch.
				mScaleDetector.onTouchEvent( motionEvent );
				// Consuming the lift that ends a pinch keeps the list from treating it as a click
				// and persists the new scale factor.
				if ( action == MotionEvent.ACTION_UP && bScaleDone ) {
					bScaleDone = false;
					BART.WriteOptions();
					return true;
				}
				return super.dispatchTouchEvent( motionEvent );
			}
		};

		// Must exist before any touch reaches ll, because dispatchTouchEvent calls it
		// unconditionally.
		mScaleDetector = new ScaleGestureDetector(ll.getContext(), new ScaleListener());
		ll.setBackgroundColor( Color.LTGRAY );
        ll.setMinimumWidth(viewWidth);
        ll.setGravity(Gravity.LEFT);
        ll.setOrientation(LinearLayout.VERTICAL);
        
        listView.setBackgroundColor( Theme.colorBackground );
        listView.setCacheColorHint( Theme.colorBackground );
        listView.setLayoutParams(fillList);
        listView.setFastScrollEnabled( true );
        
        ll.addView(titleBar);
        ll.addView(listView);
        BART.BARTActivity.setContentView(ll);

        // Fills listWords before the adapter is made, so the list shows the whole glossary at
        // once.
        readGlossary(view.version.versionRoot, view.version.version);
        if ( bUsingDDVLAdapter ) {
	        ddAdapter = new GlossaryListAdapter(ctx, listWords);
	        listView.setAdapter(ddAdapter);
        } else {
        	listRows = new ArrayList<GlossaryListRow>();
        	listView.setAdapter(new RowAdapter(ctx, listRows));
        }
        listView.setVisibility( VISIBLE );
        listView.setVisibility( VISIBLE );
	}

	
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Scale factors multiply across callbacks, so the running product follows the pinch;
			// e.g. 10 times 2 gives 20, which the clamp below cuts to 15.
			BART.verseListScaleFactor *= detector.getScaleFactor();
			bScaleDone = true;
			// Don't let the object get too small or too large.
			BART.verseListScaleFactor = Math.max(0.5f, Math.min(BART.verseListScaleFactor, 15.0f));
			BART.debug( "TagListView scaleListener" );
			// Row sizes are recomputed from the new factor, then the adapter rebuilds its views so
			// every visible row uses them.
			GlossaryListRow.setGlossaryListRowSizes( 0 );
			((GlossaryListAdapter)listView.getAdapter()).notifyDataSetChanged();
			listView.invalidateViews();
			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Shared through BART so other code can tell a scale gesture is under way; onScaleEnd
			// clears it.
			BART.bScaleVerseListInProgress = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			BART.bScaleVerseListInProgress = false;
		}
    }

    
	/**
	 * Called after the screen width changes: recomputes the text width left beside the icon,
	 * resets row sizes and redraws. The null check covers calls made before any view was built.
	 */
	public void rebuildList( ) {
		BART.debug( "GlossaryListView rebuildList" );
		verseWidth = BART.viewWidth - GlossaryListAdapter.iconWidth;
		GlossaryListRow.setGlossaryListRowSizes( 0 );
		if ( listView != null ) listView.invalidateViews();
	}

	/**
	 * Each entry is a modified-UTF string followed by unsigned 16-bit indexes ending in 0xFFFF;
	 * e.g. "abc", 3, 16, 0xFFFF reads indexes [3, 16] and adds "abc" to listWords. Only the words
	 * are kept, and reading the indexes moves the stream to the next entry. A missing file leaves
	 * the list empty.
	 */
	void readGlossary( File versionRoot, String version ) {
		// each entry is a word followed by a 0xFFFF-terminated list of indexes
		File glossFile = new File( versionRoot, version + "Glossary" );
		if ( glossFile.exists() ) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream( glossFile );
				DataInputStream dis = new DataInputStream( fis );
				// The loop has no normal exit: reading past the last entry throws EOFException,
				// which is caught silently as the end of the file and keeps all words read so far.
				while ( true ) {
					String word = dis.readUTF();
					if ( word == null ) break;
					ArrayList<Integer>	lst = new ArrayList<Integer>();
					int sentenceInx = dis.readUnsignedShort();
					while ( sentenceInx != 0xFFFF ) {
						lst.add( sentenceInx );
						sentenceInx = dis.readUnsignedShort();
					}
					BART.debug( BART.class.getName() + " Glossary", "Read " + word, Level.INFO );
					listWords.add(word);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (EOFException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if ( fis != null ) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	   
    /**
     * Adapter over GlossaryListRow views, used when bUsingDDVLAdapter is false; each row is itself
     * the View returned for its position, so rows are not recycled.
     */
    public class RowAdapter extends BaseAdapter {
        private	List<GlossaryListRow> elements;
        private Context context;

        public RowAdapter(Context c, List<GlossaryListRow> list) {
            elements = list;
            context = c;
        }
        public void setRows( List<GlossaryListRow> list ) { elements = list; }
        public void addItem( ) { elements.add(null); }
        public void set( int idx, String word ) { elements.get(idx).setWord( word );}
        public void remove( int idx ) { elements.remove( idx );}
        @Override public int getCount() { return elements.size(); }
        @Override public Object getItem(int position) { return elements.get(position); }
        @Override public long getItemId(int id) { return id; }
        
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            return elements.get(position);
        }
    }


}
