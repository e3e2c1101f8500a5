package lksd.BART;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The main activity. App-wide state is kept in static fields so other classes can reach it through
 * BARTActivity and currentActivity.
 */
public class BART extends Activity {
    public static BART BARTActivity;
    public static Activity currentActivity=null;
    public static AssetManager assets;
    public static boolean bBookApp=false;
    public static boolean bReducedMenu=false;
    public static MainView mainView; // primary view
    public static MainView mainViewLower; // Secondary view, only used if doing a split layout
    public static ArrayList<String> secStgeAryList = new ArrayList<>();
    public static ArrayList<String> folderList = new ArrayList<>();
    public static final int maxHistory=20; // Maximum number of back history entries
    public static final int OPEN_DOCUMENT_TREE=42;
    /**
     * Back-navigation history, one entry per previous position.
     */
    static ArrayList<BackArrayEntry> backArray=new ArrayList<BackArrayEntry>();
    /**
     * One history position: version, bk, ch and vs, stored exactly as given.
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
    public static final int REQUEST_WRITE_FILE_SAVE =302;
    public static final int REQUEST_OPEN_DOCUMENT_TREE =304;
    public static final int REQUEST_MANAGE_APP_ALL_FILES_ACCESS = 305;
    public static boolean bManageExternalStorageAccessGiven=false;
    public static final int TUTORIAL = 33;
    public static LinearLayout mainViewWithNavigation; // Linear layout including TitleBar and MainView or SplitLayout View
    public static File root; // Root folder for text
    File fileRoot=null; // Parent folder of the root folder
    public static File audioFileRoot=null; // Root for audio files (defaults to root)
    public static boolean bUsingManageExternalStoragePermission = false;
    public static boolean bAskingPermissionForAllFiles = false;
    public static boolean bWeHaveAskedForAccess=false;
    private static final int REQUEST_ID_READ_PERMISSION = 100;
    public static boolean bAskingPermissionToReadFile = false;
    public static final int REQUEST_PERMISSION =25;
    public static boolean bExternalFileReadAccessGiven=false;
    private static final int REQUEST_ID_WRITE_PERMISSION = 200;
    public static boolean bAskingPermissionToWriteFile = false;
    public static boolean bExternalFileWriteAccessGiven = false;
    public static boolean bAskPermissionForSDCard = false;


    public static long startActTime;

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

    public boolean bFirstBackPressed = true;

    public int currentView=0;
    public View currView = null;

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerListLeft;
    public RelativeLayout mMainLayout;
    public ListView mDrawerListRight;
    public ListView mDrawerVerseListList;
    public static String updateVersionList="";
    public static boolean bEnableCompareView=true; // Turn off to temporarily disable compare view feature

    public static boolean bEnablePictureSharing=true; // Turn off to temporarily disable picture sharing feature

    public static boolean bAllowSearchSelectionOverVerseBoundary=true;

    public static NavigationBar navigationBar;
    public static PlayerBar playerBar;
    public static TitleBar titleBar;

    public static TextBorder borderLayout;
    public static TextBorder borderLayoutLower;
    public static SplitPaneLayout splitLayout;
    public static LinearLayout splitLayoutContainer;

    public static boolean bDebugLog=true;
    public static boolean bDebugFile=true;
    public static boolean bDebugInfo=true;

    public static boolean bBackToPreviousPosition = true;

    public static boolean bJoinHEBGNT=true;
    public static String appVersionName=null;
    public static int appVersionCode=0;

    public static RelativeLayout mainDrawerView;
    public static float minScaleFactor=.5f; // Minimum text scale factor
    public static float maxScaleFactor=15.0f; // Maximum text scale factor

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
    public static boolean bLastWasBook=false;
    public static boolean bLongBackToHistoryList; // If long press back, go directly back to list (skip past previous histories)
    public static boolean bDisplayEnglishBookNames=false;
    public static boolean bFixedVerseListHeights=true;
    public static boolean bPlayOne=false;
    public static boolean bSyncVerse=true;
    public static boolean bKeepPlayingInBackground =false;
    public static boolean bKeepAwakeWhilePlaying =false;
    public static String playerHighlightMode ="verse";
    public static boolean bHighlightNextVerseWhenPlayingSilentSpace =true; // Highlight next verse when in silent period between verses while playing
    public static boolean bMoveDownloadsToPermanentStorageOnSDCard =false;

    public static Map<String, InterDisplay> interDisplayMap = new HashMap<String, InterDisplay>();

    public static boolean bDownloadAlternateAudioIfNeeded = false;
    public static boolean bDontCallFinishOnCreate;
    public static boolean bGlossaryInMenu;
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
    public static boolean bPlayerBarIsBeingDisplayed=false;
    public static boolean bSettingPositions=false;
    public static boolean bEnableSettingPositionsSetting=false;
    public static boolean bJustifyText=false;
    public static boolean bFootnoteMarkerBefore = false;
    public static String additionalVersions="";
    public static float mDisplayDensity=1;
    public static boolean bEditingText=false;

    public static boolean bPlayTwoWindowsAlternating=true;
    public static boolean bPlayNextChapterAutomatically=true;

    public static boolean BlueToothAvailable=true;
    public static boolean bFirstRun=false;

    public static int footnoteRaiseAmt=5;

    public static float verseListScaleFactor = 1;
    public static boolean bScaleVerseListInProgress=false;
    public static int flingVersionChangeSpeed=500;
    public static boolean bDownloading=false;

    public static DownloadFile downloadFile = null;

    public static boolean downloadingFont=false;
    public static ArrayList<String> fontDownloadQueue=new ArrayList<String>();

    public static Map<String, Float> mScaleFactorArray=new HashMap<String, Float>();



    /**
     * These three arrays run in parallel: slot i holds a bookmark's book, chapter and verse, with
     * 10 slots in all.
     */
    public static String[] bookmarkBook
            = new String[10];
    public static int[] bookmarkChap=new int[10], bookmarkVerse=new int[10];

