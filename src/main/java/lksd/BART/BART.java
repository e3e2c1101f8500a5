/*
 * Runs the app's main activity and keeps app-wide state in static fields that views, dialogs and
 * helper classes read and change directly. Start-up goes from onCreate through the storage
 * permission requests to finishOnCreate. finishOnCreate settles the root folder through
 * getFolders, opens the log file, loads settings with ReadOptions, and builds the bars, panes and
 * drawers. It is deferred while a permission answer or the all-files settings screen is pending,
 * and resumed from onRequestPermissionsResult or onActivityResult. Navigation, bookmarks, history
 * and verse lists act on whichever of the two panes was touched last. Settings persist through
 * WriteOptions to <appName>.opt and verse lists through writeVerseList to <appName>.list; each is
 * written to a .new file that is then renamed over the old one.
 */
package lksd.BART;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The main activity. App-wide state is kept in static fields so other classes can reach it through
 * BARTActivity and currentActivity.
 * Displays and manages the primary screen for the application.
 * An Activity whose static fields hold the app-wide settings shared by the views. ReadOptions
 * fills them from the options file.
 */
@SuppressWarnings({
    "deprecation",
    "ResultOfMethodCallIgnored",
    "SameParameterValue"
})
public class BART extends Activity {
    // Set in onCreate to the running instance. Static methods such as WriteOptions,
    // refreshVersions and returnToMainView reach instance members through it, so it must be set
    // before any of them runs.
    @SuppressLint("StaticFieldLeak")
    public static BART BARTActivity; // static reference to the application activity
    // alert and msg build their dialogs and toasts on this activity, so it must be set before
    // either is called; onCreate sets it to this instance.
    public static Activity currentActivity=null;
    public static AssetManager assets;
    public static boolean bBookApp=false;
    public static boolean bReducedMenu=false; // No separate verse list drawer
    public static MainView mainView; // primary view
    public static MainView mainViewLower; // Secondary view, only used if doing a split layout
    // Candidate storage folders, rebuilt from scratch by every getFolders call; getVersionFolder
    // searches them in list order, so earlier entries win when a file exists in several.
    public static ArrayList<String> secStgeAryList = new ArrayList<>();
    // Subset of the candidate folders that passed verifyFolder's write test, or that lie under
    // primary external storage; rebuilt together with secStgeAryList.
    public static ArrayList<String> folderList = new ArrayList<>();
    public static final int maxHistory=20; // Maximum number of back history entries
    // onActivityResult matches the literal 42 rather than this name, so a changed value must be
    // changed there as well.
    public static final int OPEN_DOCUMENT_TREE=42;
    // Stack of earlier reading positions. A back release on the main view pops the newest entry
    // through goToPrevPosn, and shows the exit question once the stack is empty.
    static ArrayList<BackArrayEntry> backArray=new ArrayList<BackArrayEntry>();
    /**
     * One history position: version, bk, ch and vs, stored exactly as given.
     * Snapshot of one reading position: version name, book, chapter and verse. It is pushed by
     * saveCurrentPosn and popped by goToPrevPosn.
     */
    public static class BackArrayEntry {
        String version;
        String bk;
        int ch;
        int vs;
        public BackArrayEntry(String version, String bk, int ch, int vs) {
            this.version=version;
            this.bk=bk;
            this.ch=ch;
            this.vs=vs;
        }
    }
    // Request codes for permission requests (arbitrary)
    public static final int REQUEST_WRITE_MEDIA_SHARE =300; // permission to put file on public address
    public static final int REQUEST_WRITE_MEDIA_SAVE =301;  // permission to save file in public address
    // onActivityResult and onRequestPermissionsResult switch on the literal numbers 300, 301, 302,
    // 304 and 305 instead of these names, and checkAccessToFolders starts the settings screen with
    // 305, so a changed value must be changed in those places too.
    public static final int REQUEST_WRITE_FILE_SAVE =302;
    public static final int REQUEST_OPEN_DOCUMENT_TREE =304;
    public static final int REQUEST_MANAGE_APP_ALL_FILES_ACCESS = 305;
    // Set only in onCreate, from havePermission on the MANAGE_EXTERNAL_STORAGE permission.
    public static boolean bManageExternalStorageAccessGiven=false;
    public static final int TUTORIAL = 33;
    public static LinearLayout mainViewWithNavigation; // Linear layout including TitleBar and MainView or SplitLayout View
    // Set in onCreate from the RootFolder preference, or from a default on first run, and possibly
    // replaced by finishOnCreate's search; the options, list and log files live directly in this
    // folder.
    public static File root; // Root folder for text
    File fileRoot=null; // Parent folder of the root folder
    // finishOnCreate falls back to root when this folder is missing or not writable.
    public static File audioFileRoot=null; // Root for audio files (defaults to root)
    // When true on API 30 and up, checkStorageAndAddPaths also probes <path>/<rootFolderName> and
    // may send the user to the all-files settings screen through checkAccessToFolders.
    public static boolean bUsingManageExternalStoragePermission = false;
    public static boolean bAskingPermissionForAllFiles = false; // asynchronous response to request for permission to read and write all files
    // Loaded from the AppAskedForAllFilesAccess preference, so checkAccessToFolders opens the
    // all-files settings screen at most once across runs.
    public static boolean bWeHaveAskedForAccess=false;
    // askPermissionToReadFile, askPermissionToWriteFile and onRequestPermissionsResult use the
    // literals 100 and 200 rather than these two constants.
    private static final int REQUEST_ID_READ_PERMISSION = 100;
    // While this flag, or its write or all-files counterpart, is true, WriteOptions,
    // askForUpdatesIfNeeded and displayTutorialIfFirstTime return without doing anything.
    public static boolean bAskingPermissionToReadFile = false; // asynchronous response to request for permission to read a file
    // A result with this code reaches onActivityResult as the literal 25 and is passed to
    // onFolderPicked.
    public static final int REQUEST_PERMISSION =25;
    /**
     * Whether the application has read external storage permission.
     */
    public static boolean bExternalFileReadAccessGiven=false;
    private static final int REQUEST_ID_WRITE_PERMISSION = 200;
    public static boolean bAskingPermissionToWriteFile = false; // asynchronous response to request for permission to write a file
    /**
     * Whether the application has write external storage permission.
     */
    public static boolean bExternalFileWriteAccessGiven = false;
    public static boolean bAskPermissionForSDCard = false;


    // Set to the current time in milliseconds by goToHistoryTaglist just before the History list
    // view is opened.
    public static long startActTime;

    // Computed in onCreate: true only when no installer package is recorded and the app name from
    // strings.txt is exactly "BART".
    public static boolean updateFromWeb=true;

    public static String appName; // Name of this app, from strings.txt file
    public boolean storeFilesInApp=false;
    public String rootFolderName; // This will be shown to user for root folder
    public static boolean bDebugWords=false;
    public static boolean bDrawBoxesAroundWords=false;
    public static boolean bTrace=false;
    public String apkName;
    public String appUrl;

    public static boolean bNoSearch=false;

    public static boolean bCloseViewDrawerAutomatically = false;

    // Cleared after the exit instructions toast is shown once, so the hint appears only on the
    // first back press that opens the History list in this run.
    public boolean bFirstBackPressed = true;

    // View codes used here: 1 book, 2 chapter and 3 verse selection, 4 search, 6 settings, 7 tag
    // list, 8 help, 9 search range, 10 daily reading, 12 outline, 13 note editor, 14 verse
    // compare, 15 glossary, 16 first-letter view. onKeyUp's back handling and
    // onConfigurationChanged switch on these values.
    public int currentView=0; // main page is 0
    // The view shown for currentView; returnToMainView sets it to mainDrawerView, and several back
    // handlers set it to null.
    public View currView = null;

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerListLeft; // Main left-hand view drawer
    public RelativeLayout mMainLayout;
    public ListView mDrawerListRight;
    public ListView mDrawerVerseListList; // list of lists in Verse List drawer
    public static String updateVersionList="";
    public static boolean bEnableCompareView=true; // Turn off to temporarily disable compare view feature

    public static boolean bEnablePictureSharing=true; // Turn off to temporarily disable picture sharing feature

    public static boolean bAllowSearchSelectionOverVerseBoundary=true;

    public static NavigationBar navigationBar; // NavigationBar view
    public static PlayerBar playerBar;
    public static TitleBar titleBar;

    public static TextBorder borderLayout;
    public static TextBorder borderLayoutLower;
    public static SplitPaneLayout splitLayout;
    public static LinearLayout splitLayoutContainer;

    public static boolean bDebugLog=true;
    public static boolean bDebugFile=true;
    // debug writes to logcat only when bDebugInfo and bDebugLog are both set, and to the log file
    // only when bDebugInfo and bDebugFile are both set. ReadOptions resets bDebugInfo to false
    // before reading the DebugInfo option.
    public static boolean bDebugInfo=true;

    // Chooses what back does on the main view in onKeyUp: pop backArray, or open the History list.
    public static boolean bBackToPreviousPosition = true;

    public static boolean bJoinHEBGNT=true;
    // Both filled from the package info in onCreate; a failed lookup is logged and leaves the
    // previous values.
    public static String appVersionName=null;
    public static int appVersionCode=0;

    public static RelativeLayout mainDrawerView;
    public static float minScaleFactor=.5f; // Minimum text scale factor
    // onCreate replaces both defaults with .5 and 5 times the display density; the +/- keys in
    // onKeyDown clamp mScaleFactor to that range.
    public static float maxScaleFactor=15.0f; // Maximum text scale factor

    // These nineteen ShareImage settings are saved, in this order, as one comma-separated
    // ShareImage line by WriteOptions. ReadOptions applies that line only when it has at least 19
    // fields; the background image path is the last field.
    public static float ShareImageTextScaleFactor=1.0f;
    public static float ShareImageLineHeightScaleFactor=.5f;
    public static int ShareImageTextColor=Color.BLACK;
    public static boolean ShareImageTextShadow=false;
    public static int ShareImageTextShadowColor=Color.BLACK;
    public static boolean ShareImageTextCentered=false;
    public static int ShareImageTextLeftMargin=0;
    public static int ShareImageTextRightMargin=0;
    public static int ShareImageTextVerticalOfst=0;
    public static float ShareImageRefScaleFactor=1.0f;
    public static int ShareImageRefTextColor=Color.BLACK;
    public static boolean ShareImageRefShadow=false;
    public static int ShareImageRefShadowColor=Color.BLACK;
    public static int ShareImageRefXPosn=-1;
    public static int ShareImageRefYPosn=-1;
    public static boolean bShareImageUseBorder = true;
    public static int ShareImageBkgdColor=Color.BLACK;
    public static int ShareImageTargetWidth=1024;
    public static String ShareImageBkgdImagePath="";
    // Set by setUpMainDrawer from the upper pane's bBook flag each time the main menu is built.
    public static boolean bLastWasBook=false;
    public static boolean bLongBackToHistoryList; // If long press back, go directly back to list (skip past previous histories)
    public static boolean bDisplayEnglishBookNames=false;
    public static boolean bFixedVerseListHeights=true;
    public static boolean bPlayOne=false;
    public static boolean bSyncVerse=true;
    public static boolean bKeepPlayingInBackground =false;
    public static boolean bKeepAwakeWhilePlaying =false;
    // Saved as plain text by WriteOptions and restored unchanged by ReadOptions.
    public static String playerHighlightMode ="verse";
    public static boolean bHighlightNextVerseWhenPlayingSilentSpace =true; // Highlight next verse when in silent period between verses while playing
    public static boolean bMoveDownloadsToPermanentStorageOnSDCard =false; //move newly downloaded files to permanent storage

    /**
     * Display flags per version code, filled from "Show" lines.
     * Keyed by version label; each entry becomes one "Show" line in the options file.
     */
    public static Map<String, InterDisplay> interDisplayMap = new HashMap<String, InterDisplay>();

    public static boolean bDownloadAlternateAudioIfNeeded = false;
    // Set once finishOnCreate gets past getFolders. Afterwards a write-permission answer goes to
    // the settings view, and an all-files answer only reruns getFolders, instead of rerunning
    // finishOnCreate.
    public static boolean bDontCallFinishOnCreate;
    public static boolean bGlossaryInMenu;
    // Stays true when getFolders asks for all-files access and makes finishOnCreate return early,
    // marking that start-up still has to be completed.
    public static boolean bNeedToFinishOnCreate;
    public static boolean bNotes = true;
    public static boolean bUpdateAllExistingVersions = true;
    public static boolean bUsePlaybackSpeedBar = true;
    public static boolean bUsingVersionFileManagement;


    public static boolean bFullScreen = false;
    public static boolean bAllVersions=false;
    public static boolean bAltAudio=true;

    public static boolean bDisplayNavigation=false;
    public static boolean bDisplayPlayer=false;
    // Set by SetMainViewWithToolBars: true only when the player bar was actually added, which
    // needs bDisplayPlayer and a visible pane whose version has audio.
    public static boolean bPlayerBarIsBeingDisplayed=false;
    public static boolean bSettingPositions=false;
    // ReadOptions sets this once a SetPositions line is seen, and only then does WriteOptions
    // write the SetPositions line back.
    public static boolean bEnableSettingPositionsSetting=false;
    public static boolean bJustifyText=false;
    public static boolean bFootnoteMarkerBefore = false;
    // Written to the options file only when it is not empty.
    public static String additionalVersions="";
    public static float mDisplayDensity=1;
    public static boolean bEditingText=false;

    public static boolean bPlayTwoWindowsAlternating=true;
    public static boolean bPlayNextChapterAutomatically=true;

    // Cleared on first run when the device reports no Bluetooth adapter, then kept through the
    // BluetoothAvailable option; the main menu hides Bluetooth Transfer while it is false.
    public static boolean BlueToothAvailable=true;
    // True when no RootFolder preference exists or read permission is missing. Together with
    // bMoveDownloadsToPermanentStorageOnSDCard, it makes finishOnCreate ask for a document tree.
    public static boolean bFirstRun=false;

    public static int footnoteRaiseAmt=5;

    // ReadOptions first resets this to the upper pane's scale factor, then applies any
    // VerseListScaleFactor line.
    public static float verseListScaleFactor = 1;
    public static boolean bScaleVerseListInProgress=false;
    public static int flingVersionChangeSpeed=500;
    public static boolean bDownloading=false;

    public static DownloadFile downloadFile = null;

    public static boolean downloadingFont=false;
    public static ArrayList<String> fontDownloadQueue=new ArrayList<String>();

    // Saved by WriteOptions as one ScaleFactors line of alternating key and value, e.g.
    // "a,1.5,b,2.0", and rebuilt from pairs by ReadOptions.
    public static Map<String, Float> mScaleFactorArray=new HashMap<String, Float>();



    /**
     * These three arrays run in parallel: slot i holds a bookmark's book, chapter and verse, with
     * 10 slots in all.
     * These are parallel arrays indexed by bookmark number.
     * Ten bookmark slots, filled from the lines Bookmark1 to Bookmark10.
     * These three parallel arrays share an index, one slot per bookmark, and WriteOptions assumes
     * each has exactly ten slots.
     */
    public static String[] bookmarkBook
            = new String[10];
    public static int[] bookmarkChap=new int[10], bookmarkVerse=new int[10];

    // Installed version codes; ReadOptions fills them from VersionNames and verifyVersions. While
    // empty, askForUpdatesIfNeeded requests a full download rather than just updates.
    public static String[] versionName =new String[0];


    // ReadOptions resets this to false before applying the SplitLayout option, so the true default
    // only lasts until settings are read.
    public static boolean bSplitLayout=true; // Start with split layout initially
    public static boolean bSyncWindows=true;
    // Most actions pick their pane from this flag. Some of them pick the lower pane only when
    // bSplitLayout is also set; doNavigation, gotoBookmark and setBookmark use this flag alone.
    public static boolean bLastTouchedMain=true; // Primary window was last clicked
    // Multiplied by mDisplayDensity before use, and saved as WindowSplitterSize.
    public static int splitterSize=8; // Width of splitter bar (used for positioning)
    public static int navigationBarHeight = 45; // Height of Navigation toolbar
    // onCreate replaces both defaults with pixel values from 45 sp and 40 sp, so the player bar
    // ends up slightly shorter than the navigation bar.
    public static int playerBarHeight = 45; // Height of Player toolbar
    // Saved only on API 23 and up. When reading it, ReadOptions also moves the speed seek bar to
    // this value if the bar already exists.
    public static int playerSpeed =3;
    public static float[] speed = {.7f,.8f, .9f, 1.0f, 1.1f, 1.2f, 1.3f};
    // Fraction of the split area given to the first pane, passed to setSplitterPositionPercent;
    // the .5 default gives equal halves.
    public static float splitPercent=.5f;
    public static float titleBarTextSize=16.0f;
    public static float spinnerTextSize=20.0f; // Text size for spinner dialog
    // onCreate always copies these two sizes into titleBarTextSize and spinnerTextSize, whatever
    // the screen.
    final float hdTitleBarTextSize=20.0f;
    final float hdSpinnerTextSize=30.0f;
    // Saved as one CurrentRef line of alternating key and value, and rebuilt pair by pair by
    // ReadOptions.
    public static Map<String,String> currRefArray=new HashMap<String,String>();


    // Text List View
    public int listIndex=0; /* Keeps track of the current index when navigating a tag list */
    // goToHistoryTaglist stores the previous list name here, and back from the tag list view
    // (onKeyUp case 7) restores it; an empty string means there is nothing to restore.
    public String prevTagList=""; // Used for determining when tag list has been updated
    /* Update descriptions shown in the Updates context menu */
    public ArrayList<String> versionInfo = new ArrayList<>();
    public ArrayList<String> versionUpdName = new ArrayList<>();
    public int nbrMenuItems=0;

    // Set from the search view's text when back leaves the search view, then saved as SearchArg.
    public static String lastSearchArg="";
    public static boolean bIgnoreDiacritics=true;
    // onCreateContextMenu builds the Updates menu only while this is 0.
    public static int contextMenu=0;
    // Keys are word indexes highlighted by the last search; writeVerseList saves them as the
    // SearchWordList line of the list file.
    public static Map<Integer, Boolean> wordHiliteMap=new HashMap<Integer, Boolean>();
    public static int searchNbrWordsInPhrase=1; // Number of words in search argument (used to allow adjacent search buttons to be disabled) An empty search argument has no words

    // Maps each list name to its reference strings, e.g. "Mat 5:3". "History", "Search",
    // "Highlights" and "Notes" are names filled by code here; every list is saved through
    // writeVerseList.
    public static Map<String,ArrayList> tagList=new HashMap<String,ArrayList>(); // List of diff tags for select options

    // Names one key of tagList. List navigation, the title bar's list selection and the edit,
    // copy, remove and sort footers all act on this list.
    public static String currentList=""; // Used to set up tag lists, and needed as a global in order to restore it after sub menus
    /**
     * Three characters, a space, chapter:verse, then optional "-n" groups. "XYZ 12:4" and "XYZ
     * 12:4-9" match; "XYZ 12" does not.
     * A three-character book, then chapter:verse, then optional "-N" ranges. With repeated ranges
     * group 4 keeps only the last one, so "Abc 3:4-9" gives Abc, 3, 4 and "-9".
     */
    public static Pattern refPattern = Pattern.compile("^(...) ([0-9][0-9]*):([0-9][0-9]*)(-[0-9][0-9]*)*$"); // Used to match a reference to the scripture
    // Read from the AppStatus preference in onCreate before being overwritten with "Running"; a
    // leftover "Running" means the previous run ended abnormally.
    public String appStatus="";
    // When set, ReadOptions sends a crash report and restarts at the beginning of a different
    // version.
    public boolean appCrashed=false;
    public static String lastSearchVersion="";
    public static String searchRange="All";
    /* Table of versions that are actually opened */
    public static Map<String,Boolean> versionOpenedMap = new HashMap<String, Boolean>();

    public String displayedTutorial = "";
    // For keeping track of current drawer
    public boolean bOpenViewMenu = false;
    public final int MAIN_DRAWER=0;
    public final int VIEW_DRAWER=1;
    public final int VERSIONS_DRAWER=2;
    public int currentDrawer=MAIN_DRAWER; // Which drawer we are showing: MainMenu=0, ViewMenu=1, Versions=2

    // While true, askForUpdatesIfNeeded and displayTutorialIfFirstTime do nothing;
    // onActivityResult clears it when request code 2 returns.
    public static boolean requestingUpdate; /* Set when an update of the texts has been requested */
    // Checked by onConfigurationChanged, which then asks the tutorial activity to refresh after
    // 200 ms.
    public static boolean TutorialRunning = false; /* True if tutorial is running */

    public boolean bSetVersionListDrawerNeeded = false; // Used when selected version list drawer is not initialized yet, but will be before next use
    public boolean bSetVerseListDrawerNeeded = false; // Used when selected verse list drawer is not initialized yet, but will be before next use
    // Keyed by version code; each value is the "Bk c:v" position saved by
    // saveReferenceBeforeSearch and used by goToBeforeSearch.
    public static Map<String,String> beforeSearchArray=new HashMap<String,String>(); /* Before search */
    // Matches the literal request code 2 used when UpdateListActivity is started and handled in
    // onActivityResult.
    public static final int DO_UPDATES=2;

    // Milliseconds since the epoch as text, or empty when never recorded; askForUpdatesIfNeeded
    // compares it with a 30-day interval.
    public static String lastUpdateDate;

    // Opened by finishOnCreate on <appName>Log.txt; while it is null, debug skips file output.
    public static PrintStream debugStream;

    // Variables for Edit List function
    TextView footerEditList=null;
    TextView footerCopyList=null;
    TextView footerRemoveList=null;
    TextView footerSortList=null;
    // One container serves as the left list's only header, with the footer container beside it;
    // each drawer builder refills them, so the header count stays at one.
    public static LinearLayout drawerCustomHeadersLeft;
    public static LinearLayout drawerCustomFootersLeft;

    // Refreshed in SetMainViewWithToolBars and onConfigurationChanged; width greater than height
    // puts the split panes side by side.
    public static int viewWidth;
    public static int viewHeight;

    // Set by a long back press so that the matching release is not handled again in onKeyUp;
    // cleared at the end of onKeyUp.
    boolean bIgnoreBackBtnRelease=false;
    // When true, writeVerseList joins entries by trimming the collection's toString output instead
    // of iterating.
    boolean bStringWrite=true;


    // Stores this instance in the static fields, restores opened versions, reads app strings and
    // builds the bars and both panes, then chooses the root folder. When read permission is
    // missing and was not refused before, finishOnCreate waits for onRequestPermissionsResult;
    // otherwise it runs at the end of this method.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("onCreate", "BART entering onCreate");
        super.onCreate(savedInstanceState);

        // Set global variables: used to make it easier to access current instance and current activity
        BARTActivity=this;

        currentActivity=this;

        versionOpenedMap = new HashMap<>();
        // The tag list was saved by onSaveInstanceState; any failure reading it leaves the map
        // empty.
        if (null != savedInstanceState) {
            try {
                // Restore opened versions
                ArrayList<String> openedVersionsTag = savedInstanceState.getStringArrayList("openedVersionsTag");
                for (String tag : openedVersionsTag) {
                    versionOpenedMap.put(tag, true);
                }
            } catch (Throwable e) {
            }
        }
        // Static fields outlive the activity within the same process, so the font download state
        // is reset on every creation.
        downloadingFont=false;
        fontDownloadQueue=new ArrayList<String>();

