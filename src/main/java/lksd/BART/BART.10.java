package lksd.BART;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

public class BART extends Activity {

	public static String appName;

	/**
	 * Static reference used by refreshVersions and askPermission. It must be set before either of
	 * them is called.
	 */
	public static BART BARTActivity;
	public String rootFolderName;
	public int currentView = 0;
	public static boolean requestingUpdate = false;
	public static boolean bDontCallFinishOnCreate = false;
	/** Whether the application has read external storage permission. */
	public static boolean bExternalFileReadAccessGiven;
	/** Whether the application has write external storage permission. */
	public static boolean bExternalFileWriteAccessGiven;
	public static boolean bMoveDownloadsToPermanentStorageOnSDCard;
	public static boolean bAskingPermissionToReadFile = false;
	public static boolean bAskingPermissionToWriteFile = false;
	public static boolean bUsingManageExternalStoragePermission = false;
	public static boolean bAskingPermissionForAllFiles = false;
	public static boolean bWeHaveAskedForAccess = false;
	public static boolean bDownloading = false;
	public static boolean bSplitLayout = true;

	public DrawerLayout mDrawerLayout;
	// ListView represents Navigation Drawer
	public ListView mDrawerListLeft;
	public static TitleBar titleBar;
	public static MainView mainView;
	public static MainView mainViewLower;
	public boolean bOpenViewMenu;
	public static boolean bLastTouchedMain = true;

	public View currView = null;

	/**
	 * Static lists persist for the life of the process and are never cleared here. secStgeAryList
	 * holds every folder found, and folderList holds only those accepted.
	 */
	public static ArrayList<String> secStgeAryList = new ArrayList<>();
	public static ArrayList<String> folderList = new ArrayList<>();

