package lksd.BART;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

//-----------------------------------------------------------------------------------------------
public class BART extends Activity {
  public static boolean bDebugInfo = true;
  public static boolean bDebugLog = true;
  public static boolean bBackToPreviousPosition = true;
  public static boolean bLongBackToHistoryList = false;

  public static boolean bAskingPermissionForAllFiles = false;
  public static boolean bAskingPermissionToReadFile;
  public static boolean bAskingPermissionToWriteFile;

  public static String appName;
  public static File root;
  public static MainView mainView;        //top screen
  public static MainView mainViewLower;   //bottom screen
  public static String lastUpdateDate;

  public static boolean bUsingVersionFileManagement;
  public static boolean bMoveDownloadsToPermanentStorageOnSDCard;//move newly downloaded files to permanent storage

  public static float ShareImageTextScaleFactor = 1.0f;
  public static float ShareImageLineHeightScaleFactor = 0.5f;

  public static int ShareImageTextColor = Color.BLACK;
  public static boolean ShareImageTextShadow = false;
  public static int ShareImageTextShadowColor = Color.BLACK;
  public static boolean ShareImageTextCentered = false;
  public static int ShareImageTextLeftMargin = 0;
  public static int ShareImageTextRightMargin = 0;
  public static int ShareImageTextVerticalOfst = 0;

  public static float ShareImageRefScaleFactor = 1.f;
  public static int ShareImageRefTextColor = Color.BLACK;
  public static boolean ShareImageRefShadow = false;
  public static int ShareImageRefShadowColor = Color.BLACK;
  public static int ShareImageRefXPosn = -1;
  public static int ShareImageRefYPosn = -1;

  public static boolean bShareImageUseBorder = true;
  public static int ShareImageBkgdColor = Color.BLACK;
  public static int ShareImageTargetWidth = 1024;

  public static String ShareImageBkgdImagePath = "";

  public static boolean bDisplayEnglishBookNames = false;
  public static boolean bFixedVerseListHeights = true;

  public static boolean bPlayOne = false;
  public static boolean bSyncVerse = true;
  public static boolean bKeepPlayingInBackground = false;
  public static boolean bKeepAwakeWhilePlaying = false;
  public static String playerHighlightMode = "verse";

  /**
   * Keyed by version label; each entry becomes one "Show" line in the options file.
   */
  public static Map<String, InterDisplay> interDisplayMap = new HashMap<String, InterDisplay>();
  public static boolean bFullScreen = false;
  public static boolean bAllVersions = false;
  public static boolean bAltAudio = true;
  public static boolean bDisplayNavigation = false;
  public static boolean bDisplayPlayer = false;
  public static boolean bSettingPositions = false;
  public static boolean bEnableSettingPositionsSetting = false;
  public static boolean bJustifyText = false;
  public static String additionalVersions = "";
  public static boolean bEditingText = false;
  public static boolean bPlayTwoWindowsAlternating = true;
  public static boolean bPlayNextChapterAutomatically = true;
  public static boolean BlueToothAvailable = true;
  public static float verseListScaleFactor = 1.f;
  public static int flingVersionChangeSpeed = 500;
  /**
   * Keyed by font face and saved as alternating name,factor pairs on the ScaleFactors line.
   */
  public static Map<String, Float> mScaleFactorArray = new HashMap<String, Float>();

  /**
   * These three parallel arrays share an index, one slot per bookmark, and WriteOptions assumes
   * each has exactly ten slots.
   */
  public static String[] bookmarkBook = new String[10];
  public static int[] bookmarkChap = new int[10];
  public static int[] bookmarkVerse = new int[10];

  /**
   * An empty array writes "VersionNames=" with nothing after it.
   */
  public static String[] versionName = new String[0];
  public static boolean bSplitLayout = true;

  public static int splitterSize = 8;
  public static int playerSpeed = 3;
  public static float splitPercent = 0.5f;