        try {
            // Get information about the app (used for update)
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger(BART.class.getName()).log(Level.SEVERE, null, e);
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        appStatus=pref.getString("AppStatus","");
        // onPause writes Paused, onRestart writes Running and onDestroy writes Shutdown
        // successfully. A stored Running therefore means the last run ended without pausing or
        // being destroyed.
        if ("".equals(appStatus) || "Shutdown successfully".equals(appStatus)) {
            // Do nothing
        } else if ("Running".equals(appStatus)) {
            appCrashed=true;
        }

        // Store that the app is running
        SharedPreferences.Editor editor = pref.edit();
        // commit writes synchronously, so the Running marker is on disk before the rest of
        // start-up runs.
        editor.putString("AppStatus","Running");
        editor.commit();

        assets = getAssets();

        Strings.readStrings(this,"strings.txt"); // use method Strings.getString() to access its string value

        // Initialize some things
        appName=Strings.getString("app_name");
        Log.i("BART","app_name="+appName+"\n");


        // Flags read from strings.txt count as true only for the exact text "true"; any other
        // value gives false.
        bBookApp=Strings.getString("book_app").equals("true");
        bReducedMenu=Strings.getString("ReducedMenu").equals("true");

        // Set flag to indicate whether we'll use PlaybackSpeed mode
        bUsePlaybackSpeedBar =  (Build.VERSION.SDK_INT>=23) && !"HltsakhmaShoqbung".equals(appName);

        // Set flag to indicate whether we are asking for update from web or app store
        updateFromWeb =  !(isStoreVersion(BARTActivity)) && "BART".equals(appName);

        appUrl = Strings.getString("app_url");
        // Use https from Lollipop on, http otherwise
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            appUrl = appUrl.replaceAll("^http:", "https:");
        } else {
            appUrl = appUrl.replaceAll("^https:", "http:");
        }

        apkName = Strings.getString("apk_name");
        storeFilesInApp="true".equals(Strings.getString("StoreFilesInApp"));
        rootFolderName=Strings.getString("FolderName");
        bNoSearch=Strings.getString("NoSearch").equals("true");

        // Read some default data (e.g. BibleBooks)
        BARTData.BARTData();

        // Set up density
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The larger sizes are always used; the screen density affects only the scale factors
        // below.
        titleBarTextSize = hdTitleBarTextSize;
        spinnerTextSize = hdSpinnerTextSize;
        mDisplayDensity = metrics.density;


        // At density 3 the limits become 1.5 and 15; the zoom keys in onKeyDown clamp to them.
        minScaleFactor=.5f*mDisplayDensity; // Set minimum text size to match density
        // This is the maximum size of text, many times larger than normal size text
        maxScaleFactor=5*mDisplayDensity;

        Theme.readThemes();

        // Get screen width and height
        Display display = getWindowManager().getDefaultDisplay();
        // These sizes are read again in SetMainViewWithToolBars and onConfigurationChanged, which
        // keeps them current after rotation.
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();

