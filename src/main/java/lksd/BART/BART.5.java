package lksd.BART;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class BART extends Activity {

	/* Activity state */
	public DrawerLayout mDrawerLayout;
	public ListView mDrawerListLeft;
	public int listIndex;	/* Keeps track of the current index when navigating a tag list */
	
	public int currentView = 0;
	public View currView = null;

	/* views */
	public static BART BARTActivity;
	public static MainView mainView; 		/* Upper half of split view */		
	public static MainView mainViewLower;
	public static SplitPaneLayout splitLayout;
	public static NavigationBar navigationBar;
	public static LinearLayout mainViewWithNavigation;

	public static boolean requestingUpdate = false; /* Set when an update of the texts has been requested */
	public static boolean bAskingPermissionToReadFile = false;
	public static boolean bAskingPermissionToWriteFile = false;
	public static boolean bAskingPermissionForAllFiles = false;
	public static boolean bKeepPlayingInBackground = false;
 
	/* Update descriptions shown in the Updates context menu */
	public ArrayList<String> versionInfo;

	/* Display info */
	public static float mDisplayDensity = (float) 1.0;
	public static int viewHeight;
	public static int viewWidth;

	/**
	 * These are parallel arrays indexed by bookmark number.
	 */
	public static String bookmarkBook[] = new String[10];
	public static int bookmarkChap[] = new int[10];
	public static int bookmarkVerse[] = new int[10];
	public static String versionName[] = new String[0];

	/* Split layout */
	public static boolean bSplitLayout = true;
	public static boolean bLastTouchedMain = true;	
	public static int splitterSize = 8;
	public static float splitPercent = (float) (1.0 / 2.0);

	/* For context menu */
	public static int contextMenu = 0;

	/* Tags and reading lists */
	public static Map<String,ArrayList> tagList = new HashMap<String,ArrayList>(); /* Map from tag/list name to array list */
	public static String currentList = ""; /* Name of current list being navigated */

	/* Table of versions that are actually opened */
	public static Map<String, Boolean> versionOpenedMap = new HashMap<String,Boolean>(); 

	public static boolean TutorialRunning = false; /* True if tutorial is running */
	public static Map<String, String> beforeSearchArray = new HashMap<String, String>(); /* Before search */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/* Called when screen configuration is changed - configuration is typically portrait or landscape */
		
		/* Log configuration information */
		if (newConfig!=null) {
			super.onConfigurationChanged(newConfig);
			debug(BART.class.getName() + " onConfigurationChanged",
					newConfig.keyboardHidden + " " + newConfig.orientation,Level.INFO);
		}

		/* Get new screen size */
		Display display = getWindowManager().getDefaultDisplay();
		viewWidth = display.getWidth();
		viewHeight = display.getHeight();

		/* Flush all of the pre-computed word and verse objects */
		Word.flushWordCache(mainView.version);
		Verse.flushVerseCache(mainView.version);

		/* Preserve the verse gaps for new window size */
		mainView.setGaps();
		if (BART.bSplitLayout)
			BART.mainViewLower.setGaps();

		/* Redraw the new window */
		if (currentView > 0 && currView != null) {
			debug(BART.class.getName() + " onConfigurationChanged","postInvalidate",Level.INFO);
			Log.i("onConfigurationChanged","postInvalidate");
			currView.invalidate();
			/* Rebuild components of the current view that are
			 * dependent on the view dimensions.
			 */
			switch (currentView) {
			// List views are rebuilt in place. Selector views are constructed again so their
			// layout matches the new size.
			case 14:
				VerseCompareView vcv = (VerseCompareView) currView;
				vcv.rebuildList();
				break;				
			case 4:
				SearchView sv = (SearchView) currView;
				sv.rebuildList();
				break;
			case 1:
				currView = new GetBookView(this);
				break;
			case 2:
				currView = new GetChapterView(this);
				break;
			case 3:
				currView = new GetVerseView(this);
				break;
			case 9:
				currView = new SearchRangeSelector(this);
				break;
			case 10:
				currView = new ReadingListView(this);
				break;
			case 12:
				currView = new OutlineNavigation(this);
				break;
			case 7:
				TagListView tlv = (TagListView) currView;
				tlv.rebuildList();
				break;

			}
		}
		refreshSplitView();
		if (TutorialRunning) {
			/* Do refresh after 200ms to allow other stuff to catch up */
			mainViewWithNavigation.postDelayed(() -> {
					Tutorial.TutorialActivity.ConfigurationChanged();
			}, 200);	
		}
	}
	
	public void refreshSplitView() {
		if (bSplitLayout) {
			int orient;
			// Wider than tall gives orientation 0. Square or taller gives 1.
			if (BART.viewWidth>BART.viewHeight)
				orient = 0;
			else
				orient = 1;
			splitLayout.setOrientation(orient);
			// The splitter size is in density-independent units. 8 at density 2.0 gives 16 pixels.
			splitLayout.setSplitterSize((int)(BART.splitterSize * BART.mDisplayDensity));
			splitLayout.setSplitterPositionPercent(BART.splitPercent);
		}
	}

	/* context menu button support */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (BART.contextMenu == 0) {
			menu.setHeaderTitle("Updates");
			// Item ids are indices into versionInfo.
			for (int i = 0; i < versionInfo.size(); i++)
				menu.add(0, i, i, versionInfo.get(i));
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only groups 3 and 4 are bookmark items, and their item id is the bookmark index.
		if (item.getGroupId() == 3
				|| item.getGroupId() == 4)
			gotoBookmark(item.getItemId());
		return false;
	}

	/* Handle Prev/Next/Chapter */
	void doNavigation(String action) {

		/* Save current position to navigation history */
		saveCurrentPosn();

		/* If version not loaded, request updates */
		if (BART.mainView.version.verseFile == null) {
			BART.requestingUpdate = true;
			BARTActivity.runOnUiThread(() -> new GetUpdates().execute());
			return;
		}
		
		MainView mv;
		// All navigation acts on whichever pane was touched last.
		if (BART.bLastTouchedMain)
			mv = BART.mainView;
		else
			mv = BART.mainViewLower;

		Verse v;
		int vRef = mv.version.getVerseFromRef();
		if (action.startsWith("Prev Book") ||
				action.startsWith("Next Book")) {
			/* Find verse for book */
			v = Verse.getVerseFromCache(mv.version, vRef);
			int bk = v.bk-1;
			boolean bPrev = action.startsWith("Prev Book");
			// In a bBook version, Next Book opens the chapter-number dialog instead. Prev Book
			// still moves by book.
			if ((!mv.version.bBook)||bPrev) {
				/* If at start of book then prev goes to prev book */
				if (bPrev && v.firstInBook) {
					// Skip backwards over books whose first chapter starts at the same verse as
					// the next book's first chapter, meaning books with no verses in this version.
					// Below index 0 the search wraps to nbrBooks-1. The loop stops if it comes
					// back to the starting book, so a version with a single book cannot loop
					// forever.
					do {
						if (bk<=0)
							bk = mv.version.nbrBooks;
						bk--;
					} while (mv.version.chapToVerse[mv.version.bookToChap[bk]] == mv.version.chapToVerse[mv.version.bookToChap[bk+1]] && bk!=v.bk-1);
				}
				else if (!bPrev) {
					// Forward counterpart of the search above: wrap from the last book to book 0
					// and skip empty books. The condition reads bookToChap[bk+1], so bookToChap
					// needs at least nbrBooks+1 entries.
					do {
						if (bk<mv.version.nbrBooks-1)
							bk++;
						else
							bk = 0;
					} while (mv.version.chapToVerse[mv.version.bookToChap[bk]] == mv.version.chapToVerse[mv.version.bookToChap[bk+1]] && bk!=v.bk-1);					
				}

				// If Prev Book was chosen away from the start of a book, bk is still the current
				// book, so this jumps to the book's first verse.
				vRef = mv.version.chapToVerse[mv.version.bookToChap[bk]];
				v = Verse.getVerseFromCache(mv.version, vRef);
				debug(BART.class.getName() + " doNavigation","After vs=" + vRef + " " + mv.version.getRefFromVerse(vRef),Level.INFO);
				mv.curBookStr = mv.version.book[v.bk-1];
				mv.curChap = v.ch;
				mv.curVerse = v.vs;
			}
			else {
				requestGoToChapter();
			}				
		}
		else if (action.startsWith("Prev Chap") ||
				action.startsWith("Next Chap")) {
			v = Verse.getVerseFromCache(mv.version, vRef);
			int vs = vRef;
			// If the low five bits of range are non-zero and bit 0x20 is clear, Next Chap counts
			// forward from vRef plus that amount. For example, range 3 measures from three verses
			// later.
			if (action.startsWith("Next Chap") &&
					((v.range & 0x1f)!=0) && ((v.range & 0x20)!=0x20)) {
				vs = vRef + (v.range & 0x1f);
			}
			int ch = mv.version.absVerseToAbsChap(vs);
			// Prev Chap goes back a chapter only from the chapter's first verse. Otherwise it
			// returns to the start of the current chapter.
			if (action.startsWith("Prev Chap")) {
				if (v.firstInChap) {
					if (ch>0) ch--;
					else ch = mv.version.chapToVerse.length-2;
				}
			}
			else {
				// chapToVerse has one entry past the last chapter, so length-2 is the last chapter
				// index. Both directions wrap around.
				if (ch<mv.version.chapToVerse.length-2)
					ch++;
				else
					ch=0;
			}
			vRef = mv.version.chapToVerse[ch];
			v = Verse.getVerseFromCache(mv.version, vRef);
			debug(BART.class.getName() + " doNavigation","After vs=" + vRef + " " + mv.version.getRefFromVerse(vRef),Level.INFO);
			mv.curBookStr = mv.version.book[v.bk-1];
			mv.curChap = v.ch;
			mv.curVerse = v.vs;
		}
		else if (action.startsWith("Prev Verse") ||
				action.startsWith("Next Verse")) {
			if (action.startsWith("Prev Verse"))
				vRef--;
			else
				vRef++;
			v = Verse.getVerseFromCache(mv.version, vRef);
			mv.curBookStr = mv.version.book[v.bk-1];
			mv.curChap = v.ch;
			mv.curVerse = v.vs;
		}
		else if (action.startsWith("Prev in List") ||
				action.startsWith("Next in List")) {
			ArrayList<String> l = tagList.get(currentList);
			if (l == null || l.isEmpty())
				return;

			/* if navigation starts from here, then set Pos to current verse */
			if (action.endsWith("from Here")) {
				// Find the first list entry at or after the current verse. This only gives the
				// nearest neighbours if the list is in ascending verse order. listIndex is set one
				// step away so the step below lands correctly. With entries at verses 10, 20, 30
				// and vRef 15, Prev shows 10 and Next shows 20. With vRef 20, Prev shows 10 and
				// Next shows 30. If every entry is before vRef, listIndex is left unchanged.
				for (int i = 0; i < l.size(); i++) {
					String key = l.get(i);
					int vid = mv.version.getVerseFromRef(key);
					if (vid < vRef)
						continue;
					else if (vid > vRef) {
						if (action.startsWith("Prev in List"))
							listIndex = i;
						else
							listIndex = i-1;
						break;
					} else {
						listIndex = i;
						break;
					}
				}
			}

			// Step through the list with wraparound. A listIndex of -1, left by Next when the
			// first entry is past vRef, becomes 0.
			if (action.startsWith("Prev in List"))
				listIndex = (listIndex>0 ? listIndex : l.size()) - 1;
			else
				listIndex = (listIndex < l.size()-1 ? listIndex+1 : 0);
			String listInfo = Strings.getString("list_entry",
					""+(listIndex+1),""+BART.tagList.get(BART.currentList).size());
			msg(listInfo);

			String lv = "";
			if (listIndex<l.size())
				lv = l.get(listIndex);
			// An entry whose first three characters are not a book abbreviation is taken to start
			// with a version code. The version is switched before the reference is resolved.
			if (!BARTData.isBibleBookAbbreviation(lv.substring(0,3))) {
				mv.version.version = lv.substring(0, 3);
				mv.version.setVersion();			
				BART.navigationBar.setIcons(mv.version.bBook);
			}
			int target = mv.version.getVerseFromRef(lv);
			// A reference that cannot be resolved falls back to chapter 1, verse 1 of the first
			// book.
			if (target < 0) {
				mv.curBookStr = mv.version.book[0];
				mv.curChap = 1;
				mv.curVerse = 1;
			}
			else {
				v = Verse.getVerseFromCache(mv.version, target);
				mv.curBookStr = mv.version.book[v.bk-1];
				mv.curChap = v.ch;
				mv.curVerse = v.vs;
			}
		}

		/* Do the navigation */
		mv.setVerse = true;
		BART.WriteOptions(); /* Save current position */
		mv.reDraw();
		if (BART.bSplitLayout) {
			if (BART.bLastTouchedMain) {
				BART.mainViewLower.reDraw();
			}
			else {
				BART.mainView.reDraw();
			}
		}	
	}
	
	void requestGoToChapter() {
		AlertDialog.Builder alert = new AlertDialog.Builder(BART.mainView.getContext());

		alert.setTitle("Go to chapter");

		EditText txt = new EditText(BART.mainView.getContext());
		txt.setInputType(InputType.TYPE_CLASS_NUMBER);

		// The pre-filled "0" is selected so the first digit typed replaces it.
		txt.setText("0");
		txt.setSelection(0, 1);
		alert.setView(txt);
		alert.setPositiveButton("Go", (DialogInterface di, int i) -> {
				handleClickOfGoButton(txt);
		});
		alert.setNegativeButton("Cancel", (DialogInterface di, int i) -> {
				return;
			});
		// Enter in the dialog acts like Go and then closes the dialog.
		alert.setOnKeyListener((DialogInterface di, int i, KeyEvent ke) -> {
				if (i==KeyEvent.KEYCODE_ENTER) {
					handleClickOfGoButton(txt);
					di.dismiss();
					return true;
				}
				return false;
			});	
		/* Force keyboard to appear after a short 200 ms delay */
		txt.postDelayed(() -> {
			InputMethodManager mgr = (InputMethodManager)BART.BARTActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			txt.requestFocus();
			mgr.showSoftInput(txt, 0);
		},200);
		alert.create().show();
	}

	void handleClickOfGoButton(EditText txt) {
		try {
			// Throwable also catches parse failures (non-digits, int overflow) and any error from
			// the jump itself. All of them are reported as an invalid chapter.
			handleGoToBookChap(Integer.parseInt(txt.getText().toString().trim()));
		}
		catch (Throwable e) {
			BART.alert("Go to chapter",
					"Invalid chapter number " + txt.getText().toString().trim());
			debug(BART.class.getName() + " handleClickOfGoButton","Error: " + e,Level.INFO);
		}
	}

	void handleGoToBookChap(int chap) {
		MainView mv;
		if (BART.bLastTouchedMain)
			mv = BART.mainView;
		else
			mv = BART.mainViewLower;
		/* Special handling required for switching between the paired
		 * translations (KSU/KSS, KSE/KSF) depending on the chapter number.
		 */
		if ("KSU".equals(mv.version.version) && chap>=419 && chap<=1006) {
			mv.version.version = "KSS";
			mv.version.setVersion();	
		}
		else if ("KSS".equals(mv.version.version) && chap<419) {
			mv.version.version = "KSU";
			mv.version.setVersion();	
		}
		else if ("KSE".equals(mv.version.version) && chap>=419 && chap<=1006) {
			mv.version.version = "KSF";
			mv.version.setVersion();	
		}
		else if ("KSF".equals(mv.version.version) && chap<419) {
			mv.version.version = "KSE";
			mv.version.setVersion();	
		}

		// This check runs after any version switch, so it uses the new version's table. A
		// chapToVerse of length 1190 allows 0 to 1188.
		if (chap<0 || chap>=mv.version.chapToVerse.length-1) {
			BART.msg("Invalid chapter " + chap);
			BART.alert("Go to chapter",
					"Chapter number must be between 0 and " + (mv.version.chapToVerse.length - 2));
		}
		else {
			mv.curChap = chap;
			mv.curVerse = 1;
			mv.setVerse = true;

			/* Append current position to navigation history */
			appendHistory();

			mv.reDraw();
			if (BART.bSplitLayout) {
				MainView otherView;
				if (BART.bLastTouchedMain)
					otherView = BART.mainViewLower;
				else
					otherView = BART.mainView;
				// The other pane follows only when it shows the same version or the other member
				// of the same pair. It is then switched to the version this pane uses.
				if (        mv.version.version.equals(otherView.version.version) ||
						("KSU".equals(mv.version.version) || "KSS".equals(mv.version.version)) &&
						("KSU".equals(otherView.version.version) || "KSS".equals(otherView.version.version)) ||
						("KSE".equals(mv.version.version) || "KSF".equals(mv.version.version)) &&
						("KSE".equals(otherView.version.version) || "KSF".equals(otherView.version.version))) {
					otherView.version.version = mv.version.version;
					otherView.version.setVersion();
					otherView.curChap = chap;
					otherView.curVerse = 1;
					otherView.setVerse = true;
					otherView.reDraw();
				}
			}
			BART.WriteOptions();
		}
	}
	
	@Override
	public void onDestroy() {
		debug(BART.class.getName() + " onDestroy","destroying",Level.INFO);
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// commit() writes synchronously, so the status is stored before the activity goes away.
		editor.putString("AppStatus","Shutdown successfully");
		editor.commit();
		Player.stop();

		/* Tell versions that may be opened that they are no longer opened */
		BART.versionOpenedMap = new HashMap<String,Boolean>(); 
		debug(BART.class.getName() + " onDestroy","calling super.onDestroy",Level.INFO);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		debug(BART.class.getName() + " onPause","pausing",Level.INFO);
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("AppStatus","Paused");
		editor.commit();
		// Playback continues after a pause only when bKeepPlayingInBackground is set.
		if (Player.myMediaPlayer!= null && !BART.bKeepPlayingInBackground)
			Player.stopVerse();
				
		// Options are not written while any file-permission request is outstanding.
		if (!BART.bAskingPermissionToReadFile && !BART.bAskingPermissionToWriteFile &&! BART.bAskingPermissionForAllFiles)
			BART.WriteOptions();
		super.onPause();
	}
	@Override
	public void onRestart() {
		super.onRestart();
		debug(BART.class.getName() + " onRestart","restarting",Level.INFO);
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("AppStatus","Running");
		editor.commit();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		debug(BART.class.getName() + " onSaveInstanceState","saveInstanceState",Level.INFO);
		super.onSaveInstanceState(outState);
		ArrayList<String> stringValues;
		try {
			/* Save into instance the list of versions that have been opened */
			Set<String> ks = BART.versionOpenedMap.keySet();
			// Only the names of opened versions are kept, not their Boolean values. On failure an
			// empty list is stored, so the key is always present.
			stringValues = new ArrayList<String>(ks);			
		}
		catch (Throwable e) {
			stringValues = new ArrayList<String>();
			debug(BART.class.getName() + " onSaveInstanceState","Error: " + e,Level.WARNING);
		}
		outState.putStringArrayList("openedVersionsTag", stringValues);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		debug(BART.class.getName() + " onRestoreInstanceState","restoreInstanceState",Level.INFO);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu key toggles the left drawer on the main view. Returning false keeps the options
		// menu from ever showing.
		if (currentView==0) {
			if (mDrawerLayout.isDrawerOpen(mDrawerListLeft))        	
				mDrawerLayout.closeDrawer(mDrawerListLeft);
			else
				mDrawerLayout.openDrawer(mDrawerListLeft);
		}
		return false;
	}

	/* -------------------------------------------------------------------------------------------------------
	 * Bookmarks
	 * ------------------------------------------------------------------------------------------------------- */
	public void chooseBookmark() {
		AlertDialog.Builder alert = new AlertDialog.Builder(BART.mainView.getContext());

		alert.setTitle("Go to bookmark");

		MainView mv;
		if (BART.bLastTouchedMain)
			mv = BART.mainView;
		else
			mv = BART.mainViewLower;
		boolean bBeforeSearch = BART.beforeSearchArray.containsKey(mv.version.version);
		// A "Before search" entry, when present, shifts the bookmark rows down by one. Only the
		// first 9 of the 10 bookmark slots are listed.
		String strings[] = new String[9+(bBeforeSearch?1:0)];
		if (bBeforeSearch)
			strings[0] = "Before search - " + BART.beforeSearchArray.get(mv.version.version);
		for (int i=0;i<9; i++) {
			strings[i+(bBeforeSearch?1:0)] = "Go to bookmark " + (i+1) + " - " + BART.bookmarkBook[i] + " " + BART.bookmarkChap[i] + ":" + BART.bookmarkVerse[i];
		}
		alert.setAdapter(new ArrayAdapter<String>(BART.mainView.getContext(),R.layout.context_menu_item,strings) {
			@Override 
			public View getView(int position, View convertView, ViewGroup parent) {
				/* Return a view taking into account theme */
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v;
				tv.setTextSize(18);
				tv.setPadding(5, 15, 5, 15);
				tv.setTextColor(Theme.colorText);
				tv.setBackgroundColor(Theme.colorBackground);
				return v;
			}
		},(DialogInterface di, int i) -> {
				// The row index is shifted back to the bookmark index.
				if ((i==0) && bBeforeSearch)
					goToBeforeSearch();
				else {
					BARTActivity.gotoBookmark(i-(bBeforeSearch?1:0));
				}
			});
		alert.show();
	}
	
	void gotoBookmark(int b) {
		saveCurrentPosn();
		MainView mv;
		if (BART.bLastTouchedMain)
			mv = BART.mainView;
		else
			mv = BART.mainViewLower;
		// A bookmark holds either a book abbreviation or a version name. A version name that is
		// not in versionName leaves the position unchanged. A book bookmark moves both panes.
		if (!BARTData.isBibleBookAbbreviation(BART.bookmarkBook[b])) {
			boolean bVersionFound = false;
			for (String s: BART.versionName) {
				if (BART.bookmarkBook[b].equals(s)) {
					bVersionFound = true;
					break;
				}
			}
			if (bVersionFound) {
				mv.version.version = BART.bookmarkBook[b];
				mv.version.setVersion();
				BART.navigationBar.setIcons(mv.version.bBook);
				mv.tryGoToRef(BART.bookmarkBook[b], BART.bookmarkChap[b], BART.bookmarkVerse[b]);
			}
		} else {
			BART.mainView.tryGoToRef(BART.bookmarkBook[b], BART.bookmarkChap[b], BART.bookmarkVerse[b]);
			BART.mainView.reDraw();
			if (BART.bSplitLayout) {
				BART.mainViewLower.tryGoToRef(BART.bookmarkBook[b], BART.bookmarkChap[b], BART.bookmarkVerse[b]);
				BART.mainViewLower.reDraw();
			}
		}
		BART.WriteOptions();
	}

	void setBookmark(int b, String ref) {
		MainView mv;
		if (BART.bLastTouchedMain)
			mv = BART.mainView;
		else
			mv = BART.mainViewLower;
		// ref must have the form "Gen 3:16", giving chapter 3 and verse 16. Any other shape throws
		// from the split indexing or parseInt. In a bBook version the version name is stored in
		// place of the book.
		String s[] = ref.split(" ");
		if (mv.version.bBook)
			BART.bookmarkBook[b] = mv.version.version;
		else
			BART.bookmarkBook[b] = s[0];
		s = s[1].split(":");
		BART.bookmarkChap[b] = Integer.parseInt(s[0]);
		BART.bookmarkVerse[b] = Integer.parseInt(s[1]);
		BART.WriteOptions();
		BART.msg(Strings.getString("bmsaved","" + (b+1)));	
	}
}
