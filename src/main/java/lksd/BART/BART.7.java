package lksd.BART;

import android.app.Activity;
import android.graphics.Color;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * An Activity whose static fields hold the app-wide settings shared by the views. ReadOptions
 * fills them from the options file.
 */
public class BART extends Activity {

    public static boolean bDebugInfo=true;
    public static File root;
    public static boolean bBackToPreviousPosition = true;
    public static float ShareImageTextScaleFactor = 1, ShareImageLineHeightScaleFactor = 0.5f;
    public static int ShareImageTextColor = Color.BLACK;
    public static boolean ShareImageTextShadow = false;
    public static int ShareImageTextShadowColor = Color.BLACK;
    public static boolean ShareImageTextCentered = false;
    public static int ShareImageTextLeftMargin = 0, ShareImageTextRightMargin = 0;
    public static int ShareImageTextVerticalOfst = 0;
    public static float ShareImageRefScaleFactor = 1;
    public static int ShareImageRefTextColor = Color.BLACK;
    public static boolean ShareImageRefShadow = false;
    public static int ShareImageRefShadowColor = Color.BLACK;
    public static int ShareImageRefXPosn = -1, ShareImageRefYPosn= -1;
    public static boolean bShareImageUseBorder = true;
    public static int ShareImageBkgdColor = Color.BLACK;
    public static int ShareImageTargetWidth = 1024;
    public static String ShareImageBkgdImagePath = "";
    public static boolean bBookApp, bLongBackToHistoryList = false, bPlayNextChapterAutomatically = true, BlueToothAvailable = true;
    public static boolean bDisplayEnglishBookNames = false, bFixedVerseListHeights = true;
    public static float verseListScaleFactor = 1;
    public static float mDisplayDensity=1;
    public static MainView mainView, mainViewLower;


    public static RelativeLayout mainDrawerView;
    public static NavigationBar navigationBar;
    public static String appName, lastUpdateDate;
    public static PlayerBar playerBar;
    public static boolean bPlayOne = false, bSyncVerse = true, bKeepPlayingInBackground = false, bKeepAwakeWhilePlaying = false;
    public static String playerHighlightMode = "verse";

    /**
     * Display flags per version code, filled from "Show" lines.
     */
    public static Map<String,InterDisplay> interDisplayMap = new HashMap<>();
    public static boolean bFullScreen = false, bAllVersions = false;
    public static boolean bAltAudio = true, bPlayTwoWindowsAlternating = true;
    public static boolean bMoveDownloadsToPermanentStorageOnSDCard = false;
    public static boolean bUsingVersionFileManagement;

    public static boolean bDisplayNavigation = false, bDisplayPlayer = false;
    public static boolean bSettingPositions = false, bEnableSettingPositionsSetting = false;
    public static boolean bJustifyText = false;
    public static String additionalVersions = "";
    public static boolean bDebugLog = true;
    public static boolean bEditingText = false;
    public static int flingVersionChangeSpeed = 500;
    public static Map<String,Float> mScaleFactorArray = new HashMap<>();
    /**
     * Ten bookmark slots, filled from the lines Bookmark1 to Bookmark10.
     */
    public static String[] bookmarkBook= new String[10];
    public static int[] bookmarkChap = new int[10], bookmarkVerse = new int[10];
    public static String[] versionName = new String[]{};
    public static boolean bSplitLayout = true;
    public static int splitterSize = 8;
    public static int playerSpeed = 3;
    public static float splitPercent = 0.5f;
    public static Map<String,String> currRefArray = new HashMap<>();
    public static String lastSearchArg = "";
    public static boolean bIgnoreDiacritics = true;
    public static Map<Integer,Boolean> wordHiliteMap = new HashMap<>();
    public static int searchNbrWordsInPhrase = 1;
    public static Map<String,ArrayList> tagList = new HashMap<>();
    public static String currentList = "";
    public static String lastSearchVersion = "";
    public static String searchRange = "All";
    public boolean appCrashed;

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
        bDisplayPlayer = Strings.getString("DisplayPlayerBar").equals("true");
        bDisplayNavigation = true;
        bSettingPositions = false;
        bJustifyText = false;
        // Apps whose name starts with "BART" default to Plain and all others to Greens. A
        // colorTheme line overrides this.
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
        // The default text scale follows screen density: density 2 gives 3.0, which verse lists
        // also start with.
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

        // Ten slots, matching the bookmark arrays' size. All start at chapter 1 verse 1 of the
        // default book.
        for (int I=0; I<10; I++) {
            bookmarkBook[I] = bBookApp ? "" : "Mat";
            bookmarkChap[I] = 1;
            bookmarkVerse[I] = 1;
        }
        lastUpdateDate = "";
        String optionsFilename=appName + ".opt";

        debug(BART.class.getName()+" ReadOptions", "ReadOptions", Level.INFO);

