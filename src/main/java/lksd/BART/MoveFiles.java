/*
 * Moves or copies a folder's contents from one storage location to another on a background thread
 * while a cancellable progress dialog is shown. doInBackground renames entries when both paths
 * share the same storage base, and otherwise copies each file and deletes the source once it is
 * copied. A shared result string carries the first error up through the recursion, and a cancel
 * flag set from the dialog stops the loop at the next entry. The audio flag decides what is
 * handled. Audio moves only subfolders and their contents, while other data moves only top-level
 * files. On success onPostExecute reloads the app's options, versions and notes.
 */
package lksd.BART;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MoveFiles extends AsyncTask<String, Integer, String> {

	/**
	 * Custom title view for the progress dialog, created in onPreExecute.
	 */
	TextView title;
	ProgressDialog mProgressDialog;
	String errMsg;
	String msg;
	/**
	 * Set to true from the dialog's cancel listener. Both folder walks check it before each entry
	 * and return a "Cancelled" message.
	 */
	boolean bCancelCheckWord;
	boolean bAudio;
	/**
	 * Last error text, shared by every recursion level. An empty value means success, and a
	 * non-empty value makes each loop return at once.
	 */
	String resultMsg = "";
	/**
	 * Text shown by onProgressUpdate, written on the worker thread just before each
	 * publishProgress call.
	 */
	String progressMsg = "";
	String fileName;
	boolean bMoving = false;

	/**
	 * Copies fromFolder into toFolder and returns "" on success or an error text. Each file copied
	 * without error is deleted afterwards. An unreadable folder (listFiles null) counts as
	 * success.
	 */
	private String copyFolder(File fromFolder, File toFolder, int level) {
		final File[] fileList = fromFolder.listFiles();
		if (fileList == null) {
			return "";
		}
		
		int nbrFiles = fileList.length;
		ProgressDialog dialog = mProgressDialog;
		// At the top level the dialog's scale is the entry count, and ix is published as progress.
		// copyFile later overrides the maximum with a file's length.
		if (level == 0 && dialog != null) {
			dialog.setMax(nbrFiles);
		}
		for (int ix = 0; ix < nbrFiles; ix++) {
			if (bCancelCheckWord) {
				return "Cancelled copy files";
			}
			try {
				fileName = fileList[ix].getName();
				File file = fileList[ix];
				File fileTo = new File(toFolder, fileName);
				if (level == 0) {
					progressMsg = "Copying " + file + " to " + fileTo;
					this.publishProgress(ix);
				}
				if (!file.isDirectory()) {
					// With audio false, only files directly in the top folder are copied. With
					// audio true, only files inside subfolders (level > 0) are copied. For
					// example, an audio run skips a loose top-level file but copies the files in a
					// subfolder of it.
					if (bAudio == false && level == 0 || bAudio == true
							&& level > 0) {
						BART.debug("Copying file " + fromFolder.getAbsolutePath() + " to "
								+ toFolder.getAbsolutePath());
						if (!fileTo.getParentFile().exists()) {
							fileTo.getParentFile().mkdirs();
						}
						if (fileTo.exists()) {
							fileTo.delete();
						}
						resultMsg = copyFile(file, fileTo);
						if (resultMsg.equals("")) {
							// Deleting the source only after a clean copy turns the copy into a
							// move across storage.
							file.delete();
						}
					} else {
						BART.debug("Ignoring copy of file " + file.getAbsolutePath()
								+ " to " + fileTo.getAbsolutePath());
					}
				} else {
					if (bAudio == true) {
						if (!fileTo.exists()) {
							fileTo.mkdirs();
						}
						resultMsg = copyFolder(file, fileTo, level + 1);
						if (resultMsg.equals("")) {
							// Only removes the source folder if it is now empty, because
							// File.delete fails on a non-empty directory.
							file.delete();
						}
					} else {
						BART.debug("Ignoring copy of folder " + file.getAbsolutePath()
								+ " to " + fileTo.getAbsolutePath());
					}
				}
				if (!resultMsg.equals("")) {
					return resultMsg;
				}
			} catch (Throwable t) {
				BART.debug("Failed to copy file " + t);
				resultMsg = "Failed to copy file " + t;
				return resultMsg;
			}
		}
		return "";
	}

	/**
	 * Same walk and filter rules as copyFolder, but each entry is moved with File.renameTo. This
	 * only succeeds when source and target are on the same storage base.
	 */
	private String moveFolder(File fromFolder, File toFolder, int level) {
		final File[] fileList = fromFolder.listFiles();
		if (fileList==null) {
			return "";
		}
		int nbrFiles = fileList.length;

		ProgressDialog dialog = mProgressDialog;
		if (level == 0 && dialog != null) {
			dialog.setMax(nbrFiles);
		}
		for (int ix = 0; ix < nbrFiles; ix++) {
			if (bCancelCheckWord) {
				return "Cancelled move files";
			}
			try {
				fileName = fileList[ix].getName();
				File file = fileList[ix];
				File fileTo = new File(toFolder, fileName);
				if (level == 0) {
					progressMsg = "Moving " + file + " to " + fileTo;
					this.publishProgress(ix);
				}

				if (!file.isDirectory()) {
					if (bAudio == false && level == 0 || bAudio == true
							&& level > 0) {
						BART.debug("Moving file " + file.getAbsolutePath() + " to "
								+ fileTo.getAbsolutePath());
						if (!fileTo.getParentFile().exists()) {
							fileTo.getParentFile().mkdirs();
						}
						if (fileTo.exists()) {
							fileTo.delete();
						}
						if (!file.renameTo(fileTo)) {
							resultMsg = "Failed to move file " + file.getAbsolutePath();
						}
					} else {
						BART.debug("Ignoring move of file " + file.getAbsolutePath()
								+ " to " + fileTo.getAbsolutePath());
					}
				} else {
					if (bAudio == true) {
						if (!fileTo.exists()) {
							fileTo.mkdirs();
						}
						// Right after mkdirs the target normally exists, so contents are moved one
						// by one. Renaming the whole folder happens only when the directory could
						// not be created.
						if (fileTo.exists()) {
							resultMsg = moveFolder(file, fileTo, level + 1);
						} else {
							BART.debug("Moving whole folder "
									+ file.getAbsolutePath() + " to "
									+ fileTo.getAbsolutePath());
							if (!file.renameTo(fileTo)) {
								resultMsg = "Failed to move file " + file.getAbsolutePath();
							}
						}
					} else {
						BART.debug("Ignoring move of folder " + file.getAbsolutePath()
								+ " to " + fileTo.getAbsolutePath());
					}
				}
				if (!resultMsg.equals("")) {
					return resultMsg;
				}
			} catch (Throwable t) {
				BART.debug("Failed to move file " + t);
				resultMsg = "Failed to move file " + t;
				return resultMsg;
			}
		}
		
		return "";
	}


	@Override
	protected String doInBackground(String... arg) {
		// Expects exactly three arguments: source path, target path, and "audio" or another type
		// word.
		String fromPath = arg[0];
		String toPath = arg[1];
		String audioVideo = arg[2];
		bAudio = audioVideo.equals("audio");
		File fromFolder = new File(fromPath);
		File toFolder = new File(toPath);
		
		// A missing source folder is not treated as an error, so onPostExecute takes the success
		// path.
		if (fromFolder.exists() == false) {
			BART.debug("Failed to move folder " + fromPath
					+ " to " + toPath + ".\nFolder doesn't exist.");
			return "";
		}
		
		// close the debug stream before copying/moving files
		BART.debugStream.close();
		BART.debugStream = null;
		
		if (!toFolder.exists()) {
			toFolder.mkdirs();
		}
		// Strips a trailing "Android/data/<package>" or a trailing root folder name from each path
		// to get its storage base. For example, "/sdcard/Android/data/<package>" and "/sdcard/"
		// followed by the root folder name both reduce to "/sdcard/", so rename can be used.
		String from = fromPath.replaceAll("Android/data/" + BART.BARTActivity.getPackageName() + "$", "").replaceAll(BART.BARTActivity.rootFolderName + "$", "");
		String to = toPath.replaceAll("Android/data/" + BART.BARTActivity.getPackageName() + "$", "").replaceAll(BART.BARTActivity.rootFolderName + "$", "");
		if (from.equals(to)) {
			// same storage base, files can be renamed instead of copied
			resultMsg = this.moveFolder(fromFolder, toFolder, 0);
		} else {
			resultMsg = this.copyFolder(fromFolder, toFolder, 0);
		}
		
		// reopen the debug stream
		try {
			// Recreates the log file under BART.root. FileOutputStream without append truncates
			// any previous contents.
			BART.debugStream = new PrintStream(
					new FileOutputStream(String.valueOf(BART.root) + "/" + BART.BARTActivity.appName + "Log.txt"));
		} catch (FileNotFoundException e) {
			Logger.getLogger(MoveFiles.class.getName()).log(Level.SEVERE, null, e);
		}
		
		// The source folder is removed only when nothing is left in it, which includes entries the
		// audio filter skipped.
		if (fromFolder.listFiles().length == 0) {
			// all files have been moved, delete "from" folder
			BART.debug("Deleting " + audioVideo + " folder " + fromPath);
			fromFolder.delete();
		}
		return resultMsg;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		title = new TextView(BART.BARTActivity);

		LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		title.setLayoutParams(titleLP);
		title.setGravity(Gravity.LEFT);
		title.setBackgroundColor(0xffffffff);
		title.setTextColor(0xff000000);
		title.setText("Moving...");

		bCancelCheckWord = false;
		// The dialog is built here on the UI thread before doInBackground runs. Its cancel
		// listener both detaches the dialog and raises the cancel flag.
		mProgressDialog = new ProgressDialog(BART.BARTActivity);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCustomTitle(title);
		mProgressDialog.setMessage("Moving files...");
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				// Clearing the reference stops later progress updates and the final dismiss from
				// touching a cancelled dialog.
				mProgressDialog = null;

				BART.BARTActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bCancelCheckWord = true;
					}
				});
			}
		});
		mProgressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// the dialog is cleared when the user cancels
		if (mProgressDialog == null) {
			return;
		}
		mProgressDialog.setProgress(progress[0]);
		mProgressDialog.setMessage(progressMsg);
	}

	@Override
	protected void onPostExecute(final String errorMsg) {
		// An empty or null result counts as success and any other text is shown in an alert.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		if (errorMsg != null && errorMsg != "") {
			BART.BARTActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BART.alert("Move files", errorMsg);
				}
			});
		}
		else {
			BART.BARTActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only non-audio moves change where options, version folders and notes live,
					// so only they reload those and refresh one or both main views. Options are
					// written afterwards in both cases.
					if (!bAudio) {
						// Reload options to get any changes to the options file in the new location
						BART.BARTActivity.ReadOptions();
						BART.mainView.version.versionRoot = BART.BARTActivity
								.getVersionFolder(BART.mainView.version.version);
						BART.BARTActivity.getFolders();
						BART.BARTActivity.verifyVersions();
						BART.mainView.version.setVersion();
						BART.titleBar.setVersionSelectButton(BART.mainView.version.version);
						BART.mainView.setVerse = true;

						// reset the notes file location
						Notes.ReadNotes();

						if (BART.bSplitLayout) {
							BART.mainViewLower.version.versionRoot = BART.BARTActivity
									.getVersionFolder(BART.mainViewLower.version.version);
							BART.mainViewLower.version.setVersion();
							BART.mainViewLower.setVerse = true;
						}
						BART.returnToMainView();
					}
					BART.BARTActivity.WriteOptions();
				}
			});
		}
	}

	/**
	 * Streams srcFile into dstFile in 8 KB blocks and returns "" on success or an error text. The
	 * finally block closes both streams even on an exception.
	 */
	private String copyFile(File srcFile, File dstFile) {
		FileInputStream istr = null;
		FileOutputStream ostr = null;
		try {
			istr = new FileInputStream(srcFile);
			ostr = new FileOutputStream(dstFile);
			byte[] buf = new byte[8192];
			long lenTotal = 0;
			int lenRead;
			long fileLen = srcFile.length();
			ProgressDialog dialog = mProgressDialog;
			if (dialog != null) {
				// Switches the dialog to a byte scale, capped at Integer.MAX_VALUE. From the first
				// file copy on, the dialog can no longer be cancelled.
				dialog.setMax((int) Math.min(fileLen, Integer.MAX_VALUE));
				dialog.setCancelable(false);
			}
			progressMsg = "Copying " + srcFile.getName();
			// Progress is published about every tenth of the file. For a 1,000,000-byte file the
			// interval is 100,000, so the first update fires at 106,496 bytes (13 blocks) and the
			// next threshold is 200,000. A file under 10 bytes gives an interval of 0 and
			// publishes on every read.
			long interval = fileLen / 10;
			long nextBreak = interval;
			while (true) {
				lenRead = istr.read(buf);
				if (lenRead == -1) {
					break;
				}
				lenTotal += lenRead;
				if (lenTotal >= nextBreak) {
					publishProgress((int) Math.min(lenTotal, Integer.MAX_VALUE));
					nextBreak += interval;
				}
				ostr.write(buf, 0, lenRead);
			}
			ostr.flush();
			ostr.close();
			istr.close();
			// A byte count that differs from the length read before copying is reported as a
			// failed copy.
			if (lenTotal != fileLen) {
				BART.debug("CopyFile",
						"Error: Could not copy file " + srcFile.getAbsolutePath(),
						Level.SEVERE);
				return "Error: Could not copy file " + srcFile.getAbsolutePath();
			}
			return "";
		} catch (FileNotFoundException fnfex) {
			BART.debug("CopyFile", "Error: FileNotFoundException - " + fnfex
					+ " on file " + srcFile.getAbsolutePath(), Level.SEVERE);
			return "Error: FileNotFoundException - " + fnfex;
		} catch (IOException e) {
			BART.debug("CopyFile", "Error: IOException - " + e, Level.SEVERE);
			return "Error: IOException - " + e;
		} finally {
			closeQuietly(istr);
			closeQuietly(ostr);
		}
	}

	/**
	 * Closes a stream that may be null or already closed, logging rather than throwing an
	 * IOException.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			BART.debug("CopyFile", "Error: IOException - " + e, Level.SEVERE);
		}
	}
}
