/*
 * Runs one download on a background thread. It fetches either a zipped version, book, concordance,
 * font or application package, which is unzipped under BART.root, or chapter MP3 files, which are
 * saved under BART.audioFileRoot. The fourth execute argument picks the kind. Each network step
 * gets up to five attempts, and progress goes to an inline activity bar, a modal dialog or a
 * system notification, whichever is active. Before a version is replaced, its per-word highlight
 * bytes are saved as text verse ranges and then re-applied against the new verse file.
 * onPostExecute refreshes views, installs the package, or chains the next queued version or font.
 */
package lksd.BART;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * AsyncTask with String arguments, Integer progress and a String result. A null result means
 * success; any other string is the message shown to the user. The progress callback interface lets
 * the SD-card move helpers report through this task.
 */
public class DownloadFile extends AsyncTask<String, Integer, String> implements ProgressCallbackClass.ProgressCallbackInterface {

    final boolean bUsingNotification = true;
    /**
     * When false, no progress dialog is opened. The "background" button clears it, and the value
     * is copied into a chained version download so the next one starts without a dialog as well.
     */
    boolean bShowDialog = true;
    /**
     * When true (and callingActivity is set), progress, the maximum and finish events go to
     * callingActivity, and no dialog or notification text is updated.
     */
    boolean bInlineProgressBar = false;
    AlertDialog progressDialog;
    TextView title;
    TextView progressBarText;
    ProgressBar progressBar;
    /**
     * Only read when bInlineProgressBar is set; the creator must assign it before execute for
     * inline progress to work.
     */
    UpdateListActivity callingActivity = null;
    /**
     * File currently being written: the zip under BART.root, or the current chapter MP3. The outer
     * catch deletes it on any exception, and unpacking deletes it afterwards.
     */
    File zipFile;
    /**
     * Starts as params[1] but is rewritten during the run: to a version-stamp name during the
     * concordance check, and to a per-chapter MP3 name in the download loop.
     */
    String fileName;

    public int versionInx;
    String errMsg;

    private Notification.Builder mBuilder;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilderCompat;
    /**
     * Fixed notification id, so each notify call replaces the same notification instead of adding
     * a new one.
     */
    private int id = 1;

    LinearLayout downloadLayout;
    /**
     * Kind of download, matched by prefix: "concordance", "version", "mp3Chap <book index>",
     * "mp3", "font" or "application". onPostExecute branches on it again after the download.
     */
    String postProcess;
    /**
     * Read in onPostExecute for the concordance and MP3 cases, so the creator must set it for
     * those kinds.
     */
    Version version;
    String msg;
    /**
     * Per-book chapter boundaries. An MP3 set's chapter count is bookToChap[bookInx] minus
     * bookToChap[bookInx - 1], so index bookInx - 1 must exist.
     */
    public int[] bookToChap;
    /**
     * "s" on SDK levels above 21, so every built URL uses https there and http on older devices.
     */
    String secure = Build.VERSION.SDK_INT > 21 ? "s" : "";
    public int[] chapToVerse;

    /**
     * resultMsg holds a message that doInBackground returns on failure, or that onPostExecute
     * shows after a success if it is non-empty. progressMsg is the text the next onProgressUpdate
     * displays.
     */
    String resultMsg = "", progressMsg = "";
    /**
     * Set by the dialog's cancel button on the UI thread. Polled between reads and before each
     * retry, and the task returns "Cancelled download" when it sees it.
     */
    boolean bCancelDownload;
    ProgressDialog mProgressDialog;
    /**
     * Names the version's files (Version.txt, Highlighter.txt), the entry added to
     * BART.versionName and the folder moved to the SD card. A chained download sets it explicitly.
     */
    String versionName = "";
    /**
     * Folder holding the version's Verse, BTCCTV and Highlighter files. It is set by the creator
     * and used by the concordance check and the highlight save/restore.
     */
    File versionRoot=null;
    /**
     * Book names read from the BTCCTV file, indexed from zero. Highlight ranges are written and
     * matched by these names.
     */
    String[] book;

    /**
     * Read and connect timeouts in milliseconds, applied to each URLConnection opened for the
     * download and its server checks.
     */
    int readTimeout = 10000;
    int connectionTimeout = 10000;
    /**
     * progressIncrement is the number of progress steps per file. For a 100000-byte file the
     * threshold is 100000 / 50 = 2000, so an update is published roughly every 2000 bytes.
     */
    int bufferSize = 2048;
    int progressIncrement = 50;
    /**
     * Static, so it spans instances: true from onPreExecute until onPostExecute of the current
     * task.
     */
    static boolean downloadInProgress = false;
    /**
     * Last maximum passed to SetProgressDialogMax. Notifications reuse it as their progress
     * maximum.
     */
    int progressBarMax = 100;

    /**
     * bBook makes highlight refs use the version name instead of book names and lets a failed
     * stream open be skipped. bNewVerseFormat selects 2-byte book, chapter and verse fields with 2
     * padding bytes in the Verse file, instead of single bytes with 1 padding byte.
     */
    boolean bBook = false;
    boolean bNewVerseFormat = false;

    /**
     * Verse passed to Player.playVerse once an MP3 download succeeds.
     */
    public int verseToStartPlaying = 0;
    /**
     * Comma-separated "name chapter" entries. A chapter listed here is skipped in an MP3 set whose
     * message starts with "UR2".
     */
    String altUrduAudioDontDownload = "";


