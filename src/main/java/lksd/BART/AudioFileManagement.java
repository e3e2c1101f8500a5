/*
 * Lists audio folders and their per-book files in an expandable list, and lets the user delete
 * them or move them into the root folder on the SD Card. Each gesture on the list opens a
 * confirmation dialog. On YES, DeleteAudioFolder or moveAudioToSDCard works on local files
 * directly with java.io when the folder can be written. Otherwise it asks VersionFileManagement
 * for a document tree Uri and hands the work to doMove, usually run on the MoveFiles background
 * task with a progress dialog. The static fields treeUri, srcFolder and bUpdateList carry the
 * target, the source and the refresh choice from those entry points into doMove and MoveFiles, so
 * they must be set before either runs; audioFile holds the model behind the list, and rebuildList
 * replaces it and the adapter together.
 */
package lksd.BART;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

//===========================================================================
public class AudioFileManagement extends ExpandableListView {
    /**
     * Document tree Uri returned by VersionFileManagement.getTreeUri; doMove builds its
     * DocumentFile root from it, so it must be set before doMove or MoveFiles runs.
     */
    static Uri treeUri;
    /**
     * Read by MoveFiles.onPostExecute to decide whether to rebuild the list; DeleteAudioFolder
     * always sets it true, while moveAudioToSDCard copies its updateListview argument into it.
     */
    static boolean bUpdateList;
    /**
     * Local source folder read by doMove: for a delete it is the version's Sound folder itself,
     * and for a move moveAudioToSDCard swaps the given parent for its versionName+"Sound" child
     * before doMove reads it.
     */
    static File srcFolder;
    /**
     * Set by the constructor so static code can reach the view's Context and set a new adapter on
     * it.
     */
    static AudioFileManagement audioFileMan;
    /**
     * Runs doMove off the UI thread with the parameters versionName, action ("move" or "delete")
     * and book prefix, and shows progress in a dialog that cannot be cancelled. The task is its
     * own progress callback: doMove calls setProgress on the background thread, which stores the
     * text and publishes the number so onProgressUpdate can apply both on the UI thread.
     */
    private static class MoveFiles extends AsyncTask<String, Integer, String> implements ProgressCallbackClass.ProgressCallbackInterface {

        /**
         * Left null when the dialog could not be built, and every UI update checks it first, so
         * the work still runs without a visible dialog.
         */
        AlertDialog progressDialog;

        TextView progressBarText = null;
        ProgressBar progressBar = null;
        /**
         * Written on the worker thread by setProgress and read on the UI thread by
         * onProgressUpdate; publishProgress carries only the number, so the text travels through
         * this field.
         */
        String progressMsg = "";

        @Override
        protected String doInBackground(final String... sParams) {
            // doMove's count is not kept; the task always returns an empty string, and
            // onPostExecute does not use it.
            ProgressCallbackClass pcc = new ProgressCallbackClass(this);
            doMove(sParams[0],sParams[1],sParams[2],pcc,true);
            return "";
        }

        @Override
        public void setProgress(String msg, int progress) {
            // The text is stored before publishing so that the update posted next shows the
            // message belonging to this step.
            progressMsg = msg;
            publishProgress(progress);
        }