	/**
	 * Checks if supplied path is already in array list, and if not checks it is a folder and if so adds it to the array list.
	 * @return
	 *         <code>true</code> : The all-files access settings screen was opened
	 */
	public boolean checkStorageAndAddPaths(String path) {
		File folder;
		// The app's Android/data folder is checked on every API level, before the root folder.
		folder = new File(path, "Android/data/" + this.getPackageName());
		// A path already recorded is skipped, so repeated calls with the same path add nothing.
		if (alreadyInArrayList(folder.getAbsolutePath(), secStgeAryList)) {
			debug(BART.class.getName() + " checkStorageAndAddPaths", "Secondary storage " + folder.getAbsolutePath() + " already found", Level.INFO);
		} else {
			if (folder.exists()) {
				debug(BART.class.getName() + " checkStorageAndAddPaths", "Folder " + folder.getAbsolutePath() + " exists", Level.INFO);
				secStgeAryList.add(folder.getAbsolutePath());
				debug(BART.class.getName() + " checkStorageAndAddPaths", "Secondary storage " + folder.getAbsolutePath() + " added", Level.INFO);
				if (verifyFolder(folder)) {
					folderList.add(folder.getAbsolutePath());
				}
			} else {
				debug(BART.class.getName() + " checkStorageAndAddPaths", "Folder " + folder.getAbsolutePath() + " doesn't exist", Level.INFO);
			}
		}
		// The root folder is checked only below API 30, or when all-files access is in use;
		// otherwise only the app's own Android/data folder above is looked at.
		if ((Build.VERSION.SDK_INT < 30) || (bUsingManageExternalStoragePermission)) {
			// Check the root folder under the supplied path
			folder = new File(path, rootFolderName);
			if (alreadyInArrayList(folder.getAbsolutePath(), secStgeAryList)) {
				debug(BART.class.getName() + " checkStorageAndAddPaths", "Secondary storage " + folder.getAbsolutePath() + " already found", Level.INFO);
			} else {
				// If bUsingManageExternalStoragePermission is true then check for access to folder
				if (bUsingManageExternalStoragePermission && (Build.VERSION.SDK_INT >= 30)) {
					// A true result means the settings screen was opened, so this returns at once
					// and the root folder is not added to either list on this call.
					boolean bFinishOnCreate = checkAccessToFolders(folder);
					if (bFinishOnCreate) {
						return true;
					}
				}
				// A path under primary external storage is added even if the folder does not exist
				// yet, and goes into folderList without passing verifyFolder.
				if ((folder.exists()) || (folder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))) {
					debug(BART.class.getName() + " checkStorageAndAddPaths", "Folder " + folder.getAbsolutePath() + " exists", Level.INFO);
					secStgeAryList.add(folder.getAbsolutePath());
					debug(BART.class.getName() + " checkStorageAndAddPaths", "Secondary storage " + folder.getAbsolutePath() + " added", Level.INFO);
					if ((verifyFolder(folder)) || (folder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))) {
						folderList.add(folder.getAbsolutePath());
					}
				} else {
					debug(BART.class.getName() + " checkStorageAndAddPaths", "Folder " + folder.getAbsolutePath() + " doesn't exist", Level.INFO);
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the list already contains the specified path.
	 * @return
	 *         <code>true</code> : Path is already in the list
	 */
	public boolean alreadyInArrayList(String path, ArrayList<String> aryList) {
		// Exact, case-sensitive string comparison, so two spellings of the same folder count as
		// different paths.
		boolean bAlreadyFound = false;
		for (int i = 0; i < aryList.size(); i++) {
			if (aryList.get(i).equals(path)) {
				bAlreadyFound = true;
				break;
			}
		}
		return bAlreadyFound;
	}

	/**
	 * Opens the all-files access settings screen at most once per process, because
	 * bWeHaveAskedForAccess is static and is set once the screen is launched. A folder that does
	 * not exist never opens it, and a folder holding only subfolders counts as having no files.
	 */
	public boolean checkAccessToFolders(File dir) {
		// Sends the user to the all-files access settings screen if no files in the folder can be seen
		if (!bWeHaveAskedForAccess) {
			Log.i(appName,
			      "Folder: " + dir.getPath() + (dir.exists() ? " exists" : " does not exist"));
			if (dir.exists()) {
				Log.i(appName, "Folder: " + dir.getPath() + " has "
				               + ((dir.listFiles() == null) ? 0 : dir.listFiles().length) + " files visible");
				Log.i(appName, "Folder: " + dir.getPath() + (dir.canRead() ? " can read" : " cannot read"));
				boolean hasFiles = false; // Check for a file, not just a folder
				// listFiles returns null when the folder cannot be listed, and null is treated the
				// same as an empty folder.
				if ((dir.listFiles() != null) && (dir.listFiles().length != 0)) {
					for (File childFile : dir.listFiles()) {
						if (childFile.isFile()) {
							hasFiles = true;
							break;
						}
					}
				}
				if ((dir.listFiles() == null) || (dir.listFiles().length == 0) || (!hasFiles)) {
					bAskingPermissionForAllFiles = true;
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
					Uri uri = Uri.fromParts("package", this.getPackageName(), null);
					intent.setData(uri);
					startActivityForResult(intent, 305);
					bWeHaveAskedForAccess = true;
					SharedPreferences setting = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = setting.edit();
					// Records in the activity's preferences that all-files access has been
					// requested.
					editor.putString("AppAskedForAllFilesAccess", "true");
					editor.commit();
					return true;
				}
			}
		}
		return false;
	}

	public void askPermissionToWriteFile() {
		askPermission(200, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public void askPermissionToReadFile() {
		askPermission(100, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public boolean havePermission(String name) {
		// Below API 23 permissions are granted at install time, so they count as held.
		return (Build.VERSION.SDK_INT < 23) || (ActivityCompat.checkSelfPermission(this, name) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns false when a request has been started. The answer arrives later in
	 * onRequestPermissionsResult, with nbr as the request code: 100 for read and 200 for write.
	 */
	public boolean askPermission(int nbr, String name) {
		boolean bHasPermission = true;
		if ((Build.VERSION.SDK_INT >= 23) && (ActivityCompat.checkSelfPermission(this, name) != PackageManager.PERMISSION_GRANTED)) {
			BART.BARTActivity.requestPermissions(new String[]{name}, nbr);
			bHasPermission = false;
		}
		return bHasPermission;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array means the request was cancelled, and no state flags are changed.
		if (grantResults.length > 0) {
			switch (requestCode) {
			case 100:
				bAskingPermissionToReadFile = false;
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					bExternalFileReadAccessGiven = true;
					if (!bDontCallFinishOnCreate) {
						refreshVersions();
					}
				} else {
					bExternalFileReadAccessGiven = false;
					bMoveDownloadsToPermanentStorageOnSDCard = false;
				}
				SharedPreferences setting = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				editor.putBoolean("RefusedReadExternalStorage", bExternalFileReadAccessGiven);
				editor.commit();
				// The write permission is asked for only after read has been granted. On the
				// chained path finishOnCreate runs once, from the write result; if read was
				// refused it runs here instead.
				if (!havePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					bExternalFileWriteAccessGiven = false;
					if (bExternalFileReadAccessGiven) {
						bAskingPermissionToWriteFile = true;
						askPermissionToWriteFile();
					} else {
						runOnUiThread(this::finishOnCreate);
					}
				} else {
					if (!bDontCallFinishOnCreate) {
						runOnUiThread(this::finishOnCreate);
					}
				}
				break;
			case 200:
				bAskingPermissionToWriteFile = false;
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					bExternalFileWriteAccessGiven = true;
					if (!bDontCallFinishOnCreate) {
						refreshVersions();
					}
				} else {
					bExternalFileWriteAccessGiven = false;
					bMoveDownloadsToPermanentStorageOnSDCard = false;
				}
				// With bDontCallFinishOnCreate set, the result goes to the SettingView in
				// currView, so currView must be a SettingView at that point.
				if (!bDontCallFinishOnCreate) {
					runOnUiThread(this::finishOnCreate);
				} else {
					((SettingView) currView).finishRequestWriteAccess();
				}
				break;
			// Codes 300 and 301 assume currView is a ShareImageView. A refusal does nothing.
			case 300:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					((ShareImageView) (currView)).doShare();
				}
				break;
			case 301:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					((ShareImageView) (currView)).doSave();
				}

			}
		} else {
			Toast.makeText(getApplicationContext(), "Permission Cancelled!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on the UI thread through the static activity. The lower pane is refreshed only in split
	 * layout, and the title bar shows the version of the pane touched last.
	 */
	public static void refreshVersions() {
		BART.BARTActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BARTActivity.getFolders();
				if ((mainView != null) && (mainView.version != null)) {
					mainView.version.setVersion();
					mainView.setVerse = true;
					mainView.reDraw();
				}
				if (bSplitLayout) {
					mainViewLower.version.setVersion();
					mainViewLower.setVerse = true;
					mainViewLower.reDraw();
				}
				if (bLastTouchedMain) {
					titleBar.setVersionSelectButton(BART.mainView.version.version);
				} else {
					titleBar.setVersionSelectButton(BART.mainViewLower.version.version);
				}
				BARTActivity.setUpMainDrawer();
			}
		});

	}

	/** Click listener for the version list menu */
	private class DrawerVersionListItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			clickVersionListMenuItem(position);
		}
	}

	/** Click listener for the view menu */
	private class DrawerViewItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			clickViewMenuItem(position);
		}
	}

