/*
 * Lists downloaded version and book files in an expandable list and lets the user move a version's
 * files into the permanent root folder (short click on a child) or delete them (long click). Moves
 * and deletes first try plain java.io.File operations. When the target folder is not writable on
 * API 19 and later, getTreeUri supplies a Storage Access Framework tree URI, and doMove does the
 * work through DocumentFile, either directly or inside the MoveFiles background task with a
 * progress dialog. Static fields carry state between these steps: versionFile and versionFileMan
 * hold the list data and view, and srcFolder and bUpdateList are set by moveVersionToSDCard before
 * doMove and MoveFiles read them. treeUri holds the granted tree, and pendingTask records a call
 * to replay once the user grants access.
 */
package lksd.BART;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;

// List files that are downloaded.
// Clicking on a version/book offers to move it to the SD Card, long-clicking offers to delete it.
public class VersionFileManagement extends ExpandableListView
{
    /**
     * Data behind the list, shared by the instance and the static move code; a finished move that
     * rebuilds the list replaces it with a new VersionFile, so references taken earlier point at
     * the old data.
     */
    static VersionFile versionFile;
    /**
     * Set by the constructor so static methods, including MoveFiles.onPostExecute, can install a
     * new adapter on the view currently shown.
     */
    static VersionFileManagement versionFileMan;
    /**
     * Holds a delete or move that stopped because no tree URI was granted yet;
     * doTaskAfterPermission replays it and then clears this field.
     */
    static TaskAfterPermissionGranted pendingTask;

