package lksd.BART;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class BART extends Activity {

	public static SplitPaneLayout splitLayout;
	public static MainView mainView; // View showing upper Bible version
	public static MainView mainViewLower; // Lower version in split-screen mode
	public static TextBorder borderLayout = null;
	public static TextBorder borderLayoutLower = null;
	/**
	 * Picks which view the menu and version actions apply to when the screen is split.
	 */
	public static boolean bLastTouchedMain = true; // main touched on last screen press.

	public static NavigationBar navigationBar; // NavigationBar view
	public static TitleBar titleBar;
	public static boolean bFullScreen = false;
	public static boolean bDisplayNavigation = false;
	public static boolean bDisplayPlayer = false;
	public static boolean bReducedMenu; // No separate verse list drawer
	public static float mDisplayDensity = 1.0f;

	public static boolean bDownloading = false;
	public static boolean requestingUpdate = false;
	public static boolean bBookApp = false;
	public static String[] versionName = {};
	// Show upper and lower views together.
	public static boolean bSplitLayout = true;

	public static boolean bCloseViewDrawerAutomatically = false;

	// list of lists
	public static Map<String, ArrayList> tagList = new HashMap<>();
	public static String currentList = ""; // Currently selected list
	/**
	 * 0 is the main screen. The tag list editor uses 7.
	 */
	public int currentView = 0; // main page is 0
	public View currView = null;

	public DrawerLayout mDrawerLayout;
	public ListView mDrawerListLeft; // Main left-hand view drawer
	public ListView mDrawerVerseListList; // list of lists in Verse List drawer
	public static RelativeLayout mainDrawerView;
	public static LinearLayout drawerCustomHeadersLeft;
	public static LinearLayout drawerCustomFootersLeft;
	/**
	 * Set to 2 while the version list fills the left drawer.
	 */
	public int currentDrawer;
	public boolean bSetVersionListDrawerNeeded = false;
	public boolean bSetVerseListDrawerNeeded = false;

	TextView footerEditList;
	TextView footerCopyList;
	TextView footerRemoveList;
	TextView footerSortList;
	public static BART BARTActivity;

	public void clickViewMenuItem(int position) {
		position++; // Hack to skip "View Options" header row
		debug(BART.class.getName(), "Selected item " + position, Level.INFO);
		if (bCloseViewDrawerAutomatically) mDrawerLayout.closeDrawer(mDrawerListLeft);
		// The lower view is the target only while split layout is on and it was touched last.
		// Otherwise every toggle below acts on the upper view.
		MainView lastMainView = bSplitLayout && !bLastTouchedMain ? mainViewLower : mainView;
		String s = ((ObjectDrawerItem) mDrawerListLeft.getAdapter().getItem(position)).name;
		// Items are matched by label prefix, so a label may carry extra text after these words.
		if (s.startsWith("Full Screen")) {
			bFullScreen = !bFullScreen;
			SetMainViewWithToolBars();
			WriteOptions();
			((ObjectDrawerItem) mDrawerListLeft.getAdapter().getItem(position)).checked = bFullScreen;
		} else if (s.startsWith("Split Screen")) {
			bSplitLayout = !bSplitLayout;
			// Turning split on reloads the lower view's version. Turning it off stops any verse
			// audio still playing.
			if (bSplitLayout) mainViewLower.version.setVersion();
			else if (Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying()) Player.stopVerse();
			SetMainViewWithToolBars();
			WriteOptions();
		} else if (s.startsWith("Navigation Bar")) {
			bDisplayNavigation = !bDisplayNavigation;
			SetMainViewWithToolBars();
			WriteOptions();
		} else if (s.startsWith("Player Bar")) {
			bDisplayPlayer = !bDisplayPlayer;
			SetMainViewWithToolBars();
			WriteOptions();
		} else if (s.startsWith("Paragraph Mode")) {
			InterDisplay id = InterDisplay.ensureValidInterDisplay(lastMainView.version);
			id.bDisplayParagraphs = !id.bDisplayParagraphs;
			// Both flags are set before reDraw so the text is laid out again and the current verse
			// is kept in place.
			lastMainView.changedFontSize = true;
			lastMainView.setVerse = true;
			lastMainView.reDraw();
			WriteOptions();
		} else if (s.startsWith("Border")) {
			InterDisplay id = InterDisplay.ensureValidInterDisplay(lastMainView.version);
			id.bDisplayBorder = !id.bDisplayBorder;
			lastMainView.changedFontSize = true;
			lastMainView.setVerse = true;
			lastMainView.setGaps();
			(bSplitLayout && !bLastTouchedMain ? borderLayoutLower : borderLayout).setBorder(lastMainView.version);
			lastMainView.reDraw();
			WriteOptions();
		} else if (s.startsWith("Introductions")) {
			InterDisplay id = InterDisplay.ensureValidInterDisplay(lastMainView.version);
			id.bDisplayIntroductions = !id.bDisplayIntroductions;
			lastMainView.changedFontSize = true;
			lastMainView.setVerse = true;
			lastMainView.reDraw();
			WriteOptions();
		} else if (s.startsWith("Interlinear")) {
			InterDisplay id = InterDisplay.ensureValidInterDisplay(lastMainView.version);
			id.bDisplayInterlinear = !id.bDisplayInterlinear;
			lastMainView.changedFontSize = true;
			lastMainView.setVerse = true;
			lastMainView.reDraw();
			WriteOptions();
		} else if (s.startsWith("Gloss")) {
			InterDisplay id = InterDisplay.ensureValidInterDisplay(lastMainView.version);
			// With full parsing only the gloss flag flips. Otherwise gloss is forced on and the
			// interlinear flag flips instead, so the gloss comes and goes with the interlinear
			// line.
			if (lastMainView.version.bFullParsing) id.bDisplayGloss = !id.bDisplayGloss;
			// Gloss toggles interlinear as well.
			else {
				id.bDisplayInterlinear = !id.bDisplayInterlinear;
				id.bDisplayGloss = true;
			}
			lastMainView.changedFontSize = true;
			lastMainView.setVerse = true;
			lastMainView.reDraw();
			WriteOptions();
		} else if (s.startsWith("Transliteration")) {
			InterDisplay id = InterDisplay.ensureValidInterDisplay(lastMainView.version);
			id.bDisplayTranslit = !id.bDisplayTranslit;
			lastMainView.changedFontSize = true;
			lastMainView.setVerse = true;
			lastMainView.reDraw();
			WriteOptions();
		} else if (s.startsWith("Strongs Number")) {
			InterDisplay id = InterDisplay.ensureValidInterDisplay(lastMainView.version);
			id.bDisplayStrongs = !id.bDisplayStrongs;
			lastMainView.changedFontSize = true;
			lastMainView.setVerse = true;
			lastMainView.reDraw();
			WriteOptions();
		} else if (s.startsWith("Grammatical Parsing")) {
			InterDisplay id = InterDisplay.ensureValidInterDisplay(lastMainView.version);
			id.bDisplayParse = !id.bDisplayParse;
			lastMainView.changedFontSize = true;
			lastMainView.setVerse = true;
			lastMainView.reDraw();
			WriteOptions();
		} else if (s.startsWith("Word Root")) {
			InterDisplay id = InterDisplay.ensureValidInterDisplay(lastMainView.version);
			id.bDisplayWordRoot = !id.bDisplayWordRoot;
			lastMainView.changedFontSize = true;
			lastMainView.setVerse = true;
			lastMainView.reDraw();
			WriteOptions();
		}
	}

	public static void returnToMainView() {
		try {
			// Make sure we aren't displaying the old currView
			if (BARTActivity.currView != null && BARTActivity.currentView != 0) {
				BARTActivity.currView.setVisibility(View.GONE);
				BARTActivity.currView.setEnabled(false);
			}
			BARTActivity.setContentView(BARTActivity.currView = mainDrawerView);
			BARTActivity.currentView = 0;
			if (bSplitLayout) {
				splitLayout.invalidate();
				mainViewLower.reDraw();
			}
			mainView.reDraw();
			// These were deferred while not in main window, so set them up now.
			if (BARTActivity.bSetVersionListDrawerNeeded) {
				BARTActivity.setVersionListDrawer();
				BARTActivity.bSetVersionListDrawerNeeded = false;
			}
			if (BARTActivity.bSetVerseListDrawerNeeded) {
				BARTActivity.setVerseListDrawer();
				BARTActivity.bSetVerseListDrawerNeeded = false;
			}
			WriteOptions();
			// Cleared on every return to the main view.
			VerseListRow.otherVersion = null;
		} catch (Exception ex) {
			debugExceptionWithStackTrace("BART returnToMainView", ex);
		}
	}

	/**
	 * Returns false when no installer is recorded, when it is empty, or when the lookup throws.
	 */
	public static boolean isStoreVersion(Context context) {
		// Treated as a store install if an installer package is recorded.
		boolean result = false;
		try {
			String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			result = !TextUtils.isEmpty(installer);
		} catch (Throwable e) {
		}
		return result;
	}

	/*
	 * Fills the left drawer with the version list. If the drawer is not present,
	 * this is deferred until returnToMainView().
	 */
	void setVersionListDrawer() {
		Log.i("setVersionListDrawer", "setVersionListDrawer Enter");
		mDrawerListLeft = findViewById(R.id.left_drawer_list);
		// The drawer list only exists in the main layout. Off the main screen the fill is deferred
		// until returnToMainView.
		if (mDrawerListLeft == null) {
			bSetVersionListDrawerNeeded = true;
			return;
		}

		// Cleared first so repeated calls do not stack headers and footers.
		drawerCustomHeadersLeft.removeAllViews();
		drawerCustomFootersLeft.removeAllViews();

		TextView textViewH = new TextView(BARTActivity);
		textViewH.setTextSize(20);
		textViewH.setPadding(20, 0, 0, 0);
		textViewH.setTextColor(Color.WHITE);
		textViewH.setText(bBookApp ? "Choose a Book" : "Choose a Translation");
		textViewH.setClickable(false);
		drawerCustomHeadersLeft.addView(textViewH);

		String[] items = getFullVersionList();
		ObjectDrawerItem[] drawerItem;

		// The array is sized by versionName while it is filled from getFullVersionList().
		drawerItem = new ObjectDrawerItem[versionName.length];

		for (int i = 0; i < items.length; i++) drawerItem[i] = new ObjectDrawerItem(-1, items[i]);

		TextView textViewF = new TextView(BARTActivity);
		textViewF.setTextSize(20);
		textViewF.setPadding(20, 0, 0, 0);
		textViewF.setTextColor(Color.WHITE);
		textViewF.setText(bBookApp ? "Download New Books" : "Download New Translations");
		textViewF.setClickable(false);
		drawerCustomFootersLeft.addView(textViewF);
		DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this, R.layout.listview_item_row_icon, drawerItem);
		mDrawerListLeft.setAdapter(adapter);
		mDrawerListLeft.setOnItemClickListener(new DrawerVersionListItemClickListener());
		// Opened explicitly so the drawer stays open after it is refilled.
		mDrawerLayout.openDrawer(mDrawerListLeft); // Keep open after clicking small menu symbol
		// Marks the version list as the drawer currently shown.
		currentDrawer = 2;
		Log.i("setVersionListDrawer", "setVersionListDrawer Exit");
	}

	private class DrawerVersionListItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			clickVersionListMenuItem(position);
		}
	}

	public void clickVersionListMenuItem(int position) {
		debug(BART.class.getName(), "Selected version item " + position, Level.INFO);
		mDrawerListLeft.setSelection(position);
		mDrawerLayout.closeDrawer(mDrawerListLeft);
		if (position == 0) return;
		// Rows are offset by the list's header views. With one header, row 3 maps to
		// versionName[2]. Any row past the last version is the download footer.
		if (position < mDrawerListLeft.getHeaderViewsCount()) return; // ignore header
		position -= mDrawerListLeft.getHeaderViewsCount();

		// Past the versions: download new versions.
		if (position >= versionName.length) {
			requestingUpdate = true;
			// While a download is in progress the update list screen opens with request code 2.
			// Otherwise a fresh update check is started.
			if (bDownloading) {
				Intent intent = new Intent(BARTActivity, UpdateListActivity.class);
				BARTActivity.startActivityForResult(intent, 2);
			} else new GetUpdates().execute();
			if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) mDrawerLayout.closeDrawer(mDrawerListLeft);
			return;
		}
		// Stores the current position before the version changes underneath it.
		saveCurrentPosn();
		// The version change goes to the view last touched, whether or not split layout is on.
		if (bLastTouchedMain) {
			mainView.version.version = versionName[position];
			debug(BART.class.getName(), "Switching upper version " + mainView.curBookStr + " " + mainView.curChap + ":" + mainView.curVerse, Level.INFO);
			mainView.version.setVersion();
			navigationBar.setIcons(mainView.version.bBook);
			TitleBar.titleRef.setText(mainView.ref);
		} else {
			mainViewLower.version.version = versionName[position];
			debug(BART.class.getName(), "Switching lower version " + mainViewLower.curBookStr + " " + mainViewLower.curChap + ":" + mainViewLower.curVerse, Level.INFO);
			mainViewLower.version.setVersion();
			navigationBar.setIcons(mainViewLower.version.bBook);
			TitleBar.titleRef.setText(mainViewLower.ref);
		}
	}

	void setVerseListDrawer() {
		mDrawerVerseListList = findViewById(R.id.right_drawer_list);
		// With the reduced menu there is no verse list drawer, so nothing is filled or deferred.
		if (bReducedMenu) return;
		// Drawer not present: defer until returnToMainView().
		if (mDrawerVerseListList == null) {
			bSetVerseListDrawerNeeded = true;
			return;
		}

		// Header views persist on the ListView across calls, so the header is added only once.
		if (mDrawerVerseListList.getHeaderViewsCount() <= 0) {
			TextView textViewH = new TextView(BARTActivity);
			textViewH.setTextSize(20);
			textViewH.setPadding(20, 0, 0, 0);
			textViewH.setTextColor(Color.WHITE);
			textViewH.setText(bBookApp ? "Reference Lists" : "Verse Lists");
			textViewH.setClickable(false);
			mDrawerVerseListList.addHeaderView(textViewH);
		}

		// Set up Verse List drawer
		ObjectDrawerItem[] drawerItem = new ObjectDrawerItem[tagList.size()];

		ArrayList<String> tagListNames = new ArrayList<String>(tagList.keySet());
		// Sorted so drawer row order matches the index lookup in clickVerseListMenuItem, which
		// sorts the same way.
		Collections.sort(tagListNames);
		int count = 0;
		int currentItem = 0;
		for (String tmpListName : tagListNames) {
			// An empty currentList falls back to the first list in sorted order.
			if (currentList.equals("") && count == 0) {
				currentList = tmpListName;
				titleBar.setListSelection();
			}
			if (currentList.equals(tmpListName)) currentItem = count;
			drawerItem[count++] = new ObjectDrawerItem(-1, tmpListName);
		}
		// Padding scales with display density, for example 10 px at 1.0 and 30 px at 3.0.
		int textVeiwPadding = (int) (mDisplayDensity * 10);

		// Add each footer only once; existing ones just get their text updated.
		if (mDrawerVerseListList.getFooterViewsCount() <= 0) {
			footerEditList = new TextView(BARTActivity);
			footerEditList.setTextSize(20);
			footerEditList.setPadding(20, textVeiwPadding, 0, textVeiwPadding);
			footerEditList.setTextColor(Color.WHITE);
			footerEditList.setText("Edit list " + currentList);
			footerEditList.setClickable(false);
			mDrawerVerseListList.addFooterView(footerEditList);
		} else if (footerEditList != null) {
			footerEditList.setText("Edit list " + currentList);
		}

		if (mDrawerVerseListList.getFooterViewsCount() <= 1) {
			TextView footerNewList = new TextView(BARTActivity);
			footerNewList.setTextSize(20);
			footerNewList.setPadding(20, textVeiwPadding, 0, textVeiwPadding);
			footerNewList.setTextColor(Color.WHITE);
			footerNewList.setText("New list");
			footerNewList.setClickable(false);
			mDrawerVerseListList.addFooterView(footerNewList);
		}

		if (mDrawerVerseListList.getFooterViewsCount() <= 2) {
			footerCopyList = new TextView(BARTActivity);
			footerCopyList.setTextSize(20);
			footerCopyList.setPadding(20, textVeiwPadding, 0, textVeiwPadding);
			footerCopyList.setTextColor(Color.WHITE);
			footerCopyList.setText("Copy list " + currentList);
			footerCopyList.setClickable(false);
			mDrawerVerseListList.addFooterView(footerCopyList);
		} else if (footerCopyList != null) {
			footerCopyList.setText("Copy list " + currentList);
		}

		if (mDrawerVerseListList.getFooterViewsCount() <= 3) {
			footerRemoveList = new TextView(BARTActivity);
			footerRemoveList.setTextSize(20);
			footerRemoveList.setPadding(20, textVeiwPadding, 0, textVeiwPadding);
			footerRemoveList.setTextColor(Color.WHITE);
			footerRemoveList.setText("Remove list " + currentList);
			footerRemoveList.setClickable(false);
			mDrawerVerseListList.addFooterView(footerRemoveList);
		} else if (footerRemoveList != null) {
			footerRemoveList.setText("Remove list " + currentList);
		}

		if (mDrawerVerseListList.getFooterViewsCount() <= 4) {
			footerSortList = new TextView(BARTActivity);
			footerSortList.setTextSize(20);
			footerSortList.setPadding(20, textVeiwPadding, 0, textVeiwPadding);
			footerSortList.setTextColor(Color.WHITE);
			footerSortList.setText("Sort list " + currentList);
			footerSortList.setClickable(false);
			mDrawerVerseListList.addFooterView(footerSortList);
		} else if (footerSortList != null) {
			footerSortList.setText("Sort list " + currentList);
		}

		if (mDrawerVerseListList.getFooterViewsCount() <= 5) {
			TextView footerHighlightList = new TextView(BARTActivity);
			footerHighlightList.setTextSize(20);
			footerHighlightList.setPadding(20, textVeiwPadding, 0, textVeiwPadding);
			footerHighlightList.setTextColor(Color.WHITE);
			footerHighlightList.setText("Create highlight list");
			footerHighlightList.setClickable(false);
			mDrawerVerseListList.addFooterView(footerHighlightList);
		}
		if (mDrawerVerseListList.getFooterViewsCount() <= 6) {
			TextView footerNotesList = new TextView(BARTActivity);
			footerNotesList.setTextSize(20);
			footerNotesList.setPadding(20, textVeiwPadding, 0, textVeiwPadding);
			footerNotesList.setTextColor(Color.WHITE);
			footerNotesList.setText("Create notes list");
			footerNotesList.setClickable(false);
			mDrawerVerseListList.addFooterView(footerNotesList);
		}

		DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this, R.layout.listview_item_row_icon, drawerItem);
		mDrawerVerseListList.setAdapter(adapter);
		// Marks the current list in the drawer.
		adapter.SetChecked(currentItem, true);
		mDrawerVerseListList.setOnItemClickListener(new DrawerVerseListItemClickListener());
	}

	private class DrawerVerseListItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			clickVerseListMenuItem(position);
			// Rebuilt after every click so the check mark follows the new current list.
			setVerseListDrawer(); // update highlighting of current list
		}
	}

	public void clickVerseListMenuItem(int position) {
		debug(BART.class.getName(), "Selected verse list item " + position, Level.INFO);
		mDrawerVerseListList.setSelection(position);
		mDrawerLayout.closeDrawer(mDrawerVerseListList);
		if (position < mDrawerVerseListList.getHeaderViewsCount()) return; // ignore header
		position -= mDrawerVerseListList.getHeaderViewsCount();

		// Footer index is the row minus headers and lists. With one header and three lists, row 5
		// becomes 4, then 1, which is "New list".
		if (position >= tagList.size()) {
			position -= tagList.size();
			// Footer rows: edit, new, copy, remove, sort, highlight list, notes list.
			switch (position) {
				case 0:
					// Swaps in the tag list editor as screen 7. returnToMainView restores the main
					// screen.
					BARTActivity.currView = new TagListView(BARTActivity);
					BARTActivity.currentView = 7;
					break;
				case 1:
					createNewList();
					break;
				case 2:
					copyList();
					break;
				case 3:
					removeList();
					break;
				case 4:
					sortList();
					setVerseListDrawer();
					break;
				case 5:
					createHighlightVerseList();
					setVerseListDrawer();
					break;
				case 6:
					createNotesVerseList();
					setVerseListDrawer();
					break;
			}
			mDrawerLayout.closeDrawer(mDrawerVerseListList);
			return;
		}
		int count = 0;
		ArrayList<String> tagListNames = new ArrayList<String>(tagList.keySet());
		Collections.sort(tagListNames);

		for (String tmpListName : tagListNames) {
			// The index counts names in sorted order, matching the drawer rows.
			if (count++ == position) {
				currentList = tmpListName;
				break;
			}
		}
		setVerseListDrawer();
		mainView.reDraw();
		titleBar.setListSelection();
		WriteOptions();
	}


	public void createNewList() {
		final AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(BARTActivity);
		builder.setTitle("New List");
		builder.setMessage("Enter name of new list...");

		// Set an EditText view to get user input
		final EditText input = new EditText(BARTActivity);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);

		builder.setPositiveButton("Create", (di, which) -> {
			String newList = input.getText().toString();
			// Only an empty name or an existing name is rejected. Each alert replaces this dialog.
			if (newList.equals("")) {
				BART.alert("New List", "You must enter a name for the new list.");
				di.dismiss();
				return;
			}
			if (tagList.containsKey(newList)) {
				BART.alert("New List", "List " + newList + " already exists.");
				di.dismiss();
				return;
			}
			debug("Creating list " + newList);
			// The new list starts empty and becomes current. Options and the list file are written
			// before the drawer is rebuilt to show it.
			ArrayList newTagList = new ArrayList<>();
			tagList.put(newList, newTagList);
			currentList = newList;
			titleBar.setListSelection();
			WriteOptions();
			writeVerseList(currentList);
			setVerseListDrawer();
			di.dismiss();
		});
		builder.setNegativeButton("Cancel", (di, which) -> di.cancel());
		dialog = builder.create();
		dialog.show();
		// Called after show(), since the dialog's buttons exist only once it is shown.
		BART.setDialogButtonLayout(dialog);
	}

	public void copyList() {
		final AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(BARTActivity);
		builder.setTitle("Copy List");
		builder.setMessage("Type name of new list to copy " + currentList + " to.");

		// Set an EditText view to get user input
		final EditText input = new EditText(BARTActivity);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);

		builder.setPositiveButton("Copy", (di, which) -> {
			String newList = input.getText().toString();
			if (newList.equals("")) {
				BART.alert("Copy List", "You must enter a name for the new list.");
				di.dismiss();
				return;
			}
			if (currentList.equals(newList)) {
				BART.alert("Copy List", "Copying list " + currentList + " to itself doesn't do much.");
				di.dismiss();
				return;
			}
			// "Search" and "History" are generated automatically and cannot be copy targets.
			if (newList.equals("Search") || newList.equals("History")) {
				BART.alert("Copy List", "Lists \"History\" and \"Search\" are special lists that are " +
						"generated automatically. You cannot copy to them.");
				di.dismiss();
				return;
			}
			// An existing target needs a second confirmation. This dialog closes at once, and the
			// copy happens only if Yes is chosen.
			if (tagList.containsKey(newList)) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BARTActivity);
				alertBuilder.setTitle("Copy List");
				alertBuilder.setMessage("List " + newList + " already exists. Do you want to overwrite it?");
				alertBuilder.setPositiveButton(Strings.getString("Yes"), (di1, which1) -> {
					copyList(newList);
					di1.dismiss();
				});
				alertBuilder.setNegativeButton("Cancel", (di1, which1) -> di1.cancel());
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
				BART.setDialogButtonLayout(alertDialog);
				di.dismiss();
				return;
			}
			copyList(newList);
			di.dismiss();
		});
		builder.setNegativeButton("Cancel", (di, which) -> di.cancel());
		dialog = builder.create();
		dialog.show();
		BART.setDialogButtonLayout(dialog);
	}

}