    /**
     * Does all network and file work off the UI thread. Arguments are the URL, the target file
     * name (the chapter-file prefix for MP3 sets), a display message and the postProcess kind; a
     * chained version call passes (url, "XYZAndroid.zip", "XYZ version", "version"). It returns
     * null on success, or a message, which onPostExecute shows as a failure.
     */
    @Override
    protected String doInBackground(String... params) {
        // fileTypeString only feeds log and error messages; an unrecognised postProcess leaves it
        // empty.
        String urlName, fileTypeString = "";
        boolean bDownloadingMP3Set = false;
        // Stays -1 outside MP3 sets. In a set it holds the chapter being handled and drives URL
        // building and the loop-end test.
        int chapter = -1;

        long nHttpFileLength;
        InputStream input;
        OutputStream output;
        File root = BART.root;

        try {
            urlName = params[0];
            fileName = params[1];
            msg = params[2];
            postProcess = params[3];
            // Only the "mp3Chap" prefix downloads a chapter set; a plain "mp3" kind downloads the
            // single file named by params[1] under BART.audioFileRoot.
            bDownloadingMP3Set = postProcess.startsWith("mp3Chap");
            if (postProcess.startsWith("concordance"))
                fileTypeString = "concordance";
            else if (postProcess.startsWith("version")) {
                if (BART.bBookApp)
                    fileTypeString = "book";
                else
                    fileTypeString = "translation";
            }
            else if (postProcess.startsWith("mp3"))
                fileTypeString = "mp3";
            else if (postProcess.startsWith("font"))
                fileTypeString = "font";
            else if (postProcess.startsWith("application"))
                fileTypeString = "application";
            else
                fileTypeString = "";

            // Fails fast when there is no connected active network, returning the message before
            // any file is touched.
            if (!networkConnectivity()) {
                BART.debug("Need to download " + fileTypeString + " " + fileName + " but not connected to the internet.");
                String networkFail = "Need to download " + fileTypeString + " but not connected to the internet.\nPlease check your internet connection and try again.";
                return resultMsg = networkFail;
            }

            // Concordance files must match the installed version. The first line of the local
            // version stamp file is compared with the first line of the server's copy, and any
            // mismatch or missing data stops the download.
            if (postProcess.startsWith("concordance")) {
                // check that the local version file matches the version file on the server

                fileName = fileName.substring(0,3)+"Version.txt";
                String host = "http"+secure+"://downloads.example/BART/"+fileName;
                File currentVersionFile = new File(versionRoot, versionName+"Version.txt");
                String line;
                if (currentVersionFile.exists()) {
                    FileInputStream currentFileInputStream = new FileInputStream(currentVersionFile);
                    currentFileInputStream.available();
                    InputStreamReader inputStreamReader = new InputStreamReader(currentFileInputStream);
                    BufferedReader currentVersionBufferedReader = new BufferedReader(inputStreamReader);
                    // readLine returns null for an empty stamp file, and that case is rejected
                    // below as out of date.
                    String currentDateStamp = currentVersionBufferedReader.readLine();
                    currentVersionBufferedReader.close();

                    if (currentDateStamp == null) {
                        line = "Version is out of date, please first download version update";
                        BART.debug(line);
                        return resultMsg = line;
                    }


                    URL url = new URL(host);
                    BART.debug("downloading "+url+" to "+fileName);
                    URLConnection ucon = url.openConnection();
                    // The content length is read before and after connect; the second value sizes
                    // the progress bar. It can be -1 when the server gives no length.
                    int len = ucon.getContentLength();
                    ucon.connect();
                    len = ucon.getContentLength();
                    SetProgressDialogMax(len);

                    progressMsg = "Checking that version is current";
                    publishProgress(0);
                    BART.debug("Opening stream "+url);
                    input = new BufferedInputStream(url.openStream());
                    byte data[] = new byte[bufferSize];
                    long total = 0;
                    int count;
                    // With len = -1 or any len below 50, integer division gives 0, so every read
                    // publishes progress.
                    long threshold = len / progressIncrement;
                    long nextThreshold = threshold;
                    String wholeFile = "";

                    // The whole stamp file is collected into one string. Only its first line is
                    // used.
                    while ((count = input.read(data)) != -1) {
                        if (bCancelDownload) {
                            input.close();
                            return "Cancelled download";
                        }
                        total += count;
                        // publishing the progress....
                        if (total >= nextThreshold) {
                            publishProgress((int) total);
                            nextThreshold += threshold;
                        }
                        String dataString = new String(data);
                        wholeFile += dataString.substring(0, count);
                    }
                    input.close();
                    BART.debug("File " + fileName + " downloaded");

                    // the version stamp is the first line of the downloaded version file
                    int eolrInx = wholeFile.indexOf("\r");
                    int eolnInx = wholeFile.indexOf("\n");
                    int eolInx = eolrInx;
                    if (eolInx < 0)
                        eolInx = eolnInx;
                    if (eolInx < 0) {
                        line = "Version is out of date, please first download version update";
                        BART.debug(line);
                        return resultMsg = line;
                    }

                    String existingVersion = currentDateStamp;
                    String compareToVersion = wholeFile.substring(0, eolInx);
                    // Any difference between the two stamps, even in whitespace, rejects the
                    // concordance download.
                    if (!existingVersion.equals(compareToVersion)) {
                        line = "Version is out of date, please first download version update";
                        BART.debug(line);
                        return resultMsg = line;
                    }

                    // restore the file name changed above
                    fileName = params[1];
                } else {
                    // No local stamp file at all is handled the same as a mismatch.
                    line = "Version is out of date, please first download version update";
                    BART.debug(line);
                    return resultMsg = line;
                }
            } else if (postProcess.startsWith("version")) {
                // save the highlights of the version being updated in text form so they can be restored afterwards
                File highlightFile = new File(versionRoot, fileName.substring(0,3) + "Highlighter");
                if (highlightFile.exists()) {
                    saveHighlightFile(fileName.substring(0, 3));
                }
            }

            String baseMsg = msg;
            // Package zips go under BART.root, and any leftover file of the same name is removed
            // first. MP3 files go under BART.audioFileRoot, whose parent folder is created on
            // first use and passed to BART.addNoMediaFile.
            if (!postProcess.startsWith("mp3")) {
                zipFile = new File(root, fileName);
                zipFile.delete();
            } else {
                zipFile = new File(BART.audioFileRoot, fileName);
                if (!zipFile.getParentFile().exists()) {
                    zipFile.getParentFile().mkdirs();
                    BART.addNoMediaFile(zipFile.getParentFile());
                }
            }
            int chapLimit = 1;
            if (bDownloadingMP3Set) {
                // Strips the first word and its space, so "mp3Chap 40" gives 40. The book's
                // chapter count is then the difference of entries 40 and 39 in bookToChap.
                int bookInx = Integer.parseInt(postProcess.replaceAll("^[^ ]+ ",""));
                chapLimit = bookToChap[bookInx] - bookToChap[bookInx - 1];
            }

            ArrayList<Integer> chapList = null;
            if (bDownloadingMP3Set) {
                chapList = new ArrayList<Integer>();
                // When the URL points at the app's own sound-file folder on the download server,
                // that server is asked for the chapter list with sizes. Otherwise the code falls
                // back to checking files locally at 339.
                if (urlName.startsWith("http" + secure + "://downloads.example/BART/SoundFiles/")) {
                    // the BART server lists the size of each chapter file;
                    // collect the chapters that are missing or have the wrong size
                    String indC = "", UrlB = "";
                    String split[] = urlName.split("/");
                    // For a name like "ABCSound/Gen", characters 0-2 give "ABC" and characters
                    // 9-11 give "Gen", the three letters after the nine-character folder prefix.
                    indC = fileName.substring(0, 3);
                    UrlB = fileName.substring(9, 12);
                    String chapListUrlName;
                    // A URL that splits into eight slash-separated parts also sends its part at
                    // index 6 as the f parameter of the chapter-list request.
                    if (split.length == 8) {
                        chapListUrlName = "http" + secure + "://downloads.example/BART/dl4.php?d=" + indC + "&b=" + UrlB + "&f=" + split[6];
                    } else {
                        chapListUrlName = "http" + secure + "://downloads.example/BART/dl4.php?d=" + indC + "&b=" + UrlB;
                    }
                    URL chapListUrl = new URL(chapListUrlName);
                    URLConnection chapListUcon = chapListUrl.openConnection();
                    chapListUcon.setReadTimeout(readTimeout);
                    chapListUcon.setConnectTimeout(connectionTimeout);
                    // Up to five tries. The attempt counter only advances in the catch, and a
                    // successful parse leaves through break or return.
                    int attempt=1;
                    for (; attempt<=5; ) {
                        if (bCancelDownload) {
                            return "Cancelled download";
                        }
                        myNotifySetTextContent("Getting list of chapters..." + (attempt>1 ? " attempt " + attempt : ""));
                        progressMsg = "Getting list of chapters..." + (attempt>1 ? " attempt " + attempt : "");
                        publishProgress(-1);

                        try {
                            // The length value is discarded. openStream on the next line performs
                            // the actual request.
                            chapListUcon.getContentLength();
                            input = new BufferedInputStream(chapListUrl.openStream());
                            byte data[] = new byte[20];
                            int count;
                            String wholeFileContent = "";

                            // The 20-byte buffer is appended chunk by chunk; substring(0, count)
                            // keeps only the bytes read on this pass.
                            while ((count = input.read(data)) != -1) {
                                if (bCancelDownload) {
                                    input.close();
                                    return "Cancelled download";
                                }
                                String dataString = new String(data);
                                wholeFileContent += dataString.substring(0, count);
                            }
                            input.close();

                            // parse the contents of the file
                            if (wholeFileContent.startsWith("Chaps<br />\n")) {
                                String chaps[] = wholeFileContent.substring(12).split("<br />\n");
                                for (int ix = 0; ix < chaps.length; ++ix) {
                                    String chapSplit[] = chaps[ix].split(";");
                                    int chapSplitInt0 = Integer.parseInt(chapSplit[0]);
                                    long chapSplitLong1 = Long.parseLong(chapSplit[1]);
                                    // Zero-pads to three digits: 1000 + 5 = "1005", and
                                    // substring(1) gives "005", so the file becomes params[1] +
                                    // "005.mp3".
                                    String chapZero = ("" + (1000 + chapSplitInt0)).substring(1);
                                    String chapFileName = params[1] + chapZero + ".mp3";
                                    // Player.findAudioFile can return null or a missing file. Both
                                    // cases, and a size mismatch, queue the chapter for download.
                                    File audioFile = Player.findAudioFile(chapFileName);
                                    if (audioFile != null && audioFile.exists()) {
                                        if (audioFile.length() != chapSplitLong1) {
                                            chapList.add(chapSplitInt0);
                                        }
                                    } else {
                                        audioFile = Player.findAudioFile(chapFileName);
                                        if (audioFile == null)
                                            chapList.add(chapSplitInt0);
                                        else if (audioFile.exists()) {
                                            if (audioFile.length() != chapSplitLong1) {
                                                chapList.add(chapSplitInt0);
                                            }
                                        } else {
                                            chapList.add(chapSplitInt0);
                                        }
                                    }
                                }
                            } else {
                                // Any reply not in the expected format is returned as the task's
                                // error message.
                                return wholeFileContent;
                            }
                            break;
                        } catch (Exception ex) {
                            BART.debug("Failed get of all chapters for folder " + fileName + " " + (ex.getMessage() == null ? "" : ex.getMessage()));
                            // On the fifth failure the exception reaches the outer catch, which
                            // deletes zipFile and reports a connection failure.
                            if (attempt>=5)
                                throw ex;
                            ++attempt;
                        }
                    }
                } else
                    for (int loopChap = 1; loopChap <= chapLimit; ++loopChap) {
                        fileName = params[1] + ("" + (1000 + loopChap)).substring(1) + ".mp3";
                        zipFile = Player.findAudioFile(fileName);
                        if (zipFile == null || !zipFile.exists()) {
                            zipFile = Player.findAudioFile(fileName);
                            if (zipFile == null || !zipFile.exists())
                                chapList.add(loopChap);
                        }
                    }
            } else
                chapList = new ArrayList<Integer>();
            // Non-MP3 downloads run this body exactly once, because the test at 602 breaks
            // immediately. MP3 sets run until the chapter list is used up or the break at 602
            // fires.
            for (int chapListInx=0;!bDownloadingMP3Set || chapListInx<chapList.size();) {
                if (bDownloadingMP3Set) {
                    chapter = chapList.get(chapListInx++);
                    String chapZero = ("" + (1000 + chapter)).substring(1);
                    fileName = params[1] + chapZero + ".mp3";
                    // The chapter file is checked directly under BART.audioFileRoot. If it already
                    // exists there, the chapter is skipped below without any network traffic.
                    zipFile = new File(BART.audioFileRoot, fileName);
                }
                // Also skips chapters listed in altUrduAudioDontDownload. With params[2] "UR2 Gen"
                // and chapter 3, the test looks for ",Gen 3," inside the list wrapped in commas,
                // so the first and last entries match too.
                if (bDownloadingMP3Set && zipFile.exists() ||
                        bDownloadingMP3Set && params[2].startsWith("UR2") && ("," + altUrduAudioDontDownload + ",").contains("," + params[2].substring(4) + " " + chapter + ",")) {
                    BART.debug("skipping download of " + fileName + "; file exists");
                } else {
                    if (bCancelDownload) {
                        return "Cancelled download";
                    }
                    myNotifySetTextContent("Connecting to host...");
                    progressMsg = "Connecting to host...";
                    publishProgress(-1);

                    URL url;
                    // A single file is fetched straight from urlName. For chapter sets, the "~" in
                    // urlName is replaced by a chapter token whose format depends on the audio
                    // host and the book.
                    if (!bDownloadingMP3Set)
                        url = new URL(urlName);
                    else {
                        // some audio sites name their chapter files in their own way
                        if (urlName.startsWith("http" + secure + "://www.mechon-mamre.org/mp3/t") &&
                                fileName.startsWith("HEBSound/Psa") && chapter >= 100) {
                            // Psalms from 100 on use a letter for the tens group plus the last
                            // digit: chapter 119 gives (119 - 100) / 10 = 1, so "b9", and chapter
                            // 150 gives "f0".
                            int chapGroup = (chapter - 100) / 10;
                            String chapGroupString = "abcdef".substring(chapGroup, chapGroup + 1) + chapter % 10;
                            url = new URL(urlName.replaceAll("~", chapGroupString));
                        } else if (urlName.startsWith("http" + secure + "://www.audiotreasure.com/") &&
                                fileName.startsWith("WEBSound/Psa")) {
                            // This host's Psalms use three digits (7 becomes "007"), while its
                            // other books use two digits at 387 (7 becomes "07").
                            String chapZero = ("" + (1000 + chapter)).substring(1);
                            url = new URL(urlName.replaceAll("~", chapZero));
                        } else if (urlName.startsWith("http" + secure + "://www.audiotreasure.com/") &&
                                fileName.startsWith("WEBSound/Oba")) {
                            // Single-chapter book: the "_~" placeholder is dropped entirely,
                            // leaving a URL with no chapter number.
                            url = new URL(urlName.replaceAll("_~", ""));
                        } else if (urlName.startsWith("http" + secure + "://www.audiotreasure.com/") &&
                                fileName.startsWith("WEBSound/")) {
                            String chapZero = ("" + (100 + chapter)).substring(1);
                            url = new URL(urlName.replaceAll("~", chapZero));
                        } else if (urlName.startsWith("http" + secure + "://www.wordproaudio.com/bibles/app/audio/")) {
                            // These hosts take the bare chapter number, with no padding.
                            url = new URL(urlName.replaceAll("~", chapter + ""));
                        } else if (urlName.startsWith("https://www.gbcpakistan.org/mp3/urdu_bible/")) {
                            url = new URL(urlName.replaceAll("~", chapter + ""));
                        } else if (fileName.startsWith("MSNSound/") ||
                                fileName.startsWith("URDSound/") ) {
                            // Two-digit padding: 100 + 7 = "107", and substring(1) gives "07".
                            String chapZero = ("" + (100 + chapter)).substring(1);
                            url = new URL(urlName.replaceAll("~", chapZero));
                        } else {
                            // Otherwise, 3 digit chapter number
                            String chapZero = ("" + (1000 + chapter)).substring(1);
                            url = new URL(urlName.replaceAll("~", chapZero));
                        }
                        // Display text gains the padded chapter file name, for example "Genesis "
                        // + "007.mp3".
                        msg = baseMsg + (("" + (1000 + chapter)).substring(1)) + ".mp3";
                    }

                    // The app's download server is asked about this file, with the target name and
                    // the real URL as parameters, before the file itself is fetched.
                    URL dl2Url = new URL("http"+secure+"://downloads.example/BART/dl2.php?f="+fileName+"&u="+url);
                    URLConnection ucon = dl2Url.openConnection();
                    ucon.setReadTimeout(readTimeout);
                    ucon.setConnectTimeout(connectionTimeout);
                    boolean bProceed = true;
                    int attempt2;
                    // ask the download server about this file before fetching it
                    for (attempt2 = 1; attempt2 <= 5; ) {  // in case of network failure

                        if (bCancelDownload) {
                            return "Cancelled download";
                        }
                        myNotifySetTextContent("Connecting to host..." + (attempt2>1 ? " attempt " + attempt2 : ""));
                        progressMsg = "Connecting to host..." + (attempt2>1 ? " attempt " + attempt2 : "");
                        publishProgress(-1);
                        try {
                            ucon.getContentLength();
                            input = new BufferedInputStream(dl2Url.openStream());
                            byte data[] = new byte[20];
                            int count;
                            String wholeFileContent = "";
                            while ((count = input.read(data)) != -1) {
                                if (bCancelDownload) {
                                    input.close();
                                    return "Cancelled download";
                                }
                                String dataString = new String(data);
                                wholeFileContent += dataString.substring(0, count);
                            }
                            input.close();

                            // parse the contents of the file
                            bProceed = true;
                            // "file does not exist" and "Invalid last chapter" end the whole task
                            // with a message.
                            if (wholeFileContent.startsWith("file does not exist"))
                                return "Sorry: There is no audio available for this chapter.";
                            // "Chapter NNN" means this chapter is not fetched. chapter becomes NNN
                            // minus 1, so the increment at 602 compares NNN with chapLimit:
                            // "Chapter 012" sets chapter to 11, and 602 tests 12.
                            if (wholeFileContent.startsWith("Chapter ")) {
                                bProceed = false;
                                chapter = Integer.parseInt(wholeFileContent.substring(8,11))-1;
                            }
                            else if (wholeFileContent.startsWith("Invalid last chapter "))
                                return "Sorry: Error downloading audio for this book.";
                            break;
                        } catch (Exception ex) {
                            BART.debug("Failed open stream of " + fileTypeString + " file "+fileName+" "+(ex.getMessage()==null?"":ex.getMessage()));
                            if (attempt2>=5)
                                throw ex;
                            ++attempt2;
                        }
                    }
                    if (bCancelDownload) {
                        return "Cancelled download";
                    }

                    InputStream temporaryInput;
                    // Two retry loops follow. The first only connects to learn the content length
                    // and size the progress bar; the second opens the data stream on a fresh
                    // connection.
                    if (bProceed) {
                        BART.debug("downloading "+url+" to "+fileName);
                        nHttpFileLength = 0;
                        for (attempt2 = 1; attempt2 <= 5; ) {  // in case of network failure
                            if (bCancelDownload) {
                                return "Cancelled download";
                            }

                            myNotifySetTextContent("Downloading " + msg + (attempt2>1 ? " attempt " + attempt2 : ""));
                            progressMsg = "Downloading " + msg + (attempt2>1 ? " attempt " + attempt2 : "");
                            publishProgress(-1);
                            try {
                                ucon = url.openConnection();
                                ucon.setReadTimeout(readTimeout);
                                ucon.setConnectTimeout(connectionTimeout);
                                ucon.connect();
                                nHttpFileLength = ucon.getContentLength();
                                // A missing length switches to indeterminate progress, and the
                                // length is re-read after the copy at 578.
                                if (nHttpFileLength < 0) {
                                    BART.debug("DownloadFile: getContentLength failed");
                                    publishProgress(-1);  // being called for indeterminate progressbar
                                } else
                                    SetProgressDialogMax((int) nHttpFileLength);
                                break;
                            } catch (Exception ex) {
                                BART.debug("Failed open stream of " + fileTypeString + " file " + fileName + " " + (ex.getMessage() == null ? "" : ex.getMessage()));
                                if (attempt2 >= 5) {
                                    throw ex;
                                }
                                ++attempt2;
                            }
                        }
                        if (bCancelDownload) {
                            return "Cancelled download";
                        }
                        myNotifySetTextContent("Downloading " + msg);
                        progressMsg = "Downloading " + msg;
                        publishProgress(0);
                        BART.debug("Opening stream " + url);

                        input = null;
                        for (attempt2 = 1; attempt2 <= 5; ) {  // in case of network failure
                            if (bCancelDownload) {
                                return "Cancelled download";
                            }
                            myNotifySetTextContent("Downloading " + msg + (attempt2>1 ? " attempt " + attempt2 : ""));
                            progressMsg = "Downloading " + msg + (attempt2>1 ? " attempt " + attempt2 : "");
                            publishProgress(0);
                            try {
                                ucon = url.openConnection();
                                ucon.setReadTimeout(readTimeout);
                                ucon.setConnectTimeout(connectionTimeout);
                                temporaryInput = ucon.getInputStream();
                                input = new BufferedInputStream(temporaryInput);
                                break;
                            } catch (Exception ex) {
                                BART.debug("Failed open stream of "+fileTypeString+" file "+fileName+" "+(ex.getMessage()==null?"":ex.getMessage()));
                                // After five failed opens, the error is rethrown unless bBook is
                                // set. In that case bProceed becomes false, the loop exits with
                                // attempt2 at 6, and this file is skipped with input still null.
                                if (attempt2>=5){
                                    if (!bDownloadingMP3Set)
                                        resultMsg = "Failed to download " + fileTypeString + " file " + fileName;
                                    if (!bBook)
                                        throw ex;
                                    bProceed = false;
                                }
                                ++attempt2;
                            }
                        }
                        if (bCancelDownload) {
                            return "Cancelled download";
                        }
                    } else {
                        nHttpFileLength = 0;
                        input = null;
                    }

                    // Files the server reported as not to fetch, or book files that could not be
                    // opened, are skipped without writing anything.
                    if (!bProceed) {
                        progressMsg = "Skipping download of " + fileName;
                        publishProgress(0);
                        BART.debug("skipping download of " + fileName + "; mp3 file doesn't exist on server");
                    } else {
                        myNotifySetTextContent("Downloading " + msg);
                        progressMsg = "Downloading " + msg;
                        publishProgress(0);
                        long total = 0;
                        int count;
                        // Same scheme as the concordance check: about 50 updates per file. The
                        // nHttpFileLength >= 0 guard at 564 suppresses byte progress when the
                        // length is unknown.
                        long threshold = nHttpFileLength / progressIncrement, nextThreshold = threshold;

                        BART.debug("Opening output file " + zipFile.getAbsolutePath());
                        // Checks the folder is writable first, so a read-only location gives a
                        // specific message instead of a generic failure.
                        if (zipFile.getParentFile().canWrite()) {
                            try {
                                output = new FileOutputStream(zipFile);
                            } catch (IOException ex) {
                                BART.debug("Couldn't create file " + zipFile.getAbsolutePath());
                                return resultMsg = "Couldn't create file " + zipFile.getAbsolutePath();
                            }

                            byte data[] = new byte[bufferSize];
                            // Copies in bufferSize chunks. A cancel closes both streams and
                            // deletes the partial file before returning.
                            while ((count = input.read(data)) != -1) {
                                if (bCancelDownload) {
                                    output.close();
                                    input.close();
                                    zipFile.delete();
                                    return "Cancelled download";
                                }

                                total += count;
                                if (nHttpFileLength >= 0 && total >= nextThreshold) {
                                    publishProgress((int) total);
                                    nextThreshold += threshold;
                                }

                                try {
                                    output.write(data, 0, count);
                                } catch (IOException ex) {
                                    BART.debug("Couldn't write to file " + zipFile.getAbsolutePath());
                                    output.close();
                                    input.close();
                                    return resultMsg = "Couldn't write to file " + zipFile.getAbsolutePath();
                                }
                            }
                            // If the length was unknown at connect time it is asked for again. If
                            // it is still unknown, the byte count actually received is accepted as
                            // complete.
                            if (nHttpFileLength < 0) {
                                nHttpFileLength = ucon.getContentLength();
                                if (nHttpFileLength < 0) {
                                    BART.debug("DownloadFile: getContentLength still failed at end of download. Assumed to fully download.");
                                    nHttpFileLength = total;
                                } else
                                    BART.debug("DownloadFile: getContentLength worked at end of download.");
                            }
                            output.flush();
                            output.close();
                            input.close();
                            // A byte count that differs from the server length deletes the file
                            // and fails the task, so a truncated download is never kept. For
                            // example, 990000 bytes received of 1000000 expected fails.
                            if (total != nHttpFileLength) {
                                zipFile.delete();
                                String err = "Download did not complete for file " + fileName;
                                BART.debug(err);
                                return resultMsg = err;
                            }
                            BART.debug("File " + fileName + " downloaded");
                        } else {
                            BART.debug("Couldn't write to folder " + zipFile.getParent());
                            return resultMsg = "Couldn't write to folder " + zipFile.getParent();
                        }
                    }
                }
                // The && short-circuits, so chapter is only incremented for MP3 sets. A set stops
                // once the incremented chapter exceeds chapLimit.
                if (!(bDownloadingMP3Set && ++chapter<=chapLimit))
                    break;
            }

            // After a new version is downloaded, its existing "Conc" and "ConcOfst" files under
            // BART.root are removed.
            if (postProcess.startsWith("version")) {
                // delete the old concordance files of this version
                File checkFileExists = new File(root, fileName.substring(0, 3) + "Conc");
                if (checkFileExists.exists()) {
                    BART.debug("Deleting concordance file " + fileName.substring(0, 3) + "Conc");
                    checkFileExists.delete();
                }
                checkFileExists = new File(root, fileName.substring(0, 3) + "ConcOfst");
                if (checkFileExists.exists()) {
                    BART.debug("Deleting concordance file " + fileName.substring(0, 3) + "ConcOfst");
                    checkFileExists.delete();
                }
            }

            // Packages are extracted into BART.root, and the zip is deleted whether the extraction
            // succeeds or fails.
            if (!postProcess.startsWith("mp3")) {
                myNotifySetTextContent("Unzipping " + msg);
                progressMsg = "Unzipping " + msg;
                BART.debug("Unzipping zip file");
                if (!unpackZip(root, fileName)) {
                    zipFile.delete();
                    if (!postProcess.startsWith("version")) {
                        if (postProcess.startsWith("font")) {
                            BART.debug("Unzip of font "+fileName+" failed");
                            // A failed font unzip removes the head of BART.fontDownloadQueue and
                            // any partial .ttf, so the queue does not retry the same font.
                            String fontName = BART.fontDownloadQueue.remove(0);
                            File tmpfont = new File(root, fontName + ".ttf");
                            if (tmpfont.exists())
                                tmpfont.delete();
                            resultMsg = "Font download failed";
                        }
                        else if (!postProcess.startsWith("concordance") &&
                                postProcess.startsWith("application")) {
                            resultMsg = "Application download successful\nInstalling...";
                        }
                    }
                    // The failure return carries resultMsg, which unpackZip fills for its own
                    // errors and the branches above may overwrite, so onPostExecute handles it as
                    // a failure.
                    return resultMsg;
                } else
                    zipFile.delete();
            } else {
                // Audio is moved to permanent SD-card storage only when no error message was
                // recorded and both BART storage options are on. Progress from the move comes back
                // through setProgress and setProgressMaximum.
                if (resultMsg.equals("") && BART.bUsingVersionFileManagement &&
                        BART.bMoveDownloadsToPermanentStorageOnSDCard) {
                    myNotifySetTextContent("Moving audio to SD card");
                    progressMsg = "Moving audio to SD card";
                    publishProgress(0);
                    BART.debug("DownloadFile", "Moving audio for " + versionName + " to " + BART.BARTActivity.rootFolderName + " folder on the SD Card", Level.INFO);
                    ProgressCallbackClass pcc = new ProgressCallbackClass(this);
                    AudioFileManagement.moveAudioToSDCard(BART.audioFileRoot, versionName, "", false, pcc, false);
                }
            }

            if (postProcess.startsWith("version")) {
                if (BART.bUsingVersionFileManagement &&
                        BART.bMoveDownloadsToPermanentStorageOnSDCard) {
                    myNotifySetTextContent("Moving " + versionName + " to SD card");
                    progressMsg = "Moving " + versionName + " to SD card";
                    publishProgress(0);
                    BART.debug("DownloadFile", "Moving version " + versionName + " to " + BART.BARTActivity.rootFolderName + " folder on the SD Card", Level.INFO);
                    ProgressCallbackClass pcc = new ProgressCallbackClass(this);
                    VersionFileManagement.moveVersionToSDCard(root, versionName, false, pcc, false);
                }

                BART.debug("Going to new version");
                // versionName is appended to BART.versionName only when no existing entry is a
                // prefix of fileName. For example, "ABC" already listed matches "ABCAndroid.zip",
                // so nothing is added.
                boolean bIsNotInList = true;
                for (int ix = 0; ix < BART.versionName.length; ++ix) {
                    if (fileName.startsWith(BART.versionName[ix])) {
                        bIsNotInList = false;
                        break;
                    }
                }
                if (bIsNotInList) {
                    String[] newVersionName = new String[BART.versionName.length + 1];
                    System.arraycopy(BART.versionName, 0, newVersionName, 0, BART.versionName.length);
                    newVersionName[newVersionName.length - 1] = versionName;
                    BART.versionName = newVersionName;
                }
                // Saves the options after the version list may have grown, then replays saved
                // highlights if the text file from saveHighlightFile exists.
                BART.WriteOptions();
                File highlighterFile = new File(versionRoot, versionName + "Highlighter.txt");
                if (highlighterFile.exists()) {
                    restoreHighlightFile(versionName);
                }
                BART.debug("Update of version " + versionName + " successful");
            } else if (postProcess.startsWith("concordance")) {
                BART.debug("Download of concordance " + fileName + " successful");
            }
            // A null result tells onPostExecute that every step succeeded.
            return null;
        }
        catch (Exception ex) {
            // Every unexpected exception, including a rethrow after the fifth attempt, ends here.
            // The partial target file is deleted and a generic connection message is returned.
            String exceptionMessage = ex.toString();
            if (exceptionMessage == null)
                exceptionMessage = "";
            if (zipFile != null)
                zipFile.delete();
            BART.debug("Couldn't download " + fileTypeString + " file " + fileName + " " + exceptionMessage);
            Log.w("BART DownloadFile", "Couldn't download " + fileTypeString + " file " + fileName + " " + exceptionMessage);
            ex.printStackTrace();
            Log.w("BART DownloadFile", "" + ex.getStackTrace().toString());

            return resultMsg = "Couldn't download " + fileTypeString + " file " + fileName + "\nPlease check your internet connection and try again.";
        }
    }

