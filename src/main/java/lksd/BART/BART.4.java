package lksd.BART;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import com.canhub.cropper.CropImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BART extends Activity {
    public static BART BARTActivity;
    public static String appName;
    public static boolean bDontCallFinishOnCreate;
    public static boolean bMoveDownloadsToPermanentStorageOnSDCard;
    public static TextBorder borderLayout;
    public static TextBorder borderLayoutLower;
    public static MainView mainView;
    public static MainView mainViewLower;
    public static LinearLayout mainViewWithNavigation; // parent LinearLayout for titleBar, borderLayout
    public static NavigationBar navigationBar;
    public static PlayerBar playerBar;
    public static boolean requestingUpdate;
    public static File root;
    public static SplitPaneLayout splitLayout;
    public static LinearLayout splitLayoutContainer;
    public static TitleBar titleBar;
    public static int viewHeight;
    public static int viewWidth;
    public static ArrayList<String> secStgeAryList = new ArrayList<>();
    public static boolean bAskingPermissionForAllFiles = false;
    public static boolean bFullScreen = false;
    public static boolean bDisplayNavigation = false;
    public static boolean bDisplayPlayer = false;
    public static boolean bPlayerBarIsBeingDisplayed = false;
    public static float mDisplayDensity = 1;
    public static String[] versionName = new String[0];
    public static boolean bSplitLayout = true;
    public static boolean bLastTouchedMain = true;
    public static int splitterSize = 8;
    public static float splitPercent = (float) 0.5;
    public static Map<Integer,Boolean> wordHiliteMap = new HashMap<>();
    public static Map<String,ArrayList> tagList = new HashMap<String,ArrayList>();
    public static String currentList = "";
    /**
     * A three-character book, then chapter:verse, then optional "-N" ranges. With repeated ranges
     * group 4 keeps only the last one, so "Abc 3:4-9" gives Abc, 3, 4 and "-9".
     */
    public static Pattern refPattern = Pattern.compile("^(...) ([0-9][0-9]*):([0-9][0-9]*)(-[0-9][0-9]*)*$");
    public String rootFolderName;
    public View currView = null;

    void copyList(String newList) {
        debug("Copying list " + currentList + " to " + newList);
        // Elements are copied into a new list so the two lists do not share storage. A list
        // already named newList is replaced.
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
        builder.setPositiveButton("YES", (dialogInterface, which) -> {
            if ("History".equals(currentList)) {
                ArrayList list = tagList.get("History");
                list.clear();
                writeVerseList(currentList);
            } else {
                debug("Removing list " + currentList);
                tagList.remove(currentList);
                // Deleting the Search list also drops its word highlighting.
                if ("Search".equals(currentList)) {
                    if (wordHiliteMap != null && wordHiliteMap.size() > 0) {
                        wordHiliteMap.clear();
                    }
                }
                writeVerseList(currentList);
                // The new current list is the first key the HashMap iterates, which has no fixed
                // order.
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
        // AlertDialog buttons exist only once the dialog is shown, so this must come after show().
        setDialogButtonLayout(dialog);
    }

    public static void setDialogButtonLayout(AlertDialog alert) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Full width plus weight stretches the button bar across the dialog, with the buttons
        // pushed to the right.
        params.weight = 1.0F;
        params.gravity = Gravity.RIGHT;
        ((LinearLayout) alert.getButton(AlertDialog.BUTTON_POSITIVE).getParent()).setLayoutParams(params);
    }

    void sortList() {
        debug("Sorting list " + currentList);
        ArrayList<String> list = tagList.get(currentList);
        // Entries are ordered by book index, then chapter, then verse. A reference that does not
        // match refPattern compares equal to anything.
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
            // If either book name has no index (negative), books are not compared and the order
            // falls to chapter and verse.
            if (bookInx1 >= 0 && bookInx2 >= 0 && bookInx1 != bookInx2) {
                return Integer.compare(bookInx1, bookInx2);
            }
            if (chapter1 != chapter2) {
                return Integer.compare(chapter1, chapter2);
            }
            return Integer.compare(verse1, verse2);
        });
        tagList.put(currentList, list);
        writeVerseList(currentList);
        msg(currentList + " list sorted. " + list.size() + " entries");
    }

    void createHighlightVerseList() {
        ArrayList list = new ArrayList<>();
        // The list replaces any earlier "Highlights" list and is filled in place. Whatever was
        // added before a read error is still what gets saved.
        tagList.put("Highlights", list);
        writeVerseList("Highlights");
        MainView view = bLastTouchedMain ? mainView : mainViewLower;
        // The Highlighter file is looked for in root first, then in the version's own folder. If
        // neither exists, an empty list is saved and selected.
        File highlightFile = new File(root, view.version.version + "Highlighter");
        if (!highlightFile.exists()) {
            highlightFile = new File(view.version.versionRoot, view.version.version + "Highlighter");
        }
        if (highlightFile.exists()) {
            try {
                // ISO-8859-1 maps every byte to the char of the same value, so read() on these
                // readers returns raw bytes 0 to 255, or -1 at end.
                BufferedReader highlightReader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(highlightFile), "ISO-8859-1"));
                BufferedReader verseReader = new BufferedReader(new InputStreamReader(new FileInputStream(
                        new File(view.version.versionRoot, view.version.version + "Verse")), "ISO-8859-1"));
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
                    // This is the start word of the following record, so the current verse covers
                    // words verseStartWord to nextVerseStartWord - 1.
                    int nextVerseStartWord = readInt(verseReader);
                    long wordIndex = 0L;
                    int previousHighlight = 0;
                    while (true) {
                        // The highlight file holds one value per word, in word order. The verse is
                        // looked up only where the value changes, and the -1 at end of file counts
                        // as a change.
                        int highlight = highlightReader.read();
                        if (highlight != previousHighlight) {
                            debug("createHighlightVerseList: finding verse containing word " + wordIndex);
                            // Verse records are only read forward, so words must be visited in
                            // increasing order. With verses starting at words 0, 25 and 40, word
                            // 30 lands in the second.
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
                                // A negative start word means the verse file has ended. The
                                // entries gathered so far are saved and the list is selected.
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
                            // Book numbers in the file start at 1. A version holding a single book
                            // always uses its first name.
                            String ref = view.version.book[view.version.bBook ? 0 : book - 1] + " " + chapter + ":" + verse;
                            debug("createHighlightVerseList: change in highlight at word "
                                    + (wordIndex - verseStartWord + 1L) + " of " + ref + " now " + highlight);
                            // Any positive value adds the verse, and a change back to 0 adds
                            // nothing. contains() keeps a verse with several highlighted runs from
                            // being listed twice.
                            if (highlight > 0) {
                                debug("createHighlightVerseList: adding verse " + ref);
                                if (!list.contains(ref)) {
                                    list.add(ref);
                                }
                            }
                            // The -1 at end of the highlight file ends the scan. The list is then
                            // saved and selected below.
                            if (highlight < 0) {
                                highlightReader.close();
                                verseReader.close();
                                break;
                            }
                            previousHighlight = highlight;
                        }
                        wordIndex++;
                    }
                } catch (IOException e) {
                    debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
                }
            } catch (UnsupportedEncodingException e) {
                debug("createHighlightVerseList", "Error: UnsupportedEncodingException - " + e, Level.SEVERE);
            } catch (FileNotFoundException e) {
                debug("createHighlightVerseList", "Error: FileNotFoundException - " + e, Level.SEVERE);
            }
        }
        writeVerseList("Highlights");
        msg("Hightlight verse list created. " + list.size() + " entries");
        currentList = "Highlights";
        titleBar.setListSelection();
    }

    // Reads a big-endian 32 bit value
    int readInt(BufferedReader verseFile) {
        int value;
        try {
            // The first byte is not masked, so at end of stream read() gives -1 and the whole
            // value comes out as -1. Callers treat a negative start word as the end of the verse
            // file. Bytes 00 01 02 03 give 66051.
            int high = verseFile.read() << 24 | (verseFile.read() & 0xff) << 16 | (verseFile.read() & 0xff) << 8;
            value = verseFile.read() & 0xff | high;
        } catch (IOException e) {
            debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
            // A read error yields 0.
            value = 0;
        }
        return value;
    }

    // Reads a big-endian 16 bit value
    int readShort(BufferedReader verseFile) {
        int value;
        try {
            // Both bytes are masked, so end of stream yields 65535 rather than a negative value.
            // Bytes 01 2C give 300.
            int high = (verseFile.read() & 0xff) << 8;
            value = verseFile.read() & 0xff | high;
        } catch (IOException e) {
            debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
            value = 0;
        }
        return value;
    }

    void createNotesVerseList() {
        ArrayList list = new ArrayList<>();
        // The list is registered and saved empty, filled in place by Notes.CreateList, then saved
        // again.
        tagList.put("Notes", list);
        writeVerseList("Notes");
        Notes.CreateList(list);
        writeVerseList("Notes");
        msg("Notes verse list created. " + list.size() + " entries");
        currentList = "Notes";
        titleBar.setListSelection();
    }

    String[] getFullVersionList() {
        // The first line is a three-character code, three slash-separated numbers, a time, a
        // number, an optional dotted three-part number, and then a description starting with a
        // space.
        Pattern pattern = Pattern.compile("^(...) ([0-9]+)/([0-9]+)/([0-9]+) ([0-9]+):([0-9]+) ([0-9]+)( [0-9]+\\.[0-9]+\\.[0-9]+)?(\\ .*)$");
        String[] fullNames = new String[versionName.length];
        for (int i = 0; i < versionName.length; i++) {
            File versionFolder = getVersionFolder(versionName[i] + "Version.txt");
            if (versionFolder != null) {
                File file = new File(versionFolder, versionName[i] + "Version.txt");
                if (file.exists()) {
                    try {
                        FileInputStream stream = new FileInputStream(file);
                        String line = new BufferedReader(new InputStreamReader(stream)).readLine();
                        // An empty file or a read error leaves this entry null. Every other path
                        // falls back to the bare name.
                        if (line != null) {
                            Matcher matcher = pattern.matcher(line);
                            if (matcher.find() && matcher.group(9) != null) {
                                // With name "ABC" and description " Sample" this gives "ABC -
                                // Sample".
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                requestingUpdate = false;
                displayTutorialIfFirstTime();
                break;
            case 25:
                // Persistable URI permissions exist only from API 19 on.
                if (Build.VERSION.SDK_INT >= 19 && resultCode == RESULT_OK) {
                    onFolderPicked(data);
                }
                break;
            case 42:
                if (Build.VERSION.SDK_INT >= 19 && resultCode == RESULT_OK) {
                    // Keeps read and write access to the granted tree across restarts.
                    getContentResolver().takePersistableUriPermission(data.getData(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    debug("onActivityResult", "Returned treeUri " + data.getData().getPath(), Level.INFO);
                }
                break;
            case 203: {
                // currView must be a ShareImageView here. A cancelled crop clears its background
                // image.
                CropImage.ActivityResult activityResult = CropImage.INSTANCE.getActivityResult(data);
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
                // Runs for this request whatever the result code was.
                onAllFilesPermissionResult();
                break;
            case 305:
                onAllFilesPermissionResult();
                break;
            default:
                break;
        }
    }

    private void onAllFilesPermissionResult() {
        bAskingPermissionForAllFiles = false;
        // If finishOnCreate is still due, it runs on the UI thread. Otherwise only the folder list
        // is refreshed.
        if (!bDontCallFinishOnCreate) {
            runOnUiThread(this::finishOnCreate);
        } else {
            getFolders();
        }
    }

    // Sets up the picked folder for permanent storage and checks that it can be written to
    private void onFolderPicked(Intent data) {
        // The grant is persisted so the folder stays usable after the app restarts.
        getContentResolver().takePersistableUriPermission(data.getData(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri treeUri = data.getData();
        if (!isExternalStorageDocument(treeUri)) {
            debug("onActivityResult", "Authority: " + treeUri.getAuthority(), Level.INFO);
        }
        DocumentFile folder = DocumentFile.fromTreeUri(this, treeUri);
        debug("onActivityResult", "Picked folder path: " + folder.getUri().getPath(), Level.INFO);
        boolean bFolderOk = true;
        // A tree path ending in ":" plus rootFolderName is taken to be the root folder itself, so
        // it is used as is.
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
        // On failure the grants are released and pendingTask is dropped, so that task never runs.
        if (!bFolderOk) {
            debug("onActivityResult", "Failed to create folder " + rootFolderName, Level.INFO);
            VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
            VersionFileManagement.pendingTask = null;
            return;
        }
        // The size comparison only feeds the log.
        int size = secStgeAryList.size();
        getFolders();
        if (secStgeAryList.size() > size) {
            debug("onActivityResult", "New path on secondary stage", Level.INFO);
        }
        // Created as "ATest" with type text/plain, and looked for below as "ATest.txt". This
        // relies on the provider adding the extension.
        DocumentFile testFile = folder.createFile("text/plain", "ATest");
        if (testFile == null) {
            debug("onActivityResult", "Failed to create folder " + rootFolderName, Level.INFO);
            VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
            bMoveDownloadsToPermanentStorageOnSDCard = false;
            return;
        }
        debug("onActivityResult", "File path: " + testFile.getUri().getPath(), Level.INFO);
        try {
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
        for (String path : secStgeAryList) {
            if (new File(path, "ATest.txt").exists()) {
                debug("onActivityResult", "Found ATest file at " + path, Level.INFO);
                bFound = true;
                break;
            }
        }
        // Downloads are moved to the folder only when a write through the document tree shows up
        // through a plain File path. Otherwise the grants are released.
        if (bFound) {
            bMoveDownloadsToPermanentStorageOnSDCard = true;
        } else {
            VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
            debug("onActivityResult", "Did not find ATest file", Level.INFO);
            alert("Settings", "Failed to assign folder");
            bMoveDownloadsToPermanentStorageOnSDCard = false;
        }
        // The test file is deleted whatever the check found.
        if (!testFile.delete()) {
            debug("onActivityResult", "Failed to delete ATest file", Level.INFO);
            alert("Settings", "Failed to delete ATest.txt file");
        }
        // Runs after a successful test write, even when the visibility check failed.
        if (VersionFileManagement.pendingTask != null) {
            VersionFileManagement.pendingTask.doTaskAfterPermission();
        }
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public void SetMainViewWithToolBars() {
        debug(BART.class.getName() + " SetMainViewWithToolBars()", "Calling SetMainViewWithToolBars", Level.INFO);
        getWindow().setFlags(bFullScreen ? 1024 : 0, 1024);
        if (Build.VERSION.SDK_INT >= 19) {
            if (bFullScreen) {
                getWindow().getDecorView().setSystemUiVisibility(5894);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(4352);
            }
        }
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        // Sizes are read on every call so that a change of orientation is picked up.
        viewWidth = defaultDisplay.getWidth();
        viewHeight = defaultDisplay.getHeight();
        // Children are removed first because a view can have only one parent. Everything is
        // re-added in the order title, navigation, content, player.
        mainViewWithNavigation.removeAllViews();
        mainViewWithNavigation.addView(titleBar);
        if (bDisplayNavigation) {
            mainViewWithNavigation.addView(navigationBar);
        }
        // Equal weights give both panes the same share before the splitter position is applied.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 100.0F);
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
            // splitterSize is in density-independent units. At density 2.0 the default 8 becomes
            // 16 pixels.
            splitLayout.setSplitterSize((int) (splitterSize * mDisplayDensity));
            debug(BART.class.getName() + " SetMainViewWithToolBars()",
                    "Calling setSplitterPositionPercent - SplitPercent=" + splitPercent, Level.INFO);
            splitLayout.setSplitterPositionPercent(splitPercent);
        } else {
            mainViewWithNavigation.addView(borderLayout);
        }
        // The player bar shows only when enabled and a shown version has audio. The lower pane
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
}