    public static String[] versionName =new String[0];


    public static boolean bSplitLayout=true; // Start with split layout initially
    public static boolean bSyncWindows=true;
    public static boolean bLastTouchedMain=true; // Primary window was last clicked
    public static int splitterSize=8; // Width of splitter bar (used for positioning)
    public static int navigationBarHeight = 45; // Height of Navigation toolbar
    public static int playerBarHeight = 45; // Height of Player toolbar
    public static int playerSpeed =3;
    /**
     * Playback rates indexed by playerSpeed (valid indexes 0 to 6). The default index 3 selects
     * 1.0, normal speed.
     */
    public static float[] speed = {.7f,.8f, .9f, 1.0f, 1.1f, 1.2f, 1.3f};
    public static float splitPercent=.5f;
    public static float titleBarTextSize=16.0f;
    public static float spinnerTextSize=20.0f; // Text size for spinner dialog
    final float hdTitleBarTextSize=20.0f;
    final float hdSpinnerTextSize=30.0f;
    public static Map<String,String> currRefArray=new HashMap<String,String>();


    // Text List View
    public int listIndex=0;
    public String prevTagList=""; // Used for determining when tag list has been updated
    public ArrayList<String> versionInfo = new ArrayList<>();
    public ArrayList<String> versionUpdName = new ArrayList<>();
    public int nbrMenuItems=0;

    public static String lastSearchArg="";
    public static boolean bIgnoreDiacritics=true;
    public static int contextMenu=0;
    public static Map<Integer, Boolean> wordHiliteMap=new HashMap<Integer, Boolean>();
    public static int searchNbrWordsInPhrase=1; // Number of words in search argument (used to allow adjacent search buttons to be disabled) An empty search argument has no words

    public static Map<String,ArrayList> tagList=new HashMap<String,ArrayList>(); // List of diff tags for select options

    public static String currentList=""; // Used to set up tag lists, and needed as a global in order to restore it after sub menus
    /**
     * Three characters, a space, chapter:verse, then optional "-n" groups. "XYZ 12:4" and "XYZ
     * 12:4-9" match; "XYZ 12" does not.
     */
    public static Pattern refPattern = Pattern.compile("^(...) ([0-9][0-9]*):([0-9][0-9]*)(-[0-9][0-9]*)*$"); // Used to match a reference to the scripture
    public String appStatus="";
    public boolean appCrashed=false;
    public static String lastSearchVersion="";
    public static String searchRange="All";
    public static Map<String,Boolean> versionOpenedMap = new HashMap<String, Boolean>();

    public String displayedTutorial = "";
    // For keeping track of current drawer
    public boolean bOpenViewMenu = false;
    public final int MAIN_DRAWER=0;
    public final int VIEW_DRAWER=1;
    public final int VERSIONS_DRAWER=2;
    public int currentDrawer=MAIN_DRAWER; // Which drawer we are showing: MainMenu=0, ViewMenu=1, Versions=2