    /**
     * Runs on the UI thread before doInBackground. It prepares the progress display and
     * notification, clears the cancel flag, and publishes this task through BART.downloadFile and
     * the download flags so other code can see the running download.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        title = new TextView(BART.BARTActivity);
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        title.setGravity(Gravity.LEFT);
        title.setBackgroundColor(Color.WHITE);
        title.setTextColor(Color.BLACK);
        title.setText("Downloading...");
        bCancelDownload = false;

        // The dialog is opened only when bShowDialog is set and no inline bar is used. Otherwise
        // progressDialog stays null, which lets notification updates through.
        if (bShowDialog) {
            if (!bInlineProgressBar)
                ShowProgressDialog();
        } else
            progressDialog = null;
        setUpNotificationIntent();
        downloadInProgress = true;
        BART.bDownloading = true;
        BART.downloadFile = this;
    }

    /**
     * Builds the notification used when neither a dialog nor an inline bar is showing. Tapping it
     * relaunches the app's launch activity. If setup throws, the builders are nulled and later
     * notify calls do nothing.
     */
    void setUpNotificationIntent() {
        PackageManager pm = BART.BARTActivity.getPackageManager();
        final Intent launchIntent =
                pm.getLaunchIntentForPackage(BART.BARTActivity.getPackageName());
        // setPackage(null) and the new-task and reset flags make the tap bring up the app's task
        // rather than start a second copy of the activity.
        launchIntent.setPackage(null);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(BART.BARTActivity, 0, launchIntent, 0);

        if (Build.VERSION.SDK_INT >= 16) {
            try {
                String NOTIFICATION_CHANNEL_ID = BART.appName;
                NotificationChannel notificationChannel;
                // From SDK 26, notifications need a channel. It is created at low importance with
                // sound and badge turned off, so progress updates stay silent.
                if (Build.VERSION.SDK_INT >= 26) {
                    // The user-visible name of the channel.
                    CharSequence name = "Download";
                    // The user-visible description of the channel.
                    String description = "Download";
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                    notificationChannel.setDescription(description);
                    notificationChannel.setSound(null, null);
                    notificationChannel.setShowBadge(false);
                    mNotifyManager = BART.BARTActivity.getSystemService(NotificationManager.class);
                    mNotifyManager.createNotificationChannel(notificationChannel);
                    mBuilder = new Notification.Builder(BART.BARTActivity, NOTIFICATION_CHANNEL_ID);
                } else {
                    mNotifyManager = (NotificationManager) BART.BARTActivity.getSystemService(
                            BART.BARTActivity.NOTIFICATION_SERVICE);
                    mBuilder = new Notification.Builder(BART.BARTActivity);
                }
                // setDefaults(0) and setSound(null) keep repeated progress updates from vibrating
                // or playing sounds on older SDK levels.
                mBuilder = mBuilder.setContentTitle("Download")
                        .setContentText("Download in progress")
                        .setSmallIcon(R.drawable.ic_download)
                        .setContentIntent(pendingIntent)
                        .setDefaults(0)
                        .setAutoCancel(true)
                        .setSound(null);
            } catch (Exception ex) {
                mNotifyManager = null;
                mBuilder = null;
            }
        } else {
            // Below SDK 16, the support-library builder is used instead.
            try {
                mNotifyManager = (NotificationManager) BART.BARTActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilderCompat = new NotificationCompat.Builder(BART.BARTActivity);
                mBuilderCompat.setContentTitle("Download")
                        .setContentText("Download in progress")
                        .setSmallIcon(R.drawable.ic_download);
            } catch (Exception ex) {
                mNotifyManager = null;
                mBuilderCompat = null;
            }
        }
    }