        @Override
        public void setProgressMaximum(int progress) {
            // Called from doMove on the background thread, so unlike setProgress this sets the
            // maximum directly rather than through publishProgress.
            if (progressDialog != null && progressBar != null) {
                progressBar.setMax(progress);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Any failure while building the dialog is logged and leaves progressDialog null;
            // doInBackground still runs, only without progress display.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(BART.BARTActivity);

                LayoutInflater inflater = (LayoutInflater) BART.BARTActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View fileCopyDialogView = inflater.inflate(R.layout.progress_dialog_file_management, null);
                builder.setView(fileCopyDialogView);
                builder.setCancelable(false);
                progressDialog = builder.create();

                progressDialog.show();

                progressBarText = progressDialog.findViewById(R.id.progressBarText_fm);
                // Keeps the text width at BART.viewWidth less 40 so long file names fit in the
                // dialog.
                progressBarText.setMinWidth(BART.viewWidth - 40);
                progressBar = progressDialog.findViewById(R.id.progressBar_fm);
                // Shown until doMove's first setProgress call replaces it.
                progressBarText.setText("Reading files...");
            } catch (Exception e)
            {
                BART.debug("ShowProgressDialog","Exception: " + e.getMessage(), Level.WARNING);
                progressDialog = null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Updates are dropped if the dialog failed to build in onPreExecute.
            if (progressDialog != null) {
                if (progressBarText != null ) {
                    progressBarText.setText(progressMsg);
                }
                if (progressBar != null) {
                    progressBar.setProgress(progress[0]);
                }
            }
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(final String result) {
            // A failed dismiss is only logged, so the list rebuild below still happens.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e)
            {
                BART.debug("onPostExecute","Exception: " + e.getMessage(), Level.WARNING);
            }
            // Runs on the UI thread after the background work, so the list reflects the files as
            // they now are on disk.
            if (bUpdateList) rebuildList();
        }
    }

    /** Rebuilds the shared model and the screen's list from disk. */
    static void rebuildList() {
        // The model is replaced before the new adapter is set, the same order the constructor and
        // moveAudioToSDCard follow.
        audioFile = new AudioFile();
        audioFileMan.setAdapter(new ExpandableAudioFileListAdapter(audioFileMan.getContext()));
    }

    static AudioFile  audioFile;

    //**********************************************
    public AudioFileManagement(final Context context) {
        // The constructor registers this view statically, loads the model, sets the adapter, wires
        // the click handlers, shows the usage hint and then makes itself the activity's content
        // view.
        super(context);
        audioFileMan = this;
        audioFile = new AudioFile();
        if (audioFile == null) {
            BART.alert("Audio File Management","No audio files to display");
            BART.returnToMainView();
            return;
        }

        ExpandableAudioFileListAdapter   eafAdapter = new ExpandableAudioFileListAdapter(context);
        this.setAdapter(eafAdapter);
        // Removes the default expand/collapse arrow from the group rows.
        setGroupIndicatorToRight();

        this.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            public boolean onChildClick(final ExpandableListView parent, final View view, final int groupPosition, final int childPosition, final long id) {

                // With version file management on, a tap offers to move a book's files; otherwise
                // a tap offers the same delete as a long click.
                if( BART.bUsingVersionFileManagement )
                    onChildShortClick(parent, view, groupPosition, childPosition);
                else
                    onChildLongClick(parent, view, groupPosition, childPosition);

                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });
        this.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false lets the list expand or collapse the group as usual.
                return false;
            }
        });

        this.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                final ExpandableListView listView = (ExpandableListView)parent;

                // The flat row index is turned into a packed group/child position so group and
                // child rows can be told apart; for example, with group 0 expanded showing two
                // children, flat row 2 is child 1 of group 0 and flat row 3 is group 1.
                long elp = listView.getExpandableListPosition(pos);
                int type = ExpandableListView.getPackedPositionType(elp);
                int elpGroup = ExpandableListView.getPackedPositionGroup(elp);
                int elpChild = ExpandableListView.getPackedPositionChild(elp);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    onGroupLongClick(listView, view, elpGroup, pos);
                } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    onChildLongClick(listView, view, elpGroup,elpChild);
                }
                // Returning true consumes the long click, so the child click listener does not
                // fire as well.
                return true;
            }
        });

        this.setBackgroundColor(Theme.colorBackground);
        // The hint matches the tap behaviour chosen in the child click listener above.
        if(BART.bUsingVersionFileManagement)
            BART.msg("Click and item below to move it to "+BART.BARTActivity.rootFolderName+" on the SD Card.\nLong-click an item below to delete it from your device.");
        else
            BART.msg("Long-click an item below to delete it from your device.");
        BART.BARTActivity.setContentView(this);
    }

    //--------------------------------------------------------------------------
    private void onGroupLongClick(final ExpandableListView parent, final View view, final int groupPosition, final int pos) {
        // The version name passed on is the first three characters of the folder name, so a folder
        // "ABCSound" gives "ABC".
        final AudioFile.GroupEntry group = audioFile.getGroup(groupPosition);
        final File folder = group.file;
        AlertDialog.Builder builder = new AlertDialog.Builder(BART.BARTActivity);
        builder.setTitle("Delete Audio Files");
        builder.setMessage("Are you sure you would like to delete all audio files for version "+folder.getName()+"?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                BART.debug("AudioFileManagement", "onGroupLongClick "+groupPosition+" DELETE", Level.INFO);
                // This only warns; the delete is still attempted, because DeleteAudioFolder can
                // ask for document tree access instead.
                if(!folder.canWrite()) {
                    BART.alert("Audio File Management","I do not have permission to modify folder "+folder.getAbsolutePath()+". Try using a file manager to delete this folder.");
                }
                // An empty chapter makes every file in the folder match.
                DeleteAudioFolder(group.file,group.file.getName().substring(0,3),"");
                dialog.dismiss();
            }

        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        BART.setDialogButtonLayout(dialog);
    }
    //--------------------------------------------------------------------------
    private void onChildLongClick(final ExpandableListView parent, final View view, final int groupPosition, final int childPosition) {
        // Deletes one book's files inside the group's version folder, using child.book as the file
        // name prefix.
        AlertDialog.Builder builder = new AlertDialog.Builder(BART.BARTActivity);
        builder.setTitle("Delete Audio Files");
        builder.setMessage("Are you sure you would like to delete these audio files?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                BART.debug("AudioFileManagement", "onChildClick "+groupPosition+" "+childPosition, Level.INFO);
                // Marks the tapped row while the delete runs.
                view.setBackgroundColor(Color.BLUE);
                AudioFile.ChildEntry child = audioFile.getChild(groupPosition, childPosition);
                AudioFile.GroupEntry group = audioFile.getGroup(groupPosition);
                DeleteAudioFolder(group.file,group.file.getName().substring(0,3),child.book);
                // The row is removed from the model and its size taken off the group total at
                // once, without rereading the disk; on the writable path DeleteAudioFolder
                // rebuilds the list only for a whole-folder delete.
                group.childList.remove(childPosition);
                group.size -= child.size;

                // Collapsing and re-expanding the group makes the list read the changed child
                // count again.
                parent.invalidateViews();
                parent.collapseGroup(groupPosition);
                parent.expandGroup(groupPosition);
                dialog.dismiss();
            }

        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        BART.setDialogButtonLayout(dialog);
    }
    //--------------------------------------------------------------------------
    public int DeleteAudioFolder(File srcFlder, String versionName,String chapter) {
        // Stored statically for doMove, which may run later on the background path.
        srcFolder = srcFlder;
        // Makes MoveFiles.onPostExecute rebuild the list once a tree-based delete finishes.
        bUpdateList = true;

        BART.debug("AudioFileManagement", "Delete audio for version "+versionName+" and book "+chapter, Level.INFO);
        if(!srcFolder.canWrite()) {
            // Document tree access is only asked for on KITKAT and later; older systems get an
            // alert and the method returns 0.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                treeUri = VersionFileManagement.getTreeUri(srcFlder.getAbsolutePath(), "Delete Audio", null);
                if (treeUri == null) {
                    BART.alert("Audio File Management", "I do not have permission to modify folder " + srcFolder.getAbsolutePath() + ". Try using a file manager to move these files.");
                    return 0;
                }
            }else {
                BART.alert("Delete Audio","I do not have permission to modify folder "+srcFolder.getAbsolutePath()+". Try using a file manager to move these files.");
                return 0;
            }
        } else {
            File fileList[] = srcFlder.listFiles();
            int fileCount = 0;
            for (int fi = 0; fi < fileList.length; fi++) {
                // Prefix match: with chapter "AB", files "AB01" and "AB02" are deleted and "CD01"
                // is kept.
                if (chapter.equals("") || fileList[fi].getName().startsWith(chapter)) {
                    fileList[fi].delete();
                    // Success is judged by whether the file still exists, so each file that stays
                    // behind raises its own alert and is left out of the count.
                    if (fileList[fi].exists()) {
                        BART.alert("Audio File Management", "Delete of " + fileList[fi].getAbsolutePath() + " failed.");
                    } else {
                        fileCount++;
                    }
                }
            }
            // The folder itself is removed only once nothing is left in it, so a book delete that
            // leaves other books keeps the folder.
            if (srcFlder.listFiles().length == 0) srcFlder.delete();
            BART.debug("Audio File Management", fileCount + " audio files deleted", Level.INFO);
            BART.alert("Audio File Management", fileCount + " audio files deleted");
            // The list is rebuilt from disk as MoveFiles.onPostExecute does; a book's delete
            // takes its row out itself (onChildLongClick).
            if (chapter.equals("")) rebuildList();
            return fileCount;
        }

        // The action string "delete" makes doMove remove files instead of copying them.
        new MoveFiles().execute(versionName,"delete",chapter);

        return 0;
    }
    //--------------------------------------------------------------------------
    private void onChildShortClick(final ExpandableListView parent, final View view, final int groupPosition, final int childPosition) {
        // Offers to move one book's files from a working folder into the root folder on the SD
        // Card.
        final AudioFile.GroupEntry group = audioFile.getGroup(groupPosition);
        String parentFolder = group.file.getParent();
        // Only files in a writable working folder can be moved to the SD Card.
        boolean inWorkingFolder = false;
        // The folder qualifies only if its parent path equals an entry of BART.folderList exactly
        // and that entry is writable; a parent "/x/y" passes only when "/x/y" is listed and can be
        // written.
        for (String folderName : BART.folderList) {
            if (parentFolder.equals(folderName) && new File(folderName).canWrite()) {
                inWorkingFolder = true;
                break;
            }
        }
        if (!inWorkingFolder) {
            BART.alert("Audio File Management","Files are already in the permanent folder on the SD Card.");
            return;
        }
        final AudioFile.ChildEntry child = audioFile.getChild(groupPosition, childPosition);
        // The first three characters of the folder name are taken as the version name.
        final String versionName = group.file.getName().substring(0,3);
        AlertDialog.Builder builder = new AlertDialog.Builder(BART.BARTActivity);
        builder.setTitle("Move audio files to the SD Card");
        builder.setMessage("Are you sure you would like to move the audio files for "+versionName+" to permanent storage on the SD card?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                BART.debug("AudioFileManagement", "onChildClick "+groupPosition+" "+childPosition, Level.INFO);
                // The parent folder is passed because moveAudioToSDCard appends
                // versionName+"Sound" itself; pcc is null, so a tree-based move runs on MoveFiles.
                moveAudioToSDCard(group.file.getParentFile(),versionName.substring(0,3),child.book,true,null,true);
                dialog.dismiss();
                // The row leaves the model right away, before the move has finished on the
                // background path.
                group.childList.remove(childPosition);
                group.size -= child.size;

                parent.invalidateViews();
                parent.collapseGroup(groupPosition);
                parent.expandGroup(groupPosition);
                dialog.dismiss();
            }

        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        BART.setDialogButtonLayout(dialog);
    }
    //--------------------------------------------------------------------------
    static void moveAudioToSDCard(File srcFlder, String versionName,String chapter,boolean updateListview, ProgressCallbackClass pcc, boolean showDialog) {
        srcFolder = srcFlder;
        bUpdateList = updateListview;
        String moveToFNameStr = BART.BARTActivity.rootFolderName;

        // A source equal to the root folder means the files are already there; the call only
        // reports the request and returns.
        if( srcFolder.getAbsolutePath().equals(moveToFNameStr) ) {
            BART.alert("Audio File Management","MOVE audio for version " + versionName + " from " + srcFolder.getAbsolutePath() + " for book " + chapter);
            BART.debug("AudioFileManagement", "MOVE audio for version " + versionName + " from " + srcFolder.getAbsolutePath() + " for book " + chapter, Level.INFO);
            return;
        }
        BART.debug("AudioFileManagement", "MOVE audio for version " + versionName + " from " + srcFolder.getAbsolutePath() + " to "+moveToFNameStr+" for book " + chapter, Level.INFO);
        // From here srcFolder is the Sound folder itself, which is the folder doMove reads.
        srcFolder = new File(srcFolder,versionName+"Sound");
        File moveToFolder = new File(moveToFNameStr+"/"+versionName+"Sound");

        int count = 0;
        try {
            // Make sure we can write in the destination folder; otherwise the files are moved through a document tree.
            if (!moveToFolder.canWrite()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    treeUri = VersionFileManagement.getTreeUri(moveToFNameStr, "Move Audio", null);
                    if(treeUri == null) {
                        BART.alert("Audio File Management", "I do not have permission to modify folder " + moveToFolder.getAbsolutePath() + ". Try using a file manager to move these files.");
                        return;
                    }
                }else {
                    BART.alert("Audio File Management", "I do not have permission to modify folder " + moveToFolder.getAbsolutePath() + ". Try using a file manager to move these files.");
                    return;
                }
                // With pcc null the move runs on MoveFiles with its own progress dialog; a caller
                // that supplies pcc runs doMove on its own thread and gets progress through that
                // callback.
                if (pcc == null)
                    new MoveFiles().execute(versionName,"move",chapter);
                else
                    doMove(versionName,"move",chapter,pcc,showDialog);
            }else {
                // Folder is writable so we can move the files using Java methods directly.
                Boolean allFilesMoved = true;
                // listFiles returns null for a missing or unreadable folder, which skips the loop
                // entirely.
                File fileList[] = srcFolder.listFiles();
                if(fileList != null) {
                    for (File file : fileList) {
                        String fileName = file.getName();
                        if (chapter.equals("") || fileName.startsWith(chapter)) {
                            BART.debug("AudioFileManagement", "Attempting rename of "+file.getAbsolutePath()+ " to "+moveToFNameStr+".", Level.INFO);
                            // renameTo reports failure by returning false rather than throwing,
                            // which leads to the copy below.
                            if (file.renameTo(new File(moveToFolder, fileName))) {
                                count++;
                            } else {
                                BART.debug("AudioFileManagement", "Failed rename of "+file.getAbsolutePath()+ " to "+moveToFNameStr+". Copying instead.", Level.INFO);
                                // Rename failed, perhaps the source and destinations are on different file systems and that isn't supported, so try copying.
                                try {
                                    VersionFileManagement.copyFile(file, new File(moveToFolder, fileName));
                                    // A copy whose source cannot be deleted still counts as moved,
                                    // leaving the file in both folders.
                                    if( !file.delete() ) {
                                        BART.debug("AudioFileManagement", "Failed to delete the source file "+file.getAbsolutePath()+" in move", Level.INFO);
                                        BART.alert("Audio File Management","Failed to delete the source file "+file.getAbsolutePath()+" in move");
                                    }
                                    count++;
                                    BART.debug("AudioFileManagement", "Copied "+file.getAbsolutePath()+ " to "+moveToFNameStr, Level.INFO);
                                } catch (IOException e) {
                                    BART.alert("Audio File Management","Move of "+file.getAbsolutePath()+" failed.");
                                    e.printStackTrace();
                                }
                            }
                        }else {
                            // Any file outside the chapter means the source folder must stay.
                            allFilesMoved = false;
                        }
                    }
                }
                // The source folder is removed when every file matched or it is now empty;
                // File.delete fails on a non-empty folder, so a file that could be neither renamed
                // nor copied keeps the folder and raises the alert. For example, chapter "" with
                // three files all renamed leaves an empty folder, which is deleted.
                if( (allFilesMoved || srcFolder.listFiles()==null || srcFolder.listFiles().length == 0) && !srcFolder.delete() ) {
                    BART.debug("AudioFileManagement", "Not able to delete folder " + srcFolder.getAbsolutePath(), Level.INFO);
                    BART.alert("Audio File Management", "Not able to delete folder " + srcFolder.getAbsolutePath());
                }
                // Only this direct path refreshes the list here; the MoveFiles path refreshes in
                // onPostExecute.
                if (updateListview) {
                    audioFile = new AudioFile();
                    ExpandableAudioFileListAdapter   eafAdapter = new ExpandableAudioFileListAdapter(audioFileMan.getContext());
                    audioFileMan.setAdapter(eafAdapter);
                }
            }
        }
        catch(IllegalArgumentException e)
        {
            BART.alert("Audio File Management","Illegal argument : "+e);
            e.printStackTrace();
        }
        // On the tree-based path count stays 0, since doMove's own count is not returned to this
        // method.
        BART.debug("AudioFileManagement", count+" audio files moved for version " + versionName, Level.INFO);
    }
    //--------------------------------------------------------------------------
    private static DocumentFile getSoundFolder(DocumentFile dirFile,String versionName) {
        // Finds the child of dirFile named versionName+"Sound", or returns null. The name is taken
        // from the text after the last "/" in the Uri's last path segment, because a tree document
        // id carries the whole path after a volume prefix: "X:Root/ABCSound" yields "ABCSound".
        DocumentFile[] firstFile = dirFile.listFiles();
        for (DocumentFile file : firstFile) {
            String fileName = file.getUri().getLastPathSegment();
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
            if(fileName.equals(versionName+"Sound")) {
                return file;
            }
        }
        return null;
    }
    //--------------------------------------------------------------------------
    private void setGroupIndicatorToRight() {
        // Passing null removes the default group indicator entirely; nothing is placed on the
        // right.
        this.setGroupIndicator(null);
    }

    //**********************************************
    private static int doMove(String versionName, final String whatToDo,final String chapter,ProgressCallbackClass pcc, boolean showDialog) {
        // Does the document-tree side of a delete or move. It resolves treeUri to the root folder
        // and finds the version's Sound folder. For "delete" it removes the matching files there,
        // and the folder too when every file went. For "move" it first removes targets that share
        // a name with a matching source file, then streams each source file into a new document
        // and deletes the source. It returns the number of files deleted or copied.
        DocumentFile pickedDir = DocumentFile.fromTreeUri(BART.BARTActivity, treeUri);
        // The granted tree may be the root folder itself or a folder holding it; a tree path
        // ending in ":" plus the root folder name means the root itself was picked.
        if (pickedDir.getUri().getPath().endsWith(":" + BART.BARTActivity.rootFolderName)) {
            // The selected folder is the root folder itself.
            BART.debug("onActivityResult", "Folder " + BART.BARTActivity.rootFolderName + " exists on the SD Card.", Level.INFO);
        } else {
            // Otherwise look for the root folder inside the selected folder.
            pickedDir = pickedDir.findFile(BART.BARTActivity.rootFolderName);
        }

        // May be null when the Sound folder does not exist yet; a delete then only alerts, and a
        // move creates the folder below.
        DocumentFile versionNameFolder = getSoundFolder(pickedDir,versionName);
        if (whatToDo.equals("delete")) {
            int deleteFileCount = 0;
            if (versionNameFolder != null) {
                BART.debug("AudioFileManagement", "Removing files in folder " + treeUri.getPath(), Level.INFO);
                DocumentFile[] versionNameFiles = versionNameFolder.listFiles();
                // The maximum is the count of all files in the folder, and the bar steps once per
                // file whether or not it matches.
                if (pcc != null)
                    pcc.setProgressMaximum(versionNameFiles.length);
                String progressMsg = "";
                int curProgress = 0;
                for (DocumentFile tfile : versionNameFiles) {
                    String fileName = "";
                    // Names are only needed for prefix matching, so with an empty chapter fileName
                    // stays empty.
                    if(!chapter.equals("")) {
                        fileName = tfile.getUri().getLastPathSegment();
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    }
                    if (pcc != null)
                        pcc.setProgress(progressMsg,++curProgress);
                    if (chapter.equals("") || fileName.startsWith(chapter)) {
                        progressMsg = "Removing " + fileName;
                        if(tfile.delete())
                            deleteFileCount++;
                        else {
                            fileName = tfile.getUri().getLastPathSegment();
                            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                            BART.debug("AudioFileManagement", "Not able to deleted file " + fileName, Level.INFO);
                            BART.alert("Audio File Management", "Not able to deleted file " + fileName);
                        }
                        if( pcc != null) {
                            pcc.setProgress("Removing " + fileName, curProgress);
                        }
                    }
                }
                // The folder is deleted only if every file in it was deleted, which needs an empty
                // chapter or every name to match, and no failed delete.
                if (versionNameFiles.length == deleteFileCount) {
                    if( versionNameFolder.delete() ) {
                        BART.debug("AudioFileManagement", "Deleted " + deleteFileCount + " files", Level.INFO);
                        BART.alert("Audio File Management", "Deleted " + deleteFileCount + " files ");
                    }else {
                        BART.debug("AudioFileManagement", "Not able to deleted folder " + srcFolder.getAbsolutePath(), Level.INFO);
                        BART.alert("Audio File Management", "Not able to deleted folder " + srcFolder.getAbsolutePath());
                    }
                }
            } else {
                BART.debug("AudioFileManagement", "Removing files in folder " + treeUri.getPath(), Level.INFO);
                BART.alert("Audio File Management", "Failed to get folder " + treeUri.getPath());
            }
            // The delete action ends here and never reaches the move code below.
            return deleteFileCount;
        }

        // The name may exist as something other than a folder, which has to be dealt with before a
        // folder can be created.
        if (versionNameFolder == null || !versionNameFolder.isDirectory()) {
            if (versionNameFolder != null) {
                // A file with the folder's name is in the way; only an empty one is removed.
                if (versionNameFolder.length() != 0 || !versionNameFolder.delete()) {
                    BART.debug("AudioFileManagement", "Failed to create the target folder " + versionName + "Sound in move to " + treeUri.getPath() + ". File already exists.", Level.WARNING);
                    BART.alert("Audio File Management", "Failed to create the target folder " + versionName + "Sound in move to " + treeUri.getPath() + ". File already exists.");
                    return 0;
                }
            }
            // Need to create the version folder
            versionNameFolder = pickedDir.createDirectory(versionName + "Sound");
        }
        // createDirectory returns null on failure, in which case nothing is moved and 0 is
        // returned.
        if (versionNameFolder != null) {
            int count = 0;

            Boolean allFilesMoved = true;
            File fileList[] = srcFolder.listFiles();
            if (fileList != null) {
                // Holds the names of the source files to move; only key membership is checked, the
                // values carry nothing.
                Map<String,Boolean> fileNames = new HashMap();
                for (File file : fileList) {
                    String fileName = file.getName();
                    if (chapter.equals("") || fileName.startsWith(chapter)) {
                        fileNames.put(fileName,true);
                    }else {
                        allFilesMoved = false;
                    }
                }
                BART.debug("AudioFileManagement", "Removing files in folder " + treeUri.getPath(), Level.INFO);

                // Remove the target files that are about to be replaced.
                String progressMsg = "";
                int deleteFileCount = 0;
                int curProgress = 0;
                DocumentFile[] versionNameFiles = versionNameFolder.listFiles();
                if (pcc != null)
                    pcc.setProgressMaximum(fileList.length);
                for (DocumentFile tfile : versionNameFiles) {
                    String fileName = tfile.getUri().getLastPathSegment();
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    if (pcc != null)
                        pcc.setProgress(progressMsg,++curProgress);
                    // Only targets sharing a name with a source file are deleted, so each copy
                    // below is created in a folder holding no file of that name.
                    if (fileNames.containsKey(fileName)){
                        progressMsg = "Removing " + fileName;

                        if(tfile.delete())
                            deleteFileCount++;
                        else {
                            BART.debug("AudioFileManagement", "Not able to deleted file " + fileName, Level.INFO);
                            BART.alert("Audio File Management", "Not able to deleted file " + fileName);
                        }
                    }
                }

                BART.debug("AudioFileManagement", "Deleted " + deleteFileCount + " files ", Level.INFO);

                if (whatToDo.equals("move")) {
                    try {
                        // Files are streamed 1024 bytes at a time.
                        byte[] buf = new byte[1024];
                        BART.debug("AudioFileManagement", "Moving files to folder " + treeUri.getPath(), Level.INFO);
                        if(pcc != null)
                            pcc.setProgressMaximum(fileList.length);
                        curProgress = 0;
                        for (File file : fileList) {
                            if(pcc != null)
                                pcc.setProgress(progressMsg,++curProgress);
                            if (fileNames.containsKey(file.getName())) {
                                progressMsg = "Moving " + file.getName();

                                Uri localUri = Uri.fromFile(file);
                                // The source is opened read-only through the content resolver
                                // using a file Uri.
                                ParcelFileDescriptor pfd = BART.BARTActivity.getContentResolver().openFileDescriptor(localUri, "r");
                                FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                                BufferedInputStream bis = new BufferedInputStream(fis);
                                try {
                                // The new document takes the source file's name; if it cannot be
                                // created the loop stops.
                                DocumentFile tfile = versionNameFolder.createFile("application/x-myappname", file.getName());
                                if (tfile != null) {
                                    OutputStream os = BART.BARTActivity.getContentResolver().openOutputStream(tfile.getUri());
                                    BufferedOutputStream bos = new BufferedOutputStream(os);

                                    int ret;
                                    try {
                                        // read returns -1 at end of stream, which ends the loop.
                                        while ((ret = bis.read(buf)) > 0) {
                                            bos.write(buf, 0, ret);
                                        }
                                    } finally {
                                        bis.close();
                                        bos.close();
                                    }
                                    // The source is deleted only after both streams are closed; a
                                    // source that cannot be deleted still counts as moved.
                                    if( !file.delete()) {
                                        BART.debug("AudioFileManagement", "Failed to delete the source file " + file.getAbsolutePath() + " in move to " + treeUri.getPath(), Level.INFO);
                                        BART.alert("Audio File Management", "Failed to delete the source file " + file.getAbsolutePath() + " in move to " + treeUri.getPath());
                                    }
                                    count++;
                                    BART.debug("AudioFileManagement", "Copied " + file.getAbsolutePath() + " to " + treeUri.getPath(), Level.INFO);
                                } else {
                                    BART.debug("AudioFileManagement", "Failed to create the target file " + file.getName() + " in move to " + treeUri.getPath(), Level.WARNING);
                                    BART.alert("Audio File Management", "Failed to create the target file " + file.getName() + " in move to " + treeUri.getPath());
                                    allFilesMoved = false;
                                    // Stopping here leaves the remaining files in place, and
                                    // allFilesMoved false keeps the source folder.
                                    break;
                                }
                                } finally {
                                    // Runs whether or not the copy succeeded, so the source
                                    // descriptor is closed on every path.
                                    bis.close();
                                    pfd.close();
                                }
                            }
                        }
                    } catch (FileNotFoundException e1) {
                        // On an exception the count so far is returned, and the source folder
                        // clean-up below is skipped.
                        BART.alert("Move Audio","Cannot find file "+srcFolder.getAbsolutePath()+" : "+e1);
                        e1.printStackTrace();
                        return count;
                    } catch (IOException e) {
                        BART.alert("Move Audio","IOException : "+e);
                        e.printStackTrace();
                        return count;
                    }
                }
            }
            // Same rule as the writable path: the source folder goes when every file matched or it
            // is empty, and a non-empty folder cannot be deleted.
            if( (allFilesMoved || srcFolder.listFiles()==null || srcFolder.listFiles().length == 0) && !srcFolder.delete() ) {
                BART.debug("AudioFileManagement", "Not able to delete folder " + srcFolder.getAbsolutePath(), Level.INFO);
                BART.alert("AudioFileManagement", "Not able to delete folder " + srcFolder.getAbsolutePath());
            }
            return count;
        }
        // Reached only when the target folder could not be created.
        return 0;
    }

}
