/*
 * Builds a screen that shows one verse reference side by side in every installed scripture
 * version, one list row per version. The constructor builds the layout, hooks pinch and fling
 * detectors into the outer layout's touch dispatch, and starts UpdateListTask. That task reads
 * each version off the UI thread and swaps a fresh RowAdapter into the static listView. The rows
 * list is shared by the scale and fling listeners, rebuildList and closeDown, which resize,
 * re-point or close every row in turn. Tapping a row hands that version to the active main view
 * and leaves the screen.
 */
package lksd.BART;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class VerseCompareView extends View {
	/**
	 * Static, so it is shared by every instance; the listeners reach the current list through the
	 * class rather than through this object.
	 */
	public static ListView listView;
	
	DragNDropVerseListAdapter ddAdapter;
	InputMethodManager imm;
	String word;
	public String ref = "Mat 1:1";
	int wordNbr;
	int charNbr;
	private ScaleGestureDetector mScaleDetector;
	boolean bScaleDone = false;
	private GestureListener gl = null;
	private GestureDetector gestures = null;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Replaced as a whole when the async load finishes, so code that loops over it sees whichever
	 * list is current at that moment.
	 */
	private ArrayList<VerseCompareListRow> listRows;
	private ArrayList<String> listRefs;
	
	long startTime = System.currentTimeMillis();    // in milliseconds

	Context ctx;

	/**
	 * Closes the Version behind each row; this is called before leaving the screen after a row
	 * tap.
	 */
	public void closeDown() {
		for (int i=0; i<listRows.size(); i++) {
			listRows.get(i).version.closeVersion();
		}
	}

	/**
	 * Pinch handler that scales the text of every row through one shared factor held on BART.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is multiplicative across events, so a pinch of 1.2 on a factor of 14
			// gives 16.8, which the clamp below cuts to 15.
			BART.verseListScaleFactor *= detector.getScaleFactor();
			// Marks that a pinch happened in this touch sequence, so the layout's dispatch can
			// swallow the matching ACTION_UP.
			bScaleDone = true;

			// Don't let the object get too small or too large.
			BART.verseListScaleFactor = Math
					.max(0.5f, Math.min(BART.verseListScaleFactor, 15.0f));

			BART.debug("VerseCompareView scaleListener");
			for (int i=0; i<listRows.size(); i++) {
				// Each row recomputes its sizes from the new factor before the adapter and views
				// are refreshed.
				listRows.get(i).setVerseListRowSizes(0);
				listRows.get(i).invalidate();
			}
			
			try {
				((RowAdapter)listView.getAdapter()).notifyDataSetChanged();
				listView.invalidateViews();
			} catch (Exception e) {
				BART.msg("Failed invalidateViews() - "+e);
				BART.debug("Failed invalidateViews() - "+e);
			}
			return true;
		}
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			BART.bScaleVerseListInProgress = true;
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			BART.bScaleVerseListInProgress = false;
		}
	}

	/**
	 * Only onFling does real work here; onDown returns true so the detector keeps receiving the
	 * rest of the gesture.
	 */
	private class GestureListener implements GestureDetector.OnGestureListener {
		View view;

		public GestureListener(View view) {
			this.view = view;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling counts only when horizontal speed exceeds 2000 and is larger than vertical
			// speed, so a mostly vertical list scroll never changes the verse.
			if (Math.abs(velocityX) > 2000 && (velocityX>=0 ? velocityX : -velocityX) > (velocityY>=0 ? velocityY : -velocityY)) {
				int verse = BARTData.refToAbsVerse(ref);
				// A leftward fling (negative velocity) moves forward one verse. The last entry of
				// absChapToVerse acts as the end bound: reaching it wraps to 0, and going below 0
				// wraps to that entry minus one.
				if (velocityX < 0) {
					// Next verse
					verse++;
					if (verse >= BARTData.absChapToVerse[BARTData.absChapToVerse.length-1])
						verse = 0;	// Wrap to the first verse
				} else {
					// Previous verse
					verse--;
					if (verse < 0)
						verse = BARTData.absChapToVerse[BARTData.absChapToVerse.length-1]-1;
				}
				ref = BARTData.absVerseToRef(verse);
				BART.debug("VerseCompareView onFling");
				for (int i=0; i<listRows.size(); i++) {
					// Every row is pointed at the new reference so all versions stay on the same
					// verse.
					listRows.get(i).setRef(ref, true);
				}
				try {
					((RowAdapter)VerseCompareView.listView.getAdapter()).notifyDataSetChanged();
					VerseCompareView.listView.invalidateViews();
				} catch (Exception e) {
					BART.msg("Failed invalidateViews() - "+e);
					BART.debug("Failed invalidateViews() - "+e);
				}
				
			}
			return false;
		}
	}	
	@SuppressWarnings("deprecation")
	public VerseCompareView(Context context, String refToCompare) {
		super(context);
		ctx = context;
		ref = refToCompare;
		wordNbr=0;
		charNbr=0;

		// The screen size from the default display sets the minimum widths and gives the list a
		// minimum height of the screen height less 100.
		Display d = BART.BARTActivity.getWindowManager().getDefaultDisplay(); 
		viewWidth = d.getWidth(); 
		viewHeight = d.getHeight(); 
		LinearLayout.LayoutParams lp;

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT, 1);
		listView = new ListView(ctx);
		listView.setMinimumHeight(viewHeight-100);

		// Build the top bar
		LinearLayout topBar = new LinearLayout(ctx);
		topBar.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		topBar.setMinimumWidth(viewWidth);
		topBar.setGravity(Gravity.TOP);
		topBar.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout l = new LinearLayout(ctx) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
            	int actionMask = ev.getAction();
            	if (actionMask == MotionEvent.ACTION_DOWN) {
                	bScaleDone = false;
                }
                // mScaleDetector and gestures are assigned after this class is declared but before
                // the layout is attached by setContentView, so they are set before any touch can
                // arrive.
                mScaleDetector.onTouchEvent(ev);
                // If a scaling is detected, then bScaleDone=true. 
                // It is cleared back to false at ACTION_DOWN.
                // If a scaling occurred, skip the gesture detector.
                if (actionMask == MotionEvent.ACTION_UP && bScaleDone) {
                	bScaleDone = false;
                	// One options write per completed pinch, rather than one per scale event, and
                	// the up event is consumed so it is not read as a tap or fling.
                	BART.WriteOptions();
                	return true;
                }
                gestures.onTouchEvent(ev);
                return super.dispatchTouchEvent(ev);
            }

		};
        // Create our ScaleGestureDetector
		mScaleDetector = new ScaleGestureDetector(l.getContext(), new ScaleListener());
		gl = new GestureListener(l);		
        gestures = new GestureDetector(l.getContext(), gl);
		
		l.setBackgroundColor(Color.LTGRAY);
		l.setMinimumWidth(viewWidth);
		l.setGravity(Gravity.LEFT);
		l.setOrientation(LinearLayout.VERTICAL);
		
		listRows = new ArrayList<VerseCompareListRow>();
		
		listView.setAdapter(new RowAdapter(ctx, listRows));
		listView.setBackgroundColor(Theme.colorBackground);
		listView.setCacheColorHint(Theme.colorBackground);
		listView.setLayoutParams(lp);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// The tapped row's version becomes the version of whichever main view is active.
				// That is the lower view in split layout when the main view was not last touched,
				// and the main view otherwise.
				Log.i("BART VerseCompareView","Click on version "+listRows.get(position).version.version);
				MainView tempMainView = null;
				MainView activeMainView = BART.bSplitLayout && !BART.bLastTouchedMain ? BART.mainViewLower : BART.mainView;
				tempMainView = activeMainView;
				tempMainView.version.version = listRows.get(position).version.version;
				tempMainView.version.setVersion();

				// setVerse is raised before returning so the main view can act on it; the row
				// versions are closed here because the rows are abandoned.
				tempMainView.setVerse = true;
				closeDown();
				BART.returnToMainView();
			}
		});	    
		l.addView(topBar);
		l.addView(listView);
		BART.BARTActivity.setContentView(l);
		// Loading starts only after the layout is on screen, so the progress dialog shows over it
		// and onPreExecute can hide the list.
		buildListAsync();
	}
	
	/**
	 * Each element is itself a View, so getView hands back the row for that position and never
	 * reuses convertView.
	 */
	public class RowAdapter extends BaseAdapter {
		private Context context;
		private List<VerseCompareListRow> elements;

		public RowAdapter(Context c, List<VerseCompareListRow> rows) {
			elements = rows;
			context = c;
		}
		
		public void setRows(List<VerseCompareListRow> rows) {
			elements  = rows;
		}
		
		public void addItem() { elements.add(null); }
		
		public int getCount() {
			return elements.size();
		}

		public Object getItem(int position) {
			return elements.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void remove(int position) {
			elements.remove(position);
		}
        
		public View getView(int position, View convertView, ViewGroup parent) {
			return elements.get(position);
		}
	}
	
    /**
     * Reads every scripture version in the background and delivers the new rows to the UI thread.
     */
    private class UpdateListTask extends AsyncTask<String, Integer, String> {
    	private ProgressDialog mProgressDialog = null;
    	private ArrayList newListRows = new ArrayList();
    	private ArrayList newListRefs = new ArrayList();

		protected String doInBackground(String... params) {
			// Progress is reported with the index into versionName, not a count of versions found.
			// With five names and scripture only at index 3, the bar jumps straight to 3 of 5.
			for (int i = 0; i < BART.versionName.length; i++) {
				// Check if the header file exists.
				if (VerseCompareView.isScripture(BART.versionName[i])) {
					long check = System.currentTimeMillis();    // in milliseconds
					if ( !BART.versionOpenedMap.containsKey(BART.versionName[i]))
						BART.versionOpenedMap.put(BART.versionName[i], true);
					publishProgress(i);
					// Version object the list row below reads its data from.
					final Version fv = new Version(null);
					fv.version = BART.versionName[i];
					fv.setVersion();
					// Row creation is posted to the UI thread, so newListRows is filled there
					// rather than from this background thread.
					BART.BARTActivity.runOnUiThread(new Runnable() {
						public void run() {
							newListRows.add(new VerseCompareListRow(ctx, ref, fv));
						}
					});
					if (BART.bDebugInfo) BART.debug(BART.class.getName() +" buildList", "Add "+ fv.version + " " + (System.currentTimeMillis() - check), Level.INFO);
				}
			}
			return "";
		}
		
		protected void onPreExecute() {
			TextView mProgressView = new TextView(BART.BARTActivity);
			mProgressView.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	        mProgressView.setGravity(Gravity.LEFT);
	        mProgressView.setBackgroundColor(Color.WHITE);		
	        mProgressView.setTextColor(Color.BLACK);
	        mProgressView.setText("Loading versions...");
	        
			// Non-cancelable, so the user waits until onPostExecute dismisses it; the maximum is
			// the total number of version names.
			mProgressDialog = new ProgressDialog(ctx);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setCancelable(false);
			mProgressDialog.setCustomTitle(mProgressView);
			mProgressDialog.setMessage("Reading versions ...");
			mProgressDialog.setMax(BART.versionName.length);
			mProgressDialog.show();
			if (listView != null) {
				listView.setVisibility(View.GONE);
				// The list is hidden and the old rows cleared while loading, so stale rows are not
				// shown or scaled.
				listRows.clear();
			}
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
	        
			BART.debug("updating mProgressDialog percent " + progress[0]+" at "+(System.currentTimeMillis() - startTime));
			if (mProgressDialog != null) {
				mProgressDialog.setMessage("Reading version "+ BART.versionName[progress[0]] +"...");
				mProgressDialog.setProgress(progress[0]);
			}
		}

		protected void onPostExecute(String param) {
			// update list with new list rows.
			listRows = newListRows;

			if (listView != null) {
				try {
					// A new adapter is set instead of mutating the old one, because the old
					// adapter still holds the cleared list.
					listView.setAdapter(new RowAdapter(ctx, newListRows));
					((RowAdapter)VerseCompareView.listView.getAdapter()).notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
				} catch (Exception ex) {
					BART.msg("Failed invalidateViews() - "+ex);
					BART.debug("Failed invalidateViews() - "+ex);
				}
			} else {
				BART.msg("Could not update listView. Still null...");
			}
			
			if (mProgressDialog != null) {
				BART.debug("time when posting dismiss="+(System.currentTimeMillis()-startTime));
				// The dialog is hidden, dismissed and nulled so that any late progress update
				// skips it.
				mProgressDialog.hide();
				mProgressDialog.dismiss();
			    mProgressDialog=null;
			}
	 	}
	}
	
	private void buildListAsync() {
		new UpdateListTask().execute("");
	}
	
	private void buildList() {
		ArrayList alist = new ArrayList();
		
		if (listView != null) {
			listView.setVisibility(View.GONE);
			listRows.clear();
		}
		
		for (int i=0;i<BART.versionName.length;i++) {
			// Check if the header file exists.
			if (VerseCompareView.isScripture(BART.versionName[i])) {
				long check = System.currentTimeMillis();    // in milliseconds
				if ( !BART.versionOpenedMap.containsKey(BART.versionName[i]))
		        	BART.versionOpenedMap.put(BART.versionName[i], true);
				MainView uMainView = new MainView(BART.BARTActivity);
				Version uVersion = new Version(uMainView);
				uVersion.version = BART.versionName[i];
				uVersion.setVersion();
				alist.add(new VerseCompareListRow(ctx, ref, uVersion));
				if (BART.bDebugInfo) BART.debug(BART.class.getName() +" buildList", "Add "+ uVersion.version + " " + (System.currentTimeMillis() - check), Level.INFO);
			}
		}
		listRows = alist;
		if (listView != null) {
			try {
				listView.setAdapter(new RowAdapter(ctx, alist));
				((RowAdapter)VerseCompareView.listView.getAdapter()).notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				BART.msg("Failed invalidateViews() - "+ex);
				BART.debug("Failed invalidateViews() - "+ex);
			}
		} else {
			BART.msg("Could not update listView. Still null...");
		}
	}
	
	/**
	 * Opens and reads each header file through isScripture, so the cost grows with the number of
	 * installed versions.
	 */
	public static int getNbrOfVersionsToCompare() {
		int nbrOfVersToCompare = 0;
		for (int i=0;i<BART.versionName.length;i++) {
			// Check if the header file exists.
			if (VerseCompareView.isScripture(BART.versionName[i]))
				nbrOfVersToCompare++;
		}
		return nbrOfVersToCompare;
	}

	/**
	 * A version counts as scripture when its header "<name>Version.txt" exists and its first
	 * ContentType line does not start with "Book" or read "Song Book". Failing to read the header,
	 * or its absence, gives false.
	 */
	static boolean isScripture(String versionName) {
		// Open to read, but skip if not scripture
		File child = BART.BARTActivity.getVersionFolder(versionName+"Version.txt");
		File hdrFile = new File(child,versionName+"Version.txt"); 
		if (!hdrFile.exists()) {
			return false;
		}	
		BART.debug(BART.class.getName() +" setVersion", "Found version "+ versionName+" at "+child, Level.INFO);
		FileInputStream fstream = null;
		try {
			fstream = new FileInputStream(hdrFile);
			fstream.available();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			String rec;

			//Read File Line By Line
			br.readLine();	// skip the first line
			while ((rec = br.readLine()) != null)   {
				if (rec.startsWith("ContentType=")) {
					// "ContentType=" is 12 characters, so this takes the first four of the value.
					// "ContentType=Bible" gives "Bibl", is under 21 characters and returns true;
					// any value beginning "Book" returns false.
					String ftype = rec.length() >= 16 ? rec.substring(12, 16) : "";
					if ("Book".equals(ftype)) 
						return false;
					if (rec.length() >= 21) {
						// Characters 12 to 20 are the first nine of the value, so
						// "ContentType=Song Book" returns false.
						ftype = rec.substring(12, 21);
						if ("Song Book".equals(ftype)) 
							return false;
					}
					fstream.close();
					return true;
				}
			}
			fstream.close();
			// A header with no ContentType line still counts as scripture.
			return true;
		} catch (IOException ex) {
			BART.debug(BART.class.getName() +" setVersion", "***** IOException: in reading hdrFile "+ex.getMessage(), Level.SEVERE);
			return false;
		} finally {
			// Runs on every path, including the early false returns above that skip the explicit
			// close.
			if (fstream != null) {
				try {
					fstream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	 /**
	  * Resizes every row from the current scale factor and redraws the visible views, without
	  * replacing the adapter or rows.
	  */
	 public void rebuildList()
	 {
		BART.debug("VerseCompareView rebuildList");
		for (int i=0; i<listRows.size(); i++) {
			listRows.get(i).setVerseListRowSizes(0);
		}
		if (listView != null) {
				listView.invalidateViews();
		}
	 }

}