    /**
     * Shows the modal progress dialog and wires its two buttons. If anything fails, progressDialog
     * is nulled so that progress falls back to the notification.
     */
    public void ShowProgressDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(BART.BARTActivity);
            LayoutInflater li = (LayoutInflater) BART.BARTActivity.getSystemService(BART.BARTActivity.LAYOUT_INFLATER_SERVICE);
            View dialogView = li.inflate(R.layout.progress_dialog, null);
            builder.setView(dialogView);
            // Back-press and outside taps do not dismiss the dialog; it can only be left through
            // its two buttons.
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();

            progressBarText = (TextView) progressDialog.findViewById(R.id.progressBarText);
            progressBarText.setMinWidth(BART.viewWidth-40);
            progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);

            Button goBackButton = (Button) progressDialog.findViewById(R.id.progressCancelButton);
            // Cancel sets the flag that doInBackground polls between reads and retries. The
            // download stops at the next check, not at once.
            goBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    bCancelDownload = true;
                    HideProgressDialog();
                }
            });

            Button goToBackgroundButton = (Button) progressDialog.findViewById(R.id.progressBackgroundButton);
            // Hides the dialog but lets the download continue. bShowDialog is cleared so a chained
            // version download also starts without a dialog, and updates move to the notification.
            goToBackgroundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    HideProgressDialog();
                    bShowDialog = false;     // changing value of member bShowDialog
                }
            });

        } catch (Exception ex) {
            BART.debug("ShowProgressDialog", "Exception: " + ex.getMessage(), Level.WARNING);
            progressDialog = null;
        }
    }

    /**
     * Safe to call repeatedly. progressDialog is nulled after dismiss, and that null is what
     * re-enables notification updates.
     */
    public void HideProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            BART.debug("HideProgressDialog", "Exception: " + ex.getMessage(), Level.WARNING);
        }
    }

    /**
     * Routes the maximum to the inline bar or the dialog's bar, and stores it in progressBarMax so
     * later notification updates use the same scale.
     */
    public void SetProgressDialogMax(int nHttpFileLength) {
        try {
            if (bInlineProgressBar)
                callingActivity.setProgressMax(nHttpFileLength);
            else if (progressDialog != null && progressBar!=null)
                progressBar.setMax(nHttpFileLength);
            progressBarMax = nHttpFileLength;
            myNotifySetTextContentAndProgress(progressMsg,progressBarMax,0,false);
        } catch (Exception ex) {
            BART.debug("SetProgressDialogMax", "Exception: " + ex.getMessage(), Level.WARNING);
        }
    }

    /**
     * Changes whether back-press can close the dialog. unpackZip uses it to stop the user from
     * dismissing the dialog mid-extraction.
     */
    public void SetProgressDialogCancelable(boolean b) {
        if (progressDialog != null)
            progressDialog.setCancelable(b);
    }

    /**
     * Runs on the UI thread for each publishProgress. A value of -1 means a text-only update: the
     * dialog bar gets it as is, and the notification clamps it to 0.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        if (bInlineProgressBar)
            callingActivity.updateProgress(progress[0],progressMsg);
        else if (progressDialog != null) {
            if (progressBarText != null)
                progressBarText.setText(progressMsg);
            if (progressBar != null)
                progressBar.setProgress(progress[0]);
        }

        myNotifySetTextContentAndProgress(progressMsg,progressBarMax,progress[0]<0?0:progress[0],false);
        super.onProgressUpdate(progress);
    }

    /**
     * Callback used by the SD-card move helpers through ProgressCallbackClass while doInBackground
     * runs. It stores the message and publishes the byte count as ordinary progress.
     */
    @Override
    public void setProgress(String progressMsg, int bytesDownloaded) {
        this.progressMsg = progressMsg;
        publishProgress(bytesDownloaded);
    }

    @Override
    public void setProgressMaximum(int progressMax) {
        SetProgressDialogMax(progressMax);
    }

    /**
     * Runs on the UI thread with doInBackground's result. It first clears the download flags and
     * hides the dialog, then follows the success path for the postProcess kind or reports the
     * failure.
     */
    @Override
    protected void onPostExecute(final String result) {
        downloadInProgress = false;
        BART.bDownloading = false;
        BART.downloadFile = null;

        HideProgressDialog();

        if (result==null) {
            MainView mainViewUsed;
            // In split layout, the lower view is used when it was the last touched, for redraws
            // after a concordance or MP3 download.
            if (BART.bSplitLayout && !BART.bLastTouchedMain)
                mainViewUsed = BART.mainViewLower;
            else
                mainViewUsed = BART.mainView;
            if (postProcess.startsWith("version")) {
                if (bInlineProgressBar && callingActivity != null)
                    callingActivity.downloadFinished(true);

                progressMsg = "Download " + versionName + " complete";
                // Each view that shows the updated version reloads it and redraws, so the new text
                // appears without restarting.
                BART.BARTActivity.verifyVersions();

                if (BART.bSplitLayout && BART.mainViewLower.version.version.equals(versionName)) {
                    BART.mainViewLower.version.setVersion();
                    BART.mainViewLower.reDraw();
                }
                if (BART.mainView.version.version.equals(versionName)) {
                    BART.mainView.version.setVersion();
                    BART.mainView.reDraw();
                }

                myNotifySetTextContentAndProgress("Download " + versionName + " complete", 100, 100, false);

                // Chains the next version. With BART.updateVersionList "ABC,DEF,", "ABC" is
                // started and the list becomes "DEF,". bDownloading is set again so the app still
                // reports a download in progress.
                if (!BART.updateVersionList.equals("")) {
                    BART.bDownloading = true;
                    String[] versionUpgradeList = BART.updateVersionList.split(",");
                    String nextVersion = versionUpgradeList[0];
                    BART.updateVersionList = BART.updateVersionList.replaceAll("^" + nextVersion + ",", "");
                    if (bInlineProgressBar && callingActivity != null)
                        callingActivity.setIndex(nextVersion);
                    String nextUrl = BART.BARTActivity.appUrl + nextVersion + "Android.zip";
                    DownloadFile df = new DownloadFile();
                    df.bInlineProgressBar = bInlineProgressBar;
                    df.callingActivity = callingActivity;
                    df.versionName = nextVersion;
                    File versionFolder = BART.BARTActivity.getVersionFolder(nextVersion);
                    // Falls back to BART.root when the activity has no dedicated folder for the
                    // next version.
                    df.versionRoot = versionFolder != null ? versionFolder : BART.root;
                    // VersionInfo supplies the book and verse-format flags that the next task's
                    // highlight save and restore depend on.
                    VersionInfo versionInfo = new VersionInfo(nextVersion);   // for finding out about new format
                    df.bBook = versionInfo.bBook;
                    df.bNewVerseFormat = versionInfo.bNewVerseFormat;
                    if (bInlineProgressBar && callingActivity != null)
                        callingActivity.downloadFile = df;
                    df.bShowDialog = bShowDialog;
                    df.execute(nextUrl, nextVersion + "Android.zip", nextVersion + " version", "version");
                } else {
                    // With no versions left, the inline activity is told the batch is finished and
                    // the version list is refreshed.
                    if (bInlineProgressBar && callingActivity != null)
                        callingActivity.downloadingFinished();
                    BART.refreshVersions();
                }
            } else if (postProcess.startsWith("application")) {
                myNotifySetTextContentAndProgress("Reinstalling " + BART.BARTActivity.apkName,0,0,false);

                Intent install = new Intent(Intent.ACTION_VIEW);
                // Hands the downloaded APK in BART.root to the package installer and closes the
                // activity.
                install.setDataAndType(Uri.fromFile(new File(BART.root.getAbsolutePath()+"/"+BART.BARTActivity.apkName)), "application/vnd.android.package-archive");
                BART.BARTActivity.startActivity(install);
                BART.BARTActivity.finish();
            } else if (postProcess.startsWith("font")) {
                BART.debug("onPostExecute", "Download of font " + fileName + " successful",Level.INFO);
                // The queue head is the font just finished. It is removed, and if more remain, the
                // next head gets a fresh task with no dialog settings copied.
                if (!BART.fontDownloadQueue.isEmpty())
                    BART.fontDownloadQueue.remove(0);
                if (BART.fontDownloadQueue.isEmpty()) {
                    BART.debug("onPostExecute", "No more font downloads",Level.INFO);
                    BART.BARTActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BART.mainView.setVerse = true;
                            BART.mainView.rebuildingFiles = false;
                            BART.downloadingFont = false;

                            // Rebuilds text paints and styles for the new font. A view is redrawn
                            // directly only when neither step reports a rebuild in progress.
                            if (BART.mainView.textStyle.setPaints(BART.mainView.version))
                                BART.mainView.rebuildingFiles = true;
                            else
                            if (BART.mainView.textStyle.getStyles(BART.mainView.version))
                                BART.mainView.rebuildingFiles = true;

                            if (!BART.mainView.rebuildingFiles) {
                                BART.mainView.changedFontSize = true;
                                BART.mainView.reDraw();
                            }

                            if (BART.bSplitLayout) {
                                BART.mainViewLower.setVerse = true;
                                BART.mainViewLower.rebuildingFiles = false;

                                if (BART.mainViewLower.textStyle.setPaints(BART.mainViewLower.version))
                                    BART.mainViewLower.rebuildingFiles = true;
                                else
                                if (BART.mainViewLower.textStyle.getStyles(BART.mainViewLower.version))
                                    BART.mainViewLower.rebuildingFiles = true;

                                if (!BART.mainViewLower.rebuildingFiles) {
                                    BART.mainViewLower.changedFontSize = true;
                                    BART.mainViewLower.reDraw();
                                }
                            }
                        }
                    });
                    myNotifySetTextContentAndProgress("Font download complete",0,0,false);
                } else {
                    String finalFontName = BART.fontDownloadQueue.get(0);
                    BART.debug("Downloading queued font "+finalFontName);
                    final String url = BART.BARTActivity.appUrl + finalFontName + "Android.zip";
                    BART.BARTActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadFile df = new DownloadFile();
                            df.execute(url, finalFontName + "Android.zip", finalFontName + " font", "font");
                        }
                    });
                }
            } else if (postProcess.startsWith("concordance")) {
                // Opens the search view only when the concordance files now exist for the version.
                if (SearchView.concordanceExists(version)) {
                    mainViewUsed.loadInterfaceFont();
                    BART.BARTActivity.currView = new SearchView(BART.BARTActivity, false, 0);
                    BART.BARTActivity.currentView = 4;
                }
                myNotifySetTextContentAndProgress("Concordance download complete",0,0,false);
            } else if (postProcess.startsWith("mp3")) {
                // Starts playback at verseToStartPlaying. A version that had no audio before gets
                // its toolbars rebuilt instead of a plain redraw.
                Player.playVerse(version, verseToStartPlaying, 0);
                if (!version.bVersionHasAudio) {
                    version.bVersionHasAudio = true;
                    BART.BARTActivity.SetMainViewWithToolBars();
                }
                else
                    mainViewUsed.reDraw();
                myNotifySetTextContentAndProgress("Audio download complete",0,0,false);
            }

            // A success can still carry a message (for example from a file move). It is shown as a
            // toast-style message on the UI thread.
            if (!"".equals(resultMsg))
                BART.BARTActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BART.msg(resultMsg);
                    }
                });
        } else  {
            // A cancel also empties the pending version chain so no further versions start.
            if (result.equals("Cancelled download"))
                BART.updateVersionList = "";
            // Inline mode alerts immediately and tells the activity about the failure. The
            // runnable below shows the alert only in non-inline mode, so the message is not shown
            // twice.
            if (bInlineProgressBar && callingActivity != null) {
                BART.alert("DownloadFile", result);
                callingActivity.downloadFinished(false);
                callingActivity.downloadingFinished();
            }
            myNotifySetTextContentAndProgress("Download failed: "+result,0,0,false);
            BART.BARTActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!bInlineProgressBar || callingActivity ==null)
                        BART.alert("DownloadFile", result);
                }
            });
        }
    }

    /**
     * Updates notification text and progress, but only when no inline bar or dialog is showing. It
     * uses whichever builder matches the SDK level, and exceptions are logged and swallowed.
     */
    void myNotifySetTextContentAndProgress(String msg,int max,int progress, boolean bIndeterminate) {
        try {
            if (bInlineProgressBar && callingActivity != null)
                return;
            if (progressDialog != null)
                return;
            if (Build.VERSION.SDK_INT >= 16) {
                if (mBuilder == null)
                    return;
                mBuilder.setContentText(msg);
                mBuilder.setProgress(max,progress,bIndeterminate);
                mNotifyManager.notify(id, mBuilder.build());
            } else {
                if (mBuilderCompat == null)
                    return;
                mBuilderCompat.setContentText(msg);
                mBuilderCompat.setProgress(max,progress,bIndeterminate);
                mNotifyManager.notify(id, mBuilderCompat.build());
            }
        } catch (Exception ex) {
            BART.debug(BART.class.getName()+" myNotifySetTextContentAndProgress","Exception: "+ex, Level.SEVERE);
        }
    }

    /**
     * Text-only version of the method above. It leaves the notification's progress bar unchanged.
     */
    void myNotifySetTextContent(String msg) {
        try {
            if (bInlineProgressBar && callingActivity != null)
                return;
            if (progressDialog != null)
                return;
            if (Build.VERSION.SDK_INT >= 16) {
                if (mBuilder == null)
                    return;
                mBuilder.setContentText(msg);
                mNotifyManager.notify(id, mBuilder.build());
            } else {
                if (mBuilderCompat == null)
                    return;
                mBuilderCompat.setContentText(msg);
                mNotifyManager.notify(id, mBuilderCompat.build());
            }
        } catch (Exception ex) {
            BART.debug(BART.class.getName()+" myNotifySetTextContent","Exception: "+ex, Level.SEVERE);
        }
    }

    /**
     * True only when there is an active network and it reports itself connected. It does not check
     * that the server can be reached.
     */
    private boolean networkConnectivity() {
        ConnectivityManager conMgr = (ConnectivityManager) BART.BARTActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected())
            return true;
        else
            return false;
    }

    /**
     * Extracts zipname into path, one entry per progress step. It returns false, with resultMsg
     * set, when an entry would land outside path or any IO fails; the caller then deletes the zip.
     */
    private boolean unpackZip(File path, String zipname) {
        InputStream is;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            // A separate ZipFile pass only counts the entries, to size the progress bar before
            // streaming them.
            ZipFile zipFile = new ZipFile(new File(path, zipname));
            int numEntries = zipFile.size();
            zipFile.close();

            is = new FileInputStream(new File(path, zipname));
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            int nEntryIdx=0;

            SetProgressDialogMax(numEntries);
            String expectedPrefix = path.getCanonicalPath();   // for the security check
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                File zipEntry = new File(expectedPrefix, filename);

                // perform security check to verify the file we are about to unzip has the right path in it
                String canonicalPath = zipEntry.getCanonicalPath();
                // Each entry's canonical path must lie under the canonical target folder plus a
                // separator. An entry such as "../x" resolves above the folder and aborts the
                // whole extraction with an alert.
                if (!canonicalPath.startsWith(expectedPrefix + File.separator)) {
                    zis.closeEntry();
                    zis.close();
                    resultMsg = "Failed unzip. security exception: "+canonicalPath+" does not begin with "+expectedPrefix;
                    BART.BARTActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BART.alert("DownloadFile", "Failed unzip with security exception: " + canonicalPath + " does not begin with " + expectedPrefix);
                        }
                    });
                    BART.debug(resultMsg);
                    return false;
                }

                // Entries are written directly to their resolved path, and no parent folders are
                // created, so the archive must hold only files that fit directly in the existing
                // folder layout.
                fout = new FileOutputStream(zipEntry);
                int ziplength = (int) ze.getSize();
                long unzippedLength = 0;
                // Back-press is blocked for the dialog once extraction begins, so it cannot be
                // dismissed half way through.
                SetProgressDialogCancelable(false);
                progressMsg = "Unzipping " + filename;
                publishProgress(nEntryIdx++);

                while ((count = zis.read(buffer)) != -1) {
                    unzippedLength += count;
                    if (unzippedLength > ziplength) {
                        BART.debug("unpackZip", "Current length > total file length", Level.SEVERE);
                    }
                    fout.write(buffer, 0, count);
                }
                fout.close();
                fout = null;
                zis.closeEntry();
            }
            zis.close();
            return true;
        } catch (IOException e) {
            resultMsg = "Failed unzip "+e.getMessage();
            BART.debug(resultMsg);
            return false;
        } finally {
            // The finally block closes whatever stream is still open after an early return or
            // exception. fout is nulled after each entry so it is not closed twice.
            if (fout != null) try { fout.close(); } catch (IOException e) {}
            if (zis != null) try { zis.close(); } catch (IOException e) {}
        }
    }

    /**
     * Converts the binary Highlighter file (one color byte per word) into text lines "Book c:v
     * startOffset-Book c:v endOffset color". The Verse file is walked in step to turn word indexes
     * into verse refs, and the previous text file is replaced.
     */
    void saveHighlightFile(String version) {

        File saveFile = new File(versionRoot, version + "Verse");
        long nVerses = saveFile.length() / 8;
        // readBookNames returns true on failure, in which case nothing is saved.
        if (readBookNames(version)) {
            BART.debug("restoreHighlightFile","Error: Cannot read book names",Level.SEVERE);
            return;
        }

        File highlighterFile = new File(versionRoot, version+"Highlighter");
        if (highlighterFile.exists()) {
            File highlighterTextFile = new File(versionRoot, version+"Highlighter.txt");
            if (highlighterTextFile.exists())
                highlighterTextFile.delete();

            if (!saveFile.exists()) {
                BART.debug("saveHighlightFile", "Error: Cannot find verse file", Level.SEVERE);
                return;
            }

            BufferedReader isHighlight, isVerse;
            PrintStream output;
            try {
                // ISO-8859-1 maps each byte to one char from 0 to 255, so read() on these readers
                // returns raw byte values for both binary files.
                isHighlight = new BufferedReader(new InputStreamReader(new FileInputStream(highlighterFile), "ISO-8859-1"));
                isVerse = new BufferedReader(new InputStreamReader(new FileInputStream(new File(versionRoot, version+"Verse")), "ISO-8859-1"));
                java.io.FileOutputStream fid = new java.io.FileOutputStream(highlighterTextFile);
                output = new PrintStream(fid);
                try {
                    // Verse records are read as a 4-byte start word followed by book, chapter and
                    // verse. bkChapVerse is the first verse's start word, and word becomes the
                    // next verse's start.
                    int bkChapVerse = readInt(isVerse);
                    int bk, chap, verse;
                    if (bNewVerseFormat) {
                        bk = readShort(isVerse);
                        chap = readShort(isVerse);
                        verse = readShort(isVerse);
                        isVerse.skip(2);
                    } else {
                        bk = (isVerse.read() & 0xff);
                        chap = (isVerse.read() & 0xff);
                        verse = (isVerse.read() & 0xff);
                        isVerse.skip(1);
                    }
                    int word = readInt(isVerse);
                    if (!bBook) {
                        if (bk < 1) {
                            Log.e("BART saveHighlightFile", "Failed to save highlight file. Invalid book index.");
                            BART.msg("Failed to save highlight file. Invalid book index.");
                        }
                        String bkName = BARTData.bookNor[bk - 1];
                    }

                    // verseWordNumber tracks the start word of the verse now in bk, chap and
                    // verse. Offsets within a verse are measured from it.
                    long verseWordNumber = bkChapVerse, currWordNumber = 0;
                    long fileSize = highlighterFile.length();
                    int lastColor = 0;
                    SetProgressDialogMax((int) fileSize);
                    progressMsg = "Saving highlights";
                    publishProgress(0);
                    // About 100 progress steps over the file. Cancel is only checked at these
                    // points, and it deletes the partial text file.
                    long progressIncrement = fileSize / 100, nextProgressPoint = progressIncrement;
                    String verseRef = "";
                    for (; currWordNumber < fileSize; ++currWordNumber) {
                        int color = isHighlight.read();
                        if (currWordNumber >= nextProgressPoint) {
                            if (bCancelDownload) {
                                isHighlight.close();
                                isVerse.close();
                                output.close();
                                highlighterTextFile.delete();
                                return;
                            }
                            publishProgress((int) currWordNumber);
                            nextProgressPoint += progressIncrement;
                        }
                        // Output happens only where the color changes. For example, bytes 103 to
                        // 109 colored 2 inside verses starting at words 100 and 108 become "Gen
                        // 1:1 4-Gen 1:2 2 2".
                        if (color != lastColor) {  // else no info to write out, skip this process
                            BART.debug("saveHighlightFile: finding verse containing word " + currWordNumber);
                            // find verse containing this word
                            while (currWordNumber > word) {
                                if (bNewVerseFormat) {
                                    bk = readShort(isVerse);
                                    chap = readShort(isVerse);
                                    verse = readShort(isVerse);
                                    isVerse.skip(2);
                                } else {
                                    bk = (isVerse.read() & 0xff);
                                    chap = (isVerse.read() & 0xff);
                                    verse = (isVerse.read() & 0xff);
                                    isVerse.skip(1);
                                }
                                verseWordNumber = word;
                                word = readInt(isVerse);
                                // A negative start word marks the end of the Verse file, since
                                // readInt returns a negative value at end of stream. Saving stops
                                // there, and only the lines already written are kept.
                                if (word < 0) {
                                    isHighlight.close();
                                    isVerse.close();
                                    output.close();
                                    return;
                                }
                            }
                            String newVerseRef;
                            if (bBook)
                                newVerseRef = version + " " + chap + ":" + verse;
                            else
                                newVerseRef = book[bk - 1] + " " + chap + ":" + verse;
                            progressMsg = "Saving highlights "+newVerseRef;
                            long verseOffset = currWordNumber - verseWordNumber;
                            BART.debug("saveHighlightFile: change in highlight at word " + verseOffset + " of " + newVerseRef + " now " + color);
                            // A change away from a nonzero color closes the open range. A change
                            // from 0 just opens a new range.
                            if (lastColor != 0) {
                                BART.debug("saveHighlightFile: writing range "+verseRef+"-"+newVerseRef+" "+verseOffset+" "+lastColor);
                                output.println(verseRef+"-"+newVerseRef+" "+verseOffset+" "+lastColor);
                            }
                            // The start of the next range is recorded one past the offset,
                            // matching restore's word + offset arithmetic.
                            verseRef = newVerseRef + " " + (verseOffset + 1);
                            lastColor = color;
                        }
                    }
                    // A range still open at the end of the file is closed at the final byte index.
                    if (lastColor != 0) {
                        while (currWordNumber > word) {
                            if (bNewVerseFormat) {
                                bk = readShort(isVerse);
                                chap = readShort(isVerse);
                                verse = readShort(isVerse);
                                isVerse.skip(2);
                            } else {
                                bk = (isVerse.read() & 0xff);
                                chap = (isVerse.read() & 0xff);
                                verse = (isVerse.read() & 0xff);
                                isVerse.skip(1);
                            }
                            verseWordNumber = word;
                            word = readInt(isVerse);
                        }
                        String newVerseRef;
                        if (bBook)
                            newVerseRef = version + " " + chap + ":" + verse;
                        else
                            newVerseRef = book[bk - 1] + " " + chap + ":" + verse;
                        long verseOffset = currWordNumber - verseWordNumber;
                        BART.debug("saveHighlightFile: writing range "+verseRef+"-"+newVerseRef+" "+verseOffset+" "+lastColor);
                        output.println(verseRef+"-"+newVerseRef+" "+verseOffset+" "+lastColor);
                    }
                    isHighlight.close();
                    isVerse.close();
                    output.close();
                } catch (IOException e) {
                    BART.debug("saveHighlightFile", "Error: IOException - " + e, Level.SEVERE);
                }
            } catch (UnsupportedEncodingException e) {
                BART.debug("saveHighlightFile","Error: UnsupportedEncodingException - "+e,Level.SEVERE);
            } catch (FileNotFoundException ex) {
                BART.debug("saveHighlightFile","Error: FileNotFoundException - "+ex,Level.SEVERE);
            }
        }
    }

    /**
     * Reads a big-endian 4-byte integer from one-char-per-byte reads. The first read is not
     * masked, so end of stream (-1) makes the result negative, which callers use as an end marker.
     * An IOException gives 0.
     */
    int readInt(BufferedReader isVerse) {
        int bkChapVerse;
        try {
            bkChapVerse = isVerse.read();
            bkChapVerse = (bkChapVerse << 8) | ((int) isVerse.read() & 0xff);
            bkChapVerse = (bkChapVerse << 8) | ((int) isVerse.read() & 0xff);
            bkChapVerse = (bkChapVerse << 8) | ((int) isVerse.read() & 0xff);
        } catch (IOException e) {
            BART.debug("saveHighlightFile", "Error: IOException - " + e, Level.SEVERE);
            bkChapVerse=0;
        }
        return bkChapVerse;
    }

    /**
     * Reads a big-endian 2-byte value. Both reads are masked, so end of stream gives 0xFFFF rather
     * than a negative number.
     */
    int readShort(BufferedReader isVerse) {
        int bk;
        try {
            bk = (int) isVerse.read() & 0xff;
            bk = (bk << 8) | ((int) isVerse.read() & 0xff);
        } catch (IOException e) {
            BART.debug("saveHighlightFile", "Error: IOException - " + e, Level.SEVERE);
            bk=0;
        }
        return bk;
    }
    /**
     * Rebuilds the binary Highlighter file from the text lines written by saveHighlightFile. Each
     * range is located in the new Verse file by book, chapter and verse, and its color is written
     * over every word in it. Ranges whose verses are missing are skipped with a log entry.
     */
    void restoreHighlightFile(String version) {
        File saveFile = new File(versionRoot, version+"Verse");
        int nVerses = (int) (saveFile.length() / 8);
        // The maximum is set from the Verse file length divided by 8, but only the initial 0
        // progress is published during the restore.
        SetProgressDialogMax(nVerses-1);
        progressMsg = "Restoring highlights";
        publishProgress(0);
        if (readBookNames(version)) {
            BART.debug("restoreHighlightFile","Error: Cannot read book names",Level.SEVERE);
            return;
        }

        // Nine groups: start book, chapter, verse and word offset, then end book, chapter, verse
        // and offset, then the color. The book names cannot contain spaces.
        Pattern pattern = Pattern.compile("^([^ ]+) (\\d+):(\\d+) (\\d+)\\-([^ ]+) (\\d+):(\\d+) (\\d+) ([^ ]*)\\s*$");

        File highlighterTextFile = new File(versionRoot, version+"Highlighter.txt");
        if (highlighterTextFile.exists()) {
            //create the highlight file with read/write
            File highlighterFile = new File(versionRoot, version + "Highlighter");
            // The old binary file is deleted so the new one holds only the restored ranges.
            if (highlighterFile.exists())
                highlighterFile.delete();

            if (!saveFile.exists()) {
                BART.debug("saveHighlightFile", "Error: Cannot find verse file", Level.SEVERE);
                return;
            }

            // Opened read-write. Seeking past the current end and writing extends the file.
            RandomAccessFile os = BART.openRandom(versionRoot, version+"Highlighter", "rw");
            BufferedReader isVerse, isHighlight;
            String line;

            try {
                isVerse = new BufferedReader(new InputStreamReader(new FileInputStream(new File(versionRoot, version+"Verse")), "ISO-8859-1"));
                try {
                    // The text file is read as UTF-8, so book names are decoded as UTF-8 here.
                    isHighlight = new BufferedReader(new InputStreamReader(new FileInputStream(highlighterTextFile), "UTF8"));

                    // step through verse file and load the highlights for each range

                    int word = readInt(isVerse);
                    // Unlike the save pass, word here holds the start word of the verse in bk,
                    // chap and verse, because each record's start word is read before its
                    // reference.
                    int bk, chap, verse;
                    if (bNewVerseFormat) {
                        bk = readShort(isVerse);
                        chap = readShort(isVerse);
                        verse = readShort(isVerse);
                        isVerse.skip(2);
                    } else {
                        bk = (isVerse.read() & 0xff);
                        chap = (isVerse.read() & 0xff);
                        verse = (isVerse.read() & 0xff);
                        isVerse.skip(1);
                    }

                    // read each line of highlights file
                    line = isHighlight.readLine();
                    // Lines must be sorted in verse order, because the Verse file is only read
                    // forward and never rewound between lines.
                    while (line != null) {
                        Matcher matcher = pattern.matcher(line);
                        if (!matcher.find()) {
                            BART.debug("restoreHighlightFile", "Error: Not able to parse line - " + line, Level.SEVERE);
                        } else {
                            // getBkInx returns a 1-based book index, 0 for book apps, or -1 for an
                            // unknown name.
                            int startBook = getBkInx(matcher.group(1));
                            int startChap = Integer.parseInt(matcher.group(2));
                            int startVerse = Integer.parseInt(matcher.group(3));
                            int startVerseAdjust = Integer.parseInt(matcher.group(4));
                            int finalBook = getBkInx(matcher.group(5));
                            int endChap = Integer.parseInt(matcher.group(6));
                            int endVerse = Integer.parseInt(matcher.group(7));
                            int endVerseAdjust = Integer.parseInt(matcher.group(8));
                            int color = Integer.parseInt(matcher.group(9));
                            // find the verses in the verse file for this range and set the color for the words in between
                            while (startBook > bk || startChap > chap || startVerse > verse) {
                                word = readInt(isVerse);
                                if (bNewVerseFormat) {
                                    bk = readShort(isVerse);
                                    chap = readShort(isVerse);
                                    verse = readShort(isVerse);
                                    isVerse.skip(2);
                                } else {
                                    bk = (isVerse.read() & 0xff);
                                    chap = (isVerse.read() & 0xff);
                                    verse = (isVerse.read() & 0xff);
                                    isVerse.skip(1);
                                }
                            }
                            if (startBook == bk && startChap == chap && startVerse == verse) {
                                // Range start word = verse start + offset. In the example "Gen 1:1
                                // 4-...", a verse starting at word 100 gives 104.
                                long nextWord = word + startVerseAdjust;
                                // Continues forward from the start verse to the end verse of the
                                // same range.
                                while (finalBook > bk || endChap > chap || endVerse > verse) {
                                    word = readInt(isVerse);
                                    if (bNewVerseFormat) {
                                        bk = readShort(isVerse);
                                        chap = readShort(isVerse);
                                        verse = readShort(isVerse);
                                        isVerse.skip(2);
                                    } else {
                                        bk = (isVerse.read() & 0xff);
                                        chap = (isVerse.read() & 0xff);
                                        verse = (isVerse.read() & 0xff);
                                        isVerse.skip(1);
                                    }
                                }
                                if (finalBook == bk && endChap == chap && endVerse == verse) {
                                    long lastWord = word + endVerseAdjust;
                                    // Word numbers are 1-based and file offsets 0-based. Word 104
                                    // is byte 103, and for the example end 108 + 2 = 110, bytes
                                    // 103 to 109 get the color, which are exactly the bytes the
                                    // save pass read.
                                    os.seek(nextWord - 1);
                                    for (; nextWord <= lastWord; ++nextWord)
                                        os.writeByte(color);
                                } else
                                    BART.debug("restoreHighlightFile", "End of range not found " + line, Level.INFO);
                            } else
                                BART.debug("restoreHighlightFile", "Beginning of range not found " + line, Level.INFO);
                        }
                        line = isHighlight.readLine();
                    }
                    os.close();
                    isVerse.close();
                    isHighlight.close();
                } catch (IOException e) {
                    BART.debug("restoreHighlightFile", "Error: IOException - " + e, Level.SEVERE);
                }
            } catch (UnsupportedEncodingException e) {
                BART.debug("restoreHighlightFile","Error: UnsupportedEncodingException - "+e,Level.SEVERE);
            } catch (FileNotFoundException ex) {
                BART.debug("restoreHighlightFile","Error: FileNotFoundException - "+ex,Level.SEVERE);
            }
        }
    }

    /**
     * Reads book names from the version's BTCCTV file into book. It returns true only when the
     * file cannot be opened or its name count disagrees with the book count; a file with no name
     * section leaves every entry null.
     */
    boolean readBookNames(String version) {

        int i, nBooks, nChapters, notesCount;

        String s_btcctv = version+"BTCCTV";
        RandomAccessFile r_btcctv = BART.openRandom(versionRoot, s_btcctv, "r");
        if (r_btcctv == null) {
            BART.debug("readBookNames","***** Error: Failed open of version. Could not open btcctv file",Level.SEVERE);
            return true;
        }

        try {
            // Layout as read here: a short book count followed by count + 1 shorts, then a short
            // chapter count followed by count + 1 ints, then an optional name section. The skips
            // only move the file pointer to that section.
            nBooks = r_btcctv.readShort();
            for (i = 0; i <= nBooks; ++i)
                r_btcctv.readShort();
            nChapters = r_btcctv.readShort();
            for (i = 0; i <= nChapters; ++i)
                r_btcctv.readInt();
            // The name section is optional. Whether it exists is decided by the file pointer being
            // short of the file length.
            if (r_btcctv.getFilePointer() < r_btcctv.length()) {
                notesCount = r_btcctv.readShort();
                // The name section repeats the book count, and a mismatch is reported as a corrupt
                // file.
                if (nBooks != notesCount) {
                    BART.debug("readBookNames","***** Error in BTCCTV file for version "+version,Level.SEVERE);
                    return true;
                }
                book = new String[nBooks];
                for (i = 0; i < nBooks; ++i) {
                    book[i] = r_btcctv.readUTF();
                }
            } else {   // btcctv doesn't have book names
                book = new String[nBooks];
            }
        } catch (IOException ex) {
            BART.debug("readBookNames", "Error: IOException - " + ex, Level.SEVERE);
        } finally {
            try { r_btcctv.close(); } catch (IOException e) {}
        }
        return false;
    }
    /**
     * Maps a name to its 1-based position in book, matched by exact equality. Book apps always map
     * to 0, and an unknown name gives -1, which never matches a Verse record.
     */
    int getBkInx(String bkName) {
        if (bBook)
            return 0;
        for (int bkInx = 0; bkInx < book.length; ++bkInx)
            if (bkName.equals(book[bkInx]))
                return bkInx + 1;
        return -1;
    }
}