    /**
     * Builds the list, wires short clicks to moving and long clicks to deleting, and makes itself
     * the activity's content view, so creating one replaces the current screen.
     */
    public VersionFileManagement(final Context context)
    {
        super(context);

        versionFileMan = this;

        // A new VersionFile is read on each construction, so the list shows the folders as they
        // are at this moment.
        versionFile = new VersionFile();
        if (versionFile == null)
        {
            BART.alert("Version Management", "No version or book files to display");
            BART.returnToMainView();
        } else
        {
            // set expandable list adapter
            setAdapter(new ExpandableVersionFileListAdapter(context));

            setGroupIndicatorToRight();

            // handle item (book) click
            setOnChildClickListener(new ExpandableListView.OnChildClickListener()
            {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
                {
                    // Returning false leaves the click unconsumed, so the list keeps its default
                    // child-click handling; the confirmation dialog opened here does the actual
                    // work.
                    onChildShortClick(parent, v, groupPosition, childPosition);
                    return false;
                }
            });

            setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
            {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
                {
                    return false;  // Return false unless we are handling the click
                }
            });

            setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                         int position, long id)
                {
                    ExpandableListView elv = (ExpandableListView) parent;
                    // The long-click position is a flat row index across all expanded groups; it
                    // is converted to a packed position that encodes group, child and row type.
                    long packedPosition = elv.getExpandableListPosition(position);

                    int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                    int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                    // The type picks the branch; any other type, such as a position that is
                    // neither group nor child, falls through with nothing done.
                    final int type = ExpandableListView.getPackedPositionType(packedPosition);
                    if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
                    {
                        // User long-clicked a group
                        BART.alert("Version Management", "Long-click each version or book to delete.");
                    } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                    {
                        // User long-clicked a child
                        onChildLongClick(elv, view, groupPosition, childPosition);
                    }

                    // Returning true consumes the long click, so no short click follows it and the
                    // move dialog does not also open.
                    return true;
                }
            });

            setBackgroundColor(Theme.colorBackground);

            BART.msg("Click an item below to move it to long-term storage on your SD Card.");

            // display book list
            BART.BARTActivity.setContentView(this);
        } }

    /**
     * Asks for confirmation and, on YES, removes the long-clicked version's files, then drops the
     * entry from the displayed group without rebuilding the whole list.
     */
    private void onChildLongClick(final ExpandableListView parent, final View view, final int groupPosition, final int childPosition)
    {
        VersionFile.ChildEntry child = versionFile.getChild(groupPosition, childPosition);
        // The child's book field is used as the version name, which is also the file-name prefix
        // the deletion matches on.
        final String versionName = child.book;

        // Show yes/no confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(BART.BARTActivity);
        builder.setTitle("Delete Version Files");
        builder.setMessage("Are you sure you would like to delete files for version " + versionName + "?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                BART.debug("VersionFileManagement", "onChildClick " + groupPosition + " " + childPosition, Level.INFO);
                view.setBackgroundColor(0xFF0000FF);
                // Entries are fetched again by position when YES is pressed, which relies on the
                // list not having changed while the dialog was open.
                VersionFile.ChildEntry child = versionFile.getChild(groupPosition, childPosition);
                VersionFile.GroupEntry group = versionFile.getGroup(groupPosition);
                File versionFile = group.file;
                // The copy the app reads from is removed as Settings removes a version, so the
                // version also leaves the version lists; any other copy is only deleted.
                if (versionFile.equals(BART.BARTActivity.getVersionFolder(versionName + "Version.txt")))
                    BART.BARTActivity.removeVersion(versionName);
                else
                    deleteVersion(versionFile, versionName);

                // Updating the in-memory group keeps the shown size in step with the deletion: a
                // group of size 900 with a child of size 300 then shows 600.
                group.childList.remove(childPosition);
                group.size -= child.size;
                parent.invalidateViews();
                // Collapsing and expanding the group forces its child rows to be rebuilt from the
                // shortened childList.
                parent.collapseGroup(groupPosition);
                parent.expandGroup(groupPosition);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        // The button layout is applied after show(), because the dialog's buttons exist only once
        // it is shown.
        BART.setDialogButtonLayout(alert);
    }

    /**
     * Source folder of the current move; moveVersionToSDCard sets it before doMove runs, possibly
     * later on the MoveFiles thread, and doMove lists the files to copy from it.
     */
    static File srcFolder;
    /**
     * Whether the list is rebuilt when a move ends; read by moveVersionToSDCard on its direct path
     * and by MoveFiles.onPostExecute.
     */
    static boolean bUpdateList;

    /**
     * Deletes the files of versionName. A writable folder is handled directly with File.delete;
     * otherwise, on API 19 and later, the deletion runs against the root folder inside the granted
     * SD-card tree, or waits in pendingTask until access is granted.
     */
    public static void deleteVersion(File folder, String versionName)
    {
        if (!folder.canWrite())
        {
            // Below API 19 there is no tree-URI access, so only an alert is possible.
            if (Build.VERSION.SDK_INT < 19)
            {
                BART.alert("Delete Version", "I do not have permission to modify folder " + folder.getAbsolutePath() +
                        ". Try using a file manager to move these files.");
                return;
            }
            // User needs to approve writing permission
            treeUri = getTreeUri(folder.getAbsolutePath(), "Delete Version", null);
            if (treeUri == null)
            {
                // pending request to give read/write storage access to SD Card
                pendingTask = new TaskAfterPermissionGranted("deleteVersion", folder, versionName, true);
                return;
            }

            // Delete files
            new MoveFiles().execute(new String[]{versionName, "delete"});
        } else
        {
            File files[] = folder.listFiles();
            for (File file : files)
            {
                String fileName = file.getName();
                // Matching is by prefix, so every file whose name begins with versionName is
                // deleted, except the files of a longer installed version: "KJV" keeps "KJV2".
                if (fileName.startsWith(versionName) && !DragNDropListView.belongsToLongerVersion(fileName, versionName))
                {
                    // Success is checked with exists() after delete, so each file that is still
                    // present produces its own alert and the loop goes on.
                    file.delete();
                    if (file.exists())
                    {
                        BART.alert("Delete Version", "Delete of " + file.getAbsolutePath() + " failed.");
                    }
                }
            }
        }
    }

    /**
     * Offers to move the tapped version's files out of its group folder into the permanent root
     * folder. The offer is made only when the group's folder path equals an entry of
     * BART.folderList and that folder is writable; any other folder gets an alert instead.
     */
    private void onChildShortClick(final ExpandableListView parent, final View view, final int groupPosition, final int childPosition)
    {
        VersionFile.GroupEntry group = versionFile.getGroup(groupPosition);

        // Copying to SD Card is not needed if this is not from a folder on external storage
        File file = group.file;
        boolean bSDCard = false;
        // Exact string equality of absolute paths is required, so a subfolder of a listed folder
        // does not qualify.
        for (String folder : BART.folderList)
        {
            if (file.getAbsolutePath().equals(folder))
            {
                File sdCardFile = new File(folder);   // test access
                if (sdCardFile.canWrite())
                    bSDCard = true;
            }
        }
        if (!bSDCard)
        {
            BART.alert("Version File Management", "Files are already in the permanent folder on the SD Card.");
            return;
        }

        // display move confirmation
        final VersionFile.ChildEntry child = versionFile.getChild(groupPosition, childPosition);
        final String versionName = child.book;

        // Show yes/no confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(BART.BARTActivity);
        builder.setTitle("Move Files to the SD Card");
        builder.setMessage("Are you sure you would like to move the " + versionName + " files to permanent storage on the SD card?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                BART.debug("VersionFileManagement", "onChildClick " + groupPosition + " " + childPosition, Level.INFO);
                VersionFile.GroupEntry group = versionFile.getGroup(groupPosition);
                File srcFlder = group.file;
                if (!srcFlder.canWrite())
                {
                    BART.alert("Version File Management", "I do not have permission to modify folder " + srcFlder.getAbsolutePath() +
                            ". Try using a file manager to move these files.");
                } else
                {
                    BART.debug("VersionFileManagement", "onChildClick MOVE version " + versionName + " from " + srcFlder, Level.INFO);
                    // No progress callback is passed, so if the tree-URI path is taken the move
                    // runs in MoveFiles with its own progress dialog; bUpdateLst true rebuilds the
                    // list once the move ends.
                    moveVersionToSDCard(srcFlder, versionName, true, null, true);
                    dialog.dismiss();
                    // remove this version from the list
                    group.childList.remove(childPosition);
                    group.size -= child.size;
                    parent.invalidateViews();
                    parent.collapseGroup(groupPosition);
                    parent.expandGroup(groupPosition);
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        BART.setDialogButtonLayout(alert);
    }

    // Move version files from srcFlder to rootFolderName
    static void moveVersionToSDCard(File srcFlder, String versionName, boolean bUpdateLst, ProgressCallbackClass progressCallbackClass, boolean bDisplayMsg)
    {
        // rootFolderName serves both as a path prefix to test the source against and as the
        // destination folder for the File-based move.
        String rootFolderName = BART.BARTActivity.rootFolderName;
        // These statics are set before any early return so that doMove and
        // MoveFiles.onPostExecute, which read them later, see this call's values; a pendingTask
        // replay calls this method again and sets them anew.
        srcFolder = srcFlder;
        bUpdateList = bUpdateLst;

        // A prefix test: any source path beginning with rootFolderName counts as already in place,
        // and nothing is moved or reported.
        if (srcFlder.getAbsolutePath().startsWith(rootFolderName))
            return;   // Already in the permanent storage folder

        BART.debug("VersionFileManagement", "moveVersionToSDCard MOVE version " + versionName + " from " + srcFolder, Level.INFO);
        File destFlder = new File(rootFolderName);
        try
        {
            // A writable destination is handled with File rename or copy; a non-writable one needs
            // a tree URI on API 19 and later, and older systems only get an alert.
            if (!destFlder.canWrite())
            {
                // User needs to approve writing permission
                if (Build.VERSION.SDK_INT >= 19)
                {
                    ContentResolver contentResolver = BART.BARTActivity.getContentResolver();
                    treeUri = getTreeUri(rootFolderName, "Move Version", null);
                    if (treeUri == null)
                    {
                        // pending request to give read/write storage access to SD Card
                        pendingTask = new TaskAfterPermissionGranted("moveVersionToSDCard", srcFolder, versionName, bUpdateList);
                        return;
                    }
                    // Copy files to rootFolderName on the SD Card
                    if (progressCallbackClass == null)
                        // Show progress dialog and update file list after moving is completed
                        new MoveFiles().execute(new String[]{ versionName, "move" });
                    else
                        doMove(versionName, "move", progressCallbackClass, bDisplayMsg);
                    return; // message comes from MoveFiles or doMove
                } else
                {
                    BART.alert("Move Version", "I do not have permission to modify folder " + destFlder.getAbsolutePath() +
                            ". Try using a file manager to move these files.");
                }
            } else
            {
                // destFlder is writable
                File files[] = srcFolder.listFiles();
                int nFilesMoved = 0;
                for (int i = 0; i < files.length; ++i)
                {
                    String fileName = files[i].getName();
                    if (fileName.startsWith(versionName))
                    {
                        // Try to rename the file - this works only within the same file system
                        BART.debug("VersionFileManagement", "Attempting rename of " + files[i].getAbsolutePath() + " to " + rootFolderName, Level.INFO);
                        File destFile = new File(destFlder, fileName);
                        // renameTo fails across file systems, such as from internal storage to a
                        // removable card, so a false result falls back to copying and then
                        // deleting the source.
                        boolean renamed = files[i].renameTo(destFile);
                        if (renamed)
                        {
                            ++nFilesMoved;
                        } else
                        {
                            BART.debug("VersionFileManagement", "Failed rename of " + files[i].getAbsolutePath() + " to " + rootFolderName + ". Copying instead.", Level.INFO);
                            try
                            {
                                copyFile(files[i], new File(destFlder, fileName));
                                // Delete the original file
                                if (!files[i].delete())
                                {
                                    BART.debug("VersionFileManagement", "Failed to delete the source file " + files[i].getAbsolutePath() + " in move", Level.INFO);
                                    BART.alert("Version File Management", "Failed to delete the source file " + files[i].getAbsolutePath() + " in move");
                                }
                                // The file counts as moved once the copy succeeds, even if
                                // deleting the source fails and leaves a second copy behind.
                                ++nFilesMoved;
                                BART.debug("VersionFileManagement", "Copied " + files[i].getAbsolutePath() + " to " + rootFolderName, Level.INFO);
                            } catch (IOException e)
                            {
                                // An IOException from the copy skips this file's count and delete;
                                // the loop continues with the next file.
                                BART.alert("Move Version", "Move of " + files[i].getAbsolutePath() + " failed.");
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // One summary alert reports how many files were renamed or copied, including zero.
                BART.alert("Move Version", nFilesMoved + " version files moved");

                // update file list
                if (bUpdateList)
                {
                    // The list is rebuilt from a fresh VersionFile so it reflects the folders
                    // after the move, and the new adapter replaces the old one on the shared view.
                    versionFile = new VersionFile();
                    ExpandableVersionFileListAdapter exListAdapter = new ExpandableVersionFileListAdapter(versionFileMan.getContext());
                    versionFileMan.setAdapter(exListAdapter);
                }
            }
        } catch (IllegalArgumentException e)
        {
            BART.alert("Move Version", "Illegal argument : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Tree URI of the granted SD-card folder, written by deleteVersion and moveVersionToSDCard
     * from getTreeUri's result and read by doMove; getTreeUri's local variable of the same name
     * shadows it.
     */
    static Uri treeUri;  // uri of SD Card

    // Ask user permission to allow BART to write on the SD Card
    // and return treeUri for folder folderName on the SD Card.
    public static Uri getTreeUri(final String folderName, final String callerName, final CheckBox settingsMoveToSDCardAutomatically)
    {
        // folderName is used only to build the alert text; the URI returned comes from the
        // persisted grants, not from this path.
        final File destFlder = new File(folderName);
        ContentResolver contentResolver = BART.BARTActivity.getContentResolver();

        if (Build.VERSION.SDK_INT < 19)
        {
            BART.alert(callerName, "I do not have permission to modify folder " + destFlder.getAbsolutePath() +
                    ". Try using a file manager to move these files.");
            return null;
        }

        // Only persisted grants count, and the loop keeps the last one, so with several grants the
        // last listed URI is the one used.
        List<UriPermission> perms = contentResolver.getPersistedUriPermissions();
        BART.debug("getTreeUri", "treeUriPermissions: " + perms.size(), Level.INFO);
        Uri treeUri = null;
        for (UriPermission perm : perms)
        {
            treeUri = perm.getUri();
            BART.debug("getTreeUri", "treeUri: " + treeUri.getPath(), Level.INFO);
            BART.debug("getTreeUri", "readable: " + perm.isReadPermission(), Level.INFO);
            BART.debug("getTreeUri", "writeable: " + perm.isWritePermission(), Level.INFO);
        }

        // Need to request permission to write on the SD Card
        if (perms.size() <= 0)  // we have no write persmission on SD Cards
        {
            // Ask if user would like to set read/write permission on the SD Card
            AlertDialog.Builder builder = new AlertDialog.Builder(BART.BARTActivity);
            // No grant exists yet, so the user is asked to pick the SD card in the system folder
            // picker, and null tells the caller to wait.
            builder.setTitle("Permission To Write to SD Card");
            builder.setMessage("In order to do move files to permanent storage on the SD card you need to give permission to access the SD card. "
                    + "After selecting \"yes\" you will be asked to select a folder. Navigate to the SDCARD and press \"SELECT\" in the bottom right corner.");

            builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // ACTION_OPEN_DOCUMENT_TREE opens the system picker; the chosen tree comes
                    // back to the activity's onActivityResult under request code 25, and a later
                    // call here finds it only once it is among the persisted grants.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // This shows the permission request dialog
                    BART.BARTActivity.startActivityForResult(intent, 25);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Declining turns off automatic moving to the SD card, through the settings
                    // checkbox when one is passed, and saves the options so the question is not
                    // asked again.
                    if (BART.bMoveDownloadsToPermanentStorageOnSDCard)
                    {
                        if (settingsMoveToSDCardAutomatically != null)
                            settingsMoveToSDCardAutomatically.setChecked(false);
                        else
                            BART.bMoveDownloadsToPermanentStorageOnSDCard = false;
                        BART.WriteOptions();  // save options so user is not bugged again
                    }
                    dialog.dismiss();
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                // The dismiss listener runs on every dismissal, including after YES, so the
                // checkbox or flag is cleared whichever button is pressed; only NO may also save
                // the options.
                public void onDismiss(DialogInterface dialog)
                {
                    if (settingsMoveToSDCardAutomatically != null)
                        settingsMoveToSDCardAutomatically.setChecked(false);
                    else
                        BART.bMoveDownloadsToPermanentStorageOnSDCard = false;
                }
            });

            // The dialog is created and shown through runOnUiThread, so it appears on the UI
            // thread whichever thread calls getTreeUri.
            BART.BARTActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog alert = builder.create();
                    alert.show();
                    BART.setDialogButtonLayout(alert);
                }
            });

            // Now, permission is requested. We wait and continue after the user has granted permission.
            return null;
        }

        // Check read storage permission for the SD Card
        int MY_PERMISSIONS_REQUEST_WRITE_SDCARD = 0;
        // READ_EXTERNAL_STORAGE is checked and, if missing, requested; the request is
        // asynchronous, the method goes on without waiting for the answer, and nothing is
        // requested when a rationale should be shown.
        final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(BART.BARTActivity, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(BART.BARTActivity, READ_EXTERNAL_STORAGE))
            {
                // No rationale is shown
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(BART.BARTActivity, new String[]{READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_SDCARD);
            }
        }

        try
        {
            // Any exception while taking the grant with read and write flags is reported under the
            // caller's title and returns null, which callers treat like a missing grant by storing
            // a pending task.
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            contentResolver.takePersistableUriPermission(treeUri, takeFlags);
        } catch (Exception ex)
        {
            BART.alert(callerName, "takePersistableUriPermission Exception: " + ex);
            BART.debug("getTreeUri", "takePersistableUriPermission Exception: " + ex, Level.INFO);
            return null;
        }

        return treeUri;
    }

    // Remove all persisted permissions given by the user.
    public static void releaseAllPersistedPermissions(String callerName)
    {
        // Releases every persisted tree grant, read and write separately, so the next getTreeUri
        // call finds none and asks the user to pick a folder again; does nothing below API 19.
        ContentResolver contentResolver = BART.BARTActivity.getContentResolver();
        if (Build.VERSION.SDK_INT < 19)
            return;
        else
        {
            List<UriPermission> uriPermissions = contentResolver.getPersistedUriPermissions();
            BART.debug("releaseAllPersistedPermissions", "treeUriPermissions: " + uriPermissions.size(), Level.INFO);
            for (UriPermission uriPerm : uriPermissions)
            {
                Uri treeUri = uriPerm.getUri();
                BART.debug("releaseAllPersistedPermissions", "treeUri: " + treeUri.getPath(), Level.INFO);
                BART.debug("releaseAllPersistedPermissions", "readable: " + uriPerm.isReadPermission(), Level.INFO);
                BART.debug("releaseAllPersistedPermissions", "writeable: " + uriPerm.isWritePermission(), Level.INFO);
                if (uriPerm.isReadPermission())
                    contentResolver.releasePersistableUriPermission(uriPerm.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (uriPerm.isWritePermission())
                    contentResolver.releasePersistableUriPermission(uriPerm.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    /**
     * Copies src to dst byte for byte through a 1 KB buffer, creating or overwriting dst; an
     * exception thrown during the transfer reaches the caller after both streams are closed.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        try
        {
            // read returns -1 at end of file, and the > 0 test ends the loop there.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
        } finally
        {
            in.close();
            out.close();
        }
    }

    /**
     * Passing null removes the expand indicator from every group row.
     */
    private void setGroupIndicatorToRight()
    {
        setGroupIndicator(null);
    }

    //================================================================
    // Background task for moving version files on the SD card
    private static class MoveFiles extends AsyncTask<String, Integer, String> implements ProgressCallbackClass.ProgressCallbackInterface
    {
        /**
         * Built in onPreExecute; it stays null if building the dialog failed, which makes every
         * later progress update a no-op.
         */
        AlertDialog progressDialog;
        TextView progressBarText = null;
        ProgressBar progressBar = null;
        /**
         * Message from the latest setProgress call, written on the background thread and shown by
         * onProgressUpdate on the UI thread.
         */
        String progressMsg = "";

        /**
         * data[0] is the version name and data[1] is "move" or "delete", as passed by the execute
         * calls; doMove runs here off the UI thread, always with bDisplayMsg true.
         */
        @Override
        protected String doInBackground(String... data)
        {
            ProgressCallbackClass progressCallback = new ProgressCallbackClass(this);

            doMove(data[0], data[1], progressCallback, true);

            return "";
        }

        // Update progress callback
        @Override
        public void setProgress(String msg, int progress)
        {
            // publishProgress carries only the number, so the message travels through the field
            // and is read when the update reaches the UI thread.
            progressMsg = msg;
            publishProgress(progress);
        }

        @Override
        public void setProgressMaximum(int progress)
        {
            // Called from doMove on the background thread; it sets the bar's maximum directly,
            // once for the delete pass and again for the copy pass.
            if (progressDialog != null && progressBar != null)
                progressBar.setMax(progress);
        }

        // 1
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            try
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(BART.BARTActivity);
                LayoutInflater inflater = (LayoutInflater) BART.BARTActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogLayout = inflater.inflate(R.layout.progress_dialog, null);
                builder.setView(dialogLayout);
                // The dialog cannot be cancelled, so it stays up while files are moved and is
                // closed only in onPostExecute.
                builder.setCancelable(false);

                progressDialog = builder.create();

                progressDialog.show();

                // change the width of the dialog
                progressBarText = (TextView) progressDialog.findViewById(R.id.progressBarText);
                // The text view's minimum width is the view width less 40, which widens the whole
                // dialog.
                progressBarText.setMinWidth(BART.viewWidth - 40);
                progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
                progressBarText.setText("Reading files...");
            } catch (Exception ex)
            {
                // Any failure while building the dialog is logged, and the task then runs without
                // a progress display.
                BART.debug("ShowProgressDialog", "Exception: " + ex.getMessage(), Level.WARNING);
                progressDialog = null;
            }
        }

        // 2 Runs on the UI thread
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            if (progressDialog != null)
            {
                if (progressBarText != null)
                    progressBarText.setText(progressMsg);
                if (progressBar != null)
                    progressBar.setProgress(progress[0]);
            }
            super.onProgressUpdate(progress);
        }

        // 3
        @Override
        protected void onPostExecute(String msg)
        {
            try
            {
                // onPostExecute runs on the UI thread after doMove has returned, so the list
                // rebuild below sees the files in their new place.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();  // close the dialog
                    progressDialog = null;
                }
            } catch (Exception ex)
            {
                BART.debug("onPostExecute", "Exception: " + ex.getMessage(), Level.WARNING);
            }

            // update file list
            if (bUpdateList)
            {
                // bUpdateList is the static value from the latest moveVersionToSDCard call;
                // deleteVersion does not set it, so a deletion run here uses whatever the last
                // move left.
                versionFile = new VersionFile();
                ExpandableVersionFileListAdapter exListAdapter = new ExpandableVersionFileListAdapter(versionFileMan.getContext());
                versionFileMan.setAdapter(exListAdapter);
            }
        }
    }

    //================================================================
    // Do the actual move or deleting using DocumentFile
    private static void doMove(String versionName, String whatToDo, ProgressCallbackClass progressCallbackClass, boolean bDisplayMsg)
    {
        // Works through DocumentFile on treeUri, so treeUri must already hold a granted tree. It
        // first removes the version's existing files from the root folder on the card, then, for
        // "move", copies matching files from srcFolder there and deletes each source.
        ContentResolver contentResolver = BART.BARTActivity.getContentResolver();

        // Delete any existing files in the root folder on the removable SD Card
        DocumentFile destFlder = DocumentFile.fromTreeUri(BART.BARTActivity, treeUri);
        // A tree granted directly on rootFolderName has a path ending in ":" plus that name;
        // otherwise the folder of that name is looked up inside the granted tree.
        String treePath = destFlder.getUri().getPath();
        if (treePath.endsWith(":" + BART.BARTActivity.rootFolderName))
            BART.debug("onActivityResult", "Folder " + BART.BARTActivity.rootFolderName + " exists on the SD Card.", Level.INFO);
        else
            // Get the file handle to the root folder on the SD Card
            destFlder = destFlder.findFile(BART.BARTActivity.rootFolderName);

        // delete existing versionName version files
        BART.debug("VersionFileManagement", "Removing " + versionName + " files in folder " + treeUri.getPath(), Level.INFO);

        // Old copies are deleted before copying, so the new files do not sit beside earlier ones
        // of the same name.
        int nFilesRemoved = 0;
        DocumentFile destFiles[] = destFlder.listFiles();
        if (progressCallbackClass != null)
            progressCallbackClass.setProgressMaximum(destFiles.length);
        int nFile = 0;
        String msg = "";
        for (DocumentFile destFilePath : destFiles)
        {
            String destPath = destFilePath.getUri().getLastPathSegment();
            // The last path segment is the document ID, and the text after its last "/" is the
            // file name: "vol:R/KJV1.txt" gives "KJV1.txt".
            String destFileNam = destPath.substring(destPath.lastIndexOf("/") + 1);
            if (progressCallbackClass != null)
                progressCallbackClass.setProgress(msg, ++nFile);
            // Matching is by prefix, but the file named exactly versionName + "Sound" is kept, and
            // so are the files of a longer installed version. With versionName "KJV", "KJV1" and
            // "KJVx" are removed while "KJVSound" stays. The copy loop below matches by prefix too.
            if (destFileNam.startsWith(versionName) && !destFileNam.equals(versionName + "Sound")
                    && !DragNDropListView.belongsToLongerVersion(destFileNam, versionName))
            {
                // Delete existing versionName version file on the SD Card
                msg = "Removing " + destFileNam;
                // The count rises before the delete is tried, so a failed delete still counts in
                // the removed total.
                ++nFilesRemoved;
                if (!destFilePath.delete())
                {
                    BART.debug("VersionFileManagement", "Not able to deleted file " + destFileNam, Level.INFO);
                    BART.alert("Version File Management", "Not able to deleted file " + destFileNam);
                }
            }
        }

        if (whatToDo.equals("move"))
        {
            // Copy files to the root folder on the removable SD Card
            BART.debug("VersionFileManagement", "Moving " + versionName + " files to folder " + treeUri.getPath(), Level.INFO);

            // srcFolder is the static set by moveVersionToSDCard, so the copy reads the folder of
            // the latest move call.
            File srcFiles[] = srcFolder.listFiles();
            byte[] buf = new byte[1024];
            int nFilesCopied = 0;
            if (progressCallbackClass != null)
                progressCallbackClass.setProgressMaximum(srcFiles.length);
            int nFile2 = 0;
            for (File srcFile : srcFiles)
            {
                String srcFilePath = srcFile.getName();
                if (progressCallbackClass != null)
                    progressCallbackClass.setProgress("Moving " + srcFilePath, ++nFile2);
                // Directories and the versionName + "Sound" entry are skipped; every other file
                // whose name starts with versionName is copied.
                if (!srcFile.isDirectory())
                    if (srcFilePath.startsWith(versionName) && !srcFilePath.equals(versionName + "Sound"))
                    {
                        Uri srcUri = Uri.fromFile(srcFile);
                        try
                        {
                            // The source is opened through ContentResolver with a file URI, and
                            // the target is a new document created in the root folder under the
                            // plain file name.
                            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(srcUri, "r");
                            InputStream stream = new FileInputStream(pfd.getFileDescriptor());
                            BufferedInputStream bfInStream = new BufferedInputStream(stream);
                            OutputStream outputStream = contentResolver.openOutputStream(destFlder.createFile("application/x-myappname", srcFilePath).getUri());
                            BufferedOutputStream bfOutStreamFile = new BufferedOutputStream(outputStream);
                            int len;
                            try
                            {
                                while ((len = bfInStream.read(buf)) > 0)
                                {
                                    bfOutStreamFile.write(buf, 0, len);
                                }
                            } finally
                            {
                                // Closing in finally releases both streams and the descriptor even
                                // when the copy throws; closing the buffered output stream also
                                // flushes it.
                                bfInStream.close();
                                bfOutStreamFile.close();
                                pfd.close();
                            }

                            // Delete the original file
                            srcFile.delete();

                            // A file counts as copied once its streams have closed without error.
                            ++nFilesCopied;
                            BART.debug("VersionFileManagement", "Copied " + srcFile.getAbsolutePath() + " to " + treeUri.getPath(), Level.INFO);
                            // With bDisplayMsg set, an alert is raised after each copied file,
                            // showing the running total.
                            if (bDisplayMsg)
                                BART.alert("Move Version", "Moved " + nFilesCopied + " files to the SD card");
                        } catch (FileNotFoundException e)
                        {
                            // A FileNotFoundException or IOException ends only this file; the loop
                            // continues with the next one.
                            BART.alert("Move Version", "Cannot find file " + srcFolder.getAbsolutePath() + " : " + e);
                            e.printStackTrace();
                        } catch (IOException e)
                        {
                            BART.alert("Move Version", "IOException : " + e);
                            e.printStackTrace();
                        }
                    }
            }
        } else
        {
            // For a delete, one summary alert reports the removed count.
            if (bDisplayMsg)
                BART.alert("Remove Version", "Removed " + nFilesRemoved + " files from the SD card");
        }
    }

    /**
     * Records a deleteVersion or moveVersionToSDCard call that stopped to wait for SD-card access,
     * so it can be replayed later with the same arguments.
     */
    static class TaskAfterPermissionGranted
    {
        /**
         * Either "moveVersionToSDCard" or "deleteVersion"; any value other than the first replays
         * deleteVersion.
         */
        String task;
        File folder;
        String versionName;
        /**
         * Used only by the move replay, since deleteVersion takes no such flag.
         */
        boolean bUpdateList;

        public TaskAfterPermissionGranted(String task, File folder, String versionName, boolean bUpdateList)
        {
            this.task = task;
            this.folder = folder;
            this.versionName = versionName;
            this.bUpdateList = bUpdateList;
        }

        /**
         * Replays the stored call; a move is replayed without a progress callback, so it runs in
         * MoveFiles when a tree URI is needed.
         */
        public void doTaskAfterPermission()
        {
            if (task.equals("moveVersionToSDCard"))
                moveVersionToSDCard(folder, versionName, bUpdateList, null, true);
            else
                deleteVersion(folder, versionName);
            pendingTask = null;
        }
    }
}