  public static Map<String, String> currRefArray = new HashMap<String, String>();
  public static String lastSearchArg = "";
  public static boolean bIgnoreDiacritics = true;
  /**
   * Keys are the word numbers parsed from the SearchWordList line of the .list file.
   */
  public static Map<Integer, Boolean> wordHiliteMap = new HashMap<Integer, Boolean>();
  public static int searchNbrWordsInPhrase = 1;
  /**
   * Each value holds the entry strings of one tag, read from the .list file.
   */
  public static Map<String, ArrayList> tagList = new HashMap<String, ArrayList>();
  public static String currentList = "";
  public static String lastSearchVersion = "";
  public static String searchRange = "All";


  //------------------------------------------------------------------------------------------------

  public static void WriteOptions() {
    // Skips saving entirely while any file-permission request is pending, so nothing is written
    // until permission has been answered. Otherwise every setting is written as one "Key=value"
    // line.
    if( bAskingPermissionToReadFile || bAskingPermissionToWriteFile || bAskingPermissionForAllFiles ) return;
    long startTime = System.currentTimeMillis();
    // An empty version is only logged; the file is still written with an empty Version value.
    if( mainView.version.version.equals("") ){
      debug( BART.class.getName()+" WriteOptions", "No versions available", Level.INFO );
    }
    if( bDebugInfo ) debug( BART.class.getName()+" WriteOptions",mainView.version.version+" "+mainView.curBookStr+" "+mainView.curChap+":"+mainView.curVerse, Level.INFO );
    try {
      // Writes to a temporary ".opt.new" file first; any leftover from an earlier attempt is
      // removed before writing.
      File optionFile = new File(root, appName + ".opt.new");//new options file
      if( optionFile.exists() ) {
        optionFile.delete();
      }
      FileWriter optionFileWriter = new FileWriter(optionFile);

      // write file
      optionFileWriter.append("VersionNames=");
      for (int i = 0; i < versionName.length; i++) {
        if (i > 0) optionFileWriter.append(",");
        optionFileWriter.append(versionName[i]);
      }
      optionFileWriter.append("\n");
      optionFileWriter.append("Version=").append(mainView.version.version).append("\n");
      optionFileWriter.append("VersionLower=").append(mainViewLower.version.version).append("\n");
      optionFileWriter.append("CurrentVerse=").append(mainView.curBookStr).append(" ").append(String.valueOf(mainView.curChap)).append(":").append(String.valueOf(mainView.curVerse)).append("\n");

      String ref = "";
      // Flattens the map into alternating key,value pairs, e.g. {K1→V1, K2→V2} gives
      // "K1,V1,K2,V2". Pair order follows HashMap iteration, not insertion order.
      for (String rv : currRefArray.keySet()) {
        ref += (!"".equals(ref) ? "," : "") + rv + "," + currRefArray.get(rv);
      }
      optionFileWriter.append("CurrentRef=").append(ref).append("\n");
      if (!"".equals(additionalVersions)) {
        optionFileWriter.append("AdditionalVersions=").append(additionalVersions).append("\n");
      }
      for (String vlabel : interDisplayMap.keySet()) {
        InterDisplay iDisp = interDisplayMap.get(vlabel);
        ref = "";
        // Each enabled flag adds a leading space, so the line reads "Show <label> border intro".
        // With no flags set it is just "Show <label>".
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
      
      // DebugLog is written only when true, so a false value never appears in the file.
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
      // SetPositions is written only when the setting is enabled.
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
      // PlayerSpeed is written only on API 23 (Android M) and later; on older devices the key is
      // absent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) optionFileWriter.append("PlayerSpeed=" + playerSpeed + "\n");
      optionFileWriter.append("FlingVersionChangeSpeed=").append(String.valueOf(flingVersionChangeSpeed)).append("\n");
      optionFileWriter.append("WindowSplitterSize=").append(String.valueOf(splitterSize)).append("\n");
      optionFileWriter.append("FullScreen=").append(String.valueOf(bFullScreen)).append("\n");
      optionFileWriter.append("BluetoothAvailable=").append(String.valueOf(BlueToothAvailable)).append("\n");
      optionFileWriter.append("SplitLayout=").append(String.valueOf(bSplitLayout)).append("\n");
      optionFileWriter.append("SplitPercent=").append(String.valueOf(splitPercent)).append("\n");
      // Nineteen comma-separated fields in a fixed order, with the background image path last. Any
      // reader must split them in this same order.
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
      // AllVersions is written only when true.
      if (bAllVersions) {
        optionFileWriter.append("AllVersions=").append(String.valueOf(bAllVersions)).append("\n");
      }

      // Always writes exactly ten bookmarks, labelled Bookmark1 to Bookmark10 from indexes 0 to 9.
      // An unset slot has a null book and zero chapter and verse, which Writer.append writes as
      // "null 0:0".
      for (int i = 0; i < 10; i++) {
        optionFileWriter.append("Bookmark").append(String.valueOf(i + 1)).append("=").append(bookmarkBook[i]).append(" ").append(String.valueOf(bookmarkChap[i])).append(":").append(String.valueOf(bookmarkVerse[i])).append("\n");
      }
      optionFileWriter.append("CurrentList=").append(currentList).append("\n");
      // These timing marks remain, but neither the tag lists nor the highlighted words are written
      // to this file.
      if (bDebugInfo)
        debug(BART.class.getName() + " WriteOptions", "b4 taglists " + String.valueOf(System.currentTimeMillis() - startTime), Level.INFO);
      if (bDebugInfo)
        debug(BART.class.getName() + " WriteOptions", "b4 wordHiliteMap " + String.valueOf(System.currentTimeMillis() - startTime), Level.INFO);
      optionFileWriter.append("SearchNbrWordsInPhrase=").append(String.valueOf(searchNbrWordsInPhrase)).append("\n");
      optionFileWriter.append("LastSearchVersion=").append(lastSearchVersion).append("\n");
      // Both storage keys are written together and only while version file management is on.
      if(bUsingVersionFileManagement) {
        optionFileWriter.append("WriteToPermanentStorageOnSDCard=").append(String.valueOf(bUsingVersionFileManagement)).append("\n");
        optionFileWriter.append("MoveDownloadsToPermanentStorageOnSDCard=").append(String.valueOf(bMoveDownloadsToPermanentStorageOnSDCard)).append("\n");
      }

      /* end file */
      optionFileWriter.flush();
      optionFileWriter.close();
      // Replaces the old options file only after the new file has been fully written and closed. A
      // failure during writing therefore leaves the previous .opt untouched and only a stray
      // .opt.new behind.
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

  /**
   * Loads tag lists and highlighted search words from the separate ".list" file.
   */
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
            // 8 is the length of "TagList ". The tag name comes before the first '=', e.g.
            // "TagList Fav=Gen 1:1,Jn 3:16" gives tag "Fav" with two entries.
            String[] listEntry = line.substring(8).split("=");
            // "TagList =" splits to an empty array, because trailing empty strings are dropped,
            // and is skipped.
            if (listEntry.length < 1) continue;
            String tagName = listEntry[0];
            if( tagName != null && !"".equals(tagName)) {
              ArrayList<String> taglist = new ArrayList<String>();
              // A tag with no '=' part is still stored, with an empty list.
              if (listEntry.length > 1) taglist.addAll(Arrays.asList(listEntry[1].split(",")));
              tagList.put(tagName, taglist);
            }
          } else if (line.startsWith("SearchWordList=")) {
            // 15 is the length of "SearchWordList=". Only all-digit tokens are kept, so negative
            // or non-numeric entries are dropped.
            for (String sword : line.substring(15).split(",")) {
              if (!"".equals(sword) && sword.matches("^[0-9][0-9]*$")){
                wordHiliteMap.put(Integer.parseInt(sword), true);
              }
            }
          } else {
            // Unknown lines are logged and ignored; blank lines are skipped silently.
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
}