	/** Click listener for "select verse" menu in drawer */
	private class DrawerVerseListItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			clickVerseListMenuItem(position);
			// Refresh the verse list drawer
			setVerseListDrawer();
		}
	}

	/** Click listener for main menu in left drawer (View, Goto, ... Exit) */
	private class DrawerItemClickListenerLeft implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			debug(BART.class.getName(), "Selected item " + position, Level.INFO);
			// Highlight the selected item and close the drawer
			mDrawerListLeft.setSelection(position);
			mDrawerLayout.closeDrawer(mDrawerListLeft);
			ObjectDrawerItem obj = (ObjectDrawerItem) (mDrawerListLeft.getAdapter().getItem(position));
			String menuItem = obj.name;
			MainView cView; // This holds the current view to take action on
			// The lower pane is the target only when the layout is split and the lower pane was
			// touched last.
			if ((bSplitLayout) && (!bLastTouchedMain)) {
				cView = mainViewLower;
			} else {
				cView = mainView;
			}
			// Items are matched by their display text, mostly by prefix, so renaming a menu entry
			// changes what it does. "Go to Reference" needs an exact match so that it is caught
			// before the "Reference" prefix below.
			if (menuItem.startsWith("About")) {
				cView.version.showSplashScreen();

			} else if (menuItem.equals("Go to Reference")) {
				currView = new GetBookView(BART.BARTActivity);
				// Each view sets its own currentView code together with currView.
				currentView = 1;
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.equals("Search")) {
				// Test for concordance or else prompt to download it
				if (SearchView.concordanceExists(cView.version)) {
					cView.loadInterfaceFont();
					currView = new SearchView(BART.BARTActivity, false, 0);
					currentView = 4;
				} else {
					// Without a concordance, currView and currentView are left unchanged while the
					// download is offered.
					SearchView.downloadConcordance(BART.BARTActivity, cView.version);
				}
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.startsWith("Verse") || menuItem.startsWith("Reference")) {
				// Open a view for selecting classified verses (i.e. tags) to view
				currentView = 7;
				currView = new TagListView(BART.BARTActivity);
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.startsWith("Outline")) {
				currentView = 12;
				currView = new OutlineNavigation(BART.BARTActivity);
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.startsWith("Daily Reading")) {
				currentView = 10;
				currView = new ReadingListView(BART.BARTActivity);
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.startsWith("Go to Bookmark")) {
				chooseBookmark();
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.startsWith("View")) {
				bOpenViewMenu = true;
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.startsWith("Glossary")) {
				currentView = 15;
				currView = new GlossaryListView(BART.BARTActivity);
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.startsWith("Settings")) {
				currentView = 6;
				currView = new SettingView(BART.BARTActivity);
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.startsWith("Download")) {
				// If a download is already running, the update list is shown with request code 2
				// instead of starting another GetUpdates.
				requestingUpdate = true;
				if (bDownloading) {
					Intent downloadedIntent = new Intent(BART.BARTActivity, UpdateListActivity.class);
					BART.BARTActivity.startActivityForResult(downloadedIntent, 2);
				} else {
					new GetUpdates().execute();
				}
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.startsWith("Bluetooth")) {
				Intent blueToothIntent = new Intent(BART.BARTActivity, BlueTooth.class);
				startActivity(blueToothIntent);
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.startsWith("Tutorial")) {
				// The tutorial always starts from its first panel.
				Tutorial.panelNbr = 0;
				Intent tutorialIntent = new Intent(BART.BARTActivity, Tutorial.class);
				startActivityForResult(tutorialIntent, 33);
			} else if (menuItem.startsWith("Help")) {
				currentView = 8;
				currView = new HelpView(BART.BARTActivity);
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
			} else if (menuItem.startsWith("Exit")) {
				debug(BART.class.getName() + " onItemClick", "Exiting normally", Level.INFO);
				BART.this.finish();
			}
		}
	}

	/**
	 * Back is ignored. The Exit menu item is what calls finish.
	 */
	@Override
	public void onBackPressed() {
		// The back button is ignored
	}

	public static class BackArrayEntry {
		String version;
		String bk;
		int ch;
		int vs;

		public BackArrayEntry(String v, String b, int c, int s) {
			version = v;
			bk = b;
			ch = c;
			vs = s;
		}
	}
}