    public static boolean requestingUpdate;
    public static boolean TutorialRunning = false;

    public boolean bSetVersionListDrawerNeeded = false; // Used when selected version list drawer is not initialized yet, but will be before next use
    public boolean bSetVerseListDrawerNeeded = false; // Used when selected verse list drawer is not initialized yet, but will be before next use
    public static Map<String,String> beforeSearchArray=new HashMap<String,String>();
    public static final int DO_UPDATES=2;

    public static String lastUpdateDate;

    public static PrintStream debugStream;

    // Variables for Edit List function
    TextView footerEditList=null;
    TextView footerCopyList=null;
    TextView footerRemoveList=null;
    TextView footerSortList=null;
    public static LinearLayout drawerCustomHeadersLeft;
    public static LinearLayout drawerCustomFootersLeft;

    public static int viewWidth;
    public static int viewHeight;

    boolean bIgnoreBackBtnRelease=false;
    boolean bStringWrite=true;


    /**
     * Restores state, records that the app is running, reads configuration, builds the two-pane
     * view tree and resolves the storage roots. Setup is then finished, unless a read-permission
     * request is still pending.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("onCreate", "BART entering onCreate");
        super.onCreate(savedInstanceState);

        // Set global variables: used to make it easier to access current instance and current activity
        BARTActivity=this;

        currentActivity=this;

        // Static fields outlive the activity instance, so the map is replaced here to drop entries
        // left by an earlier instance in the same process.
        versionOpenedMap = new HashMap<>();
        if (null != savedInstanceState) {
            // getStringArrayList returns null when the key is absent, so the loop throws. The
            // catch then skips the restore and leaves the map empty.
            try {
                // Restore opened versions
                ArrayList<String> openedVersionsTag = savedInstanceState.getStringArrayList("openedVersionsTag");
                for (String tag : openedVersionsTag) {
                    versionOpenedMap.put(tag, true);
                }
            } catch (Throwable e) {
            }
        }
        // Reset for the same reason: a font queue from an earlier instance must not carry into
        // this one.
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
        // A stored status of "Running" means the previous run never recorded a clean shutdown, so
        // it is treated as a crash. The old value must be read here, before "Running" is written
        // below, or every start would look like a crash. An empty or unrecognised status leaves
        // appCrashed false.
        if ("".equals(appStatus) || "Shutdown successfully".equals(appStatus)) {
            // Do nothing
        } else if ("Running".equals(appStatus)) {
            appCrashed=true;
        }

        // Store that the app is running
        SharedPreferences.Editor editor = pref.edit();
        // commit() writes synchronously, so the "Running" marker is already stored if the app dies
        // later during startup.
        editor.putString("AppStatus","Running");
        editor.commit();

        assets = getAssets();

        // This must run before any Strings.getString call below, since every later setting comes
        // from this file.
        Strings.readStrings(this,"strings.txt"); // use method Strings.getString() to access its string value

        // Initialize some things
        appName=Strings.getString("app_name");
        Log.i("BART","app_name="+appName+"\n");


        bBookApp=Strings.getString("book_app").equals("true");
        bReducedMenu=Strings.getString("ReducedMenu").equals("true");

        // Set flag to indicate whether we'll use PlaybackSpeed mode
        bUsePlaybackSpeedBar =  (Build.VERSION.SDK_INT>=23) && !"HltsakhmaShoqbung".equals(appName);

        // Set flag to indicate whether we are asking for update from web or app store
        updateFromWeb =  !(isStoreVersion(BARTActivity)) && "BART".equals(appName);

        appUrl = Strings.getString("app_url");
        // Use https on versions newer than Lollipop, http otherwise
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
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
        titleBarTextSize = hdTitleBarTextSize;
        spinnerTextSize = hdSpinnerTextSize;
        mDisplayDensity = metrics.density;


        // Both limits scale with density. At density 2.0 the minimum is 1.0 and the maximum is
        // 10.0, replacing the field default of 15.
        minScaleFactor=.5f*mDisplayDensity; // Set minimum text size to match density
        // This is the maximum size of text, many times larger than normal size text
        maxScaleFactor=5*mDisplayDensity;

        Theme.readThemes();

        // Get screen width and height
        Display display = getWindowManager().getDefaultDisplay();
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();

        // Convert toolbar heights from sp to pixels so we don't need to worry about screen size in pixels
        navigationBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,45, getResources().getDisplayMetrics());

        playerBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,40, getResources().getDisplayMetrics());

        // Create layout: each individual view will be added to this same layout
        // Inflate a new view hierarchy from the specified xml resource
        mainDrawerView= (RelativeLayout) getLayoutInflater().inflate(R.layout.main, null, false);

        // findViewById searches the content view, so this must come before the lookup below.
        setContentView(mainDrawerView);

        mainViewWithNavigation = (LinearLayout) findViewById(R.id.main_layout_with_toolbars);

        titleBar = new TitleBar(mainDrawerView.getContext());
        navigationBar = new NavigationBar(mainDrawerView.getContext());
        playerBar = new PlayerBar((mainDrawerView.getContext()));

        mainView=new MainView(mainDrawerView.getContext());
        // Both panes start at 1.5 times density, for example 3.0 at density 2.0, and this must lie
        // between minScaleFactor and maxScaleFactor.
        mainView.mScaleFactor=1.5f*mDisplayDensity; // Initial text scale
        mainViewLower =new MainView(mainDrawerView.getContext());
        mainViewLower.mScaleFactor=1.5f*mDisplayDensity;
        // Marks this view as the lower pane of the split layout.
        mainViewLower.bMainWindow=false; // Use this flag to skip unnecessary parts of view
        splitLayout=new SplitPaneLayout(BARTActivity);
        splitLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); // fill all space

        splitLayoutContainer=new LinearLayout(BARTActivity);
        splitLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);
        // A weight of 100 lets the split container take the remaining space beside fixed-size
        // siblings.
        LinearLayout.LayoutParams textBorderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,100);
        splitLayoutContainer.setLayoutParams(textBorderParams);

        // Wrap each main view in a border
        float weightEqual=0.5f;
        borderLayout = new TextBorder(BARTActivity);
        LinearLayout.LayoutParams tvLayout0Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,weightEqual);
        borderLayout.addView(mainView, tvLayout0Params);
        borderLayoutLower =new TextBorder(BARTActivity);
        LinearLayout.LayoutParams tvLayout1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,weightEqual);
        borderLayoutLower.addView(mainViewLower, tvLayout1Params);


        // Get root folder preference
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        String rootPath=prefs.getString("RootFolder", "");
        // The root becomes FolderName under external storage, and audio shares that root.
        // Bluetooth is probed only on this path, so on later runs BlueToothAvailable keeps its
        // current value.
        if ("".equals(rootPath)) { // should only happen on first run
            bFirstRun=true;
            fileRoot= Environment.getExternalStorageDirectory();

            root= new File(fileRoot,rootFolderName);
            audioFileRoot=root;
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter==null) { // This device doesn't support Bluetooth
                BlueToothAvailable=false;
            }

        } else {
            bFirstRun=false;
            // Convert root path to a File object representing the root where all app's files are stored
            root = new File (rootPath);

            // This is null when the saved path has no parent.
            fileRoot=root.getParentFile();
            // Set audio file roots to other location if indicated
            String audioRootPath=prefs.getString("AudioFolder", "");
            // An empty or missing AudioFolder means audio files live under the text root.
            if ((null==audioRootPath) || "".equals(audioRootPath)) {
                audioFileRoot=root;
            } else {
                audioFileRoot=new File(audioRootPath);
            }
        }

        if ("true".equals(prefs.getString("AppAskedForAllFilesAccess",""))) {
            bWeHaveAskedForAccess=true;
        }
        // Write permission is checked only after read permission is held. Missing read permission
        // also forces bFirstRun true, even when a root folder was saved.
        if (havePermission("android.permission.READ_EXTERNAL_STORAGE")) {
            bExternalFileReadAccessGiven=true;
            if (havePermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                bExternalFileWriteAccessGiven=true;
            }
        } else {
            // A user who has already refused read access is not asked again. In that case
            // bAskingPermissionToReadFile stays false and startup continues.
            if (!prefs.getBoolean("RefusedReadExternalStorage", false)) {
                bAskingPermissionToReadFile = true;
                askPermissionToReadFile();
            }
            bFirstRun=true;
        }
        if (havePermission("android.permission.MANAGE_EXTERNAL_STORAGE")) {
            bManageExternalStorageAccessGiven=true;
        }

        // While a read-permission request is pending, finishOnCreate is not called here. It is
        // called immediately only when no request was started.
        if (!bAskingPermissionToReadFile) {
            finishOnCreate();
        }

    }

}