        // Convert toolbar heights from sp to pixels so we don't need to worry about screen size in pixels
        navigationBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,45, getResources().getDisplayMetrics());

        // applyDimension with sp units scales by the font-scaled density, so with a font scale of
        // 1 at density 2 this gives 80 px.
        playerBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,40, getResources().getDisplayMetrics());

        // Create layout: each individual view will be added to this same layout
        // Inflate a new view hierarchy from the specified xml resource
        mainDrawerView= (RelativeLayout) getLayoutInflater().inflate(R.layout.main, null, false);

        // The inflated layout holds the drawers and the toolbar column; returnToMainView later
        // sets it as the content again.
        setContentView(mainDrawerView);

        // Column that SetMainViewWithToolBars empties and refills with the bars and the pane
        // layout.
        mainViewWithNavigation = (LinearLayout) findViewById(R.id.main_layout_with_toolbars);

        titleBar = new TitleBar(mainDrawerView.getContext());
        navigationBar = new NavigationBar(mainDrawerView.getContext());
        playerBar = new PlayerBar((mainDrawerView.getContext()));

        mainView=new MainView(mainDrawerView.getContext());
        // Initial text scale; ReadOptions resets it to the same value and then applies any
        // ScaleFactor option.
        mainView.mScaleFactor=1.5f*mDisplayDensity; // Initial text scale
        mainViewLower =new MainView(mainDrawerView.getContext());
        mainViewLower.mScaleFactor=1.5f*mDisplayDensity;
        mainViewLower.bMainWindow=false; // Use this flag to skip unnecessary parts of view
        splitLayout=new SplitPaneLayout(BARTActivity);
        splitLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); // fill all space

        splitLayoutContainer=new LinearLayout(BARTActivity);
        splitLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 100 lets the container take all the space left between the bars.
        LinearLayout.LayoutParams textBorderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,100);
        splitLayoutContainer.setLayoutParams(textBorderParams);

        // Wrap each main view in a border
        float weightEqual=0.5f;
        // Each pane sits inside its own TextBorder; SetMainViewWithToolBars places these border
        // layouts, not the panes themselves.
        borderLayout = new TextBorder(BARTActivity);
        LinearLayout.LayoutParams tvLayout0Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,weightEqual);
        borderLayout.addView(mainView, tvLayout0Params);
        borderLayoutLower =new TextBorder(BARTActivity);
        LinearLayout.LayoutParams tvLayout1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,weightEqual);
        borderLayoutLower.addView(mainViewLower, tvLayout1Params);


        // Get root folder preference
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // An empty value means no root has been saved yet, which is treated as a first run.
        String rootPath=prefs.getString("RootFolder", "");
        if ("".equals(rootPath)) { // should only happen on first run
            bFirstRun=true;
            fileRoot= Environment.getExternalStorageDirectory();

            root= new File(fileRoot,rootFolderName);
            audioFileRoot=root;
            // The Bluetooth check runs only on first run; later runs keep the saved
            // BluetoothAvailable option.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter==null) { // This device doesn't support Bluetooth
                BlueToothAvailable=false;
            }

        } else {
            bFirstRun=false;
            // Convert root path to a File object representing the root where all app's files are stored
            root = new File (rootPath);

            // fileRoot becomes the parent of the saved root, e.g. "/a/b" for a root of
            // "/a/b/Name".
            fileRoot=root.getParentFile();
            // Set audio file roots to other location if indicated
            String audioRootPath=prefs.getString("AudioFolder", "");
            // The AudioFolder preference overrides the audio location; when it is absent or empty,
            // audio files are sought in root.
            if ((null==audioRootPath) || "".equals(audioRootPath)) {
                audioFileRoot=root;
            } else {
                audioFileRoot=new File(audioRootPath);
            }
        }

        // Restores whether all-files access was ever requested, so checkAccessToFolders does not
        // ask again.
        if ("true".equals(prefs.getString("AppAskedForAllFilesAccess",""))) {
            bWeHaveAskedForAccess=true;
        }
        // Write permission is checked only after read permission is found; without read, both
        // access flags stay false.
        if (havePermission("android.permission.READ_EXTERNAL_STORAGE")) {
            bExternalFileReadAccessGiven=true;
            if (havePermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                bExternalFileWriteAccessGiven=true;
            }
        } else {
            // A stored refusal stops the read request from being repeated on later starts;
            // onRequestPermissionsResult writes this preference.
            if (!prefs.getBoolean("RefusedReadExternalStorage", false)) {
                bAskingPermissionToReadFile = true;
                askPermissionToReadFile();
            }
            // Missing read permission is treated like a first run.
            bFirstRun=true;
        }
        if (havePermission("android.permission.MANAGE_EXTERNAL_STORAGE")) {
            bManageExternalStorageAccessGiven=true;
        }

        // When a read request is outstanding, finishOnCreate runs later from
        // onRequestPermissionsResult once the answer arrives.
        if (!bAskingPermissionToReadFile) {
            finishOnCreate();
        }

    }

    // Completes start-up once storage access is settled. If getFolders opens the all-files
    // settings screen and returns true, this returns at once with bNeedToFinishOnCreate still set,
    // and onAllFilesPermissionResult calls it again. Otherwise it settles the root folder by
    // searching and then creating one, saves it as RootFolder, rotates the log, reads settings,
    // notes and lists, builds the layout and drawers, and checks for updates.
    public void finishOnCreate() {
        bNeedToFinishOnCreate = true;
        if (getFolders()) return;
        bNeedToFinishOnCreate = false;
        // From here on, permission answers no longer rerun this method.
        bDontCallFinishOnCreate = true;
        // Search order: <EXTERNAL_STORAGE>/<rootFolderName>, then
        // <EXTERNAL_STORAGE>/Android/data/<package>, then each secondary storage entry in list
        // order.
        if (!root.exists()) {
            msg("Searching for existing installation of "+rootFolderName);

            debug(BART.class.getName(),"Searching Primary Storage "+System.getenv("EXTERNAL_STORAGE")+" for "+rootFolderName,Level.INFO);
            root = new File(System.getenv("EXTERNAL_STORAGE"), rootFolderName);
            if (!root.exists()) {
                root = new File(System.getenv("EXTERNAL_STORAGE"), "Android/data/"+getPackageName());
                if (!root.exists()) {
                    // A match on a secondary volume switches root to that volume's
                    // Android/data/<package> folder and ends the search.
                    for (String sSecStge: secStgeAryList) {
                        debug(BART.class.getName(),"Searching Secondary Storage "+sSecStge+" for "+rootFolderName,Level.INFO);
                        root = new File(sSecStge, rootFolderName);
                        if (root.exists()) {
                            root = new File(sSecStge, "Android/data/"+BARTActivity.getPackageName());
                            break;
                        }
                    }
                }
            }
        }
        SharedPreferences Prefs = getPreferences(MODE_PRIVATE);
        // A root that is missing, unreadable or unwritable sends start-up down the creation path.
        if (root == null || !root.exists() || !root.canRead() || !root.canWrite()) {
            debug(BART.class.getName(),"Creating "+rootFolderName+" folder",Level.INFO);
            // API 19 and below use the parent of the app's internal files folder; later versions
            // use Android/data/<package> on primary external storage.
            if (Build.VERSION.SDK_INT <= 19) {
                fileRoot = BARTActivity.getFilesDir();
                root = fileRoot.getParentFile();
            }
            else {
                fileRoot = Environment.getExternalStorageDirectory();
                root = new File(fileRoot, "/Android/data/" + getPackageName());
            }
            try {
                // mkdir also returns false when the folder already exists, so the outcome is
                // checked again below before reporting failure.
                if (!root.mkdir()) {
                    if (!isExternalStorageAvailable()) {
                        debug(BART.class.getName(),"Failed to create " + root.getAbsolutePath() + " folder. External storage is not available.",Level.SEVERE);
                    }
                    if (isExternalStorageReadOnly()) {
                        debug(BART.class.getName(),"Failed to create " + root.getAbsolutePath() + " folder. External storage is read-only.",Level.SEVERE);
                    }
                    // A test file in the app's external files folder checks that external storage
                    // takes writes; on success the test file and root's files entry are both
                    // deleted.
                    File temp = new File(getExternalFilesDir(null), "Test.jpg");
                    temp.createNewFile();
                    if (!temp.exists()) {
                        debug(BART.class.getName()+" finishOnCreate","***** Unable to create root folder",Level.SEVERE);
                        msg("***** Unable to create root folder");
                    }
                    else {
                        temp.delete();
                        temp = new File(root,"files");
                        temp.delete();
                    }
                    // A second mkdir is tried only when the folder still does not exist; an
                    // existing folder is accepted as is.
                    if (!root.exists()) {
                        if (!root.mkdir()) {
                            debug(BART.class.getName()+" finishOnCreate","***** Unable to create root folder",Level.SEVERE);
                            msg("***** Unable to create root folder");
                        } else {
                            // Every newly created root gets a .nomedia marker before the storage
                            // folders are rescanned.
                            addNoMediaFile (root);
                            getFolders();
                            msg(Strings.getString("created_root_dir",root.getAbsolutePath()));
                        }
                    } else {
                        getFolders();
                        msg(Strings.getString("created_root_dir",root.getAbsolutePath()));
                    }
                } else {
                    addNoMediaFile (root);
                    getFolders();
                    msg(Strings.getString("created_root_dir",root.getAbsolutePath()));
                }
            } catch (Throwable e) {
                debug(BART.class.getName()+" finishOnCreate","***** Error: exception creating root folder",Level.SEVERE);
                msg("***** Error: exception creating root folder " + e);
            }
            mainView.rebuildingFiles = true;
            // Only a root that now exists is saved as RootFolder. Otherwise the user is alerted
            // and start-up stops here, with no layout, settings or drawers set up.
            if (root != null && root.exists()) {
                fileRoot = root.getParentFile();
                String sRootPath = root.getAbsolutePath();
                SharedPreferences.Editor prefsEditor = Prefs.edit();
                prefsEditor.putString("RootFolder", sRootPath);
                prefsEditor.apply();
            } else {
                alert(appName, Strings.getString("unable_to_create_root_dir",root.getAbsolutePath()));
                return;
            }
        } else {
            // if the stored folder is missing or differs from the found one then store the found one
            String sRootFolder = Prefs.getString("RootFolder", "");
            if ("".equals(sRootFolder) || !sRootFolder.equals(root.getAbsolutePath())) {
                String sRootPath = root.getAbsolutePath();
                SharedPreferences.Editor prefsEditor = Prefs.edit();
                prefsEditor.putString("RootFolder", sRootPath);
                prefsEditor.apply();
            }
        }
        // This runs on every start, so an audio folder that has become unusable falls back to
        // root.
        if (!audioFileRoot.exists() || !audioFileRoot.canWrite()) {
            audioFileRoot = root;
        }
        FileOutputStream fos;
        try {
            // These checks only warn the user; the log file is still attempted below.
            if (!root.canRead()) {
                msg("Can't read root folder");
            }
            if (!root.canWrite()) {
                msg("Can't write root folder");
            }
            if (!root.exists()) msg("Root folder doesn't exist");
            // The log goes to <root>/<appName>Log.txt. If opening it fails, only an alert is shown
            // and debugStream keeps whatever it held before. The last run's log is kept for the
            // crash report (CrashReport.sendLog).
            new File(root, appName + "Log.txt").renameTo(new File(root, appName + "LastLog.txt"));
            fos = new FileOutputStream(root + "/" + appName + "Log.txt");
            debugStream = new PrintStream(fos);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(BART.class.getName()).log(Level.SEVERE, null, ex);
            alert("BARTAndroid Error", "Unable to create log file");

        } catch (Exception ex) {
            Logger.getLogger(BART.class.getName()).log(Level.SEVERE, null, ex);
            alert("BARTAndroid Error", "Unable to create log file");
        }
        // ReadOptions must come before SetMainViewWithToolBars, because it sets bSplitLayout,
        // bDisplayNavigation, bDisplayPlayer and bFullScreen, which decide what the layout
        // contains.
        ReadOptions();
        // On first run with permanent SD card storage enabled, VersionFileManagement asks for a
        // document tree for rootFolderName.
        if (bFirstRun && bMoveDownloadsToPermanentStorageOnSDCard) {
            VersionFileManagement.getTreeUri(BARTActivity.rootFolderName,"finishOnCreate",null);
        }
        if (bNotes) Notes.ReadNotes();
        // Builds the toolbar column from the options just read.
        SetMainViewWithToolBars();
        MainView mainViewForNavigation;
        // The navigation icons follow the pane that was last touched, but the lower pane counts
        // only in split layout.
        if (bSplitLayout && !bLastTouchedMain) {
            mainViewForNavigation = BART.mainViewLower;
        } else {
            mainViewForNavigation = BART.mainView;
        }
        if (mainViewForNavigation != null && mainViewForNavigation.version != null) navigationBar.setIcons(mainViewForNavigation.version.bBook);

        // Guarantees that History exists, since appendHistory and the back button rely on it.
        ArrayList arrList = tagList.get("History");
        // if the list is empty then create new list
        if (arrList == null) {
            arrList = new ArrayList<>();
            tagList.put("History", arrList);
            writeVerseList("History");
        }
        titleBar.setListSelection(); // make sure we show the right selection for issues like first run
        mMainLayout = (RelativeLayout) findViewById(R.id.main);
        mDrawerLayout = findViewById(R.id.drawer);
        mDrawerListLeft = findViewById(R.id.left_drawer_list);
        mDrawerListRight = findViewById(R.id.right_drawer_list);
        drawerCustomHeadersLeft = new LinearLayout(this);
        drawerCustomFootersLeft = new LinearLayout(this);

        // Drops the drawer layout's child at index 2; with bReducedMenu set, setVerseListDrawer
        // also returns before touching the right-hand list.
        if (BART.bReducedMenu) {
            mDrawerLayout.removeViewAt(2);
        }
        DrawerLayout.DrawerListener mDrawerToggle;
        // Drawer closing is where menus are swapped: any drawer other than the main menu reverts
        // to it, and a pending View request opens the view menu.
        mDrawerLayout.addDrawerListener(mDrawerToggle = new DrawerLayout.DrawerListener() {
            /** Called when a drawer is closed */
            public void onDrawerClosed(View view) {
                // Drawer 1 is the view menu and drawer 2 the version list; closing either restores
                // the main menu.
                if (currentDrawer != 0) {
                    setUpMainDrawer();
                } else {
                    if (bOpenViewMenu) {
                        setViewMenu();
                        bOpenViewMenu = false;
                    }
                }
            }

            /** Called when a drawer is opened */
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }


        });
        // Headers and footers are added before setUpMainDrawer sets the adapter. The whole block
        // runs 1000 ms later on the main thread, and any failure is only logged.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            try {
                drawerCustomHeadersLeft.setOrientation(LinearLayout.VERTICAL);
                mDrawerListLeft.addHeaderView(drawerCustomHeadersLeft);
                drawerCustomFootersLeft.setOrientation(LinearLayout.VERTICAL);
                mDrawerListLeft.addFooterView(drawerCustomFootersLeft);
                setUpMainDrawer();
                if (!BART.bReducedMenu) setVerseListDrawer();
            } catch (Exception e) {
                debugExceptionWithStackTrace("BART Setup drawers", e);
            }
        }, 1000);
        mainDrawerView.setOnFocusChangeListener((v, hasFocus) -> Log.i("BART onFocusChange","onFocusChange "+hasFocus));

        // A change in system UI visibility rebuilds the column, so the layout follows the
        // full-screen state.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int flags) {
                SetMainViewWithToolBars();
            }
        });
        // Last step of start-up; it either starts a download or, through
        // displayTutorialIfFirstTime, the first-run tutorial.
        askForUpdatesIfNeeded();
        Log.i("finishOnCreate","Done");
    }

    // Starts GetUpdates when no version is installed, or when more than 30 days have passed since
    // lastUpdateDate, and records the current time as the new date. Otherwise it goes straight to
    // the first-run tutorial. It does nothing while a permission request or an update is pending.
    void askForUpdatesIfNeeded() {
        if (!(bAskingPermissionToReadFile || bAskingPermissionToWriteFile || bAskingPermissionForAllFiles || requestingUpdate)) { // do not call if any permission is pending
            // 1000 × 60 × 60 × 24 × 30 = 2,592,000,000 ms. The leading 1000L keeps the product a
            // long, because it does not fit in an int.
            long askFrequency = 1000L * 60 * 60 * 24 * 30;
            boolean bUpdate = false;
            if (versionName.length == 0) {
                bUpdate = true;
            } else {
                // Example: with lastUpdateDate "1000", the check fires once the current time
                // exceeds 2,592,001,000 ms; an empty or "null" value always fires.
                if ("".equals(lastUpdateDate) || "null".equals(lastUpdateDate) || (Long.parseLong(lastUpdateDate) + askFrequency < System.currentTimeMillis())) {
                    bUpdate = true;
                }
            }
            if (bUpdate) {
                requestingUpdate = true;
                final GetUpdates getUpdates = new GetUpdates();
                // With versions already installed, only updates are fetched; an empty version list
                // asks for everything.
                getUpdates.bJustUpdates = versionName.length != 0;
                getUpdates.execute();
                // The date is recorded when the request starts, not when it succeeds, so a failed
                // download waits another 30 days unless started by hand.
                lastUpdateDate = "" + System.currentTimeMillis();
                WriteOptions();
            }
            else {
                displayTutorialIfFirstTime();
            }
        }
    }

    // Shows the tutorial once per installation: DisplayedTutorial is written before the tutorial
    // starts, so it is not shown again even if interrupted. The result returns with code 33, which
    // onActivityResult ignores.
    void displayTutorialIfFirstTime() {
        if (!(bAskingPermissionToReadFile || bAskingPermissionToWriteFile || bAskingPermissionForAllFiles || requestingUpdate)) { // do not call if any permission is pending
            SharedPreferences Prefs = getPreferences(MODE_PRIVATE);
            displayedTutorial = Prefs.getString("DisplayedTutorial", "");
            if ("".equals(displayedTutorial)) {
                SharedPreferences.Editor prefsEditor = Prefs.edit();
                prefsEditor.putString("DisplayedTutorial", "Displayed");
                prefsEditor.commit();
                Tutorial.panelNbr = 0;
                Intent intent = new Intent(BARTActivity, Tutorial.class);
                startActivityForResult(intent, 33); // Code 33 -> Result from Tutorial
            }
        }
    }

    // .nomedia is the Android marker that asks media scanners to skip a folder; createNewFile
    // leaves an existing file alone, and failures are only logged.
    public static void addNoMediaFile (File rootOrAudioRoot) {
        File noMediaFile = new File(rootOrAudioRoot, ".nomedia");
        try {
            noMediaFile.createNewFile();
        } catch (IOException e) {
            debug("addNoMediaFile", "Error while creating empty .nomedia file: " + e, Level.WARNING);
        }
    }

    /* Checks the state of external storage */
    private static boolean isExternalStorageReadOnly() {
        // Used only to explain a failed mkdir in the root-folder creation path of finishOnCreate.
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    // Fills the left drawer with the main menu for whichever pane was last touched. Item names
    // double as commands, because DrawerItemClickListenerLeft matches them with equals or
    // startsWith, so renaming an entry here needs the matching change there. Reading items appear
    // only when the pane's version has a verse file.
    public void setUpMainDrawer() {
        debug("setUpMainDrawer","setUpMainDrawer Enter",Level.INFO);
        // Taken from the upper pane before the null check, so it is updated even when the drawer
        // list is not available yet.
        BART.bLastWasBook = BART.mainView.version.bBook;
        // Before finishOnCreate has found the drawer list there is nothing to fill; the delayed
        // setup in finishOnCreate builds the menu later.
        if (mDrawerListLeft == null) return;
        MainView mainView;
        if (BART.bSplitLayout && !BART.bLastTouchedMain) {
            mainView = BART.mainViewLower;
        } else {
            mainView = BART.mainView;
        }
        ArrayList <ObjectDrawerItem> drawerItem = new ArrayList<> ();
        // Without a verse file the menu offers only the general items: Settings, download,
        // Bluetooth, Help, Tutorial and Exit.
        if (mainView.version.verseFile != null) {
            // The label depends on bBook, and the listener matches both forms through
            // startsWith("About").
            if (mainView.version.bHasSplashScreen) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_details, mainView.version.bBook?"About Book":"About Version"));
            if (!mainView.version.bBook && !BART.bReducedMenu) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_reference, "Go to Reference"));
            if (!BART.bNoSearch)  drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_search, "Search"));
            if (!BART.bReducedMenu) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_verse_list,BART.bBookApp?"Reference List":"Verse List"));
            drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_outline_nav, "Outline Navigation"));
            if (!mainView.version.bBook && !BART.bReducedMenu) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_reading, "Daily Reading"));
            if (!BART.bReducedMenu) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_bookmark, "Go to Bookmark"));
            drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_view,"View"));
        }
        // The glossary entry needs the full menu, the GlossaryInMenu flag and a version that
        // actually has a glossary.
        if (!BART.bReducedMenu && BART.bGlossaryInMenu && mainView.version.glossary.hasGlossary()) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_glossary,"Glossary"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_settings, "Settings"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_updates, BART.bBookApp? "Download New Books": "Download New Translations"));
        if (BlueToothAvailable) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_bluetooth, "Bluetooth Transfer"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_help, "Help"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_tutorial, "Tutorial"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_exit, "Exit"));

        // set up the navigation customHeader (part of the drawer)
        drawerCustomHeadersLeft.removeAllViews();
        // Both containers are cleared, so the main menu has an empty header and footer.
        drawerCustomFootersLeft.removeAllViews();
        // The adapter gets a fresh array each time, sized to the entries that passed their
        // conditions.
        DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this, R.layout.listview_item_row_icon, drawerItem.toArray(new ObjectDrawerItem[drawerItem.size()]));
        mDrawerListLeft.setAdapter(adapter);
        mDrawerListLeft.setOnItemClickListener(new DrawerItemClickListenerLeft());
        // Marks the main menu as current, so onDrawerClosed does not rebuild it and can open the
        // view menu instead.
        BART.this.currentDrawer = 0;
        debug("setUpMainDrawer","setUpMainDrawer Exit",Level.INFO);
    }

    // Turns the left drawer into a checkbox list of display toggles for the last-touched pane,
    // then opens it. Items and checked states are added under identical conditions, with nextItem
    // advancing in the same order. Example: a pane with no audio, a border file and full-parsing
    // gloss shows Full Screen 0, Navigation Bar 1, Split Screen 2, Paragraph Mode 3, Border 4,
    // Introductions 5, Interlinear 6, Gloss 7, then Transliteration 8 to Word Root 11.
    public void setViewMenu() {
        Log.i("setViewMenu","setViewMenu Enter");
        ArrayList<ObjectDrawerItem> drawerItem = new ArrayList<>();
        MainView mainView;
        if (BART.bSplitLayout && !BART.bLastTouchedMain) {
            mainView = BART.mainViewLower;
        } else {
            mainView = BART.mainView;
        }
        drawerItem.add(new ObjectDrawerItem(0,"Full Screen"));
        drawerItem.add(new ObjectDrawerItem(0,"Navigation Bar"));
        // The player toggle appears when either visible pane has audio; the lower pane counts only
        // in split layout.
        boolean bShowPlayer = mainView.version.bVersionHasAudio || (BART.bSplitLayout && BART.mainViewLower.version.bVersionHasAudio);
        if (bShowPlayer) drawerItem.add(new ObjectDrawerItem(0,"Player Bar"));
        drawerItem.add(new ObjectDrawerItem(0,"Split Screen"));
        drawerItem.add(new ObjectDrawerItem(0, "Paragraph Mode"));

        // The Border item exists only when the version has a border file; the same check decides
        // whether its checkbox is set below.
        File borderFile = borderLayout.getBorderFile(mainView.version);
        if (borderFile.exists()) drawerItem.add(new ObjectDrawerItem(0, "Border"));

        drawerItem.add(new ObjectDrawerItem(0, "Introductions"));

        if (mainView.version.bHasGloss) {
            if (mainView.version.bFullParsing) drawerItem.add(new ObjectDrawerItem(0, "Interlinear")); // full gloss for serious translations
            drawerItem.add(new ObjectDrawerItem(0, "Gloss")); // full gloss for serious translations or reduced Interlinear for easy reader
            if (mainView.version.bFullParsing) {
                drawerItem.add(new ObjectDrawerItem(0, "Transliteration")); // for serious translations only
                drawerItem.add(new ObjectDrawerItem(0, "Strongs Number")); // for serious translations only
                drawerItem.add(new ObjectDrawerItem(0, "Grammatical Parsing")); // for serious translations only
                drawerItem.add(new ObjectDrawerItem(0, "Word Root")); // for serious translations only
            }
        }

        DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(BART.BARTActivity, R.layout.listview_item_row_checkbox, drawerItem.toArray(new ObjectDrawerItem[drawerItem.size()]));
        adapter.SetChecked(0, BART.bFullScreen);
        adapter.SetChecked(1, BART.bDisplayNavigation);
        int nextItem = 2;
        if (bShowPlayer) {
            adapter.SetChecked(nextItem++, BART.bDisplayPlayer);
        }
        // Per-version flags come from InterDisplay; the first four checkboxes reflect app-wide
        // flags instead.
        InterDisplay interDisplay = InterDisplay.getInterDisplay(mainView.version.version);
        adapter.SetChecked(nextItem++, BART.bSplitLayout);
        adapter.SetChecked(nextItem++, interDisplay.bDisplayParagraphs);
        if (borderFile.exists()) adapter.SetChecked(nextItem++, interDisplay.bDisplayBorder);
        adapter.SetChecked(nextItem++, interDisplay.bDisplayIntroductions);
        if (mainView.version.bHasGloss) {
            if (mainView.version.bFullParsing) adapter.SetChecked(nextItem++, interDisplay.bDisplayInterlinear);
            // Without full parsing, the Gloss checkbox shows bDisplayInterlinear, which is the
            // flag clickViewMenuItem toggles for that item.
            adapter.SetChecked(nextItem++, mainView.version.bFullParsing?interDisplay.bDisplayGloss:interDisplay.bDisplayInterlinear);
            if (mainView.version.bFullParsing) {
                adapter.SetChecked(nextItem++, interDisplay.bDisplayTranslit); // for serious translations only
                adapter.SetChecked(nextItem++, interDisplay.bDisplayStrongs);
                adapter.SetChecked(nextItem++, interDisplay.bDisplayParse);
                adapter.SetChecked(nextItem++, interDisplay.bDisplayWordRoot);
            }
        }

        drawerCustomHeadersLeft.removeAllViews();
        drawerCustomFootersLeft.removeAllViews();
        TextView chHeader = new TextView(BARTActivity);
        chHeader.setTextSize(20);
        chHeader.setPadding(20,0,0,0);
        chHeader.setTextColor(Color.WHITE);
        chHeader.setText("View");
        chHeader.setClickable(false);
        // The header row makes the list's header count one, which clickViewMenuItem relies on when
        // it turns positions back into items.
        drawerCustomHeadersLeft.addView(chHeader);
        mDrawerListLeft.setAdapter(adapter);
        mDrawerListLeft.setOnItemClickListener(new DrawerViewItemClickListener());
        mDrawerLayout.openDrawer(3);
        // Marks the view menu as current, so closing the drawer restores the main menu through
        // onDrawerClosed.
        currentDrawer = 1;
        Log.i("setViewMenu","setViewMenu Exit");
    }

	/** Click listener for the view menu */
	private class DrawerViewItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The header count is subtracted here and clickViewMenuItem adds one back before the
			// lookup.
			clickViewMenuItem(position - mDrawerListLeft.getHeaderViewsCount());
		}
	}

	// Applies one view-menu toggle, either to the whole window or to the last-touched pane's
	// version, then saves the options. Items are identified by their names read from the adapter,
	// so the branch order matters only where names share a prefix.
	public void clickViewMenuItem(int position) {
		position++; // Hack to skip "View Options" header row
		debug(BART.class.getName(), "Selected item " + position, Level.INFO);
		// With one header row, the listener's subtraction and the increment above cancel, so
		// getItem below receives the raw ListView position that the header-aware adapter from
		// getAdapter expects.
		if (bCloseViewDrawerAutomatically) mDrawerLayout.closeDrawer(mDrawerListLeft);
		// The target pane is the lower one only in split layout when it was touched last.
		MainView lastMainView = bSplitLayout && !bLastTouchedMain ? mainViewLower : mainView;
		String s = ((ObjectDrawerItem) mDrawerListLeft.getAdapter().getItem(position)).name;
		if (s.startsWith("Full Screen")) {
			// Full screen is the only toggle that also updates its checkbox in place; the other
			// toggles leave their checkboxes unchanged until the menu is rebuilt.
			bFullScreen = !bFullScreen;
			SetMainViewWithToolBars();
			WriteOptions();
			((ObjectDrawerItem) mDrawerListLeft.getAdapter().getItem(position)).checked = bFullScreen;
		} else if (s.startsWith("Split Screen")) {
			bSplitLayout = !bSplitLayout;
			// Turning split on loads the lower pane's version; turning it off stops any verse that
			// is playing.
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
			// ensureValidInterDisplay creates the version's display settings if they are missing,
			// so WriteOptions then writes a Show line for that version.
			InterDisplay id = InterDisplay.ensureValidInterDisplay(lastMainView.version);
			id.bDisplayParagraphs = !id.bDisplayParagraphs;
			lastMainView.changedFontSize = true;
			lastMainView.setVerse = true;
			lastMainView.reDraw();
			WriteOptions();
		} else if (s.startsWith("Border")) {
			InterDisplay id = InterDisplay.ensureValidInterDisplay(lastMainView.version);
			id.bDisplayBorder = !id.bDisplayBorder;
			lastMainView.changedFontSize = true;
			lastMainView.setVerse = true;
			// Gaps are recomputed before the border layout of the same pane is reset and the pane
			// redrawn.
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
			// With full parsing, Gloss toggles only its own flag; otherwise it toggles interlinear
			// and leaves gloss switched on.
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

	// Restores the main drawer layout after a full-screen view. The old view is hidden only when
	// it is not the main layout. Both panes are redrawn, drawer rebuilds deferred while the drawer
	// list was absent run now, and the options are saved.
	public static void returnToMainView() {
		try {
			// Make sure we aren't displaying the old currView
			if (BARTActivity.currView != null && BARTActivity.currentView != 0) {
				BARTActivity.currView.setVisibility(View.GONE);
				BARTActivity.currView.setEnabled(false);
			}
			// currView becomes the main layout itself, and currentView 0 marks the main view for
			// onKeyUp and onConfigurationChanged.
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
			// Clears the other version that verse list rows may have been set to show.
			VerseListRow.otherVersion = null;
		} catch (Exception ex) {
			debugExceptionWithStackTrace("BART returnToMainView", ex);
		}
	}

	// A sideloaded app usually has no installer recorded, which TextUtils.isEmpty treats like an
	// empty name; any exception also gives false.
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
		// Builds the version chooser in the left drawer, then opens it. The drawer shows a title
		// header, one row per entry of versionName labelled by getFullVersionList, and a download
		// footer.
		Log.i("setVersionListDrawer", "setVersionListDrawer Enter");
		// The list is looked up again because another view may be the content; when it is absent,
		// the work is deferred.
		mDrawerListLeft = findViewById(R.id.left_drawer_list);
		if (mDrawerListLeft == null) {
			bSetVersionListDrawerNeeded = true;
			return;
		}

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

		// The row array is sized from versionName, and getFullVersionList returns one label per
		// entry, so every slot gets filled.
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
		mDrawerLayout.openDrawer(mDrawerListLeft); // Keep open after clicking small menu symbol
		// Marks the version list as current, so closing the drawer brings back the main menu.
		currentDrawer = 2;
		Log.i("setVersionListDrawer", "setVersionListDrawer Exit");
	}

	/** Click listener for the version list menu */
	private class DrawerVersionListItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			clickVersionListMenuItem(position);
		}
	}

	// Positions arrive raw from the ListView: header rows first, then the versions, then the
	// download footer. Example with one header and three versions: 0 is the header, 1 to 3 pick
	// versionName[0] to [2], and 4 is the footer, which starts a download.
	public void clickVersionListMenuItem(int position) {
		debug(BART.class.getName(), "Selected version item " + position, Level.INFO);
		mDrawerListLeft.setSelection(position);
		mDrawerLayout.closeDrawer(mDrawerListLeft);
		if (position == 0) return;
		if (position < mDrawerListLeft.getHeaderViewsCount()) return; // ignore header
		position -= mDrawerListLeft.getHeaderViewsCount();

		// Past the versions: download new versions.
		if (position >= versionName.length) {
			// A footer tap while downloading shows the download list; otherwise it starts a new
			// check for updates.
			requestingUpdate = true;
			if (bDownloading) {
				Intent intent = new Intent(BARTActivity, UpdateListActivity.class);
				BARTActivity.startActivityForResult(intent, 2);
			} else new GetUpdates().execute();
			if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) mDrawerLayout.closeDrawer(mDrawerListLeft);
			return;
		}
		// The old position is pushed first, so back returns to it in the previous version.
		saveCurrentPosn();
		// The pane is chosen from bLastTouchedMain alone, whether or not the layout is split.
		if (bLastTouchedMain) {
			mainView.version.version = versionName[position];
			debug(BART.class.getName(), "Switching upper version " + mainView.curBookStr + " " + mainView.curChap + ":" + mainView.curVerse, Level.INFO);
			mainView.version.setVersion();
			navigationBar.setIcons(mainView.version.bBook);
			// The reference text is blanked so the title bar does not show the old version's
			// reference.
			TitleBar.titleRef.setText("");
		} else {
			mainViewLower.version.version = versionName[position];
			debug(BART.class.getName(), "Switching lower version " + mainViewLower.curBookStr + " " + mainViewLower.curChap + ":" + mainViewLower.curVerse, Level.INFO);
			mainViewLower.version.setVersion();
			navigationBar.setIcons(mainViewLower.version.bBook);
			TitleBar.titleRef.setText("");
		}
	}

	// Builds the right-hand drawer of verse lists: one header, every tagList name in sorted order
	// with currentList checked, and seven action footers. Header and footers are added only while
	// the list lacks them, tested by count, so repeated calls only relabel the edit, copy, remove
	// and sort footers with the current list name. The footer order here is the case order of
	// clickVerseListMenuItem.
	void setVerseListDrawer() {
		// The lookup comes before the reduced-menu test, so mDrawerVerseListList is set even in
		// that mode.
		mDrawerVerseListList = findViewById(R.id.right_drawer_list);
		if (bReducedMenu) return;
		// Drawer not present: defer until returnToMainView().
		if (mDrawerVerseListList == null) {
			bSetVerseListDrawerNeeded = true;
			return;
		}

		// The header is added only once, because the ListView keeps headers between calls.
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

		// Names are sorted here and again in clickVerseListMenuItem, so row n maps to the same
		// name in both places.
		ArrayList<String> tagListNames = new ArrayList<String>(tagList.keySet());
		Collections.sort(tagListNames);
		int count = 0;
		int currentItem = 0;
		for (String tmpListName : tagListNames) {
			// When no list is current, the first name in sorted order becomes current.
			if (currentList.equals("") && count == 0) {
				currentList = tmpListName;
				titleBar.setListSelection();
			}
			if (currentList.equals(tmpListName)) currentItem = count;
			drawerItem[count++] = new ObjectDrawerItem(-1, tmpListName);
		}
		// 10 dp of vertical padding, e.g. 20 px at density 2.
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

		// The New list footer has no field, because its text never changes.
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
		// The check mark follows currentList, so it moves whenever this drawer is rebuilt after a
		// list change.
		adapter.SetChecked(currentItem, true);
		mDrawerVerseListList.setOnItemClickListener(new DrawerVerseListItemClickListener());
	}

	/**
	 * Click listener for "select verse" menu in drawer
	 */
	private class DrawerVerseListItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			clickVerseListMenuItem(position);
			setVerseListDrawer(); // update highlighting of current list
		}
	}

	// Maps a raw drawer position to a list or a footer action. Example with one header and five
	// lists: position 3 selects the third sorted name. Position 8 becomes 7 after the header and 2
	// after the lists, which is Copy list.
	public void clickVerseListMenuItem(int position) {
		debug(BART.class.getName(), "Selected verse list item " + position, Level.INFO);
		mDrawerVerseListList.setSelection(position);
		mDrawerLayout.closeDrawer(mDrawerVerseListList);
		if (position < mDrawerVerseListList.getHeaderViewsCount()) return; // ignore header
		position -= mDrawerVerseListList.getHeaderViewsCount();

		// Positions past the lists are footers: 0 edit, 1 new, 2 copy, 3 remove, 4 sort, 5
		// highlight list, 6 notes list.
		if (position >= tagList.size()) {
			position -= tagList.size();
			// Footer rows: edit, new, copy, remove, sort, highlight list, notes list.
			switch (position) {
				case 0:
					// The tag list view is created and recorded as the current view with code 7.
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
					// Sorting, highlight and notes lists change the drawer contents, so it is
					// rebuilt at once; the dialog-based actions rebuild it after their own
					// confirmation.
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
		// Walks the sorted names until the count reaches the position, the same ordering used to
		// build the drawer.
		int count = 0;
		ArrayList<String> tagListNames = new ArrayList<String>(tagList.keySet());
		Collections.sort(tagListNames);

		for (String tmpListName : tagListNames) {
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


	// Asks for a name and creates an empty list under it, making it current and saving both the
	// options and the list file. An empty name or an existing name gets an alert and changes
	// nothing.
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
			ArrayList newTagList = new ArrayList<>();
			tagList.put(newList, newTagList);
			currentList = newList;
			titleBar.setListSelection();
			WriteOptions();
			// Writes the new, empty list's line into the list file.
			writeVerseList(currentList);
			setVerseListDrawer();
			di.dismiss();
		});
		builder.setNegativeButton("Cancel", (di, which) -> di.cancel());
		dialog = builder.create();
		dialog.show();
		// The button layout can be set only after show(), because the dialog's buttons exist from
		// then on.
		BART.setDialogButtonLayout(dialog);
	}

	// Asks for a target name and copies currentList into it. Empty names, the current name and the
	// generated lists History and Search are refused. An existing name needs a second confirmation
	// before it is overwritten.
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
			if (newList.equals("Search") || newList.equals("History")) {
				BART.alert("Copy List", "Lists \"History\" and \"Search\" are special lists that are " +
						"generated automatically. You cannot copy to them.");
				di.dismiss();
				return;
			}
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

    // Stores a new ArrayList holding the entries of currentList under newList, replacing any list
    // of that name, and makes newList current. The reference strings are shared between the two
    // lists, which is harmless because strings are immutable.
    void copyList(String newList) {
        debug("Copying list " + currentList + " to " + newList);
        ArrayList list = new ArrayList<>();
        list.addAll(tagList.get(currentList));
        tagList.put(newList, list);
        currentList = newList;
        titleBar.setListSelection();
        WriteOptions();
        writeVerseList(currentList);
        setVerseListDrawer();
    }

    public void removeList() {
        // The History list is only cleared, any other list is deleted
        boolean bHistory = "History".equals(currentList);
        AlertDialog.Builder builder = new AlertDialog.Builder(BARTActivity);
        builder.setTitle((bHistory ? "Clear" : "Delete") + " list " + currentList);
        builder.setMessage("Are you sure you want to " + (bHistory ? "clear" : "delete") + " list " + currentList + "?");
        // currentList is read again when YES is pressed, so the list acted on is the one current
        // at that moment.
        builder.setPositiveButton("YES", (dialogInterface, which) -> {
            if ("History".equals(currentList)) {
                ArrayList list = tagList.get("History");
                list.clear();
                writeVerseList(currentList);
            } else {
                debug("Removing list " + currentList);
                tagList.remove(currentList);
                // Removing Search also clears the highlighted words, so the writeVerseList call
                // below drops the SearchWordList line as well.
                if ("Search".equals(currentList)) {
                    if (wordHiliteMap != null && wordHiliteMap.size() > 0) {
                        wordHiliteMap.clear();
                    }
                }
                // With the name gone from tagList, writeVerseList puts an empty line where its
                // TagList line was, and later reads skip empty lines.
                writeVerseList(currentList);
                // The new current list is the first key of the HashMap's key set, which need not
                // be first in sorted order; at least one list has to remain.
                currentList = (String) tagList.keySet().toArray()[0];
                titleBar.setListSelection();
                WriteOptions();
                debug("Setting currentList to " + currentList);
            }
            setVerseListDrawer();
            dialogInterface.dismiss();
        });
        builder.setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.cancel());
        AlertDialog dialog = builder.create();
        dialog.show();
        setDialogButtonLayout(dialog);
    }

    // Makes the positive button's bar fill the dialog width with right gravity. getButton returns
    // null until the dialog has been shown, so every caller calls this after show().
    public static void setDialogButtonLayout(AlertDialog alert) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0F;
        params.gravity = Gravity.RIGHT;
        ((LinearLayout) alert.getButton(AlertDialog.BUTTON_POSITIVE).getParent()).setLayoutParams(params);
    }

    // Sorts currentList in place by book index from BARTData, then chapter, then verse, and
    // rewrites its line in the list file. When either book index is negative or both match,
    // chapter and verse decide. A string refPattern rejects is logged and compares equal. Example:
    // "Mat 5:3-9" sorts after "Mat 5:7", because a range compares on its last verse, 9 > 7.
    void sortList() {
        debug("Sorting list " + currentList);
        ArrayList<String> list = tagList.get(currentList);
        Collections.sort(list, (ref1, ref2) -> {
            Matcher matcher1 = refPattern.matcher(ref1);
            if (!matcher1.find()) {
                debug(BART.class.getName() + " sortList", "Error: invalid reference " + ref1, Level.SEVERE);
                return 0;
            }
            String book1 = matcher1.group(1);
            int chapter1 = Integer.parseInt(matcher1.group(2));
            // For a verse range compare on the last verse of the range
            int verse1 = matcher1.group(4) != null && !"".equals(matcher1.group(4))
                    ? Integer.parseInt(matcher1.group(4).substring(1)) : Integer.parseInt(matcher1.group(3));
            Matcher matcher2 = refPattern.matcher(ref2);
            if (!matcher2.find()) {
                debug(BART.class.getName() + " sortList", "Error: invalid reference " + ref2, Level.SEVERE);
                return 0;
            }
            String book2 = matcher2.group(1);
            int chapter2 = Integer.parseInt(matcher2.group(2));
            int verse2 = matcher2.group(4) != null && !"".equals(matcher2.group(4))
                    ? Integer.parseInt(matcher2.group(4).substring(1)) : Integer.parseInt(matcher2.group(3));
            int bookInx1 = BARTData.getAbsBookNameInx(book1);
            int bookInx2 = BARTData.getAbsBookNameInx(book2);
            if (bookInx1 >= 0 && bookInx2 >= 0 && bookInx1 != bookInx2) {
                return Integer.compare(bookInx1, bookInx2);
            }
            if (chapter1 != chapter2) {
                return Integer.compare(chapter1, chapter2);
            }
            return Integer.compare(verse1, verse2);
        });
        // Same list object as before; put is kept so the map entry is certainly this list.
        tagList.put(currentList, list);
        writeVerseList(currentList);
        msg(currentList + " list sorted. " + list.size() + " entries");
    }

    // Rebuilds the Highlights list from the pane's highlight file, one byte per word, while
    // walking the verse index file alongside it. Each verse record is a four-byte big-endian
    // first-word index followed by book, chapter, verse and one skipped field, two bytes each in
    // the new format and one byte each in the old. On each change of highlight byte the verse
    // holding the current word is found, and a positive byte adds that verse once.
    void createHighlightVerseList() {
        ArrayList list = new ArrayList<>();
        tagList.put("Highlights", list);
        writeVerseList("Highlights");
        MainView view = bLastTouchedMain ? mainView : mainViewLower;
        // The highlight file is taken from root when present there, else from the version's own
        // folder.
        File highlightFile = new File(root, view.version.version + "Highlighter");
        if (!highlightFile.exists()) {
            highlightFile = new File(view.version.versionRoot, view.version.version + "Highlighter");
        }
        if (highlightFile.exists()) {
            try (BufferedReader highlightReader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(highlightFile), "ISO-8859-1"));
                 BufferedReader verseReader = new BufferedReader(new InputStreamReader(new FileInputStream(
                        new File(view.version.versionRoot, view.version.version + "Verse")), "ISO-8859-1"))) {
                try {
                    // Each verse record holds book, chapter, verse and the index of the verse's first word
                    int verseStartWord = readInt(verseReader);
                    int book;
                    int chapter;
                    int verse;
                    if (view.version.bNewVerseFormat) {
                        book = readShort(verseReader);
                        chapter = readShort(verseReader);
                        verse = readShort(verseReader);
                        readShort(verseReader);
                    } else {
                        book = verseReader.read() & 0xff;
                        chapter = verseReader.read() & 0xff;
                        verse = verseReader.read() & 0xff;
                        verseReader.read();
                    }
                    // Start of the following verse; a word index at or past it means the word
                    // belongs to a later verse.
                    int nextVerseStartWord = readInt(verseReader);
                    long wordIndex = 0L;
                    int previousHighlight = 0;
                    while (true) {
                        // ISO-8859-1 decodes each byte to the char of the same value, so read
                        // returns 0 to 255, or -1 at end of file.
                        int highlight = highlightReader.read();
                        if (highlight != previousHighlight) {
                            debug("createHighlightVerseList: finding verse containing word " + wordIndex);
                            // Example: verse starts 0, 12 and 30 with a change at word 15. Since
                            // 15 >= 12, the second record is read and next becomes 30; 15 < 30
                            // stops the loop, so the change lies in the second verse, as its
                            // fourth word (15 − 12 + 1).
                            while (wordIndex >= nextVerseStartWord) {
                                if (view.version.bNewVerseFormat) {
                                    book = readShort(verseReader);
                                    chapter = readShort(verseReader);
                                    verse = readShort(verseReader);
                                    readShort(verseReader);
                                } else {
                                    book = verseReader.read() & 0xff;
                                    chapter = verseReader.read() & 0xff;
                                    verse = verseReader.read() & 0xff;
                                    verseReader.read();
                                }
                                int followingStartWord = readInt(verseReader);
                                // readInt gives -1 at the end of the verse file, which ends the
                                // walk and saves what was found.
                                if (followingStartWord < 0) {
                                    highlightReader.close();
                                    verseReader.close();
                                    writeVerseList("Highlights");
                                    msg("Hightlight verse list created. " + list.size() + " entries");
                                    currentList = "Highlights";
                                    titleBar.setListSelection();
                                    return;
                                }
                                verseStartWord = nextVerseStartWord;
                                nextVerseStartWord = followingStartWord;
                            }
                            // Single-book versions always use book[0]; others turn the 1-based
                            // book number into an index.
                            String ref = view.version.book[view.version.bBook ? 0 : book - 1] + " " + chapter + ":" + verse;
                            debug("createHighlightVerseList: change in highlight at word "
                                    + (wordIndex - verseStartWord + 1L) + " of " + ref + " now " + highlight);
                            if (highlight > 0) {
                                debug("createHighlightVerseList: adding verse " + ref);
                                if (!list.contains(ref)) {
                                    list.add(ref);
                                }
                            }
                            // -1 marks the end of the highlight file; the loop ends and the list
                            // is saved below.
                            if (highlight < 0) {
                                highlightReader.close();
                                verseReader.close();
                                break;
                            }
                            previousHighlight = highlight;
                        }
                        // Counts words one byte at a time, so wordIndex always equals the number
                        // of bytes read before the current one.
                        wordIndex++;
                    }
                } catch (IOException e) {
                    debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
                }
            } catch (UnsupportedEncodingException e) {
                debug("createHighlightVerseList", "Error: UnsupportedEncodingException - " + e, Level.SEVERE);
            } catch (FileNotFoundException e) {
                debug("createHighlightVerseList", "Error: FileNotFoundException - " + e, Level.SEVERE);
            } catch (IOException e) {
                debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
            }
        }
        // Also reached when no highlight file exists, which leaves Highlights empty but current.
        writeVerseList("Highlights");
        msg("Hightlight verse list created. " + list.size() + " entries");
        currentList = "Highlights";
        titleBar.setListSelection();
    }

    // Reads a big-endian 32 bit value
    int readInt(BufferedReader verseFile) {
        // Combines four bytes, most significant first, e.g. 00 00 01 2C gives 300. The first byte
        // is not masked, so at end of stream, where every read returns -1, the result is
        // 0xFF000000 ORed with three 0xFF bytes, i.e. -1; createHighlightVerseList relies on that
        // negative value. An IOException gives 0.
        int value;
        try {
            int high = verseFile.read() << 24 | (verseFile.read() & 0xff) << 16 | (verseFile.read() & 0xff) << 8;
            value = verseFile.read() & 0xff | high;
        } catch (IOException e) {
            debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
            value = 0;
        }
        return value;
    }

    // Reads a big-endian 16 bit value
    int readShort(BufferedReader verseFile) {
        // Both bytes are masked, e.g. 01 02 gives 258; at end of stream the result is 0xFFFF
        // (65535) rather than -1.
        int value;
        try {
            int high = (verseFile.read() & 0xff) << 8;
            value = verseFile.read() & 0xff | high;
        } catch (IOException e) {
            debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
            value = 0;
        }
        return value;
    }

    // Replaces the Notes list with the entries Notes.CreateList adds, saving it once empty and
    // once filled, then makes it current.
    void createNotesVerseList() {
        ArrayList list = new ArrayList<>();
        tagList.put("Notes", list);
        writeVerseList("Notes");
        Notes.CreateList(list);
        writeVerseList("Notes");
        msg("Notes verse list created. " + list.size() + " entries");
        currentList = "Notes";
        titleBar.setListSelection();
    }

    // Builds the drawer labels. When the first line of <code>Version.txt matches, the label is the
    // code plus " -" and the line's trailing text. The line needs a three-character code and three
    // slash-separated numbers, then h:m, a number, an optional dotted triple and a space; group 9
    // runs from that space, so its leading space follows the dash. A missing or unmatched file
    // gives the bare code.
    String[] getFullVersionList() {
        Pattern pattern = Pattern.compile("^(...) ([0-9]+)/([0-9]+)/([0-9]+) ([0-9]+):([0-9]+) ([0-9]+)( [0-9]+\\.[0-9]+\\.[0-9]+)?(\\ .*)$");
        String[] fullNames = new String[versionName.length];
        for (int i = 0; i < versionName.length; i++) {
            // getVersionFolder finds the first storage folder holding this version file.
            File versionFolder = getVersionFolder(versionName[i] + "Version.txt");
            if (versionFolder != null) {
                File file = new File(versionFolder, versionName[i] + "Version.txt");
                if (file.exists()) {
                    try (FileInputStream stream = new FileInputStream(file)) {
                        // Only the first line of the file is read.
                        String line = new BufferedReader(new InputStreamReader(stream)).readLine();
                        if (line != null) {
                            Matcher matcher = pattern.matcher(line);
                            if (matcher.find() && matcher.group(9) != null) {
                                fullNames[i] = versionName[i] + " -" + matcher.group(9);
                            } else {
                                fullNames[i] = versionName[i];
                            }
                        }
                    } catch (IOException e) {
                        debug(BART.class.getName() + " getFullVersionList",
                                "IOException: in getFullVersionList() " + e.getMessage(), Level.SEVERE);
                    }
                } else {
                    debug(BART.class.getName() + " getFullVersionList", "Cannot find version file " + versionName[i],
                            Level.SEVERE);
                    fullNames[i] = versionName[i];
                }
            } else {
                debug(BART.class.getName() + " getFullVersionList", "Cannot find root folder for " + versionName[i],
                        Level.SEVERE);
                fullNames[i] = versionName[i];
            }
        }
        return fullNames;
    }

    // Dispatches results by literal request code: 2 update list, 25 folder picker, 42 document
    // tree, 203 image crop, 302 image save target, 304 document tree test, 305 all-files settings.
    // Codes 203 and 302 cast currView to ShareImageView, so that view must still be current.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                // Clearing the flag lets the tutorial check run now that the update screen has
                // closed.
                requestingUpdate = false;
                displayTutorialIfFirstTime();
                break;
            case 25:
                if (Build.VERSION.SDK_INT >= 19 && resultCode == RESULT_OK) {
                    onFolderPicked(data);
                }
                break;
            case 42:
                if (Build.VERSION.SDK_INT >= 19 && resultCode == RESULT_OK) {
                    // A persistable grant keeps access to the chosen tree after the app restarts.
                    getContentResolver().takePersistableUriPermission(data.getData(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    debug("onActivityResult", "Returned treeUri " + data.getData().getPath(), Level.INFO);
                }
                break;
            case 203: {
                // The crop library's contract turns the raw result into a CropResult; the image
                // URI is read from it only when the result is OK.
                CropImageView.CropResult activityResult = new CropImageContract().parseResult(resultCode, data);
                if (resultCode == RESULT_OK) {
                    Uri uriContent = activityResult.getUriContent();
                    ((ShareImageView) currView).setBackgroundImage(uriContent);
                } else if (resultCode == RESULT_CANCELED) {
                    ((ShareImageView) currView).setBackgroundImage(null);
                }
                break;
            }
            case 302:
                if (resultCode == RESULT_OK && data != null) {
                    ((ShareImageView) currView).doSaveImage(data.getData());
                }
                break;
            case 304:
                if (resultCode == RESULT_OK && data != null) {
                    Uri treeUri = data.getData();
                    alert("Open Document Tree", "Managed to open document tree " + treeUri.getPath());
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.MANAGE_EXTERNAL_STORAGE"}, 1);
                    File[] treeFiles = new File(treeUri.getEncodedPath()).listFiles();
                    if (treeFiles != null) {
                        for (File file : treeFiles) {
                            Log.i(appName, "File: " + file.getPath());
                        }
                    }
                    File[] storageFiles = new File("/storage/emulated/0/BART").listFiles();
                    if (storageFiles != null) {
                        for (File file : storageFiles) {
                            Log.i(appName, "File: " + file.getPath());
                        }
                    }
                }
                // Whatever happened above, the all-files follow-up runs, since the tree request
                // can arrive during start-up.
                onAllFilesPermissionResult();
                break;
            case 305:
                onAllFilesPermissionResult();
                break;
            default:
                break;
        }
    }

    // Runs on return from the all-files settings screen, whatever the user chose. Before start-up
    // has finished it reruns finishOnCreate on the UI thread, which calls getFolders again;
    // afterwards it only rescans the folders.
    private void onAllFilesPermissionResult() {
        bAskingPermissionForAllFiles = false;
        if (!bDontCallFinishOnCreate) {
            runOnUiThread(this::finishOnCreate);
        } else {
            getFolders();
        }
    }

    // Sets up the picked folder for permanent storage and checks that it can be written to
    private void onFolderPicked(Intent data) {
        // Handles the folder picked for permanent storage. It keeps the tree grant, finds or
        // creates rootFolderName in the tree, writes a test file through the document API, rescans
        // folders and looks for ATest.txt by plain File paths. Only a file visible both ways turns
        // bMoveDownloadsToPermanentStorageOnSDCard on; failures release the persisted grants. A
        // pending VersionFileManagement task runs at the end unless an early return was taken.
        getContentResolver().takePersistableUriPermission(data.getData(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri treeUri = data.getData();
        // Trees from other providers are only logged; processing continues.
        if (!isExternalStorageDocument(treeUri)) {
            debug("onActivityResult", "Authority: " + treeUri.getAuthority(), Level.INFO);
        }
        DocumentFile folder = DocumentFile.fromTreeUri(this, treeUri);
        debug("onActivityResult", "Picked folder path: " + folder.getUri().getPath(), Level.INFO);
        boolean bFolderOk = true;
        // A document path ending in ":" plus the root folder name means the user picked the root
        // folder itself.
        if (folder.getUri().getPath().endsWith(":" + rootFolderName)) {
            alert("Settings", "Folder " + rootFolderName + " selected");
            debug("onActivityResult", "Folder " + rootFolderName + " already exists", Level.INFO);
        } else {
            DocumentFile existingFolder = folder.findFile(rootFolderName);
            if (existingFolder == null) {
                folder = folder.createDirectory(rootFolderName);
                if (folder == null) {
                    alert("Settings", "Failed to create folder " + rootFolderName);
                    debug("onActivityResult", "Failed to create folder " + rootFolderName, Level.INFO);
                    bFolderOk = false;
                } else {
                    alert("Settings", "Folder " + rootFolderName + " created");
                    debug("onActivityResult", "Folder " + rootFolderName + " created", Level.INFO);
                }
            } else {
                debug("onActivityResult", "Folder " + rootFolderName + " already exists", Level.INFO);
                folder = existingFolder;
            }
        }
        if (!bFolderOk) {
            debug("onActivityResult", "Failed to create folder " + rootFolderName, Level.INFO);
            VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
            VersionFileManagement.pendingTask = null;
            return;
        }
        // The size is noted before rescanning so a newly visible volume shows up in the log.
        int size = secStgeAryList.size();
        getFolders();
        if (secStgeAryList.size() > size) {
            debug("onActivityResult", "New path on secondary stage", Level.INFO);
        }
        // The test file is created as plain text named ATest; the check below looks for ATest.txt.
        DocumentFile testFile = folder.createFile("text/plain", "ATest");
        if (testFile == null) {
            debug("onActivityResult", "Failed to create folder " + rootFolderName, Level.INFO);
            VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
            bMoveDownloadsToPermanentStorageOnSDCard = false;
            return;
        }
        debug("onActivityResult", "File path: " + testFile.getUri().getPath(), Level.INFO);
        try {
            // Writing through the content resolver proves the grant allows writes, not just
            // creation.
            OutputStream stream = getContentResolver().openOutputStream(testFile.getUri());
            stream.write("A long time ago...".getBytes());
            stream.close();
        } catch (Exception e) {
            debug("onActivityResult", "Exception writing to folder: " + e.toString(), Level.INFO);
            VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
            bMoveDownloadsToPermanentStorageOnSDCard = false;
            return;
        }
        // Check that the test file can be seen through one of the secondary storage paths
        boolean bFound = false;
        // Finding the file under a path in secStgeAryList shows the same folder can also be
        // reached through File.
        for (String path : secStgeAryList) {
            if (new File(path, "ATest.txt").exists()) {
                debug("onActivityResult", "Found ATest file at " + path, Level.INFO);
                bFound = true;
                break;
            }
        }
        if (bFound) {
            bMoveDownloadsToPermanentStorageOnSDCard = true;
        } else {
            VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
            debug("onActivityResult", "Did not find ATest file", Level.INFO);
            alert("Settings", "Failed to assign folder");
            bMoveDownloadsToPermanentStorageOnSDCard = false;
        }
        // The test file is deleted whether or not it was found.
        if (!testFile.delete()) {
            debug("onActivityResult", "Failed to delete ATest file", Level.INFO);
            alert("Settings", "Failed to delete ATest.txt file");
        }
        if (VersionFileManagement.pendingTask != null) {
            VersionFileManagement.pendingTask.doTaskAfterPermission();
        }
    }

    // True only for URIs of the platform's external storage documents provider; onFolderPicked
    // merely logs other authorities.
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    // Rebuilds the main column on every call: title bar, the navigation bar when enabled, then the
    // split layout holding both bordered panes or the upper one alone, and the player bar last. It
    // also applies the full-screen window flag and system UI flags and refreshes viewWidth and
    // viewHeight. Call it after changing bFullScreen, bDisplayNavigation, bDisplayPlayer or
    // bSplitLayout.
    public void SetMainViewWithToolBars() {
        debug(BART.class.getName() + " SetMainViewWithToolBars()", "Calling SetMainViewWithToolBars", Level.INFO);
        // setFlags(value, mask) touches only the 1024 bit, setting it in full screen and clearing
        // it otherwise.
        getWindow().setFlags(bFullScreen ? 1024 : 0, 1024);
        if (Build.VERSION.SDK_INT >= 19) {
            if (bFullScreen) {
                // Each state uses its own fixed set of system UI visibility flags, applied on API
                // 19 and up.
                getWindow().getDecorView().setSystemUiVisibility(5894);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(4352);
            }
        }
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        viewWidth = defaultDisplay.getWidth();
        viewHeight = defaultDisplay.getHeight();
        // Android refuses to add a view that still has a parent, so the column, the split layout
        // and its container are all emptied before their children are added again.
        mainViewWithNavigation.removeAllViews();
        mainViewWithNavigation.addView(titleBar);
        if (bDisplayNavigation) {
            mainViewWithNavigation.addView(navigationBar);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 100.0F);
        // Weight 100 makes the pane area take all the height the bars leave.
        borderLayout.setLayoutParams(params);
        LinearLayout.LayoutParams paramsLower = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 100.0F);
        borderLayoutLower.setLayoutParams(paramsLower);
        splitLayout.removeAllViews();
        if (bSplitLayout) {
            // Split side by side in landscape, one above the other in portrait
            splitLayout.setOrientation(viewWidth > viewHeight ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            splitLayout.addView(borderLayout, paramsLower);
            splitLayout.addView(borderLayoutLower, paramsLower);
            splitLayoutContainer.removeAllViews();
            splitLayoutContainer.addView(splitLayout);
            mainViewWithNavigation.addView(splitLayoutContainer);
            debug(BART.class.getName() + " SetMainViewWithToolBars()",
                    "Calling setSplitterSize - SplitPercent=" + splitPercent, Level.INFO);
            // Example: 8 × density 2.625 = 21 px of splitter.
            splitLayout.setSplitterSize((int) (splitterSize * mDisplayDensity));
            debug(BART.class.getName() + " SetMainViewWithToolBars()",
                    "Calling setSplitterPositionPercent - SplitPercent=" + splitPercent, Level.INFO);
            splitLayout.setSplitterPositionPercent(splitPercent);
        } else {
            mainViewWithNavigation.addView(borderLayout);
        }
        // The player bar is shown only when enabled and a visible pane has audio; the lower pane
        // counts only in split layout.
        if (bDisplayPlayer
                && (mainView.version.bVersionHasAudio || bSplitLayout && mainViewLower.version.bVersionHasAudio)) {
            mainViewWithNavigation.addView(playerBar);
            bPlayerBarIsBeingDisplayed = true;
        } else {
            bPlayerBarIsBeingDisplayed = false;
        }
        debug(BART.class.getName() + " SetMainViewWithToolBars()", "Exiting SetMainViewWithToolBars", Level.INFO);
    }

	// Runs on a screen configuration change. It reads the new screen size, drops cached word and
	// verse layouts of the upper pane's version, recomputes gaps, and rebuilds any full-screen
	// view whose layout depends on the size. Then it reorients the split panes.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/* Called when screen configuration is changed - configuration is typically portrait or landscape */
		
		/* Log configuration information */
		if (newConfig!=null) {
			// super is called only with a configuration to pass; the rest runs either way.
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
		// Only the upper pane's version caches are flushed; the lower pane only gets its gaps
		// recomputed below.
		Verse.flushVerseCache(mainView.version);

		/* Preserve the verse gaps for new window size */
		mainView.setGaps();
		if (BART.bSplitLayout)
			BART.mainViewLower.setGaps();

		/* Redraw the new window */
		if (currentView > 0 && currView != null) {
			// The current full-screen view is invalidated before any rebuild below.
			debug(BART.class.getName() + " onConfigurationChanged","postInvalidate",Level.INFO);
			Log.i("onConfigurationChanged","postInvalidate");
			currView.invalidate();
			/* Rebuild components of the current view that are
			 * dependent on the view dimensions.
			 */
			switch (currentView) {
			// List views rebuild their rows in place, while the selector views are constructed
			// anew and replace currView.
			case 14:
				VerseCompareView vcv = (VerseCompareView) currView;
				vcv.rebuildList();
				break;				
			case 4:
				SearchView sv = (SearchView) currView;
				sv.rebuildList();
				break;
			case 1:
				// Constructing a new selector replaces currView; the old object is dropped.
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
		// Runs even when a full-screen view is showing, so the split is ready on return.
		refreshSplitView();
		if (TutorialRunning) {
			/* Do refresh after 200ms to allow other stuff to catch up */
			mainViewWithNavigation.postDelayed(() -> {
					// Delayed by 200 ms and guarded because the tutorial activity may have closed
					// meanwhile.
					if (Tutorial.TutorialActivity != null)
						Tutorial.TutorialActivity.ConfigurationChanged();
			}, 200);	
		}
	}
	
	// Reapplies the split orientation, splitter width and position. 0 and 1 are
	// LinearLayout.HORIZONTAL and VERTICAL, so a screen wider than it is tall puts the panes side
	// by side.
	public void refreshSplitView() {
		if (bSplitLayout) {
			int orient;
			if (BART.viewWidth>BART.viewHeight)
				orient = 0;
			else
				orient = 1;
			splitLayout.setOrientation(orient);
			splitLayout.setSplitterSize((int)(BART.splitterSize * BART.mDisplayDensity));
			splitLayout.setSplitterPositionPercent(BART.splitPercent);
		}
	}

	/* context menu button support */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Each versionInfo index serves as both item id and order in the Updates menu.
		if (BART.contextMenu == 0) {
			menu.setHeaderTitle("Updates");
			for (int i = 0; i < versionInfo.size(); i++)
				menu.add(0, i, i, versionInfo.get(i));
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items in groups 3 and 4 carry the bookmark slot as their id; returning false lets normal
		// processing of the selection continue.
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
			// Without a verse file in the upper pane there is nothing to navigate, so a download
			// is started instead; the position has already been pushed onto backArray.
			BART.requestingUpdate = true;
			BARTActivity.runOnUiThread(() -> new GetUpdates().execute());
			return;
		}
		
		// Navigation moves the last-touched pane, chosen without checking bSplitLayout; when
		// split, the other pane is redrawn at the end.
		MainView mv;
		if (BART.bLastTouchedMain)
			mv = BART.mainView;
		else
			mv = BART.mainViewLower;

		Verse v;
		// vRef is the absolute verse index of the pane's current reference; every action below
		// computes a new index and derives book, chapter and verse from it.
		int vRef = mv.version.getVerseFromRef();
		if (action.startsWith("Prev Book") ||
				action.startsWith("Next Book")) {
			/* Find verse for book */
			v = Verse.getVerseFromCache(mv.version, vRef);
			int bk = v.bk-1;
			boolean bPrev = action.startsWith("Prev Book");
			// Multi-book versions move by book; in a single-book version Next Book asks for a
			// chapter instead, while Prev Book still moves.
			if ((!mv.version.bBook)||bPrev) {
				/* If at start of book then prev goes to prev book */
				if (bPrev && v.firstInBook) {
					// Steps back with wrap-around and skips books whose first chapter starts at
					// the same verse as the next book's, i.e. books with no verses; reaching the
					// starting book stops the search.
					do {
						if (bk<=0)
							bk = mv.version.nbrBooks;
						bk--;
					} while (mv.version.chapToVerse[mv.version.bookToChap[bk]] == mv.version.chapToVerse[mv.version.bookToChap[bk+1]] && bk!=v.bk-1);
				}
				else if (!bPrev) {
					// Next Book wraps from the last book to book 0, with the same empty-book skip.
					do {
						if (bk<mv.version.nbrBooks-1)
							bk++;
						else
							bk = 0;
					} while (mv.version.chapToVerse[mv.version.bookToChap[bk]] == mv.version.chapToVerse[mv.version.bookToChap[bk+1]] && bk!=v.bk-1);					
				}

				// The first verse of the chosen book's first chapter becomes the new position.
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
			// When the low five bits of range are non-zero and bit 0x20 is clear, the chapter is
			// taken from the verse range & 0x1f steps ahead.
			if (action.startsWith("Next Chap") &&
					((v.range & 0x1f)!=0) && ((v.range & 0x20)!=0x20)) {
				vs = vRef + (v.range & 0x1f);
			}
			int ch = mv.version.absVerseToAbsChap(vs);
			if (action.startsWith("Prev Chap")) {
				// Prev Chap goes back one chapter only from a chapter's first verse, with wrap
				// from chapter 0 to the last; otherwise it returns to the start of the current
				// chapter.
				if (v.firstInChap) {
					if (ch>0) ch--;
					else ch = mv.version.chapToVerse.length-2;
				}
			}
			else {
				// chapToVerse has one entry beyond the last chapter, so the last chapter index is
				// length − 2; e.g. with length 1191, chapter 1189 wraps to 0.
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
			// Both directions wrap around, as chapters and books do. Prev steps from combined
			// verses a-b back past their first member a.
			if (action.startsWith("Prev Verse")) {
				v = Verse.getVerseFromCache(mv.version, vRef);
				// Example: at vRef 105 with range −2, the new index is 105 − 2 − 1 = 102.
				vRef += (v.range < 0 ? v.range : 0) - 1;
				// Stepping back from verse 0 wraps to the last verse.
				if (vRef < 0) vRef = mv.version.nbrVerses - 1;
			} else if (++vRef >= mv.version.nbrVerses)
				vRef = 0;
			v = Verse.getVerseFromCache(mv.version, vRef);
			mv.curBookStr = mv.version.book[v.bk-1];
			mv.curChap = v.ch;
			mv.curVerse = v.vs;
		}
		else if (action.startsWith("Prev in List") ||
				action.startsWith("Next in List")) {
			// Stepping needs a non-empty current list; otherwise nothing moves and nothing is
			// saved.
			ArrayList<String> l = tagList.get(currentList);
			if (l == null || l.isEmpty())
				return;

			/* if navigation starts from here, then set Pos to current verse */
			if (action.endsWith("from Here")) {
				// Example with list verses 10, 20, 30 and the pane at 25: entry 30 is the first
				// one past 25. Next sets listIndex 1, then steps to 2 (30); Prev sets 2, then
				// steps to 1 (20). On an exact match, Next and Prev step to the neighbours.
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

			// Both directions wrap: Prev from 0 goes to the last entry, Next from the last goes to
			// 0.
			if (action.startsWith("Prev in List"))
				listIndex = (listIndex>0 ? listIndex : l.size()) - 1;
			else
				listIndex = (listIndex < l.size()-1 ? listIndex+1 : 0);
			// Shows the 1-based position and list size, e.g. entry 3 of 12.
			String listInfo = Strings.getString("list_entry",
					""+(listIndex+1),""+BART.tagList.get(BART.currentList).size());
			msg(listInfo);

			String lv = "";
			if (listIndex<l.size())
				lv = l.get(listIndex);
			// An entry whose first three characters are not a Bible book abbreviation is taken to
			// start with a version code, and the pane switches to that version first.
			if (!BARTData.isBibleBookAbbreviation(lv.substring(0,3))) {
				mv.version.version = lv.substring(0, 3);
				mv.version.setVersion();			
				BART.navigationBar.setIcons(mv.version.bBook);
			}
			// An unresolved reference goes to chapter 1, verse 1 of the version's first book.
			int target = mv.version.getVerseFromRef(lv);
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
		// Saved before redrawing, so the new position survives even if drawing fails.
		BART.WriteOptions(); /* Save current position */
		mv.reDraw();
		// In split layout the other pane is redrawn too, so its display stays in step with the new
		// position.
		if (BART.bSplitLayout) {
			if (BART.bLastTouchedMain) {
				BART.mainViewLower.reDraw();
			}
			else {
				BART.mainView.reDraw();
			}
		}	
	}
	
	// Asks for a chapter number, used by Next Book in single-book versions. Go or Enter both pass
	// the text to handleClickOfGoButton. The field starts as "0" with that character selected, so
	// typing replaces it.
	void requestGoToChapter() {
		AlertDialog.Builder alert = new AlertDialog.Builder(BART.mainView.getContext());

		alert.setTitle("Go to chapter");

		EditText txt = new EditText(BART.mainView.getContext());
		txt.setInputType(InputType.TYPE_CLASS_NUMBER);

		txt.setText("0");
		txt.setSelection(0, 1);
		alert.setView(txt);
		alert.setPositiveButton("Go", (DialogInterface di, int i) -> {
				handleClickOfGoButton(txt);
		});
		alert.setNegativeButton("Cancel", (DialogInterface di, int i) -> {
				return;
			});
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
			// The soft keyboard is requested 200 ms after the dialog opens.
			InputMethodManager mgr = (InputMethodManager)BART.BARTActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			txt.requestFocus();
			mgr.showSoftInput(txt, 0);
		},200);
		alert.create().show();
	}

	// Empty or non-numeric text, and any error inside handleGoToBookChap, are all reported as an
	// invalid chapter number.
	void handleClickOfGoButton(EditText txt) {
		try {
			handleGoToBookChap(Integer.parseInt(txt.getText().toString().trim()));
		}
		catch (Throwable e) {
			BART.alert("Go to chapter",
					"Invalid chapter number " + txt.getText().toString().trim());
			debug(BART.class.getName() + " handleClickOfGoButton","Error: " + e,Level.INFO);
		}
	}

	// Chapter numbers are absolute indexes across the version, valid from 0 to chapToVerse.length
	// − 2. For the KSU/KSS and KSE/KSF pairs the pane first switches to the member holding the
	// chapter: 419 to 1006 go to KSS and KSF, below 419 to KSU and KSE. Example: 500 typed in KSU
	// switches to KSS, opens chapter 500 verse 1 and adds it to History.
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

		// Example: with chapToVerse length 1191, accepted chapters run from 0 to 1189.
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

			// The new position is drawn after it has been added to History.
			mv.reDraw();
			if (BART.bSplitLayout) {
				MainView otherView;
				if (BART.bLastTouchedMain)
					otherView = BART.mainViewLower;
				else
					otherView = BART.mainView;
				// The other pane follows when it shows the same version, or the other member of
				// the same pair, and is switched to this pane's member.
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
	
	// Marks a clean shutdown so the next start does not report a crash, stops playback and forgets
	// which versions were opened.
	@Override
	public void onDestroy() {
		debug(BART.class.getName() + " onDestroy","destroying",Level.INFO);
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("AppStatus","Shutdown successfully");
		editor.commit();
		Player.stop();

		/* Tell versions that may be opened that they are no longer opened */
		BART.versionOpenedMap = new HashMap<String,Boolean>(); 
		debug(BART.class.getName() + " onDestroy","calling super.onDestroy",Level.INFO);
		super.onDestroy();
	}

	// Records Paused, stops audio unless background playback is on, and saves the options. The
	// save is skipped while a permission request is outstanding, because finishOnCreate may not
	// have run ReadOptions yet, and saving then could replace the file with defaults.
	@Override
	public void onPause() {
		debug(BART.class.getName() + " onPause","pausing",Level.INFO);
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("AppStatus","Paused");
		editor.commit();
		if (Player.myMediaPlayer!= null && !BART.bKeepPlayingInBackground)
			Player.stopVerse();
				
		if (!BART.bAskingPermissionToReadFile && !BART.bAskingPermissionToWriteFile &&! BART.bAskingPermissionForAllFiles)
			BART.WriteOptions();
		super.onPause();
	}
	// Marks the app as running again after a stop, matching the Paused written by onPause.
	@Override
	public void onRestart() {
		super.onRestart();
		debug(BART.class.getName() + " onRestart","restarting",Level.INFO);
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("AppStatus","Running");
		editor.commit();
	}
	// Saves the opened version codes under openedVersionsTag; onCreate reads them back when the
	// activity is recreated.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		debug(BART.class.getName() + " onSaveInstanceState","saveInstanceState",Level.INFO);
		super.onSaveInstanceState(outState);
		ArrayList<String> stringValues;
		try {
			/* Save into instance the list of versions that have been opened */
			Set<String> ks = BART.versionOpenedMap.keySet();
			stringValues = new ArrayList<String>(ks);			
		}
		catch (Throwable e) {
			stringValues = new ArrayList<String>();
			debug(BART.class.getName() + " onSaveInstanceState","Error: " + e,Level.WARNING);
		}
		outState.putStringArrayList("openedVersionsTag", stringValues);
	}

	// Only logs; the saved state is read in onCreate instead.
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		debug(BART.class.getName() + " onRestoreInstanceState","restoreInstanceState",Level.INFO);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu never appears, because onPrepareOptionsMenu returns false; the menu
		// key toggles the drawer instead.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each menu key press on the main view opens or closes the left drawer; returning false
		// keeps the options menu from being displayed.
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
		// Lists the first nine of the ten bookmark slots, preceded by a Before search entry when
		// the pane's version has a saved pre-search position. Example with that entry present:
		// tapping row 3 calls gotoBookmark(2), the third slot.
		AlertDialog.Builder alert = new AlertDialog.Builder(BART.mainView.getContext());

		alert.setTitle("Go to bookmark");

		MainView mv;
		if (BART.bLastTouchedMain)
			mv = BART.mainView;
		else
			mv = BART.mainViewLower;
		boolean bBeforeSearch = BART.beforeSearchArray.containsKey(mv.version.version);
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
				// Rows take the theme's text and background colours instead of the layout
				// defaults.
				tv.setTextColor(Theme.colorText);
				tv.setBackgroundColor(Theme.colorBackground);
				return v;
			}
		},(DialogInterface di, int i) -> {
				if ((i==0) && bBeforeSearch)
					goToBeforeSearch();
				else {
					BARTActivity.gotoBookmark(i-(bBeforeSearch?1:0));
				}
			});
		alert.show();
	}
	
	// The book field holds either a book abbreviation or, for single-book versions, a version code
	// stored by setBookmark. An installed version code switches the last-touched pane to that
	// version and goes there; an abbreviation moves the upper pane, and the lower one too when
	// split. The old position is pushed first so back returns to it.
	void gotoBookmark(int b) {
		saveCurrentPosn();
		MainView mv;
		if (BART.bLastTouchedMain)
			mv = BART.mainView;
		else
			mv = BART.mainViewLower;
		// A version code that is not installed moves nothing, though the options are still saved
		// below.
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

	// ref must look like "Mat 5:3", which sets slot b to Mat, chapter 5, verse 3. A single-book
	// version stores its version code as the book, so gotoBookmark can switch back to it. The
	// message shows the 1-based slot number b + 1.
	void setBookmark(int b, String ref) {
		MainView mv;
		if (BART.bLastTouchedMain)
			mv = BART.mainView;
		else
			mv = BART.mainViewLower;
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

	/**
	 * Map hardware keyboard events to corresponding actions
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without repeats is only tracked here so onKeyLongPress and onKeyUp can handle it;
		// returning true consumes the press.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Tell the framework to start tracking this event
			event.startTracking();
			return true;
		}

		boolean bShiftPressed = event.isShiftPressed();
		// Keys act on the lower pane only in split layout when it was touched last.
		MainView v = mainView;
		if (bSplitLayout && (bLastTouchedMain == false))
			v = mainViewLower;

		switch (keyCode) {
		// Without Shift the arrow keys scroll by 50 px; with Shift they move by chapter (up and
		// down) or by verse (left and right).
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (bShiftPressed)
				doNavigation("Next Chap");
			else
				v.onAnimateMove(0.0f, -50.0f, 250);
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (bShiftPressed)
				doNavigation("Prev Chap");
			else
				v.onAnimateMove(0.0f, 50.0f, 250);
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (bShiftPressed)
				doNavigation("Prev Verse");
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (bShiftPressed)
				doNavigation("Next Verse");
			return true;

		// Disabled in the search and tag list views (codes 4 and 7). Example: 3.0 × 1.1 = 3.3
		// before clamping.
		case KeyEvent.KEYCODE_EQUALS:
			if ((currentView != 4) && (currentView != 7)) {
				v.mScaleFactor *= 1.1;
				// Each step scales by 1.1 and is clamped to the range set in onCreate, which
				// already includes display density. At density 2 the range is 1.0 to 10.0.
				v.mScaleFactor = Math.max(minScaleFactor,
						Math.min(v.mScaleFactor, maxScaleFactor));
				v.setGaps();
				v.setVerse = true;
				WriteOptions();
				v.changedFontSize = true;
				v.reDraw();
			}
			return true;
		case KeyEvent.KEYCODE_MINUS:
			if ((currentView != 4) && (currentView != 7)) {
				// Dividing by 1.1 exactly reverses one zoom-in step, within the same limits.
				v.mScaleFactor /= 1.1;
				v.mScaleFactor = Math.max(minScaleFactor,
						Math.min(v.mScaleFactor, maxScaleFactor));
				v.setGaps();
				v.setVerse = true;
				WriteOptions();
				v.changedFontSize = true;
				v.reDraw();
			}
			return true;
		// Scrolls by the screen height less 100 px, less 50 more when the navigation bar is shown;
		// e.g. 1920 gives 1770. Shift moves by book instead.
		case KeyEvent.KEYCODE_PAGE_UP:
			if (bShiftPressed)
				doNavigation("Prev Book");
			else {
				int height = 0;
				if (bDisplayNavigation)
					height += 50;
				v.onAnimateMove(0.0f, viewHeight - 100 - height, 500);
			}
			return true;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			if (bShiftPressed)
				doNavigation("Next Book");
			else {
				int height = 0;
				if (bDisplayNavigation)
					height += 50;
				v.onAnimateMove(0.0f, -viewHeight + 100 + height, 500);
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	// Handles key releases. A tracked back release closes an open drawer, or else steps back from
	// the current view according to currentView. After a long press, bIgnoreBackBtnRelease makes
	// the first test fail, and the flag is reset at the end. On the main view, letter and digit
	// keys act as shortcuts.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bShiftPressed = event.isShiftPressed();

		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled() && !bIgnoreBackBtnRelease) {
			if ((mDrawerListLeft != null) && mDrawerLayout.isDrawerOpen(mDrawerListLeft))
				mDrawerLayout.closeDrawer(mDrawerListLeft);
			else if ((mDrawerVerseListList != null) && mDrawerLayout.isDrawerOpen(mDrawerVerseListList))
				mDrawerLayout.closeDrawer(mDrawerVerseListList);
			else {
				String tagListName;
				switch (currentView) {
				case 0: // The main view
					// Back on the main view either pops the position stack or opens the History
					// list, depending on the option.
					if (bBackToPreviousPosition) {
						// With no earlier positions left, the user is asked whether to exit.
						if (backArray.size() == 0)
							askDoYouWantToExit();
						else
							goToPrevPosn();
					} else {
						tagListName = "History";
						ArrayList currentList = tagList.get(tagListName);
						// With an empty History, or no version loaded, back finishes the activity
						// at once.
						if ((currentList == null) || currentList.isEmpty()
								|| ("".equals(mainView.version.version))) {
							debug(BART.class.getName() + " onKeyUp", "Exiting normally", Level.INFO);
							finish();
						} else {
							// The exit hint is shown once per run, before the first visit to
							// History.
							if (bFirstBackPressed) {
								msg(Strings.getString("exit_instructions"));
								bFirstBackPressed = false;
							}
							goToHistoryTaglist();
						}
					}
					break;
				// These views return directly to the main layout; the view being left is hidden
				// and forgotten.
				case 1: // Book selection
				case 5:
				case 8: // Help
				case 10:
				case 12: // Outline navigation
				case 15:
				case 20:
					if (currView == null) {
						debug(BART.class.getName() + " onKeyUp", "Called with currView=null", Level.SEVERE);
						break;
					}
					setContentView(mainDrawerView);
					currView.setVisibility(View.GONE);
					currentView = 0;
					currView = null;
					break;
				case 2: // Chapter selection
					// Back from chapter selection reopens book selection, and back from verse
					// selection reopens chapter selection.
					GetBookView b = new GetBookView(this);
					currentView = 1;
					currView = b;
					break;
				case 3:
					GetChapterView chapterView = new GetChapterView(this);
					currentView = 2;
					currView = chapterView;
					break;
				case 4: // Search
					// The search text is kept for the next search; failing to read it stores an
					// empty string.
					try {
						SearchView searchView = (SearchView) currView;
						lastSearchArg = searchView.textView.getText().toString();
					} catch (Exception e) {
						lastSearchArg = "";
					}
					WriteOptions();

					setContentView(mainDrawerView);
					mainView.reDraw();
					// The search view's files are closed before the view is dropped.
					if (currView != null) {
						((SearchView) currView).closeFiles();
						currView = null;
					}
					currentView = 0;
					break;
				case 7: // Tag list
					// Returning from History restores the list that was current before it, then
					// falls through to the settings case.
					if ("".equals(prevTagList) == false) {
						currentList = prevTagList;
						prevTagList = "";
						titleBar.setListSelection();
					}
					// falls through
				case 6: // Settings
					// The verse list drawer is rebuilt on return, since lists may have changed in
					// these views.
					bSetVerseListDrawerNeeded = true;
					returnToMainView();
					break;
				case 9:
					// Back from the search range selector reopens the search view.
					TitleBar.activeView().loadInterfaceFont();
					SearchView searchScriptureView = new SearchView(this, true, 0);
					currentView = 4;
					currView = searchScriptureView;
					break;
				case 13: // Note editor
					if (currView == null) {
						debug(BART.class.getName() + " onKeyUp", "Called with currView=null", Level.SEVERE);
						break;
					}
					// The note editor handles its own cancel and return.
					NoteEditorView.doCancel("Back Button Pressed");
					break;
				case 14: // Verse compare
					// The compare view is shut down before the main layout returns.
					VerseCompareView visCompareView = (VerseCompareView) currView;
					visCompareView.closeDown();
					returnToMainView();
					break;
				case 16:
					returnToMainView();
					break;
				case 17:
					// Back from view 17 reopens the first-letter view, code 16.
					GetFirstLetterView firstLetterView = new GetFirstLetterView(BARTActivity);
					currView = firstLetterView;
					currentView = 16;
					break;
				case 18:
				case 19:
					// Views 18 and 19 return to the settings view.
					mainView.loadInterfaceFont();
					SettingView settingView = new SettingView(this);
					currentView = 6;
					currView = settingView;
					break;
				}
				return true;
			}
		} else if (currentView == 0) {
			// Shortcuts act on the lower pane only in split layout when it was touched last.
			MainView mainV = mainView;
			if (bSplitLayout && (bLastTouchedMain == false))
				mainV = mainViewLower;
			// Search opens only when the version's concordance exists; otherwise its download is
			// offered.
			if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_F)) {
				if (SearchView.concordanceExists(mainV.version)) {
					mainV.loadInterfaceFont();
					SearchView searchScriptureView = new SearchView(this, false, 0);
					currentView = 4;
					currView = searchScriptureView;
				} else
					SearchView.downloadConcordance(BARTActivity, mainV.version);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_B) {
				// B toggles the border only when the active pane's border layout has a border
				// file.
				TextBorder tb = borderLayout;
				if (bSplitLayout && (bLastTouchedMain == false))
					tb = borderLayoutLower;
				// Only toggles when the border layout has a border file. Both border layouts are
				// reset, each with the version of its own pane.
				if (tb.borderFile != null) {
					InterDisplay interDisplay = InterDisplay.ensureValidInterDisplay(mainV.version);
					interDisplay.bDisplayBorder = !interDisplay.bDisplayBorder;
					mainV.changedFontSize = true;
					mainV.setVerse = true;
					mainV.setGaps();
					borderLayout.setBorder(mainView.version);
					borderLayoutLower.setBorder(mainViewLower.version);
					mainV.reDraw();
					WriteOptions();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_Q) {
				// Q exits without asking.
				debug(BART.class.getName() + " onKeyUp", "Exiting normally", Level.INFO);
				finish();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_V) {
				// V closes the drawer when it already shows the view menu; otherwise it opens the
				// view menu.
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
					if (currentDrawer == 1)
						return true;
				}
				setViewMenu();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_0) {
				// 0 returns to the position before the last search; this branch does not return,
				// so the release also reaches the default handling below.
				goToBeforeSearch();
			} else if ((keyCode >= KeyEvent.KEYCODE_1) && (keyCode <= KeyEvent.KEYCODE_9)) {
				// Keys 1 to 9 open bookmark slots 0 to 8, e.g. key 3 opens slot 2.
				gotoBookmark(keyCode - KeyEvent.KEYCODE_1);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_COMMA) {
				// Comma and period step backward and forward through the current list.
				doNavigation("Prev in List");
			} else if (keyCode == KeyEvent.KEYCODE_PERIOD) {
				doNavigation("Next in List");
			} else if (keyCode == KeyEvent.KEYCODE_D) {
				// D shows the download list while a download runs, or else starts a check for
				// updates.
				requestingUpdate = true;
				if (bDownloading) {
					Intent myIntent = new Intent(BARTActivity, UpdateListActivity.class);
					BARTActivity.startActivityForResult(myIntent, 2);
				} else
					new GetUpdates().execute();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_G) {
				// G toggles interlinear display for the active pane, then saves and redraws.
				toggleGlossDisplay();
				mainV.changedFontSize = true;
				mainV.setVerse = true;
				WriteOptions();
				mainV.reDraw();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_H) {
				// H opens help as view 8.
				currentView = 8;
				currView = new HelpView(this);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_L) {
				// L and T both open the tag list view with code 7.
				currentView = 7;
				currView = new TagListView(BARTActivity);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_M) {
				// M opens or closes the left drawer with whatever menu it currently holds.
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft))
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				else
					mDrawerLayout.openDrawer(mDrawerListLeft);

				return true;
			} else if (keyCode == KeyEvent.KEYCODE_R) {
				// R opens book selection for the last-touched pane, but only for multi-book
				// versions.
				MainView v2 = mainViewLower;
				if (bLastTouchedMain)
					// Select the translation on the top line
					v2 = mainView;
				if (v2.version.bBook == false) {
					GetBookView b = new GetBookView(this);
					currentView = 1;
					currView = b;
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_O) {
				// O opens outline navigation as view 12.
				OutlineNavigation olView = new OutlineNavigation(this);
				currentView = 12;
				currView = olView;
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_N) {
				// N and P toggle the navigation and player bars and rebuild the column.
				bDisplayNavigation = !bDisplayNavigation;
				SetMainViewWithToolBars();
				WriteOptions();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_P) {
				bDisplayPlayer = !bDisplayPlayer;
				WriteOptions();
				SetMainViewWithToolBars();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_S) {
				// S opens the settings view with code 6.
				SettingView setView = new SettingView(this);
				currentView = 6;
				currView = setView;
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_T) {
				currView = new TagListView(BARTActivity);
				currentView = 7;
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_W) {
				// W toggles split layout, loading the lower pane's version or stopping playback,
				// then rebuilds the column.
				bSplitLayout = !bSplitLayout;
				if (bSplitLayout)
					mainViewLower.version.setVersion();
				else if ((Player.myMediaPlayer != null) && Player.myMediaPlayer.isPlaying())
					Player.stopVerse();
				SetMainViewWithToolBars();
				WriteOptions();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// Unshifted left and right arrows switch the active pane to the previous or next
				// version.
				if (bShiftPressed == false)
					mainV.changeVersion(false);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (bShiftPressed == false)
					mainV.changeVersion(true);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_SPACE) {
				// Space stops the verse that is playing, or else starts playing from
				// Player.playingVerse.
				if ((Player.myMediaPlayer != null) && Player.myMediaPlayer.isPlaying())
					Player.stopVerse();
				else
					Player.startPlayingVerse(mainV.version, Player.playingVerse, 0);
				return true;
			}
		} else
			debug(BART.class.getName() + " onKeyUp", "key=" + keyCode, Level.INFO);
		// Reached by unhandled keys and by the release after a long back press, so the ignore flag
		// never survives past one release.
		bIgnoreBackBtnRelease = false;
		return super.onKeyUp(keyCode, event);
	}

	// A long back press on the main view opens History or the exit question, depending on
	// bLongBackToHistoryList, and marks the coming release as handled. It fires only because
	// onKeyDown started tracking the back key.
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentView == 0) {
				if (bLongBackToHistoryList) {
					goToHistoryTaglist();
					bIgnoreBackBtnRelease = true;
				} else {
					askDoYouWantToExit();
					bIgnoreBackBtnRelease = true;
				}
			}
		}
		return super.onKeyLongPress(keyCode, event);
	}

	// YES finishes the activity and NO just closes the dialog; a dialog that cannot be shown is
	// only logged.
	void askDoYouWantToExit() {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BARTActivity);
			alertDialogBuilder.setTitle("Back Button Pressed");
			alertDialogBuilder.setMessage("Would you like to exit the " + appName + " app?");
			alertDialogBuilder.setPositiveButton("      YES      ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					debug(BART.class.getName() + " askDoYouWantToExit", "Exiting normally", Level.INFO);
					finish();
				}
			});
			alertDialogBuilder.setNegativeButton("      NO      ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			AlertDialog progDialog = alertDialogBuilder.create();
			progDialog.show();
			setDialogButtonLayout(progDialog);
		} catch (Exception e) {
			debug(BART.class.getName() + " askDoYouWantToExit", "Exception: " + e, Level.SEVERE);
		}
	}

	// The saved value has the form "Bk c:v": characters 0 to 2 are the book, and the text from
	// index 4 splits on the colon, e.g. "Joh 3:16" gives Joh, 3, 16. A non-numeric part is
	// reported by toast. The pane is chosen from bLastTouchedMain alone.
	public static void goToBeforeSearch() {
		MainView mainV = mainView;
		if (bLastTouchedMain == false)
			mainV = mainViewLower;

		if (beforeSearchArray.containsKey(mainV.version.version) == false)
			msg("No search was done for " + mainV.version.version);
		else {
			String searchArg = beforeSearchArray.get(mainV.version.version);
			String b = searchArg.substring(0, 3);
			String refs[] = searchArg.substring(4).split(":");
			try {
				mainV.tryGoToRef(b, Integer.parseInt(refs[0]), Integer.parseInt(refs[1]));
				mainV.reDraw();
			} catch (NumberFormatException e) {
				msg("Go to reference before search failed to go to " + beforeSearchArray.get(mainV.version.version));
			}
		}
	}

	// One entry per version, overwritten by each new search in that version.
	public static void saveReferenceBeforeSearch() {
		MainView mainV = mainView;
		if (bLastTouchedMain == false)
			mainV = mainViewLower;
		beforeSearchArray.put(mainV.version.version, mainV.curBookStr + " " + mainV.curChap + ":" + mainV.curVerse);
	}

	// Pushes the last-touched pane's version and position; callers push before jumping so back can
	// return. Only goToPrevPosn removes entries.
	public static void saveCurrentPosn() {
		MainView mainV = mainView;
		if (bLastTouchedMain == false)
			mainV = mainViewLower;
		backArray.add(new BackArrayEntry(mainV.version.version, mainV.curBookStr, mainV.curChap, mainV.curVerse));
	}

	// Pops the newest entry; onKeyUp checks that backArray is not empty before calling. The
	// version is switched only in single-pane layout, for the upper pane, and then both panes go
	// to the stored reference.
	void goToPrevPosn() {
		BackArrayEntry prevEntry = backArray.remove((int) backArray.size() - 1);
		if ((bSplitLayout == false) && (mainView.version.version.equals(prevEntry.version) == false)) {
			mainView.version.version = prevEntry.version;
			debug(BART.class.getName(),
					"Switching version " + mainView.curBookStr + " " + mainView.curChap + ":" + mainView.curVerse,
					Level.INFO);
			mainView.version.setVersion();
			navigationBar.setIcons(mainView.version.bBook);
		}
		mainView.tryGoToRef(prevEntry.bk, prevEntry.ch, prevEntry.vs);
		mainView.reDraw();
		if (bSplitLayout) {
			mainViewLower.tryGoToRef(prevEntry.bk, prevEntry.ch, prevEntry.vs);
			mainViewLower.reDraw();
		}
	}

	// Moves the pane's current reference to the end of History, removing an earlier copy, and
	// trims the list to 20 entries from the front. Example: with 20 entries, a new reference makes
	// 21 and the oldest, at index 0, is removed.
	void appendHistory() {
		String tagListName;
		MainView mainV = mainView;
		if (bLastTouchedMain == false)
			mainV = mainViewLower;
		tagListName = "History";
		ArrayList histArray = tagList.get(tagListName);
		if (histArray == null)
			debug(BART.class.getName() + " appendHistory", "Error: History taglist doesn't exist", Level.SEVERE);
		else {
			String v = mainV.version.getCurrentRef();
			histArray.remove(v);
			histArray.add(v);
			if (histArray.size() > 20)
				histArray.remove(0);
			writeVerseList(tagListName);
		}
	}

	// Like appendHistory but inserts at the front, so trimming removes index 20, the last entry.
	void prependHistory() {
		String tagListName;
		MainView mainV = mainView;
		if (bLastTouchedMain == false)
			mainV = mainViewLower;
		tagListName = "History";
		ArrayList histArray = tagList.get(tagListName);
		if (histArray == null)
			debug(BART.class.getName() + " prependHistory", "Error: History taglist doesn't exist", Level.SEVERE);
		else {
			String v = mainV.version.getCurrentRef();
			histArray.remove(v);
			histArray.add(0, v);
			if (histArray.size() > 20)
				histArray.remove(20);
			writeVerseList(tagListName);
		}
	}

	// Does nothing when History is empty. Otherwise makes History current, keeps the old name in
	// prevTagList for back to restore, records startActTime and opens the tag list view.
	void goToHistoryTaglist() {
		ArrayList histArray = tagList.get("History");
		if ((histArray == null) || histArray.isEmpty())
			return;
		prevTagList = currentList;
		currentList = "History";
		Calendar cal = Calendar.getInstance();
		startActTime = cal.getTimeInMillis();
		debug(BART.class.getName() + " goToHistoryTaglist", "start time=" + cal.getTimeInMillis(), Level.INFO);
		TagListView listView = new TagListView(BARTActivity);
		currentView = 7;
		currView = listView;
	}

	// Flips only the interlinear flag of the pane's version, creating its display settings if
	// needed; callers then redraw and save.
	void toggleGlossDisplay() {
		MainView mainV = mainView;
		if (bSplitLayout && (bLastTouchedMain == false))
			mainV = mainViewLower;

		if (mainV.version.bHasGloss == false)
			return;
		InterDisplay interDisplay = InterDisplay.ensureValidInterDisplay(mainV.version);
		interDisplay.bDisplayInterlinear = !interDisplay.bDisplayInterlinear;
	}

	// Routes a message by level. With bDebugInfo set, INFO goes to Log.i, WARNING to Log.d and
	// SEVERE to Log.e when bDebugLog is set, otherwise only SEVERE; every level also goes to the
	// log file when bDebugFile is set and the stream is open. With bDebugInfo cleared, only SEVERE
	// reaches logcat and nothing reaches the file.
	static void debug(String iam, String msg, Level type) {
		if (bDebugInfo) {
			if (bDebugLog) {
				if (type == Level.INFO)
					Log.i(iam, msg);
				else if (type == Level.WARNING)
					Log.d(iam, msg);
				else if (type == Level.SEVERE)
					Log.e(iam, msg);
			} else if (type == Level.SEVERE)
				Log.e(iam, msg);
			if (bDebugFile) {
				if (debugStream != null) {
					debugStream.println(msg);
					// Each line is flushed so the file stays complete if the process dies; the
					// next start keeps it as the LastLog file.
					debugStream.flush();
				}
			}
		} else {
			if (type == Level.SEVERE)
				Log.e(iam, msg);
		}
	}

	// Short form: Log.d under the class name, plus the file, both only when bDebugInfo is set;
	// nothing is logged otherwise.
	static void debug(String msg) {
		if (bDebugInfo) {
			if (bDebugLog)
				Log.d(BART.class.getName(), msg);
			if (bDebugFile) {
				if (debugStream != null) {
					debugStream.println(msg);
					debugStream.flush();
				}
			}
		}
	}

	// Always writes the exception and every frame to logcat as warnings. Each frame also goes
	// through debug, which adds it to the log file when debugging output is on.
	static void debugExceptionWithStackTrace(String iam, Exception e) {
		Log.w(iam, "Exception: " + e);
		StackTraceElement[] stack = e.getStackTrace();
		for (int i = 0; i < stack.length; ++i) {
			Log.w(iam, "\tat " + stack[i].toString());
			debug("", "\tat " + stack[i].toString(), java.util.logging.Level.WARNING);
		}
	}

	// Logs only when bTrace is set; it never writes to the log file.
	static void trace(String iam, String msg) {
		if (bTrace)
			Log.i(iam, msg);
	}

	// Built on currentActivity, which may be an activity other than this one; a dialog that cannot
	// be shown is only logged. Spaces around the label widen the OK button.
	public static void alert(String title, String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("      " + Strings.getString("OK") + "      ",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		try {
			AlertDialog progDialog = alertDialogBuilder.create();
			progDialog.show();
			setDialogButtonLayout(progDialog);
		} catch (Throwable t) {
			Log.i(BART.class.getName() + " alert", "Failed to display alert; " + t);
		}
	}

    // Resets every option to its default, then applies <appName>.opt line by line, matching each
    // line by prefix. VersionNames must come before Version and VersionLower, which are blanked
    // when no versions are known; WriteOptions writes them in that order. Afterwards it opens the
    // pane versions, or after a crash reports it and restarts at the start of another version.
    // Without TagList or SearchWordList lines, lists come from the list file.
    void ReadOptions()
    {
        // Initialize defaults
        mainView.curBookStr = bBookApp ? "" : "Mat";
        mainView.curChap = 1;
        mainView.curVerse = 1;

        bSplitLayout = false;
        splitPercent = 0.5f;
        bPlayOne = false;
        bSyncVerse = true;
        bKeepPlayingInBackground = false;
        bKeepAwakeWhilePlaying = false;
        // The player bar default comes from strings.txt rather than a fixed value.
        bDisplayPlayer = Strings.getString("DisplayPlayerBar").equals("true");
        bDisplayNavigation = true;
        bSettingPositions = false;
        bJustifyText = false;
        // Apps whose name starts with "BART" default to the Plain theme; all others default to
        // Greens.
        Theme.colorTheme = appName.startsWith("BART") ? "Plain" : "Greens";
        Theme.setColorTheme(Theme.colorTheme);

        lastSearchArg = "";
        bIgnoreDiacritics = true;  // Default is to ignore
        searchRange = "All";
        bDisplayEnglishBookNames = false;
        bFixedVerseListHeights = true;
        bDebugInfo = false;
        bAllVersions = false;
        additionalVersions = "";
        mainView.mScaleFactor = mDisplayDensity * 1.5f;
        verseListScaleFactor = mainView.mScaleFactor;
        flingVersionChangeSpeed = 500;
        mainView.version.version = "";
        bBackToPreviousPosition = true;
        bLongBackToHistoryList = false;
        bPlayNextChapterAutomatically = true;
        versionName = new String[]{};
        searchNbrWordsInPhrase=1;
        lastSearchVersion = "";

        // Sharing images
        ShareImageTextScaleFactor = 1;
        ShareImageLineHeightScaleFactor = 0.5f;
        ShareImageTextColor = Color.BLACK;
        ShareImageTextShadow = false;
        ShareImageTextShadowColor = Color.BLACK;
        ShareImageTextCentered = false;
        ShareImageTextLeftMargin = 0;
        ShareImageTextRightMargin = 0;
        ShareImageTextVerticalOfst = 0;
        ShareImageRefScaleFactor = 1;
        ShareImageRefTextColor = Color.BLACK;
        ShareImageRefShadow = false;
        ShareImageRefShadowColor = Color.BLACK;
        ShareImageRefXPosn = -1;
        ShareImageRefYPosn = -1;
        bShareImageUseBorder = true;
        ShareImageBkgdColor = Color.BLACK;
        ShareImageTargetWidth = 1024;
        ShareImageBkgdImagePath = "";

        // All ten bookmark slots start at chapter 1, verse 1 of Mat, or of an empty book in a book
        // app.
        for (int I=0; I<10; I++) {
            bookmarkBook[I] = bBookApp ? "" : "Mat";
            bookmarkChap[I] = 1;
            bookmarkVerse[I] = 1;
        }
        // An empty date makes askForUpdatesIfNeeded ask at once, unless a LastUpdate line replaces
        // it.
        lastUpdateDate = "";
        String optionsFilename=appName + ".opt";

        debug(BART.class.getName()+" ReadOptions", "ReadOptions", Level.INFO);

        // Read option settings
        boolean bVerseListsRead=false;  // verse lists found in the options file
        File file = new File(root, optionsFilename);
        if (file.exists()) {
            String leader;
            try {
                InputStream inputStream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // leader is assigned inside each test, so the matching branch can use
                    // leader.length() as the offset of the value.
                    if (line.startsWith(leader="VersionNames=")) {
                        // verifyVersions then drops listed versions whose files are missing and
                        // adds versions found in the storage folders.
                        versionName = line.substring(13).split(",");
                        verifyVersions();

                    } else if (line.startsWith(leader="Version=")) {
                        mainView.version.version = line.substring(8);
                        if (versionName == null || versionName.length == 0)
                            mainView.version.version = "";

                    } else if (line.startsWith(leader="VersionLower=")) {
                        mainViewLower.version.version = line.substring(13);
                        if (versionName == null || versionName.length == 0)
                            mainViewLower.version.version = "";

                    } else if (line.startsWith(leader="AdditionalVersions=")) {
                        additionalVersions = line.substring(19);

                    } else if (line.startsWith(leader="CurrentVerse=")) {
                        try {
                            String currentVerse = line.substring(13);
                            // Example: "Mat 12:4" gives book Mat, chapter 12 (text from index 4 to
                            // the colon) and verse 4; a value with no colon gives 1:1.
                            if (currentVerse.length() > 3) {
                                mainView.curBookStr = currentVerse.substring(0, 3);
                                int I = currentVerse.indexOf(":");
                                if (I >= 0) {
                                    mainView.curChap = Integer.parseInt(currentVerse.substring(4, I));
                                    mainView.curVerse = Integer.parseInt(currentVerse.substring(I + 1));
                                } else {
                                    mainView.curChap = 1;
                                    mainView.curVerse = 1;
                                }
                            } else {
                                mainView.curBookStr = bBookApp ? mainView.version.version : "Mat";
                                mainView.curChap = 1;
                                mainView.curVerse = 1;
                            }
                        } catch (Throwable e) {
                            debug(BART.class.getName()+" ReadOptions", "Exception: in ReadOptions() " + e.getMessage(), Level.WARNING);
                            mainView.curBookStr = bBookApp ? mainView.version.version : "Mat";
                            mainView.curChap = 1;
                            mainView.curVerse = 1;
                        }
                    } else if (line.startsWith(leader="CurrentRef=")) {
                        // Pairs of key and value, e.g. "a,x,b,y" gives a→x and b→y.
                        currRefArray.clear();
                        if (!"".equals(line.substring(leader.length())))
                        {
                            String[] vals=line.substring(leader.length(),line.length()).split(",");

                            for (int I=0; I<vals.length; I+=2)
                                currRefArray.put(vals[I],vals[I+1]);
                        }
                    } else if (line.startsWith(leader="SplitLayout=")) {
                        // startsWith("true", offset) checks the value in place without cutting a
                        // substring.
                        bSplitLayout = line.startsWith("true",leader.length());

                    } else if (line.startsWith(leader="SplitPercent=")) {
                        splitPercent = Float.valueOf(line.substring(leader.length()));

                    } else if (line.startsWith(leader="AllVersions=")) {
                        bAllVersions = line.substring(leader.length(),leader.length()+4).equals("true");

                    } else if (line.startsWith(leader="Show ")) {
                        // Example: "Show XYZ border inter" gives version XYZ with border and
                        // interlinear on. "Show XYZ" alone, exactly 8 characters, gives all flags
                        // off.
                        String version = line.substring(leader.length(),leader.length()+3);
                        InterDisplay newInterDisplay = new InterDisplay(false);
                        if (line.length()>leader.length()+4) {
                            for (String s : line.substring(leader.length() + 4).split(" ")) {
                                switch (s) {
                                    case "inter":
                                        newInterDisplay.bDisplayInterlinear = true;
                                        break;
                                    case "gloss":
                                        newInterDisplay.bDisplayGloss = true;
                                        break;
                                    case "translit":
                                        newInterDisplay.bDisplayTranslit = true;
                                        break;
                                    case "strongs":
                                        newInterDisplay.bDisplayStrongs = true;
                                        break;
                                    case "parse":
                                        newInterDisplay.bDisplayParse = true;
                                        break;
                                    case "root":
                                        newInterDisplay.bDisplayWordRoot = true;
                                        break;
                                    case "border":
                                        newInterDisplay.bDisplayBorder = true;
                                        break;
                                    case "intro":
                                        newInterDisplay.bDisplayIntroductions = true;
                                        break;
                                    case "para":
                                        newInterDisplay.bDisplayParagraphs = true;
                                        break;
                                    case "just":
                                        newInterDisplay.bDisplayJustify = true;
                                        break;
                                }
                            }
                        }
                        // Each Show line replaces that version's entry. The global Display* and
                        // JustifyText lines that follow are accepted but ignored; per-version
                        // settings come only from Show lines.
                        interDisplayMap.put(version, newInterDisplay);

                    } else if (line.startsWith("DisplayGloss=") ||
                           line.startsWith("DisplayTranslit=") ||
                           line.startsWith("DisplayStrongs=") ||
                           line.startsWith("DisplayParse=") ||
                           line.startsWith("DisplayWordRoot=") ||
                           line.startsWith("DisplayBorder=") ||
                           line.startsWith("DisplayIntroductions=") ||
                           line.startsWith("DisplayParagraphs=") ||
                           line.startsWith("JustifyText=")) { // Ignored options
                    } else if (line.startsWith(leader="DisplayNavigation=")) {
                        bDisplayNavigation = line.startsWith("true", leader.length());

                    } else if (line.startsWith(leader="DisplayPlayer=")) {
                        bDisplayPlayer = line.startsWith("true", leader.length());

                    } else if (line.startsWith(leader="DisplayEnglishBookNames=")) {
                        bDisplayEnglishBookNames = line.startsWith("true", leader.length());

                    } else if (line.startsWith(leader="FixedVerseListHeights=")) {
                    } else if (line.startsWith(leader="DebugInfo=")) {
                        bDebugInfo=line.startsWith("true",leader.length());

                    } else if (line.startsWith(leader="DebugLog=")) {
                        bDebugLog=line.startsWith("true",leader.length());

                    } else if (line.startsWith(leader="BackToPreviousPosition=")) {
                        bBackToPreviousPosition=line.startsWith("true",leader.length());

                    } else if (line.startsWith(leader="LongBackToHistoryList=")) {
                        bLongBackToHistoryList=line.startsWith("true",leader.length());

                    } else if (line.startsWith(leader="PlayNextChapterAutomatically=")) {
                        bPlayNextChapterAutomatically=line.startsWith("true",leader.length());

                    } else if (line.startsWith(leader="Code=")) {
                    } else if (line.startsWith(leader="EditingText=")) {
                        bEditingText=line.startsWith("true",leader.length());

                    } else if (line.startsWith(leader="ScaleFactor=")) {
                        // Applies to the upper pane only; per-font factors come from ScaleFactors.
                        mainView.mScaleFactor=Float.parseFloat(line.substring(leader.length()));

                    } else if (line.startsWith(leader="ScaleFactors=")) {
                        mScaleFactorArray.clear();
                        if (!"".equals(line.substring(leader.length()))) {
                            String[] vals = line.substring(leader.length()).split(",");
                            for (int I = 0; I < vals.length; I += 2) {
                                Float F = Float.valueOf(vals[I + 1]);
                                mScaleFactorArray.put(vals[I], F);
                            }
                        }
                    } else if (line.startsWith(leader="VerseListScaleFactor=")) {
                        verseListScaleFactor=Float.parseFloat(line.substring(leader.length()));

                    } else if (line.startsWith(leader="SearchArg=")) {
                        lastSearchArg=line.substring(leader.length());

                    } else if (line.startsWith(leader="SearchIgnoreDiacritics=")) {
                        bIgnoreDiacritics = line.startsWith("true",leader.length());

                    } else if (line.startsWith(leader="SearchRange=")) {
                        searchRange=line.substring(leader.length());

                    } else if (line.startsWith(leader="SetPositions=")) {
                        bEnableSettingPositionsSetting = true;
                        // A SetPositions line also enables writing it back; when positions are
                        // being set, a new player bar is built.
                        bSettingPositions = line.startsWith("true", leader.length());
                        if (bSettingPositions)
                            playerBar = new PlayerBar(BART.mainDrawerView.getContext());

                    } else if (line.startsWith(leader="PlayOne=")) {
                        bPlayOne = line.startsWith("true", leader.length());

                    } else if (line.startsWith(leader="KeepPlayingInBackground=")) {
                        bKeepPlayingInBackground = line.startsWith("true", leader.length());

                    } else if (line.startsWith(leader="KeepAwakeWhilePlaying=")) {
                        bKeepAwakeWhilePlaying = line.startsWith("true", leader.length());

                    } else if (line.startsWith(leader="AltUrduAudio=")) {
                        bAltAudio = line.startsWith("true", leader.length());

                    } else if (line.startsWith(leader="AlternateAudioBetweenWindows=")) {
                        bPlayTwoWindowsAlternating = line.startsWith("true", leader.length());

                    } else if (line.startsWith(leader="ScrollPosition=")) {
                        bSyncVerse = line.startsWith("true", leader.length());

                    } else if (line.startsWith(leader="PlayerHighlightMode=")) {
                        playerHighlightMode = line.substring(leader.length());

                    } else if (line.startsWith(leader="PlayerSpeed=")) {
                        // The value is also pushed to the speed seek bar when the player bar and
                        // its seek bar already exist.
                        playerSpeed = Integer.parseInt(line.substring(leader.length()));
                        if (playerBar!=null && PlayerBar.seekBarPlaySpeed!=null)
                            PlayerBar.seekBarPlaySpeed.setProgress(playerSpeed);

                    } else if (line.startsWith(leader="FlingVersionChangeSpeed=")) {
                        flingVersionChangeSpeed = Integer.parseInt(line.substring(leader.length()));

                    } else if (line.startsWith(leader="WindowSplitterSize=")) {
                        splitterSize=Integer.parseInt(line.substring(leader.length()));

                    } else if (line.startsWith(leader="FullScreen=")) {
                        bFullScreen = line.startsWith("true", leader.length());

                    } else if (line.startsWith(leader="BluetoothAvailable=")) {
                        // Unlike the other flags, this one tests the end of the line.
                        BlueToothAvailable = line.endsWith("true");

                    } else if (line.startsWith(leader="LastUpdate=")) {
                        lastUpdateDate = line.substring(leader.length());

                    } else if (line.startsWith(leader="ShareImage=")) {
                        // Applied only when all 19 fields are present; any parse failure is
                        // ignored, and fields already set before the failure keep their new
                        // values.
                        String[] params = line.substring(leader.length()).trim().split(",");
                        try {
                            if (params.length >= 19) {
                                ShareImageTextScaleFactor = Float.parseFloat(params[0]);
                                ShareImageLineHeightScaleFactor = Float.parseFloat(params[1]);
                                ShareImageTextColor = Integer.parseInt(params[2]);
                                ShareImageTextShadow = params[3].equals("true");
                                ShareImageTextShadowColor = Integer.parseInt(params[4]);
                                ShareImageTextCentered = params[5].equals("true");
                                ShareImageTextLeftMargin = Integer.parseInt(params[6]);
                                ShareImageTextRightMargin = Integer.parseInt(params[7]);
                                ShareImageTextVerticalOfst = Integer.parseInt(params[8]);
                                ShareImageRefScaleFactor = Float.parseFloat(params[9]);
                                ShareImageRefTextColor = Integer.parseInt(params[10]);
                                ShareImageRefShadow = params[11].equals("true");
                                ShareImageRefShadowColor = Integer.parseInt(params[12]);
                                ShareImageRefXPosn = Integer.parseInt(params[13]);
                                ShareImageRefYPosn = Integer.parseInt(params[14]);
                                bShareImageUseBorder = params[15].equals("true");
                                ShareImageBkgdColor = Integer.parseInt(params[16]);
                                ShareImageTargetWidth = Integer.parseInt(params[17]);
                                ShareImageBkgdImagePath = params[18];
                            }
                        } catch (Throwable e) { ; }
                    } else if (line.startsWith(leader="Bookmark")) {
                        // Example: "Bookmark10=Mat 5:3" gives slot 9 with Mat, chapter 5, verse 3;
                        // a number format error resets that slot to 1:1.
                        int I=0;
                        String temp = line.substring(leader.length());
                        try {
                            int J = temp.indexOf("=");
                            I = Integer.parseInt(temp.substring(0, J)) - 1;
                            temp = temp.substring(J+1);
                            J = temp.indexOf(" ");
                            bookmarkBook[I] = temp.substring(0, J);
                            int K = temp.indexOf(":");
                            bookmarkChap[I] = Integer.parseInt(temp.substring(J+1, K).trim());
                            bookmarkVerse[I] = Integer.parseInt(temp.substring(K+1));
                        } catch (NumberFormatException E) {
                            debug(BART.class.getName()+" ReadOptions", "NumberFormatException "+E+" reading bookmark "+temp, Level.WARNING);
                            bookmarkBook[I] = bBookApp ? mainView.version.version : "Mat";
                            bookmarkChap[I] = 1;
                            bookmarkVerse[I] = 1;
                        }
                    } else if (line.startsWith(leader="CurrentList=")) {
                        currentList=line.substring(leader.length());

                    } else if (line.startsWith(leader="TagList ")) {
                        // Example: "TagList Fav=Mat 5:3,Joh 3:16" gives list Fav with two
                        // references; nothing after "=" gives an empty list.
                        String[] thisList=line.substring("TagList ".length()).split("=");
                        String listName="";
                        if (thisList.length>=1) {
                            listName = thisList[0];
                            if (listName != null && !"".equals(listName)) {
                                ArrayList<String> newList = new ArrayList<>();
                                if (thisList.length>1)
                                    newList.addAll(Arrays.asList(thisList[1].split(",")));
                                tagList.put(listName, newList);
                                // Each list found in the options file is copied into the list
                                // file, and the separate list file is then not read.
                                writeVerseList(listName);
                            }
                        }
                        bVerseListsRead = true;
                    } else if (line.startsWith(leader="SearchWordList=")) {
                        // Only whole numbers become highlighted word indexes, and the Search entry
                        // of the list file is updated to match.
                        String[] wordList=line.substring(leader.length()).split(",");
                        wordHiliteMap.clear();
                        for(String W:wordList) {
                            if (!"".equals(W))
                                if (W.matches("^[0-9][0-9]*$"))  // Only whole numbers
                                    wordHiliteMap.put(Integer.parseInt(W), true);
                        }
                        writeVerseList("Search");
                        bVerseListsRead = true;
                    } else if (line.startsWith(leader="SearchNbrWordsInPhrase=")) {
                        searchNbrWordsInPhrase=Integer.parseInt(line.substring(leader.length()));

                    } else if (line.startsWith(leader="LastSearchVersion=")) {
                        lastSearchVersion=line.substring(leader.length());

                    } else if (line.startsWith(leader="colorTheme=")) {
                        Theme.colorTheme = line.substring(leader.length());
                        Theme.setColorTheme(Theme.colorTheme);

                    } else if (line.startsWith(leader="WriteToPermanentStorageOnSDCard=")) {
                        // Both storage flags test the end of the line, like BluetoothAvailable.
                        bUsingVersionFileManagement = line.endsWith("true");

                    } else if (line.startsWith(leader="MoveDownloadsToPermanentStorageOnSDCard=")) {
                            bMoveDownloadsToPermanentStorageOnSDCard=line.endsWith("true");

                    } else
                        debug(BART.class.getName()+" ReadOptions", "Unknown option "+line, Level.SEVERE);
                }
                inputStream.close();
                // After a crash the saved position is not trusted: the crash is reported and
                // reading starts at the beginning of a version.
                if (appCrashed) {
                    CrashReport.doCrashReport();
                    mainView.curBookStr = bBookApp ? mainView.version.version : "Mat";
                    mainView.curChap = 1;
                    mainView.curVerse = 1; // Default to beginning
                    verifyVersions();

                    // The version is changed, e.g. with versions A and B, A gives B and any other
                    // gives A; a single version is kept.
                    if (versionName.length > 0) {
                        if (versionName.length > 1 && mainView.version.version.equals(versionName[0]))
                            mainView.version.version = versionName[1];
                        else
                            mainView.version.version = versionName[0];
                    } else
                        mainView.version.version = "";

                    mainView.version.setVersion();
                    navigationBar.setIcons(mainView.version.bBook);
                    if (bSplitLayout)
                        mainViewLower.version.setVersion();
                    if (mainView.version.book != null)
                        mainView.curBookStr = mainView.version.book[0];
                    else
                        mainView.curBookStr="";
                    // The reset position and version are saved at once, so a repeat crash does not
                    // return to the old position.
                    WriteOptions();
                } else {
                    // The navigation icons are updated only when setVersion reports success.
                    if (mainView.version.setVersion())
                        navigationBar.setIcons(mainView.version.bBook);
                    if (bSplitLayout)
                        mainViewLower.version.setVersion();
                }
                debug(BART.class.getName() + " ReadOptions", "version=" + BART.mainView.version.version + ", currentVerse=" + BART.mainView.curVerse, Level.INFO);
            } catch (IOException e) {
                debug(BART.class.getName()+" ReadOptions", "IOException: in ReadOptions() " + e.getMessage(), Level.SEVERE);
            }
        } else {
            // First run without an options file: logcat debugging is off, the 30-day update timer
            // starts now, and WriteOptions creates the file.
            bDebugLog=false;
            debug(BART.class.getName()+" ReadOptions", "Options file doesn't exist", Level.INFO);
            Theme.setColorTheme(Theme.colorTheme);
            lastUpdateDate = "" + System.currentTimeMillis();
            mainView.version.setVersion();
            navigationBar.setIcons(mainView.version.bBook);
            if (bSplitLayout)
                mainViewLower.version.setVersion();
            WriteOptions();
        }
        // Lists in the options file take precedence; otherwise the separate list file is read.
        if (!bVerseListsRead)
            readVerseLists();
        if (mainView.version.verseFile == null) {
            mainView.rebuildingFiles = true;};
    }


  //------------------------------------------------------------------------------------------------

  public static void WriteOptions() {
    // Writes every option to <appName>.opt.new, then deletes <appName>.opt and renames the new
    // file into its place, so an exception while writing leaves the old file untouched. Nothing is
    // written while any permission request is pending. Errors are logged and shown in an alert.
    if( bAskingPermissionToReadFile || bAskingPermissionToWriteFile || bAskingPermissionForAllFiles ) return;
    long startTime = System.currentTimeMillis();
    if( mainView.version.version.equals("") ){
      debug( BART.class.getName()+" WriteOptions", "No versions available", Level.INFO );
    }
    if( bDebugInfo ) debug( BART.class.getName()+" WriteOptions",mainView.version.version+" "+mainView.curBookStr+" "+mainView.curChap+":"+mainView.curVerse, Level.INFO );
    try {
      File optionFile = new File(root, appName + ".opt.new");//new options file
      if( optionFile.exists() ) {
        optionFile.delete();
      }
      FileWriter optionFileWriter = new FileWriter(optionFile);

      // write file
      optionFileWriter.append("VersionNames=");
      // Codes are joined with commas, e.g. "A,B,C"; an empty array writes just "VersionNames=".
      for (int i = 0; i < versionName.length; i++) {
        if (i > 0) optionFileWriter.append(",");
        optionFileWriter.append(versionName[i]);
      }
      optionFileWriter.append("\n");
      optionFileWriter.append("Version=").append(mainView.version.version).append("\n");
      optionFileWriter.append("VersionLower=").append(mainViewLower.version.version).append("\n");
      // Written as "Bk c:v", the form ReadOptions parses for CurrentVerse.
      optionFileWriter.append("CurrentVerse=").append(mainView.curBookStr).append(" ").append(String.valueOf(mainView.curChap)).append(":").append(String.valueOf(mainView.curVerse)).append("\n");

      String ref = "";
      for (String rv : currRefArray.keySet()) {
        // Written as alternating key and value, e.g. "a,x,b,y", the form ReadOptions splits back
        // into pairs.
        ref += (!"".equals(ref) ? "," : "") + rv + "," + currRefArray.get(rv);
      }
      optionFileWriter.append("CurrentRef=").append(ref).append("\n");
      if (!"".equals(additionalVersions)) {
        optionFileWriter.append("AdditionalVersions=").append(additionalVersions).append("\n");
      }
      for (String vlabel : interDisplayMap.keySet()) {
        InterDisplay iDisp = interDisplayMap.get(vlabel);
        ref = "";
        // Each flag word starts with a space, so a line reads "Show XYZ border para" and
        // ReadOptions can skip the code and one space.
        if (iDisp.bDisplayBorder) ref += "" + " border";
        if (iDisp.bDisplayIntroductions) ref += " intro";
        if (iDisp.bDisplayParagraphs) ref += " para";
        if (iDisp.bDisplayJustify) ref += " just";
        if (iDisp.bDisplayInterlinear) ref += " inter";
        if (iDisp.bDisplayGloss) ref += " gloss";
        if (iDisp.bDisplayTranslit) ref += " translit";
        if (iDisp.bDisplayStrongs) ref += " strongs";
        if (iDisp.bDisplayParse) ref += " parse";
        if (iDisp.bDisplayWordRoot) ref += " root";
        optionFileWriter.append("Show ").append(vlabel).append(ref).append("\n");
      }
      optionFileWriter.append("DisplayNavigation=").append(String.valueOf(bDisplayNavigation)).append("\n");
      optionFileWriter.append("DisplayPlayer=").append(String.valueOf(bDisplayPlayer)).append("\n");
      optionFileWriter.append("DisplayEnglishBookNames=").append(String.valueOf(bDisplayEnglishBookNames)).append("\n");
      optionFileWriter.append("FixedVerseListHeights=").append(String.valueOf(bFixedVerseListHeights)).append("\n");
      optionFileWriter.append("JustifyText=").append(String.valueOf(bJustifyText)).append("\n");
      optionFileWriter.append("DebugInfo=").append(String.valueOf(bDebugInfo)).append("\n");
      optionFileWriter.append("BackToPreviousPosition=").append(String.valueOf(bBackToPreviousPosition)).append("\n");
      optionFileWriter.append("LongBackToHistoryList=").append(String.valueOf(bLongBackToHistoryList)).append("\n");
      optionFileWriter.append("PlayNextChapterAutomatically=").append(String.valueOf(bPlayNextChapterAutomatically)).append("\n");
      
      // Written only when true; when the line is absent, ReadOptions leaves bDebugLog unchanged.
      if( bDebugLog ) {
        optionFileWriter.append("DebugLog=").append(String.valueOf(bDebugLog)).append("\n");
      }
      optionFileWriter.append("EditingText=").append(String.valueOf(bEditingText)).append("\n");
      ref = "";

      for ( String fontfaceFit : mScaleFactorArray.keySet()) {
        ref += (!"".equals(ref) ? "," : "") + fontfaceFit + "," + mScaleFactorArray.get(fontfaceFit);
      }
      optionFileWriter.append("ScaleFactors=").append(ref).append("\n");
      optionFileWriter.append("VerseListScaleFactor=").append(String.valueOf(verseListScaleFactor)).append("\n");
      // Written only after ReadOptions has seen a SetPositions line.
      if( bEnableSettingPositionsSetting ) optionFileWriter.append("SetPositions=").append(String.valueOf(bSettingPositions)).append("\n");
      optionFileWriter.append("PlayOne=").append(String.valueOf(bPlayOne)).append("\n");
      optionFileWriter.append("KeepPlayingInBackground=").append(String.valueOf(bKeepPlayingInBackground)).append("\n");
      optionFileWriter.append("KeepAwakeWhilePlaying=").append(String.valueOf(bKeepAwakeWhilePlaying)).append("\n");
      optionFileWriter.append("AltUrduAudio=").append(String.valueOf(bAltAudio)).append("\n");
      optionFileWriter.append("AlternateAudioBetweenWindows=").append(String.valueOf(bPlayTwoWindowsAlternating)).append("\n");
      optionFileWriter.append("SearchArg=").append(lastSearchArg).append("\n");
      optionFileWriter.append("SearchIgnoreDiacritics=").append(String.valueOf(bIgnoreDiacritics)).append("\n");
      optionFileWriter.append("SearchRange=").append(searchRange).append("\n");
      optionFileWriter.append("ScrollPosition=").append(String.valueOf(bSyncVerse)).append("\n");
      optionFileWriter.append("PlayerHighlightMode=").append(playerHighlightMode).append("\n");
      // Written only on API 23 and up, the same level at which onCreate enables the playback speed
      // bar.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) optionFileWriter.append("PlayerSpeed=" + playerSpeed + "\n");
      optionFileWriter.append("FlingVersionChangeSpeed=").append(String.valueOf(flingVersionChangeSpeed)).append("\n");
      optionFileWriter.append("WindowSplitterSize=").append(String.valueOf(splitterSize)).append("\n");
      optionFileWriter.append("FullScreen=").append(String.valueOf(bFullScreen)).append("\n");
      optionFileWriter.append("BluetoothAvailable=").append(String.valueOf(BlueToothAvailable)).append("\n");
      optionFileWriter.append("SplitLayout=").append(String.valueOf(bSplitLayout)).append("\n");
      optionFileWriter.append("SplitPercent=").append(String.valueOf(splitPercent)).append("\n");
      // The field order must match the index order in ReadOptions; the image path comes last.
      optionFileWriter.append("ShareImage=")
        .append(String.valueOf(ShareImageTextScaleFactor)).append(",")
        .append(String.valueOf(ShareImageLineHeightScaleFactor)).append(",")
        .append(String.valueOf(ShareImageTextColor)).append(",")
        .append(String.valueOf(ShareImageTextShadow)).append(",")
        .append(String.valueOf(ShareImageTextShadowColor)).append(",")
        .append(String.valueOf(ShareImageTextCentered)).append(",")
        .append(String.valueOf(ShareImageTextLeftMargin)).append(",")
        .append(String.valueOf(ShareImageTextRightMargin)).append(",")
        .append(String.valueOf(ShareImageTextVerticalOfst)).append(",")
        .append(String.valueOf(ShareImageRefScaleFactor)).append(",")
        .append(String.valueOf(ShareImageRefTextColor)).append(",")
        .append(String.valueOf(ShareImageRefShadow)).append(",")
        .append(String.valueOf(ShareImageRefShadowColor)).append(",")
        .append(String.valueOf(ShareImageRefXPosn)).append(",")
        .append(String.valueOf(ShareImageRefYPosn)).append(",")
        .append(String.valueOf(bShareImageUseBorder)).append(",")
        .append(String.valueOf(ShareImageBkgdColor)).append(",")
        .append(String.valueOf(ShareImageTargetWidth)).append(",")
        .append(ShareImageBkgdImagePath).append("\n");
      optionFileWriter.append("LastUpdate=").append(lastUpdateDate).append("\n");
      optionFileWriter.append("colorTheme=").append(Theme.colorTheme).append("\n");
      if (bAllVersions) {
        optionFileWriter.append("AllVersions=").append(String.valueOf(bAllVersions)).append("\n");
      }

      // All ten slots are written as "BookmarkN=Bk c:v" with N from 1 to 10.
      for (int i = 0; i < 10; i++) {
        optionFileWriter.append("Bookmark").append(String.valueOf(i + 1)).append("=").append(bookmarkBook[i]).append(" ").append(String.valueOf(bookmarkChap[i])).append(":").append(String.valueOf(bookmarkVerse[i])).append("\n");
      }
      optionFileWriter.append("CurrentList=").append(currentList).append("\n");
      if (bDebugInfo)
        debug(BART.class.getName() + " WriteOptions", "b4 taglists " + String.valueOf(System.currentTimeMillis() - startTime), Level.INFO);
      if (bDebugInfo)
        debug(BART.class.getName() + " WriteOptions", "b4 wordHiliteMap " + String.valueOf(System.currentTimeMillis() - startTime), Level.INFO);
      optionFileWriter.append("SearchNbrWordsInPhrase=").append(String.valueOf(searchNbrWordsInPhrase)).append("\n");
      optionFileWriter.append("LastSearchVersion=").append(lastSearchVersion).append("\n");
      if(bUsingVersionFileManagement) {
        optionFileWriter.append("WriteToPermanentStorageOnSDCard=").append(String.valueOf(bUsingVersionFileManagement)).append("\n");
        optionFileWriter.append("MoveDownloadsToPermanentStorageOnSDCard=").append(String.valueOf(bMoveDownloadsToPermanentStorageOnSDCard)).append("\n");
      }

      /* end file */
      optionFileWriter.flush();
      optionFileWriter.close();
      // The old file is removed before the rename, and a missing new file is reported as an error.
      if (optionFile.exists()) {
        File opt = new File(root, appName + ".opt");
        if (opt.exists()) {
          opt.delete();
        }
        optionFile.renameTo(opt);
      } else {
        debug(BART.class.getName() + " WriteOptions", "Exception: in WriteOptions() - new options file was not created", Level.SEVERE);
        BART.alert(BART.class.getName() + " WriteOptions", "Exception: in WriteOptions() - new options file was not created");
      }
    } catch (IOException ex) {
      debug(BART.class.getName() + " WriteOptions", "IOException: in WriteOptions() " + ex.getMessage(), Level.SEVERE);
      BART.alert(BART.class.getName() + " WriteOptions", "IOException: in WriteOptions() " + ex.getMessage());
    } catch (Throwable e) {
      debug(BART.class.getName() + " WriteOptions", "Exception: in WriteOptions() " + e.getMessage(), Level.SEVERE);
      BART.alert(BART.class.getName() + " WriteOptions", "Exception: in WriteOptions() " + e.getMessage());
    }
    if (bDebugInfo)
      debug(BART.class.getName() + " WriteOptions", "Finished WriteOptions() " + String.valueOf(System.currentTimeMillis() - startTime), Level.INFO);
  }

  // Replaces tagList and the highlighted search words with the contents of <appName>.list. Each
  // TagList line reads "TagList name=ref,ref,…", and a SearchWordList line holds comma-separated
  // word indexes, of which only whole numbers are kept. A missing file leaves both maps empty.
  public void readVerseLists() {
    //this is in a separate file not the opt file
    tagList.clear();
    wordHiliteMap.clear();

    String line;
    File fileHandle = new File(root, appName + ".list");
    if (fileHandle.exists()) {
      try {
        BufferedReader bufferedReader;
        FileInputStream fileStream = new FileInputStream(fileHandle);
        bufferedReader = new BufferedReader(new InputStreamReader(fileStream));

        while ((line = bufferedReader.readLine()) != null) {
          if (line.startsWith("TagList ")) {
            // Example: "Fav=Mat 5:3,Joh 3:16" splits into the name Fav and the comma-separated
            // references.
            String[] listEntry = line.substring(8).split("=");
            if (listEntry.length < 1) continue;
            String tagName = listEntry[0];
            if( tagName != null && !"".equals(tagName)) {
              ArrayList<String> taglist = new ArrayList<String>();
              if (listEntry.length > 1) taglist.addAll(Arrays.asList(listEntry[1].split(",")));
              tagList.put(tagName, taglist);
            }
          } else if (line.startsWith("SearchWordList=")) {
            for (String sword : line.substring(15).split(",")) {
              if (!"".equals(sword) && sword.matches("^[0-9][0-9]*$")){
                wordHiliteMap.put(Integer.parseInt(sword), true);
              }
            }
          } else {
            if (!line.equals(""))
              debug(BART.class.getName() + " readVerseLists", "Error in readVerseLists() unknown line " + line, Level.SEVERE);
          }
        }
        bufferedReader.close();
      } catch (IOException ex) {
        debug(BART.class.getName() + " readVerseLists", "IOException: in readVerseLists() " + ex.getMessage(), Level.SEVERE);
      }
    }
  }

        // Saves one list by copying <appName>.list line by line to <appName>.list.new, then
        // renaming it back. Only the named list's TagList line is replaced, or emptied when the
        // name is no longer in tagList. For "Search" the SearchWordList line is also replaced, or
        // dropped when no words are highlighted. Other lines are copied unchanged, blank and
        // unknown lines are dropped, and a list not found in the old file is appended.
        public void writeVerseList(String writeTagListName){
            // An empty name means there is nothing to save.
            if("".equals(writeTagListName)){
                return;
            }
            long startTime = System.currentTimeMillis();
            if (bDebugInfo) {
                debug(BART.class.getName() + " writeVerseList", "taglist " + writeTagListName
                        , java.util.logging.Level.INFO);
            }
            File fileSave = new File(root, appName + ".list.new");
            if (fileSave.exists())
                fileSave.delete();
            try
            {
                FileWriter g = new FileWriter(fileSave);
                File sourceFile = new File(root, appName + ".list");
                FileInputStream fis;
                BufferedReader reader;
                String strLine;
                boolean bFoundSearch = false;
                boolean bFoundTagList = false;
                String [] spl;
                if (sourceFile.exists())
                {
                    try {
                        fis = new FileInputStream(sourceFile);
                        reader = new BufferedReader(new InputStreamReader(fis));
                        while ((strLine = reader.readLine()) != null) {
                            if (strLine.startsWith("TagList ")) {
                                spl = strLine.substring(8).split("=");
                                if(spl.length >= 1){
                                    if (spl[0] != null && !"".equals(spl[0])) {
                                        // Only the line for the list being saved is rewritten; the
                                        // else branch below copies every other list's line
                                        // unchanged.
                                        if (writeTagListName.equals(spl[0])) {
                                            // if key does not exist check is ok
                                            if (tagList.containsKey(writeTagListName)) {
                                                g.append("TagList " + writeTagListName + "=");
                                                if (!bStringWrite) {
                                                    Iterator it = tagList.get(writeTagListName).iterator();
                                                    boolean first = true;
                                                    while (it.hasNext()) {
                                                        if (first) {
                                                            first = false;
                                                            g.append(String.valueOf(it.next()));
                                                        } else {
                                                            g.append(",").append(String.valueOf(it.next()));
                                                        }
                                                    }
                                                } else {
                                                    String s = tagList.get(writeTagListName).toString();
                                                    // toString gives "[Mat 5:3, Mat 5:4]"; removing the
                                                    // brackets and the spaces after commas leaves "Mat
                                                    // 5:3,Mat 5:4".
                                                    g.append(s.substring(1, s.length() - 1).replaceAll(", ", ","));
                                                }
                                            }
                                            bFoundTagList = true;
                                            g.append("\n");
                                            // bFoundTagList stops the list from being appended
                                            // again after the copy.
                                            continue;
                                        }
                                    }
                                    g.append(strLine);
                                    g.append("\n");
                                }
                            } else if(strLine.startsWith("SearchWordList=")) {
                                // when writing search, replace the search line; an empty map drops it
                                if("Search".equals(writeTagListName)) {
                                    if (wordHiliteMap != null && wordHiliteMap.size() > 0) {
                                            g.append("SearchWordList=");
                                        if (!bStringWrite) {
                                            Iterator<Integer> it = wordHiliteMap.keySet().iterator();
                                            boolean first = true;
                                            while (it.hasNext()) {
                                                int key = it.next();
                                                if (first) {
                                                    first = false;
                                                    g.append("").append(String.valueOf(key));
                                                } else {
                                                    g.append(",").append(String.valueOf(key));
                                                }
                                            }
                                        } else {
                                            String s = wordHiliteMap.keySet().toString();
                                            g.append(s.substring(1, s.length() - 1).replaceAll(", ", ","));
                                        }
                                        g.append("\n");
                                        bFoundSearch = true;
                                    }
                                } else {
                                    g.append(strLine);
                                    g.append("\n");
                                }
                            } else if(!strLine.equals("")) {
                                debug(BART.class.getName() + " writeVerseList"
                                        , "Error in writeVerseList() unknown line " + strLine, java.util.logging.Level.SEVERE);
                                continue;
                            }
                        }
                        reader.close();
                    }catch (IOException e){
                        debug(BART.class.getName() + " writeVerseList"
                                , "IOException: in writeVerseList() " + e.getMessage(), Level.SEVERE);
                    }
                }
                // if did not find, must be new verse or did not have a setting, then write
                if(!bFoundTagList){
                    // if key does not exist check is ok
                    if (tagList.containsKey(writeTagListName)) {
                        g.append("TagList ").append(writeTagListName).append("=");
                        if (!bStringWrite) {
                            Iterator it = tagList.get(writeTagListName).iterator();
                            boolean first = true;
                            while (it.hasNext()) {
                                if (first) {
                                    first = false;
                                    g.append((String)it.next());
                                } else {
                                    g.append("," + (String)it.next());
                                }
                            }
                        } else {
                            String s = tagList.get(writeTagListName).toString();
                            g.append(s.substring(1, s.length() - 1).replaceAll(", ", ","));
                        }
                        g.append("\n");
                    }
                }
                // A Search save with no SearchWordList line in the old file appends one, but only
                // when words are highlighted.
                if("Search".equals(writeTagListName) && !bFoundSearch) {
                    if (wordHiliteMap != null && wordHiliteMap.size() > 0) {
                        g.append("SearchWordList=");
                        if (!bStringWrite) {
                            boolean first = true;
                            Iterator<Integer> it = wordHiliteMap.keySet().iterator();
                            while (it.hasNext()) {
                                int key = it.next();
                                if (first) {
                                    first = false;
                                    g.append("").append(String.valueOf(key));
                                } else {
                                    g.append(",").append(String.valueOf(key));
                                }
                            }
                        } else {
                            String s = wordHiliteMap.keySet().toString();
                            g.append(s.substring(1, s.length() - 1).replaceAll(", ", ","));
                        }
                        g.append("\n");
                    }
                }

                g.flush();
                g.close();
                // The old list file is deleted and the new one renamed into its place.
                if(fileSave.exists()){
                    File file = new File(root, appName + ".list");
                    if(file.exists()){
                        file.delete();
                    }
                    fileSave.renameTo(file);
                } else{
                    debug(BART.class.getName() + " WriteOptions"
                            , "Exception: in WriteOptions() - new options file was not created", java.util.logging.Level.SEVERE);
                    alert(BART.class.getName() + " WriteOptions"
                            , "Exception: in WriteOptions() - new options file was not created");
                    return;
                }
            }
            catch (IOException e)
            {
                debug(BART.class.getName() + " writeVerseList", "IOException: in writeVerseList() " + e.getMessage()
                        , java.util.logging.Level.SEVERE);
                alert(BART.class.getName() + " writeVerseList", "IOException: in writeVerseList() " + e.getMessage());
            }
            catch (Throwable e)
            {
                debug(BART.class.getName() + " writeVerseList", "Exception: in writeVerseList() " + e.getMessage()
                        , java.util.logging.Level.SEVERE);
                alert(BART.class.getName() + " writeVerseList", "Exception: in writeVerseList() " + e.getMessage());
            }
            if(bDebugInfo) {
                debug(BART.class.getName() + " writeVerseList", "Finished writeVerseList() " +
                    (System.currentTimeMillis() - startTime) + "ms", java.util.logging.Level.INFO);
            }
        }

    // Posts to currentActivity's UI thread, so it can be called from any thread; the toast sits
    // near the top of the screen, offset −30 and 120 px.
    public static void msg(final String m) {
        currentActivity.runOnUiThread(() -> {
            Toast toast= Toast.makeText(currentActivity, m, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, -30, 120);
            toast.show();
        });
    }

    // Returns null for a missing file unless mode is "rw", in which case RandomAccessFile creates
    // it; an IOException also gives null, so callers must check.
    public static RandomAccessFile openRandom(File rt, String fn, String mode) {
        RandomAccessFile f;
        try {
            File file = new File(rt, fn);
            if (!file.exists() && !"rw".equals(mode)) {
                debug(BART.class.getName() + " openRandom"
                        , "Cannot find file \"" + fn + "\"", Level.INFO);
                return null;
            }
            f = new RandomAccessFile(file, mode);
        } catch (IOException e) {
            debug(BART.class.getName() + " openRandom"
                    , "IOException: in OpenRandom(" + fn + ") " + e.getMessage(), Level.SEVERE);
            return null;
        }
        return f;
    }

    // Maps a text version code to the code whose audio it uses; codes not listed map to
    // themselves. URD and UWG depend on bAltAudio: true gives UR2, false gives URD.
    static String getAudioVersion(String version) {
        if ("HIT".equals(version)) {
            version = "HIN";
        } else if ("URD".equals(version) || "UWG".equals(version)) {
            if (bAltAudio) {
                version = "UR2";
            } else {
                version = "URD";
            }
        } else if ("MWS".equals(version)) {
            version = "MAR";
        } else if ("MWI".equals(version)) {
            version = "MVE";
        } else if ("KSE".equals(version)) {
            version = "KSU";
        } else if ("KSF".equals(version) || "KSF".equals(version)) {
            version = "KSS";
        } else if ("RGV".equals(version) || "DGV".equals(version)) {
            version = "UGV";
        }
        return version;
    }

    // Example: "URD" with bAltAudio set gives "URD.versePosn2.bin"; any other case gives
    // "<code>.versePosn.bin".
    static String getAudioPositionFileName(String version) {
        return version + (("URD".equals(version) || "UWG".equals(version)) && bAltAudio ? ".versePosn2.bin" : ".versePosn.bin");
    }

    // ret path to folder
    public File getVersionFolder(String version) {
        // Returns the first folder in secStgeAryList that contains the named file, or null; the
        // order built by getFolders therefore sets the priority.
        for (String s : secStgeAryList) {
            if (new File(s, version).exists()) {
                return new File(s);
            }
        }
        return null;
    }

    // Exact, case-sensitive match against the installed codes.
    public static boolean versionExists(String ver) {
        for (int i = 0; i < versionName.length; i++) {
            if (versionName[i].equals(ver)) {
                return true;
            }
        }
        return false;
    }

    // for when there is removal
    public boolean removeVersion(String removeVer) {
        // Deletes a version's files, drops it from versionName and moves any pane showing it to
        // the first remaining version, or closes that pane's version when none is left. The drawer
        // and title bar are rebuilt, and false is returned only when the version's folder cannot
        // be found.
        debug(BART.class.getName() + " removeVersion",
                "Removing version " + removeVer, Level.INFO);
        File f = getVersionFolder(removeVer + "Version.txt");
        if (f == null) {
            alert("Remove Version", "Could not remove version " + removeVer);
            return false;
        }
        VersionFileManagement.deleteVersion(f, removeVer);

        // removeVer must appear exactly once in versionName, since the new array has exactly one
        // slot fewer.
        String[] ver = new String[versionName.length - 1];
        int i = 0;
        for (String s : versionName) {
            if (!s.equals(removeVer)) {
                ver[i++] = s;
            }
        }
        versionName = ver;
        if (mainView.version.version.equals(removeVer)) {
            if (versionName.length > 0) {
                mainView.version.version = versionName[0];
                mainView.version.setVersion();
            } else {
                mainView.version.version = "";
                mainView.version.closeVersion();
                mainView.rebuildingFiles = true;
            }
        }
        // The lower pane is checked only in split layout; outside it, its version code is left as
        // it was.
        if (bSplitLayout && mainViewLower.version.version.equals(removeVer)) {
            if (versionName.length > 0) {
                mainViewLower.version.version = versionName[0];
                mainViewLower.version.setVersion();
            } else {
                mainViewLower.version.version = "";
                mainViewLower.version.closeVersion();
                mainViewLower.rebuildingFiles = true;
            }
        }
        BART.BARTActivity.setVersionListDrawer();
        titleBar.recreateTitleBar();
        return true;
    }

    // Rebuilds versionName. Listed versions whose <code>Version.txt is found keep their order;
    // then every other *Version.txt in the storage folders adds its first three characters, except
    // names starting with APP. Duplicates are skipped.
    public void verifyVersions() {
        ArrayList<String> vList = new ArrayList<>();
        for (String ver : versionName) {
            // check primary or secondary for each
            File f = getVersionFolder(ver + "Version.txt");
            if (f != null) {
                debug(BART.class.getName() + " verifyVersions",
                        "checking for path " + f.getAbsolutePath(), Level.INFO);
                f = new File(f, ver + "Version.txt");
                debug(BART.class.getName() + " verifyVersions",
                        "checking for file " + f.getAbsolutePath(), Level.INFO);
                if (f.exists()) {
                    if (!vList.contains(ver)) {
                        vList.add(ver);
                    }
                } else {
                    debug(BART.class.getName() + " verifyVersions",
                            "version " + ver + " does not exist", Level.INFO);
                }
            } else {
                debug(BART.class.getName() + " verifyVersions",
                        "version " + ver + " cannot get root folder", Level.INFO);
            }
        }
        // add versions found in the storage folders
        String s;
        for (String folder : secStgeAryList) {
            File f = new File(folder);
            if (f.exists()) {
                File[] files = f.listFiles();
                if (files != null) {
                    for (File file : files) {
                        s = file.getName();
                        if (s.endsWith("Version.txt")) {
                            // The code is taken as the first three characters of the file name,
                            // e.g. "XYZVersion.txt" gives XYZ.
                            if (!s.startsWith("APP") && !vList.contains(s.substring(0, 3))) {
                                // and not already in list
                                vList.add(s.substring(0, 3));
                            }
                        }
                    }
                }
            }
        }
        versionName = new String[vList.size()];
        for (int i = 0; i < versionName.length; i++) {
            versionName[i] = vList.get(i);
        }
    }

    // Tests writability by creating and deleting a file named "test" in the folder; any exception
    // counts as not writable.
    public boolean verifyFolder(File folder) {
        try {
            File file = new File(folder, "test");
            if (file.exists()) {
                debug(BART.class.getName() + " verifyFolder",
                        "Abnormality when testing for writeable " +
                                folder.getAbsolutePath() + " : file test already exists", Level.INFO);
                file.delete();
            }
            file.createNewFile();
            if (file.exists()) {
                if (bDebugInfo) {
                    debug(BART.class.getName() + " verifyFolder",
                            "Can write to folder " + folder.getAbsolutePath(), Level.INFO);
                }
                file.delete();
                return true;
            }
        } catch (Exception unused) {
        }
        if (bDebugInfo) {
            debug(BART.class.getName() + " verifyFolder",
                    "Cannot write to folder " + folder.getAbsolutePath(), Level.INFO);
        }
        return false;
    }

    // return true if should finish in calling procedure
    public boolean getFolders() {
        // Rebuilds both folder lists from the app's data folders and, when read access is given,
        // from secondary volumes, environment variables, /storage and a fixed subfolder of
        // EXTERNAL_STORAGE. Returns true as soon as checkStorageAndAddPaths opens the all-files
        // settings screen, so finishOnCreate can stop and wait for the answer.
        folderList = new ArrayList<>();
        secStgeAryList = new ArrayList<>();
        File f;
        f = new File(Environment.getExternalStorageDirectory(), "/Android/data/" +
                ((BARTActivity).getPackageName()));
        // Without an Android/data/<package> folder on external storage, the parent of the internal
        // files folder becomes the first candidate.
        if (!f.exists()) {
            // use primary internal storage
            String folder = (BARTActivity).getFilesDir().getParentFile().getAbsolutePath();
            debug("getFolders", "Folder: " + folder, java.util.logging.Level.INFO);
            if(checkStorageAndAddPaths(folder)) {
                return true;
            }
            secStgeAryList.add(folder);
            if (verifyFolder((BARTActivity).getFilesDir().getParentFile())) {
                folderList.add(folder);
            }
        }
        if (checkStorageAndAddPaths(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            return true;
        }
        // read external folders if can
        if (bExternalFileReadAccessGiven) {
            // try secondary with folder names from context
            try {
                // Secondary volumes are tried only when a second external files folder exists.
                File[] files = ContextCompat.getExternalFilesDirs(BARTActivity, null);
                if (files != null) {
                    if (files.length > 1 && files[1] != null) {
                        for (File file : files) {
                            // Each external files folder has the form
                            // <volume>/Android/data/<package>/files, so four parent steps reach
                            // the volume root.
                            f = file.getParentFile().getParentFile().getParentFile().getParentFile();
                            if(checkStorageAndAddPaths(f.getAbsolutePath())){
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                msg("Exception in getSecondaryStorage");
                debug(BART.class.getName() + " getSecondaryStorage"
                        , "Exception: getting folders using ContextCompat.getExternalFilesDirs() : " + e
                        , java.util.logging.Level.WARNING);
            }

            // try secondary with folder names from environment
            try {
                debug(BART.class.getName() + " getSecondaryStorage"
                        , "Try getting from System.getenv(\"SECONDARY_STORAGE\")"
                        , java.util.logging.Level.INFO);
                // An unset variable is only logged.
                if (System.getenv("SECONDARY_STORAGE") == null) {
                    debug(BART.class.getName() + " getSecondaryStorage"
                            , "Secondary storage System.getenv(\"SECONDARY_STORAGE\") is null"
                            , java.util.logging.Level.INFO);
                } else if (System.getenv("SECONDARY_STORAGE").contains(":")) {
                    // Only a colon-separated value is split and used; a value without a colon adds
                    // nothing.
                    for (String s1 : System.getenv("SECONDARY_STORAGE").split(":")) {
                        if (checkStorageAndAddPaths(s1)){
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                msg("Exception in getSecondaryStorage");
                debug(BART.class.getName() + " getSecondaryStorage"
                        , "Exception: getting folders using System.getenv(\"SECONDARY_STORAGE\") : " + e
                        , java.util.logging.Level.WARNING);
            }

            // try secondary with folder name from /storage folder
            try {
                debug(BART.class.getName() + " getSecondaryStorage"
                        , "Try getting from /storage folder", java.util.logging.Level.INFO);
                String s = "/storage";
                f = new File(s);
                // Every entry under /storage is tried as a volume root.
                if (f.exists() && f.isDirectory()) {
                    File[] files = f.listFiles();
                    for (File file : files) {
                        if(checkStorageAndAddPaths(file.getAbsolutePath())){
                            return true;
                        }
                    }
                } else {
                    debug(BART.class.getName() + " getSecondaryStorage"
                            , "Cannot access /storage folder", java.util.logging.Level.INFO);
                }
            } catch (Exception e) {
                debug(BART.class.getName() + " getSecondaryStorage"
                        , "Exception: getting folders working through /storage : " + e
                        , java.util.logging.Level.WARNING);
            }

            // try the BlueStacks shared folder
            try {
                // A missing folder is skipped without any message.
                f = new File(System.getenv("EXTERNAL_STORAGE") + "/windows/BstSharedFolder");
                if (f.exists() && checkStorageAndAddPaths(f.getAbsolutePath())) {
                    return true;
                }
            } catch (Exception e) {
                msg("Exception in getSecondaryStorage");
                debug(BART.class.getName() + " getSecondaryStorage"
                        , "Exception: getting folder for BlueStacks : " + e
                        , java.util.logging.Level.WARNING);
            }
        } else {
            debug(BART.class.getName() + " getFolders"
                    , "Not able to check for resource folder on external devices." +
                            " External read access not given", java.util.logging.Level.INFO);
        }
        return false;
    }

	/**
	 * Checks if supplied path is already in array list, and if not checks it is a folder and if so adds it to the array list.
	 * @return
	 *         <code>true</code> : The all-files access settings screen was opened
	 */
	public boolean checkStorageAndAddPaths(String path) {
		// Two candidates per path: <path>/Android/data/<package>, and, on API below 30 or with
		// bUsingManageExternalStoragePermission, <path>/<rootFolderName>. Existing candidates join
		// secStgeAryList and, when writable, folderList. The root-name candidate under primary
		// external storage is accepted even when missing or failing the write test.
		File folder;
		folder = new File(path, "Android/data/" + this.getPackageName());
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
		if ((Build.VERSION.SDK_INT < 30) || (bUsingManageExternalStoragePermission)) {
			// Check the root folder under the supplied path
			folder = new File(path, rootFolderName);
			if (alreadyInArrayList(folder.getAbsolutePath(), secStgeAryList)) {
				debug(BART.class.getName() + " checkStorageAndAddPaths", "Secondary storage " + folder.getAbsolutePath() + " already found", Level.INFO);
			} else {
				// If bUsingManageExternalStoragePermission is true then check for access to folder
				if (bUsingManageExternalStoragePermission && (Build.VERSION.SDK_INT >= 30)) {
					// On API 30 and up with all-files permission in use, a root folder with no
					// visible files may send the user to settings; that ends the whole folder
					// scan.
					boolean bFinishOnCreate = checkAccessToFolders(folder);
					if (bFinishOnCreate) {
						return true;
					}
				}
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
		// Exact string comparison, with the same result as aryList.contains(path).
		boolean bAlreadyFound = false;
		for (int i = 0; i < aryList.size(); i++) {
			if (aryList.get(i).equals(path)) {
				bAlreadyFound = true;
				break;
			}
		}
		return bAlreadyFound;
	}

	public boolean checkAccessToFolders(File dir) {
		// Sends the user to the all-files access settings screen if no files in the folder can be seen
		if (!bWeHaveAskedForAccess) {
			Log.i(appName,
			      "Folder: " + dir.getPath() + (dir.exists() ? " exists" : " does not exist"));
			// Nothing is requested for a missing folder; the folder must exist and show no regular
			// files.
			if (dir.exists()) {
				Log.i(appName, "Folder: " + dir.getPath() + " has "
				               + ((dir.listFiles() == null) ? 0 : dir.listFiles().length) + " files visible");
				Log.i(appName, "Folder: " + dir.getPath() + (dir.canRead() ? " can read" : " cannot read"));
				boolean hasFiles = false; // Check for a file, not just a folder
				if ((dir.listFiles() != null) && (dir.listFiles().length != 0)) {
					for (File childFile : dir.listFiles()) {
						if (childFile.isFile()) {
							hasFiles = true;
							break;
						}
					}
				}
				if ((dir.listFiles() == null) || (dir.listFiles().length == 0) || (!hasFiles)) {
					// The flag blocks WriteOptions and the update checks until onActivityResult
					// receives code 305.
					bAskingPermissionForAllFiles = true;
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
					Uri uri = Uri.fromParts("package", this.getPackageName(), null);
					intent.setData(uri);
					startActivityForResult(intent, 305);
					// The request is recorded in memory and in preferences, so it is never
					// repeated, even after a restart.
					bWeHaveAskedForAccess = true;
					SharedPreferences setting = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = setting.edit();
					editor.putString("AppAskedForAllFilesAccess", "true");
					editor.commit();
					return true;
				}
			}
		}
		return false;
	}

	// The answer arrives in onRequestPermissionsResult as case 200.
	public void askPermissionToWriteFile() {
		askPermission(200, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	// The answer arrives in onRequestPermissionsResult as case 100.
	public void askPermissionToReadFile() {
		askPermission(100, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	// Below API 23 permissions are granted at install time, so this is always true there.
	public boolean havePermission(String name) {
		return (Build.VERSION.SDK_INT < 23) || (ActivityCompat.checkSelfPermission(this, name) == PackageManager.PERMISSION_GRANTED);
	}

	// Returns false when a request was started; the answer arrives in onRequestPermissionsResult
	// with nbr as its request code.
	public boolean askPermission(int nbr, String name) {
		boolean bHasPermission = true;
		if ((Build.VERSION.SDK_INT >= 23) && (ActivityCompat.checkSelfPermission(this, name) != PackageManager.PERMISSION_GRANTED)) {
			BART.BARTActivity.requestPermissions(new String[]{name}, nbr);
			bHasPermission = false;
		}
		return bHasPermission;
	}

	// Continues the start-up chain begun in onCreate: the read answer (100), then the write answer
	// (200), after which finishOnCreate runs, unless start-up has already finished. Codes 300 and
	// 301 continue a share or save in the current ShareImageView. An empty result array only shows
	// a toast.
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0) {
			switch (requestCode) {
			case 100:
				bAskingPermissionToReadFile = false;
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					bExternalFileReadAccessGiven = true;
					// Granting read access before start-up finishes refreshes the folders and
					// versions at once.
					if (!bDontCallFinishOnCreate) {
						refreshVersions();
					}
				} else {
					bExternalFileReadAccessGiven = false;
					bMoveDownloadsToPermanentStorageOnSDCard = false;
				}
				SharedPreferences setting = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				// A refusal is remembered, so onCreate does not ask again on later starts.
				editor.putBoolean("RefusedReadExternalStorage", !bExternalFileReadAccessGiven);
				editor.commit();
				// After a read answer, write access is requested only when read was granted;
				// otherwise start-up continues without it.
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
				// After start-up, a write answer came from the settings view, which continues its
				// own work.
				if (!bDontCallFinishOnCreate) {
					runOnUiThread(this::finishOnCreate);
				} else {
					((SettingView) currView).finishRequestWriteAccess();
				}
				break;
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

	// Posts to the UI thread a rescan of the storage folders, a reload and redraw of each visible
	// pane's version, an update of the title bar's version button and a rebuild of the main menu.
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

	/** Click listener for main menu in left drawer (View, Goto, ... Exit) */
	private class DrawerItemClickListenerLeft implements ListView.OnItemClickListener {
		/**
		 * Acts on the item's name, so the order of tests matters where names share a prefix: "Go
		 * to Reference" is matched exactly before the startsWith test for "Reference".
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			debug(BART.class.getName(), "Selected item " + position, Level.INFO);
			// Highlight the selected item and close the drawer
			mDrawerListLeft.setSelection(position);
			mDrawerLayout.closeDrawer(mDrawerListLeft);
			ObjectDrawerItem obj = (ObjectDrawerItem) (mDrawerListLeft.getAdapter().getItem(position));
			String menuItem = obj.name;
			MainView cView; // This holds the current view to take action on
			if ((bSplitLayout) && (!bLastTouchedMain)) {
				cView = mainViewLower;
			} else {
				cView = mainView;
			}
			// Both "About Book" and "About Version" match here.
			if (menuItem.startsWith("About")) {
				cView.version.showSplashScreen();

			} else if (menuItem.equals("Go to Reference")) {
				currView = new GetBookView(BART.BARTActivity);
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
				// The view menu is opened by onDrawerClosed once the drawer finishes closing,
				// because the main menu is current.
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
				// The tutorial always starts at its first panel, and its result returns with code
				// 33.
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

	// Back is handled through key tracking in onKeyDown and onKeyUp; leaving this empty keeps the
	// default behaviour, which finishes the activity, from running.
	@Override
	public void onBackPressed() {
		// The back button is ignored
	}

}
