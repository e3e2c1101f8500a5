package lksd.BART;

import android.app.Activity;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

@SuppressWarnings({
    "ResultOfMethodCallIgnored",
    "SameParameterValue"
})
public class BART extends Activity {
    public static Activity currentActivity = null;
    public static MainView mainView;
    public static MainView mainViewLower;
    public static TitleBar titleBar;
    public static ArrayList<String> folderList = new ArrayList<>();
    boolean bStringWrite;
    public static String appName;
    public static boolean bDebugInfo = true;

    public static File root;
    public static boolean bExternalFileReadAccessGiven;

    public static BART BARTActivity;

        // Rewrites appName.list in root, replacing or adding the TagList line for the given name.
        // The name "Search" also rewrites the SearchWordList line from the keys of wordHiliteMap.
        public void writeVerseList(String writeTagListName){
            // An empty name writes nothing and leaves the list file untouched.
            if("".equals(writeTagListName)){
                return;
            }
            long startTime = System.currentTimeMillis();
            if (bDebugInfo) {
                debug(BART.class.getName() + " writeVerseList", "taglist " + writeTagListName
                        , java.util.logging.Level.INFO);
            }
            // The new content is built in a side file, so the real list is only replaced after the
            // writer is closed.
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
                    // A read error here is only logged. The writer keeps going, and the partial
                    // copy still replaces the old file.
                    try {
                        fis = new FileInputStream(sourceFile);
                        reader = new BufferedReader(new InputStreamReader(fis));
                        // Only recognised lines are copied through. Empty lines and lines that are
                        // neither TagList nor SearchWordList are dropped from the rewritten file.
                        while ((strLine = reader.readLine()) != null) {
                            if (strLine.startsWith("TagList ")) {
                                // 8 is the length of "TagList ". Only the text before the first
                                // '=' is compared, e.g. "TagList Fav=3,7" gives "Fav". A line with
                                // an empty name is copied unchanged.
                                spl = strLine.substring(8).split("=");
                                if(spl.length >= 1){
                                    if (spl[0] != null && !"".equals(spl[0])) {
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
                                                    // In the bStringWrite form, the list's toString is
                                                    // used without its brackets, e.g. [3, 7, 12] becomes
                                                    // "3,7,12". An empty list gives "[]" and so an empty
                                                    // value.
                                                    g.append(s.substring(1, s.length() - 1).replaceAll(", ", ","));
                                                }
                                            }
                                            // This is set even when the name is no longer in
                                            // tagList, so the line is not appended again below. In
                                            // that case only a newline is written, and the next
                                            // rewrite drops it as an empty line.
                                            bFoundTagList = true;
                                            g.append("\n");
                                            continue;
                                        }
                                    }
                                    g.append(strLine);
                                    g.append("\n");
                                }
                            } else if(strLine.startsWith("SearchWordList=")) {
                                // when writing search, replace the search line; an empty map drops it
                                if("Search".equals(writeTagListName)) {
                                    // Only the keys are stored, in the HashMap's iteration order;
                                    // the Boolean values of wordHiliteMap are not written.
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
                                        // Marks the search line as written, so it is not appended
                                        // again at the end.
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
                        // A list with no line in the file yet is appended after all copied lines.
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
                // This also covers a file with no SearchWordList line, or no file at all. A null
                // or empty map writes nothing.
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
                // The old list is deleted before the rename, so between these two steps no .list
                // file exists.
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

    public static Map<Integer, Boolean> wordHiliteMap = new HashMap<>();
    public static Map<String, ArrayList> tagList = new HashMap<>();

    public static void msg(final String m) {
        // Posts to the UI thread, so this can be called from any thread, but currentActivity must
        // already be set.
        currentActivity.runOnUiThread(() -> {
            Toast toast= Toast.makeText(currentActivity, m, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, -30, 120);
            toast.show();
        });
    }

    public static RandomAccessFile openRandom(File rt, String fn, String mode) {
        RandomAccessFile f;
        try {
            File file = new File(rt, fn);
            // A missing file gives null for any mode other than exactly "rw", which creates it.
            // Open failures also give null, so callers must check.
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

    public static boolean bAltAudio = true;

    // Maps a text version code to the code of its audio files; codes not listed pass through
    // unchanged. The result for URD and UWG depends on bAltAudio.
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

    static String getAudioPositionFileName(String version) {
        // Example: "URD" with bAltAudio true gives "URD.versePosn2.bin", otherwise
        // "URD.versePosn.bin".
        return version + (("URD".equals(version) || "UWG".equals(version)) && bAltAudio ? ".versePosn2.bin" : ".versePosn.bin");
    }

    public static String[] versionName = new String[0];
    public static ArrayList<String> secStgeAryList = new ArrayList<>();
    public static boolean bSplitLayout = true;

    // ret path to folder
    public File getVersionFolder(String version) {
        // The first folder in secStgeAryList that holds the file wins. The folder itself is
        // returned, not the file, or null when no folder has it.
        for (String s : secStgeAryList) {
            if (new File(s, version).exists()) {
                return new File(s);
            }
        }
        return null;
    }

    public static boolean versionExists(String ver) {
        for (int i = 0; i < versionName.length; i++) {
            // Exact, case-sensitive match.
            if (versionName[i].equals(ver)) {
                return true;
            }
        }
        return false;
    }

    // for when there is removal
    public boolean removeVersion(String removeVer) {
        debug(BART.class.getName() + " removeVersion",
                "Removing version " + removeVer, Level.INFO);
        File f = getVersionFolder(removeVer + "Version.txt");
        if (f == null) {
            alert("Remove Version", "Could not remove version " + removeVer);
            return false;
        }
        VersionFileManagement.deleteVersion(f, removeVer);

        // removeVer must appear exactly once in versionName. The new array is one element shorter,
        // so a name that is missing overflows it, and an empty versionName cannot be shrunk at
        // all.
        String[] ver = new String[versionName.length - 1];
        int i = 0;
        for (String s : versionName) {
            if (!s.equals(removeVer)) {
                ver[i++] = s;
            }
        }
        versionName = ver;
        // A view showing the removed version switches to the first remaining one. When none
        // remain, it closes and is marked for rebuilding.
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
        // The lower view is only touched in split layout.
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

    // Rebuilds versionName. Listed versions whose Version.txt still exists keep their order, then
    // codes found in the storage folders are appended, without duplicates.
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
                            // The code is the first three characters of the file name, e.g.
                            // "ABCVersion.txt" gives "ABC". Names starting with APP are skipped.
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

    // Tests writability by creating and deleting a file named test. An existing file of that name
    // is deleted first, and any exception counts as not writable.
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
        // Both lists are rebuilt from scratch on each call.
        folderList = new ArrayList<>();
        secStgeAryList = new ArrayList<>();
        File f;
        // The leading slash in the child path is still resolved under the external storage root.
        f = new File(Environment.getExternalStorageDirectory(), "/Android/data/" +
                ((BARTActivity).getPackageName()));
        // The internal folder is only used when the app's folder under external storage is
        // missing. It joins secStgeAryList even when it is not writable, but joins folderList only
        // when it is.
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
                // Each source has its own try, so a failure in one still lets the later ones run.
                File[] files = ContextCompat.getExternalFilesDirs(BARTActivity, null);
                if (files != null) {
                    // Volumes are scanned only when a second one exists. Four parent steps take
                    // <volume>/Android/data/<package>/files up to the volume root.
                    if (files.length > 1 && files[1] != null) {
                        for (File file : files) {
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
                // Only a colon-separated value is split and checked; a single path with no colon
                // is not.
                if (System.getenv("SECONDARY_STORAGE") == null) {
                    debug(BART.class.getName() + " getSecondaryStorage"
                            , "Secondary storage System.getenv(\"SECONDARY_STORAGE\") is null"
                            , java.util.logging.Level.INFO);
                } else if (System.getenv("SECONDARY_STORAGE").contains(":")) {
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
                if (f.exists() && f.isDirectory()) {
                    File[] files = f.listFiles();
                    // A null listing throws here and is only logged.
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
                // If EXTERNAL_STORAGE is unset, the path starts with "null" and does not exist.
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
}
