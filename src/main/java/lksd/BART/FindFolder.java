/*
 * Searches the device's file system from "/" in the background for a directory whose name equals
 * the first argument, showing a horizontal progress dialog meanwhile. onPreExecute builds and
 * shows the dialog on the UI thread, doInBackground runs the recursive findFolder, which pushes
 * progress updates as it walks, and onPostExecute dismisses the dialog and, on success, stores the
 * path in BART.root and calls finishOnCreate on the activity. mProgressDialog is shared by all
 * these steps, and findFolder sets its maximum, so the dialog must exist before the search starts.
 */
package lksd.BART;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.logging.Level;

public class FindFolder extends AsyncTask<String, Integer, String> {
    String resultMsg = "";
    String progressMsg = "";
    int curEntry = 0;
    ProgressDialog mProgressDialog;
    boolean bCancel;
    LinearLayout downloadLayout;
    String msg;
    TextView title;
    String postProcess;
    String errMsg;

    /**
     * Depth-first search that returns the first directory named sfolder, or null. Only entries
     * seen at levels 0 to 3 are tested, so /a/b/c/target is found: /a at level 0, /a/b at 1,
     * /a/b/c at 2, target at 3. A target one level deeper is never reached.
     */
    public File findFolder(File root, String sfolder, int level) {
        if (!root.isDirectory()) {
            BART.alert("findFolder", root.getAbsoluteFile() + " is not a directory!");
            return null;
        }

        // An unreadable directory, or a listing that returns null, ends this branch with null
        // without an alert.
        if (root.canRead()) {
            File[] files = root.listFiles();
            if (files != null) {
                // Progress is measured only over the entries directly under the root: with 20
                // entries there, the bar runs from 0 to 20.
                if (level==0)
                    mProgressDialog.setMax(files.length);
                for (File f : files) {
                    // only search a few levels deep below the file system root
                    if (level < 4 &&  f.isDirectory()) {
                        // The name test comes before the exclusions, so a matching folder is
                        // returned even where its name would otherwise be skipped. The comparison
                        // is exact and case-sensitive.
                        if (sfolder.equals(f.getName())) {
                            BART.debug(BART.class.getName() + " findFolder", "Found root folder at " + f.getAbsolutePath(), Level.INFO);
                            return f;
                        } else if (f.getName().startsWith(".") ||
                                "/acct".equals(f.getAbsolutePath()) ||
                                "/d".equals(f.getAbsolutePath())) {
                            // ignore
                        } else if (
                                "/data".equals(f.getAbsolutePath()) ||
                                        "/dev".equals(f.getAbsolutePath()) ||
                                        "/etc".equals(f.getAbsolutePath()) ||
                                        "/firmware".equals(f.getAbsolutePath()) ||
                                        "/proc".equals(f.getAbsolutePath()) ||
                                        "/preload".equals(f.getAbsolutePath()) ||
                                        "/res".equals(f.getAbsolutePath()) ||
                                        "/root".equals(f.getAbsolutePath()) ||
                                        "/sbin".equals(f.getAbsolutePath()) ||
                                        "/sys".equals(f.getAbsolutePath()) ||
                                        "/system".equals(f.getAbsolutePath()) ||
                                        "Android".equals(f.getName()) ||
                                        "BARTAndroid".equals(f.getName()) ||
                                        "cloudagent".equals(f.getName()) ||
                                        "AppProjects".equals(f.getName()) ||
                                        "DCIM".equals(f.getName()) ||
                                        "Download".equals(f.getName()) ||
                                        "Movies".equals(f.getName()) ||
                                        "MyTrails".equals(f.getName()) ||
                                        "Music".equals(f.getName()) ||
                                        "Notifications".equals(f.getName()) ||
                                        "Pictures".equals(f.getName()) ||
                                        "Playlists".equals(f.getName()) ||
                                        "Podcasts".equals(f.getName()) ||
                                        "Ringtones".equals(f.getName()) ||
                                        "SMemo".equals(f.getName()) ||
                                        "Uploads".equals(f.getName()) ||
                                        "WhatsApp".equals(f.getName()) ||
                                        "zapya".equals(f.getName())  )
                        {
                            // ignore
                        } else if ("bstfolder".equals(f.getParentFile().getName()) &&
                                !"BstSharedFolder".equals(f.getName())) {
                            // ignore
                        } else {
                            // Sends the index of the top-level entry being searched;
                            // onProgressUpdate receives it on the UI thread.
                            publishProgress(curEntry);
                            // Recursion stops at the first hit and passes it straight up through
                            // every level.
                            File foundDir = findFolder(f, sfolder, level + 1);
                            if (foundDir != null) {
                                return foundDir;
                            }
                        }
                    }
                    // Only top-level entries advance the counter, so deep recursion does not push
                    // the bar past its maximum.
                    if (level==0)
                        curEntry++;
                }
            }
        }
        return null;
    }

    @Override
    protected String doInBackground(String... args) {
        File root = new File("/");
        String sfolder = args[0];
        curEntry = 0;
        // Starts at level 0 so the progress maximum is set from the root listing.
        File foundDir = findFolder(root, sfolder, 0);
        // Null here means no match within the searched depth, and onPostExecute then leaves
        // BART.root unchanged.
        if (foundDir == null)
            return null;
        else
            return foundDir.getPath();
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        title = new TextView(BART.BARTActivity);
        title.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        title.setGravity(Gravity.LEFT);
        title.setBackgroundColor(Color.WHITE);
        title.setTextColor(Color.BLACK);
        title.setText("First run");
        bCancel = false;
        // The dialog is created here, on the UI thread, before doInBackground runs, because
        // findFolder reads mProgressDialog from the worker thread.
        mProgressDialog = new ProgressDialog(BART.BARTActivity);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCustomTitle(title);
        progressMsg = "Searching for previous installation...";
        mProgressDialog.setMessage("Searching for previous installation...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                // Clearing the field lets onPostExecute skip dismissing a dialog that was already
                // cancelled.
                mProgressDialog = null;
                BART.BARTActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bCancel = true;
                    }
                });
            }
        });
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        super.onProgressUpdate(progress);
        // progress[0] is curEntry, the index of the top-level entry being searched.
        mProgressDialog.setProgress(progress[0]);
        mProgressDialog.setMessage(progressMsg);
    }

    @Override
    protected void onPostExecute(final String p)
    {
        // The dialog may have been cleared by the cancel listener.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        // Only a found folder sets BART.root and continues the activity's startup; a null result
        // leaves the app as it was.
        if (p != null) {
            BART.root = new File(p);
            BART.BARTActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BART.BARTActivity.finishOnCreate();
                }
            });
        }
    }

}