        // Read option settings
        boolean bVerseListsRead=false;  // verse lists found in the options file
        // Options live in root as "<appName>.opt", one key=value line per setting.
        File file = new File(root, optionsFilename);
        if (file.exists()) {
            String leader;
            try {
                InputStream inputStream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith(leader="VersionNames=")) {
                        // A comma-separated list of version names, checked by verifyVersions right
                        // after it is read.
                        versionName = line.substring(13).split(",");
                        verifyVersions();

                    } else if (line.startsWith(leader="Version=")) {
                        // Cleared when no VersionNames line has been read yet. VersionNames must
                        // therefore come before Version and VersionLower in the options file, or
                        // the saved versions are dropped.
                        mainView.version.version = line.substring(8);
                        if (versionName == null || versionName.length == 0)
                            mainView.version.version = "";

                    } else if (line.startsWith(leader="VersionLower=")) {
                        // Same rule as Version=: it depends on VersionNames appearing earlier in
                        // the file.
                        mainViewLower.version.version = line.substring(13);
                        if (versionName == null || versionName.length == 0)
                            mainViewLower.version.version = "";

                    } else if (line.startsWith(leader="AdditionalVersions=")) {
                        additionalVersions = line.substring(19);

                    } else if (line.startsWith(leader="CurrentVerse=")) {
                        try {
                            String currentVerse = line.substring(13);
                            // The value is a three-letter book, one separator character, then
                            // chapter:verse. "Mat 5:3" gives book Mat, chapter 5, verse 3. A value
                            // of three characters or fewer, or one that fails to parse, falls back
                            // to chapter 1 verse 1 of the default book.
                            if (currentVerse.length() > 3) {
                                mainView.curBookStr = currentVerse.substring(0, 3);
                                int I = currentVerse.indexOf(":");
                                if (I >= 0) {
                                    mainView.curChap = Integer.parseInt(currentVerse.substring(4, I));
                                    mainView.curVerse = Integer.parseInt(currentVerse.substring(I + 1));
                                } else {
                                    // Without a colon the book is kept, but chapter and verse
                                    // restart at 1.
                                    mainView.curChap = 1;
                                    mainView.curVerse = 1;
                                }
                            } else {
                                // In the book app the version name serves as the default book.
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
                        currRefArray.clear();
                        if (!"".equals(line.substring(leader.length())))
                        {
                            // The value is key,value pairs: "a,b,c,d" maps a to b and c to d. An
                            // empty value only clears the map.
                            String[] vals=line.substring(leader.length(),line.length()).split(",");

                            for (int I=0; I<vals.length; I+=2)
                                currRefArray.put(vals[I],vals[I+1]);
                        }
                    } else if (line.startsWith(leader="SplitLayout=")) {
                        // Any value beginning with "true" turns the flag on; anything else,
                        // including an empty value, turns it off. The flag options below follow
                        // the same pattern.
                        bSplitLayout = line.startsWith("true",leader.length());

                    } else if (line.startsWith(leader="SplitPercent=")) {
                        splitPercent = Float.valueOf(line.substring(leader.length()));

                    } else if (line.startsWith(leader="AllVersions=")) {
                        // Compares exactly the four characters after the "=".
                        bAllVersions = line.substring(leader.length(),leader.length()+4).equals("true");

                    } else if (line.startsWith(leader="Show ")) {
                        // A three-character version code, one separator, then space-separated
                        // flags. "Show ABC inter gloss" turns on interlinear and gloss for ABC.
                        // Unknown words are skipped, and flags not named keep the values
                        // InterDisplay(false) gives them.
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
                        // Replaces any earlier entry for the same version, so the last Show line
                        // for it wins.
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
                        mainView.mScaleFactor=Float.parseFloat(line.substring(leader.length()));

                    } else if (line.startsWith(leader="ScaleFactors=")) {
                        // Cleared first, so this line replaces earlier scale factors rather than
                        // adding to them.
                        mScaleFactorArray.clear();
                        if (!"".equals(line.substring(leader.length()))) {
                            String[] vals = line.substring(leader.length()).split(",");
                            // Name,value pairs: "A,1.5,B,2" maps A to 1.5 and B to 2.0.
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
                        // Any SetPositions line, whatever its value, makes the setting available.
                        // A true value also builds a PlayerBar from mainDrawerView's context, so
                        // mainDrawerView must already exist.
                        bEnableSettingPositionsSetting = true;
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
                        playerSpeed = Integer.parseInt(line.substring(leader.length()));
                        // The speed is always stored; the seek bar is updated only when the player
                        // bar and its seek bar exist.
                        if (playerBar!=null && PlayerBar.seekBarPlaySpeed!=null)
                            PlayerBar.seekBarPlaySpeed.setProgress(playerSpeed);

                    } else if (line.startsWith(leader="FlingVersionChangeSpeed=")) {
                        flingVersionChangeSpeed = Integer.parseInt(line.substring(leader.length()));

                    } else if (line.startsWith(leader="WindowSplitterSize=")) {
                        splitterSize=Integer.parseInt(line.substring(leader.length()));

                    } else if (line.startsWith(leader="FullScreen=")) {
                        bFullScreen = line.startsWith("true", leader.length());

                    } else if (line.startsWith(leader="BluetoothAvailable=")) {
                        // Unlike most flags this checks the end of the line, so any value ending
                        // in "true" counts.
                        BlueToothAvailable = line.endsWith("true");

                    } else if (line.startsWith(leader="LastUpdate=")) {
                        lastUpdateDate = line.substring(leader.length());

                    } else if (line.startsWith(leader="ShareImage=")) {
                        // Nineteen comma-separated fields in fixed order: text scale, line height
                        // scale, text color, shadow, shadow color, centered, left margin, right
                        // margin, vertical offset, reference scale, reference color, reference
                        // shadow, its color, reference x, reference y, border, background color,
                        // target width and background image path. Fields past the nineteenth are
                        // ignored.
                        String[] params = line.substring(leader.length()).trim().split(",");
                        try {
                            // With fewer than 19 fields all share settings stay unchanged. A field
                            // that fails to parse stops the assignments there: earlier fields keep
                            // the new values, later ones keep their defaults.
                            if (params.length >= 19) {
                                ShareImageTextScaleFactor = Float.parseFloat(params[0]);
                                ShareImageLineHeightScaleFactor = Float.parseFloat(params[1]);
                                // Colors are read as signed ints, the form Color constants use, so
                                // Color.BLACK is stored as a negative number.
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
                        // The format is "Bookmark<n>=<book> <chapter>:<verse>", with n counted
                        // from 1. "Bookmark2=Mat 5:3" fills slot 1 with Mat, 5, 3.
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
                        // The format is "TagList <name>=<item>,<item>". A name with no "=" part
                        // gets an empty list. An empty name is skipped but still counts as verse
                        // lists read.
                        String[] thisList=line.substring("TagList ".length()).split("=");
                        String listName="";
                        if (thisList.length>=1) {
                            listName = thisList[0];
                            if (listName != null && !"".equals(listName)) {
                                ArrayList<String> newList = new ArrayList<>();
                                if (thisList.length>1)
                                    newList.addAll(Arrays.asList(thisList[1].split(",")));
                                tagList.put(listName, newList);
                                // Each list is written out as soon as it is read.
                                writeVerseList(listName);
                            }
                        }
                        bVerseListsRead = true;
                    } else if (line.startsWith(leader="SearchWordList=")) {
                        // Keeps only entries made of digits, and each one marks that word number
                        // as highlighted. "3,x,12" marks 3 and 12.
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
                        // The theme is applied at once, replacing the default chosen from the app
                        // name.
                        Theme.colorTheme = line.substring(leader.length());
                        Theme.setColorTheme(Theme.colorTheme);

                    } else if (line.startsWith(leader="WriteToPermanentStorageOnSDCard=")) {
                        // Checks the end of the line, like BluetoothAvailable. This key sets
                        // bUsingVersionFileManagement.
                        bUsingVersionFileManagement = line.endsWith("true");

                    } else if (line.startsWith(leader="MoveDownloadsToPermanentStorageOnSDCard=")) {
                            bMoveDownloadsToPermanentStorageOnSDCard=line.endsWith("true");

                    } else
                        debug(BART.class.getName()+" ReadOptions", "Unknown option "+line, Level.SEVERE);
                }
                inputStream.close();
                // After a crash the saved position and version are not reused. The view restarts
                // at the beginning and switches to a different version where one exists.
                // WriteOptions then saves that choice, so the next start does not reopen the same
                // state.
                if (appCrashed) {
                    CrashReport.doCrashReport();
                    mainView.curBookStr = bBookApp ? mainView.version.version : "Mat";
                    mainView.curChap = 1;
                    mainView.curVerse = 1; // Default to beginning
                    verifyVersions();

                    if (versionName.length > 0) {
                        // Picks the second listed version when the saved one is the first,
                        // otherwise the first. With names A,B: saved A gives B and saved B gives
                        // A. With only A the result is A.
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
                    // The book is taken from the newly set version; a version without a book list
                    // leaves it empty.
                    if (mainView.version.book != null)
                        mainView.curBookStr = mainView.version.book[0];
                    else
                        mainView.curBookStr="";
                    WriteOptions();
                } else {
                    // Icons are refreshed only when setVersion reports success.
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
            // On first start, with no options file, logging is turned off and the update time is
            // set to now in milliseconds. The defaults are then written out so the file exists
            // next time.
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
        // Verse lists come from the options file when any TagList or SearchWordList line was
        // present. Only otherwise are they loaded separately.
        if (!bVerseListsRead)
            readVerseLists();
        // A missing verse file for the current version marks the view as needing its files
        // rebuilt.
        if (mainView.version.verseFile == null) {
            mainView.rebuildingFiles = true;};
    }
}
