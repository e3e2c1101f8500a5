package lksd.BART;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Displays and manages the primary screen for the application.
 */
public class BART
        extends Activity {

    public static boolean bDontCallFinishOnCreate = false;
    public static boolean bNeedToFinishOnCreate = false;

    public static String lastUpdateDate = null;
    public static String appName;
    public static File root = null;
    public static PrintStream debugStream;

    public static ArrayList<String> secStgeAryList = new ArrayList <> ();
    public static File audioFileRoot = null;
    public static boolean bAskingPermissionToReadFile = false; // asynchronous response to request for permission to read a file
    public static boolean bAskingPermissionToWriteFile = false; // asynchronous response to request for permission to write a file
    public static boolean bAskingPermissionForAllFiles = false; // asynchronous response to request for permission to read and write all files

    public static boolean requestingUpdate = false;
    public static boolean bLastWasBook = false;
    public static boolean bFullScreen = false;
    public static boolean bGlossaryInMenu = false;
    public static boolean bDisplayNavigation = false;
    public static boolean bDisplayPlayer = false;
    public static boolean bNoSearch = false;
    public static boolean bReducedMenu = false;
    public static boolean BlueToothAvailable = true;
    public static boolean bFirstRun = false;
    public static boolean bMoveDownloadsToPermanentStorageOnSDCard = false;
    public static boolean bBookApp = false;
    public static String[] versionName = new String[]{};
    public static boolean bSplitLayout = true; // split screen layout
    public static boolean bLastTouchedMain = true;
    public static Map<String, ArrayList> tagList = new HashMap <> ();
    public static MainView mainView;
    public static RelativeLayout mainDrawerView;
    public static MainView mainViewLower;
    public static TitleBar titleBar;
    public static NavigationBar navigationBar;
    public static TextBorder borderLayout;
    public static boolean bNotes = true;
    public static LinearLayout drawerCustomHeadersLeft;
    public static LinearLayout drawerCustomFootersLeft;

    // Left drawer
    public ListView mDrawerListLeft;
    public DrawerLayout mDrawerLayout;

    // Right drawer
    public ListView mDrawerListRight;
    public boolean bOpenViewMenu = false;
    public int currentDrawer;

    public String displayedTutorial;
    public RelativeLayout mMainLayout;

    File fileRoot = null;
    @SuppressLint("StaticFieldLeak")
    public static BART BARTActivity; // static reference to the application activity
    public String rootFolderName;

    /**
     * Sets bNeedToFinishOnCreate before getFolders, and it stays set if getFolders returns true
     * and this method returns early. It is cleared only once past that point, and from then on
     * bDontCallFinishOnCreate is true.
     */
    public void finishOnCreate() {
        bNeedToFinishOnCreate = true;
        if (getFolders()) return;
        bNeedToFinishOnCreate = false;
        bDontCallFinishOnCreate = true;
        // The search order is EXTERNAL_STORAGE/rootFolderName, then
        // EXTERNAL_STORAGE/Android/data/<package>, then each secondary storage entry. With an
        // empty secStgeAryList, root stays at the Android/data path on primary storage.
        if (!root.exists()) {
            msg("Searching for existing installation of "+rootFolderName);

            debug(BART.class.getName(),"Searching Primary Storage "+System.getenv("EXTERNAL_STORAGE")+" for "+rootFolderName,Level.INFO);
            root = new File(System.getenv("EXTERNAL_STORAGE"), rootFolderName);
            if (!root.exists()) {
                root = new File(System.getenv("EXTERNAL_STORAGE"), "Android/data/"+getPackageName());
                if (!root.exists()) {
                    for (String sSecStge: secStgeAryList) {
                        debug(BART.class.getName(),"Searching Secondary Storage "+sSecStge+" for "+rootFolderName,Level.INFO);
                        root = new File(sSecStge, rootFolderName);
                        if (root.exists()) root = new File(sSecStge, "Android/data/"+BARTActivity.getPackageName());
                    }
                }
            }
        }
        SharedPreferences Prefs = getPreferences(MODE_PRIVATE);
        // Creation is attempted whenever the chosen root is missing or cannot be both read and
        // written, not only when it is absent.
        if (root == null || !root.exists() || !root.canRead() || !root.canWrite()) {
            debug(BART.class.getName(),"Creating "+rootFolderName+" folder",Level.INFO);
            // Up to SDK 19, root is the parent of the app's internal files folder. Later versions
            // use Android/data/<package> on external storage.
            if (Build.VERSION.SDK_INT <= 19) {
                fileRoot = BARTActivity.getFilesDir();
                root = fileRoot.getParentFile();
            }
            else {
                fileRoot = Environment.getExternalStorageDirectory();
                root = new File(fileRoot, "/Android/data/" + getPackageName());
            }
            try {
                // mkdir also returns false when the folder already exists, so this branch covers
                // both "already there" and "could not create".
                if (!root.mkdir()) {
                    if (!isExternalStorageAvailable()) {
                        debug(BART.class.getName(),"Failed to create " + root.getAbsolutePath() + " folder. External storage is not available.",Level.SEVERE);
                    }
                    if (isExternalStorageReadOnly()) {
                        debug(BART.class.getName(),"Failed to create " + root.getAbsolutePath() + " folder. External storage is read-only.",Level.SEVERE);
                    }
                    // getExternalFilesDir creates Android/data/<package>/files when it is missing,
                    // so on newer SDKs this probe can bring root into existence. The probe file
                    // and the empty files folder are then removed, and root is checked again
                    // below.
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
                    if (!root.exists()) {
                        if (!root.mkdir()) {
                            debug(BART.class.getName()+" finishOnCreate","***** Unable to create root folder",Level.SEVERE);
                            msg("***** Unable to create root folder");
                        } else {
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
            // Marks that the files are being rebuilt, because root had to be created rather than
            // found.
            mainView.rebuildingFiles = true;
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
        // audioFileRoot must already be non-null here. It falls back to root when its folder is
        // missing or not writable.
        if (!audioFileRoot.exists() || !audioFileRoot.canWrite()) {
            audioFileRoot = root;
        }
        FileOutputStream fos;
        try {
            if (!root.canRead()) {
                msg("Can't read root folder");
            }
            if (!root.canWrite()) {
                msg("Can't write root folder");
            }
            if (!root.exists()) msg("Root folder doesn't exist");
            // The log goes to <root>/<appName>Log.txt. If opening it fails, only an alert is shown
            // and debugStream keeps whatever it held before.
            fos = new FileOutputStream(root + "/" + appName + "Log.txt");
            debugStream = new PrintStream(fos);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(BART.class.getName()).log(Level.SEVERE, null, ex);
            alert("BARTAndroid Error", "Unable to create log file");

        } catch (Exception ex) {
            Logger.getLogger(BART.class.getName()).log(Level.SEVERE, null, ex);
            alert("BARTAndroid Error", "Unable to create log file");
        }
        // Options are read before bFirstRun, bNotes and the layout flags are tested below.
        ReadOptions();
        if (bFirstRun && bMoveDownloadsToPermanentStorageOnSDCard) {
            VersionFileManagement.getTreeUri(BARTActivity.rootFolderName,"finishOnCreate",null);
        }
        if (bNotes) Notes.ReadNotes();
        SetMainViewWithToolBars();
        MainView mainViewForNavigation;
        // Navigation icons follow the lower pane only when the screen is split and the lower pane
        // was touched last.
        if (bSplitLayout && !bLastTouchedMain) {
            mainViewForNavigation = BART.mainViewLower;
        } else {
            mainViewForNavigation = BART.mainView;
        }
        if (mainViewForNavigation != null && mainViewForNavigation.version != null) navigationBar.setIcons(mainViewForNavigation.version.bBook);

        // A missing History list is created empty and written once, so later code can rely on the
        // key being present.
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

        // In reduced-menu mode the third child of the drawer layout is removed, and
        // setVerseListDrawer is skipped below.
        if (BART.bReducedMenu) {
            mDrawerLayout.removeViewAt(2);
        }
        DrawerLayout.DrawerListener mDrawerToggle;
        mDrawerLayout.addDrawerListener(mDrawerToggle = new DrawerLayout.DrawerListener() {
            /** Called when a drawer is closed */
            public void onDrawerClosed(View view) {
                // currentDrawer is nonzero while the View menu is showing, so closing it restores
                // the main menu. When the main menu closes with bOpenViewMenu set, the View menu
                // is built and opened instead.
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
        // Header, footer and drawer contents are filled one second later on the main thread.
        // Exceptions there are only logged, leaving the drawers as they were.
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

        // Any change in system UI visibility rebuilds the main view with its tool bars, so the
        // layout follows full-screen changes.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int flags) {
                SetMainViewWithToolBars();
            }
        });
        askForUpdatesIfNeeded();
        Log.i("finishOnCreate","Done");
    }

    void askForUpdatesIfNeeded() {
        // Does nothing while any permission request or update is pending. In that case neither the
        // update check nor the tutorial runs from here.
        if (!(bAskingPermissionToReadFile || bAskingPermissionToWriteFile || bAskingPermissionForAllFiles || requestingUpdate)) { // do not call if any permission is pending
            // Thirty days in milliseconds: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000, which needs
            // long arithmetic.
            long askFrequency = 1000L * 60 * 60 * 24 * 30;
            boolean bUpdate = false;
            // With no versions installed, an update is always requested, and GetUpdates runs with
            // bJustUpdates false.
            if (versionName.length == 0) {
                bUpdate = true;
            } else {
                // lastUpdateDate must hold millisecond text, "" or "null". Long.parseLong throws
                // NumberFormatException on anything else, including null.
                if ("".equals(lastUpdateDate) || "null".equals(lastUpdateDate) || (Long.parseLong(lastUpdateDate) + askFrequency < System.currentTimeMillis())) {
                    bUpdate = true;
                }
            }
            if (bUpdate) {
                requestingUpdate = true;
                final GetUpdates getUpdates = new GetUpdates();
                getUpdates.bJustUpdates = versionName.length != 0;
                getUpdates.execute();
                // The timestamp is taken and saved when the request starts, not when it completes.
                lastUpdateDate = "" + System.currentTimeMillis();
                WriteOptions();
            }
            else {
                // The tutorial is considered only when no update request was started.
                displayTutorialIfFirstTime();
            }
        }
    }

    void displayTutorialIfFirstTime() {
        // Uses the same pending check as askForUpdatesIfNeeded, so the tutorial never opens over a
        // permission dialog or a running update.
        if (!(bAskingPermissionToReadFile || bAskingPermissionToWriteFile || bAskingPermissionForAllFiles || requestingUpdate)) { // do not call if any permission is pending
            SharedPreferences Prefs = getPreferences(MODE_PRIVATE);
            displayedTutorial = Prefs.getString("DisplayedTutorial", "");
            // The tutorial shows only once. The marker is written with commit, synchronously,
            // before the Tutorial activity starts.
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

    /**
     * An empty .nomedia file keeps the media scanner out of this folder. If the file already
     * exists, createNewFile just returns false and nothing is logged.
     */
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
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    public void setUpMainDrawer() {
        debug("setUpMainDrawer","setUpMainDrawer Enter",Level.INFO);
        // Reads mainView.version before the null check on mDrawerListLeft, so mainView and its
        // version must be set even when the list is not yet available.
        BART.bLastWasBook = BART.mainView.version.bBook;
        // Returns early while the drawer list has not been looked up.
        if (mDrawerListLeft == null) return;
        MainView mainView;
        if (BART.bSplitLayout && !BART.bLastTouchedMain) {
            mainView = BART.mainViewLower;
        } else {
            mainView = BART.mainView;
        }
        ArrayList <ObjectDrawerItem> drawerItem = new ArrayList<> ();
        // Without a verse file, only the general items from Settings onward are listed, plus
        // Glossary when it applies.
        if (mainView.version.verseFile != null) {
            if (mainView.version.bHasSplashScreen) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_details, mainView.version.bBook?"About Book":"About Version"));
            if (!mainView.version.bBook && !BART.bReducedMenu) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_reference, "Go to Reference"));
            if (!BART.bNoSearch)  drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_search, "Search"));
            if (!BART.bReducedMenu) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_verse_list,BART.bBookApp?"Reference List":"Verse List"));
            drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_outline_nav, "Outline Navigation"));
            if (!mainView.version.bBook && !BART.bReducedMenu) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_reading, "Daily Reading"));
            if (!BART.bReducedMenu) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_bookmark, "Go to Bookmark"));
            drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_view,"View"));
        }
        if (!BART.bReducedMenu && BART.bGlossaryInMenu && mainView.version.glossary.hasGlossary()) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_glossary,"Glossary"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_settings, "Settings"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_updates, BART.bBookApp? "Download New Books": "Download New Translations"));
        if (BlueToothAvailable) drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_bluetooth, "Bluetooth Transfer"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_help, "Help"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_tutorial, "Tutorial"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_exit, "Exit"));

        // set up the navigation customHeader (part of the drawer)
        drawerCustomHeadersLeft.removeAllViews();
        drawerCustomFootersLeft.removeAllViews();
        DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this, R.layout.listview_item_row_icon, drawerItem.toArray(new ObjectDrawerItem[drawerItem.size()]));
        mDrawerListLeft.setAdapter(adapter);
        mDrawerListLeft.setOnItemClickListener(new DrawerItemClickListenerLeft());
        // 0 marks the main menu as the one showing. onDrawerClosed relies on this.
        BART.this.currentDrawer = 0;
        debug("setUpMainDrawer","setUpMainDrawer Exit",Level.INFO);
    }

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
        // mainViewLower is read only when the layout is split.
        boolean bShowPlayer = mainView.version.bVersionHasAudio || (BART.bSplitLayout && BART.mainViewLower.version.bVersionHasAudio);
        if (bShowPlayer) drawerItem.add(new ObjectDrawerItem(0,"Player Bar"));
        drawerItem.add(new ObjectDrawerItem(0,"Split Screen"));
        drawerItem.add(new ObjectDrawerItem(0, "Paragraph Mode"));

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
        // Checked indices must follow the same conditions, in the same order, as the items added
        // above. For example, with a player and a border but no gloss: 0 Full Screen, 1 Navigation
        // Bar, 2 Player Bar, 3 Split Screen, 4 Paragraph Mode, 5 Border, 6 Introductions.
        int nextItem = 2;
        if (bShowPlayer) {
            adapter.SetChecked(nextItem++, BART.bDisplayPlayer);
        }
        InterDisplay interDisplay = InterDisplay.getInterDisplay(mainView.version.version);
        adapter.SetChecked(nextItem++, BART.bSplitLayout);
        adapter.SetChecked(nextItem++, interDisplay.bDisplayParagraphs);
        if (borderFile.exists()) adapter.SetChecked(nextItem++, interDisplay.bDisplayBorder);
        adapter.SetChecked(nextItem++, interDisplay.bDisplayIntroductions);
        if (mainView.version.bHasGloss) {
            if (mainView.version.bFullParsing) adapter.SetChecked(nextItem++, interDisplay.bDisplayInterlinear);
            // Without full parsing, the single Gloss entry reflects bDisplayInterlinear, matching
            // the reduced interlinear it stands for.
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
        drawerCustomHeadersLeft.addView(chHeader);
        mDrawerListLeft.setAdapter(adapter);
        mDrawerListLeft.setOnItemClickListener(new DrawerViewItemClickListener());
        // 3 is Gravity.LEFT, the left drawer.
        mDrawerLayout.openDrawer(3);
        // A nonzero value makes onDrawerClosed rebuild the main menu when this drawer closes.
        currentDrawer = 1;
        Log.i("setViewMenu","setViewMenu Exit");
    }

    private class DrawerViewItemClickListener
            implements ListView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            clickViewMenuItem(position);
        }
    }

}
