/*
 * Shows the list of downloadable resource versions, one row per entry of
 * BART.BARTActivity.versionInfo, each with an inline progress bar and message. A tap downloads,
 * queues, unqueues or stops a version, a long press removes one, and an optional "Update all"
 * header queues every row that needs an update. Row text, the names in versionUpdName, versionInfo
 * and the adapter's progress lists are kept aligned by index, and currentEntry holds the row of
 * the running download. Queued names live in the shared comma-terminated string
 * BART.updateVersionList. A running DownloadFile reports back through updateProgress,
 * setProgressMax, downloadFinished and downloadingFinished once this activity is set as its
 * callingActivity.
 */
package lksd.BART;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/*
 * Show current versions to update, delete or install
 */

public class UpdateListActivity extends Activity {

	/**
	 * Set in onCreate; used as the dialog context and handed to each DownloadFile as the activity
	 * that receives its progress callbacks.
	 */
	private static UpdateListActivity updateActivity;
	/**
	 * While true, initListView shows a failure row when no version names are loaded, and the
	 * "Update all" header may be created.
	 */
	private static final boolean bUsingUpdateAll = true; 
    /**
     * Built in initListView over versionList, so its items list is the same object as versionList.
     */
    private CustomListAdapter mVersionListArrayAdapter;
    /**
     * Adapter row index (header not counted) of the version being downloaded; stays -1 until
     * startDownload or setIndex finds a matching name.
     */
    private int currentEntry = -1;
	/**
	 * Captured by getView when the row at currentEntry is drawn with a visible bar, so
	 * updateProgress can also move that bar directly.
	 */
	private ProgressBar currentProgressBar = null;
    private final int pressedColor = Color.parseColor("#ffffcc00");

	/**
	 * Non-null only while the header exists; every ListView position is then one more than the
	 * adapter index.
	 */
	private ListView versionListView = null;
	TextView updateAllButtonView = null;

    final ArrayList<String> versionList = new ArrayList<String>();

    /**
     * Set by startDownload or when reattaching in onCreate, and cleared by Stop or by
     * downloadingFinished once the queue is empty; it decides what a tap and the back key do.
     */
    private boolean bDownloading = false;

	public DownloadFile downloadFile = null;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BART.debug("UpdateListActivity", "UpdateListActivity onCreate", Level.INFO);
        updateActivity = this;
   		BART.currentActivity = this;

        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
     	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

     	setContentView(R.layout.version_list);
        // Stays canceled unless something later sets another result.
        setResult(RESULT_CANCELED);

        // Must run before the listener below, because it assigns versionListView.
        initListView(versionList);
        versionListView.setOnItemLongClickListener(
				(AdapterView<?> adapterView, View view, int position, long l) -> {
					if (updateAllButtonView != null) {
						if (position == 0)
							return true;		// This is my choose button since it cannot be remove
											// Otherwise, position needs to be reduced by 1 to match arrayList position
						position--;
					}			
					// position now matches the adapter index, which is also the index into
					// versionUpdName.
					String verName = BART.BARTActivity.versionUpdName.get(position);
					if (verName.equals("Update all"))
						return true;

					// Show option to remove version
					if (!BART.versionExists(verName))
						BART.alert("Remove version", "Cannot remove this version because it doesn't exist on this device.");
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(versionListView.getContext());
						builder.setTitle("Remove Version " + verName);
						builder.setMessage("Are you sure you want to remove version " + verName);
						builder.setPositiveButton("YES", (dialogInterface, positionNeg) -> {
							// After removal the first row whose text starts with the name is
							// rewritten: "AAA up to date" becomes "AAA install" and "AAA update
							// (2)" becomes "AAA install (2)". versionInfo gets the same text so
							// later header checks see the change.
							if (BART.BARTActivity.removeVersion(verName)) {
								// Update array info just as if downloaded.
								for (int inx = 0; inx < versionList.size(); inx++) {
									if (versionList.get(inx).startsWith(verName)) {
										String newVer;
										if (versionList.get(inx).endsWith("up to date"))
											newVer = versionList.get(inx).replaceAll("up to date", "install");
										else
											newVer = versionList.get(inx).replaceAll("update \\(", "install (");
										versionList.set(inx, newVer);
										mVersionListArrayAdapter.items.set(inx, newVer);
										BART.BARTActivity.versionInfo.set(inx, newVer);
										mVersionListArrayAdapter.notifyDataSetChanged();
										break;
									}
								}
								versionListView.invalidateViews();
								BART.titleBar.recreateTitleBar();
							}
							dialogInterface.dismiss();
						});
						builder.setNegativeButton("NO", (dialogInterface, neg) -> {
							versionListView.invalidateViews();
							dialogInterface.dismiss();
						});
						AlertDialog removeAlert = builder.create();
						removeAlert.show();
						// Called after show(), because an AlertDialog's buttons exist only once it
						// is shown.
						BART.setDialogButtonLayout(removeAlert);

					}
					// Returning true consumes the long press so no item click follows it.
					return true;
				});

		// A download left running in the background is still referenced from BART, so its row is
		// found again and scrolled into view.
		if (BART.downloadFile != null) {
			BART.msg("Currently downloading " + BART.downloadFile.versionName);
			downloadFile = BART.downloadFile;
			setIndex(BART.downloadFile.versionName);

			if (!BART.updateVersionList.equals("")) {
				if (BART.BARTActivity.versionUpdName != null && BART.BARTActivity.versionUpdName.size() > 0) {
					if (BART.BARTActivity.versionInfo != null && BART.BARTActivity.versionInfo.size() > 0) {
						int listInx = 0;
						// listInx walks the rows in step with versionUpdName; each row that still
						// says "update (" and whose name is in the queue shows a waiting bar
						// again.
						for (String version : BART.BARTActivity.versionUpdName) {
							if (mVersionListArrayAdapter.items.get(listInx).contains("update (") &&
									BART.updateVersionList.contains(version)) {
								mVersionListArrayAdapter.setProgressMax(listInx, 100);
								mVersionListArrayAdapter.updateProgress(listInx, 0, "Waiting to download...");
							}
							listInx++;
						}
					}
				}
				if (updateAllButtonView != null)
					updateAllButtonView.setEnabled(false);  // updateVersionList not empty so keep disabled
			}
			// Redirects the running task's callbacks to this instance and back to the inline row
			// bar.
			downloadFile.callingActivity = updateActivity;
			downloadFile.bInlineProgressBar = true;
			bDownloading = true;
			BART.downloadFile.callingActivity = updateActivity;
			BART.downloadFile.bInlineProgressBar = true;
		} else
			BART.updateVersionList = "";
	}

    /**
     * Refills the shared list in place and builds the adapter, title and list view. The header
     * must be added before setAdapter, since older Android versions reject addHeaderView after an
     * adapter is set.
     */
    void initListView(final ArrayList<String>versionList) {
    	versionList.clear();
    	if (bUsingUpdateAll) {
			// Without loaded names the list shows one failure row; tapping it leaves the screen.
			if (BART.BARTActivity == null || BART.BARTActivity.versionUpdName == null || BART.BARTActivity.versionUpdName.size() <= 0)
				versionList.add("Failed to download resource list - try again");
			else
				versionList.addAll(BART.BARTActivity.versionInfo);
		} else {
			versionList.addAll(BART.BARTActivity.versionInfo);
		}
	    // The adapter sizes its progress lists from the list size at construction, so the list has
	    // to be filled first.
	    mVersionListArrayAdapter = new CustomListAdapter(this, R.layout.custom_list_with_progressbar, versionList);

        // Add the Updates title
		TextView titleView = findViewById(R.id.title_versions);
		titleView.setText("Updates");
		titleView.setBackgroundDrawable(null);
		titleView.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		titleView.setTextColor(Theme.colorTitleBarText);
		titleView.setVisibility(View.VISIBLE);

        versionListView = (ListView) findViewById(R.id.versions);
        versionListView.setOnItemClickListener(mVersionListClickListener);
        versionListView.setBackgroundColor(Theme.colorBackground);
        versionListView.setCacheColorHint(Theme.colorBackground);

        // Runs before setAdapter for the header rule above.
        createUpdateAllButtonIfUpdates();
        
        versionListView.setAdapter(mVersionListArrayAdapter);
    }
    /**
     * Drops any existing header, then adds a new one only if some versionInfo entry contains
     * "update (". downloadFinished calls it again so the header disappears once nothing is left to
     * update.
     */
    private void createUpdateAllButtonIfUpdates() {
    	boolean bOkToUpdateAll = false;

    	// Remove update all if it exists
		if (updateAllButtonView != null) {
			versionListView.removeHeaderView(updateAllButtonView);
			updateAllButtonView = null;
		}

    	// With versionInfo null no header is created.
    	if (BART.BARTActivity.versionInfo != null) {
			for (String info : BART.BARTActivity.versionInfo) {
				if (info.contains("update (")) {
					bOkToUpdateAll = true;
					break;
				}
			}

			if (bOkToUpdateAll && bUsingUpdateAll) {
				updateAllButtonView = new TextView(BART.BARTActivity);
				updateAllButtonView.setTextSize(24);
				updateAllButtonView.setPadding(20, 20, 0, 20);
				updateAllButtonView.setTextColor(Color.BLACK);
				updateAllButtonView.setBackgroundColor(Color.argb(255, 255, 225, 225));
				updateAllButtonView.setText("Update all");
				// Left unclickable so the touch reaches the ListView, which reports it to
				// mVersionListClickListener as position 0.
				updateAllButtonView.setClickable(false);
				versionListView.addHeaderView(updateAllButtonView);
			}
		}
    }
    /**
     * Leaving this screen while downloading detaches the task so it keeps running without updating
     * this activity's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
   		// Control returns to the main activity as the current one.
   		BART.currentActivity = BART.BARTActivity;
        BART.debug("UpdateListActivity", "UpdateListActivity onDestroy", Level.INFO);

		// If downloading allow it to complete in background
		if (bDownloading && downloadFile != null) {
			downloadFile.callingActivity = null;
			downloadFile.bInlineProgressBar = false;
		}
    }

    /** This handles a brief press */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) ||
            (keyCode == KeyEvent.KEYCODE_ESCAPE)) {
            // Repeated key-down events go to default handling; only the first press is tracked.
            if (event.getRepeatCount() != 0)
                return super.onKeyDown(keyCode, event);

            // Tracking is what lets Android call onKeyLongPress and mark the later key-up as
            // tracked.
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @see android.app.Activity#onKeyUp(int, KeyEvent)
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Every key-up, back or not, is reported as handled.
        final boolean returnValue = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) ||
            (keyCode == KeyEvent.KEYCODE_ESCAPE)) {
            // After a handled long press Android flags the key-up as canceled, so exitUpdates does
            // not run twice.
            if (event.isTracking() && !event.isCanceled()) {
                // Respond to a single click on the back key
            	exitUpdates();
            }
        }
        return returnValue;
    }

    /** This handles a long press */
    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	exitUpdates();
        	return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
    
    /**
     * With a download running the user picks Stop (sets the cancel flag and stays), Cancel, or
     * Background (refreshes versions and finishes, and onDestroy then detaches the task).
     * Otherwise versions are refreshed and the activity finishes.
     */
    private void exitUpdates() {
		if (bDownloading) {
			AlertDialog.Builder builder = new AlertDialog.Builder(updateActivity);
			builder.setTitle("Updates - download in progress");
			builder.setMessage("Would you like to stop the current download(s) and exit or continue download(s) in the background?");
			builder.setPositiveButton("Stop", (dialog, item) -> {
				downloadFile.bCancelDownload = true;
				bDownloading = false;
				dialog.dismiss();
			   });
			builder.setNegativeButton("Cancel", (dialog, item) -> dialog.dismiss());
			builder.setNeutralButton("Background", (dialog, item) -> {
				dialog.dismiss();
				BART.BARTActivity.verifyVersions();  	// Update the menu item now
				BART.msg("Downloading in the background");
				finish();
		   });
			AlertDialog updateDialog = builder.create();
			updateDialog.show();
			BART.setDialogButtonLayout(updateDialog);
		} else { 
			BART.BARTActivity.verifyVersions();    // Update the menu item now
			finish();
		}
    }

    /**
     * verListInx is the adapter index and selection is either "Update all" or the first three
     * characters of the row. Branches are tried in order: update all, the APP row, rows needing a
     * newer app, clicks during a download, and a plain download.
     */
    private void clickedOn(final int verListInx, final String selection) {
    	BART.debug("UpdateListActivity", "clickedOn " + verListInx + " " + selection + " " + 
    			(BART.BARTActivity.versionUpdName != null && verListInx < BART.BARTActivity.versionUpdName.size() ? BART.BARTActivity.versionUpdName.get(verListInx) : ""), 
    			Level.INFO);
    	
        // Every row still showing "update (" whose name is not yet queued is appended as "name,"
        // and marked waiting; header count is added to turn the index into a ListView position.
        if ("Update all".equals(selection)) {
        	currentEntry = -1;
        	int inx = 0;
        	for (String version : BART.BARTActivity.versionUpdName) {
        		if (mVersionListArrayAdapter.items.get(inx).contains("update (")) {
        			if (!BART.updateVersionList.contains(version)) {
        				BART.updateVersionList = BART.updateVersionList + version + ",";
        				if (currentEntry < 0)
        					smoothScrollToPosition(versionListView, inx + versionListView.getHeaderViewsCount());
        				mVersionListArrayAdapter.setProgressMax(inx, 100);
						mVersionListArrayAdapter.updateProgress(inx, 0, "Waiting to download...");
        			}
        		}
        		inx++;
        	}
        	if (!BART.updateVersionList.equals("")) {
        		// Pops the first name: with "AAA,BBB," the download starts for "AAA" and "BBB,"
        		// stays queued.
        		String versionToDownload = BART.updateVersionList.split(",")[0];
        		BART.updateVersionList = BART.updateVersionList.replaceAll("^" + versionToDownload + ",", "");

        		startDownload(versionToDownload);
        		updateAllButtonView.setEnabled(false);  // updateVersionList not empty so keep disabled
        	} else
        		BART.msg("Nothing to update");
        
        } else if ("APP".equals(BART.BARTActivity.versionUpdName.get(verListInx))) {
    		String versionToDownload = BART.appName;
    		String url = BART.BARTActivity.appUrl + versionToDownload + "Android.zip";
    		// Arguments are the URL, the file name, a display label and the kind of download.
    		new DownloadFile().execute(new String[] {url, versionToDownload + "Android.zip", versionToDownload + " Application", "application"});

        } else if (BART.BARTActivity.versionInfo != null && BART.BARTActivity.versionInfo.get(verListInx).contains("requires app version")) {
        	BART.alert("Please Update App", "This resource is not supported by the installed version of this app. Please update the app first and then download.");

    	} else if (bDownloading) {
    		// While downloading, a click stops, unqueues or queues a download
    		BART.debug("Click " + selection + " while downloading");
    		// selection holds three characters, so it is compared with the running task's
    		// versionName.
    		if (downloadFile.versionName.equals(selection)) {
    			// If the current download, then only option is to stop
    			BART.debug(selection + " is being downloaded. Ask whether to stop");
    			AlertDialog.Builder builder = new AlertDialog.Builder(updateActivity);
    			builder.setTitle("Updates - download in progress");
    			builder.setMessage("Would you like to stop downloading?");
    			builder.setPositiveButton("Stop", (dialog, item) -> {
    				downloadFile.bCancelDownload = true;
    				bDownloading = false;
    				BART.msg("Download cancelled");
    				dialog.dismiss();
    			 });
    			builder.setNegativeButton("Continue", (dialog, item) -> dialog.dismiss());
    			AlertDialog updateDialog = builder.create();
    			updateDialog.show();
    			BART.setDialogButtonLayout(updateDialog);
    		} else if (BART.updateVersionList.contains(selection + ",")) {
    			// If already queued for download, then unqueue it
    			BART.debug("Unqueue download of " + verListInx + " " + selection );
    			BART.msg("Unqueue download of " + selection);
    			BART.updateVersionList = BART.updateVersionList.replaceAll(selection + ",", "");
    			mVersionListArrayAdapter.progressMsg.set(verListInx, "");
    			mVersionListArrayAdapter.hideProgress(verListInx);

    		} else {
    			// If not the current or queued download, queue it for download
    			BART.debug("Request to add " + selection + " to download queue");
    			// Rows already up to date are queued only after confirmation; either way the row
    			// shows a waiting bar at 0 out of 100.
    			if (mVersionListArrayAdapter.items.get(verListInx).contains("up to date")) {
        			BART.debug(selection + " is up to date. Ask whether to download");
    				AlertDialog.Builder builder = new AlertDialog.Builder(updateActivity);
    				builder.setTitle("Updates");
    				builder.setMessage("The entry " + selection + " is already up to date. Would you like to update anyway?");
    				builder.setPositiveButton("Update", (dialog, item) -> {
    					BART.debug("Queue download of " + currentEntry + " " + selection );
    					BART.msg("Queue download of " + selection);

    					BART.updateVersionList = BART.updateVersionList + selection + ",";
    					mVersionListArrayAdapter.setProgressMax(verListInx, 100);
    					mVersionListArrayAdapter.updateProgress(verListInx, 0, "Waiting to download...");
    					dialog.dismiss();
    				   });
    				builder.setNegativeButton("Cancel", (dialog, item) -> dialog.dismiss());
    				AlertDialog updateDialog = builder.create();
    				updateDialog.show();
    				BART.setDialogButtonLayout(updateDialog);
        		} else {
					BART.debug("Queue download of " + currentEntry + " " + selection);
					BART.msg("Queue download of " + selection);

					BART.updateVersionList = BART.updateVersionList + selection + ",";
        			mVersionListArrayAdapter.setProgressMax(verListInx, 100);
					mVersionListArrayAdapter.updateProgress(verListInx, 0, "Waiting to download...");
        		}
    		}
    		versionListView.invalidateViews();
    		
    	} else {
    		BART.debug("Request to download " + verListInx + " " + selection);
			// With nothing downloading the click starts the download at once, again confirming
			// first for an up-to-date row.
			if (mVersionListArrayAdapter.items.get(verListInx).contains("up to date")) {
				BART.debug(selection + " is up to date. Ask whether to download");
				AlertDialog.Builder builder = new AlertDialog.Builder(updateActivity);
				builder.setTitle("Updates");
				builder.setMessage("The entry " + selection + " is already up to date. Would you like to update anyway?");
				builder.setPositiveButton("Update", (dialog, item) -> {
					BART.debug("Download " + verListInx + " " + selection );
					BART.msg("Download " + selection);

					startDownload(selection);
					dialog.dismiss();
				   });
				builder.setNegativeButton("Cancel", (dialog, item) -> dialog.dismiss());
				AlertDialog updateDialog = builder.create();
				updateDialog.show();
				BART.setDialogButtonLayout(updateDialog);
	    	} else {
		    	BART.debug("Download " + verListInx + " " + selection);
		    	BART.msg("Download " + selection);
		    	startDownload(selection);
	    	}
    	}
	}

    /**
     * Locates the row whose name equals versionToDownload (the last match wins), resets its bar to
     * 0, then builds and runs a new DownloadFile. The URL is appUrl + name + "Android.zip", for
     * example name "AAA" gives appUrl + "AAAAndroid.zip", with label "AAA version" and kind
     * "version".
     */
    void startDownload(final String versionToDownload) {
		BART.msg("Start download of " + versionToDownload);
		BART.debug("Start download of " + versionToDownload);
		String url = BART.BARTActivity.appUrl + versionToDownload + "Android.zip";
		for (int inx = 0; inx < BART.BARTActivity.versionUpdName.size(); inx++) 
			if (versionToDownload.equals(BART.BARTActivity.versionUpdName.get(inx)))
				currentEntry = inx;
    	mVersionListArrayAdapter.setProgressMax(currentEntry, 100);
    	mVersionListArrayAdapter.updateProgress(currentEntry, 0, "");
    	mVersionListArrayAdapter.notifyDataSetChanged(); // Not sure if this is needed for both
		versionListView.invalidateViews();		         // invalidate and invalidate views
		versionListView.invalidate();

		// The task's fields are assigned before execute() hands it its arguments.
		downloadFile = new DownloadFile();
		downloadFile.bInlineProgressBar = true;
		downloadFile.callingActivity = updateActivity;
    	downloadFile.versionName = versionToDownload;
    	File vRoot = BART.BARTActivity.getVersionFolder(versionToDownload);
    	// A version without its own folder is downloaded into BART.root.
    	if (vRoot == null)
    		vRoot = BART.root;
    	downloadFile.versionRoot = vRoot;
    	VersionInfo verInfo = new VersionInfo(versionToDownload);
    	// Format flags for the task come from a VersionInfo built from the same name.
    	downloadFile.bBook = verInfo.bBook;
    	downloadFile.bNewVerseFormat = verInfo.bNewVerseFormat;
    	bDownloading = true;
		downloadFile.execute(new String[] {url, BART.BARTActivity.versionUpdName.get(currentEntry) + "Android.zip", BART.BARTActivity.versionUpdName.get(currentEntry) + " version", "version"});
    }

    /**
     * Returns at once if the target child is on screen with its top at or below the list top.
     * Otherwise a one-shot listener waits for scrolling to go idle, removes itself and snaps to
     * the exact row with setSelection. The no-argument Handler binds to the calling thread's
     * Looper, so this must be called on a thread that has one.
     */
    public static void smoothScrollToPosition(final AbsListView view, final int position) {
        View child = getChildAtPosition(view, position);
        // There's no need to scroll if child is already visible at or below the top
        if ((child != null) && ((child.getTop() == 0) || (child.getTop() > 0))) {
            return;
        }
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    view.setOnScrollListener(null);
                    // Snap to the position once scrolling stops
                    new Handler().post(() -> view.setSelection(position));
                }
            }
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) { }
        });
        // Perform scrolling to position
        new Handler().post(() -> view.smoothScrollToPositionFromTop(position, 0));
    }
    /**
     * Converts an adapter position to a child index: position 7 with first visible 5 gives child
     * 2, or null if fewer than three children are on screen.
     */
    public static View getChildAtPosition(final AdapterView view, final int position) {
        final int index = position - view.getFirstVisiblePosition();
        if ((index >= 0) && (index < view.getChildCount())) {
            return view.getChildAt(index);
        } else {
            return null;
        }
    }

	/**
	 * The work is posted to the main activity's UI thread, so the try block only catches failures
	 * in posting, not in the posted code.
	 */
	void downloadFinished(final boolean bCompleted) {
		try {
			BART.BARTActivity.runOnUiThread(() -> {
					if (bCompleted) {
						// Marks the row as finished by replacing a trailing "install", "install (...)" or
						// "update (...)". For example, "AAA update (2)" becomes "AAA up to date".
						// versionInfo is changed the same way so that
						// createUpdateAllButtonIfUpdates sees the new state.
						mVersionListArrayAdapter.items.set(currentEntry, mVersionListArrayAdapter.items.get(currentEntry)
								.replaceAll("install( \\([^)]*\\))?$", "up to date").replaceAll("update \\([^)]*\\)$", "up to date"));
						BART.BARTActivity.versionInfo.set(currentEntry, BART.BARTActivity.versionInfo.get(currentEntry)
								.replaceAll("install( \\([^)]*\\))?$", "up to date").replaceAll("update \\([^)]*\\)$", "up to date"));
					}
					// A progress value of -2 hides the row's bar in getView.
					mVersionListArrayAdapter.updateProgress(currentEntry, -2, "");
					createUpdateAllButtonIfUpdates();  // Remove if completed previously queued update

					// The ListView is looked up again and both the rows and the view are redrawn.
					ListView listView = (ListView) findViewById(R.id.versions);
					listView.invalidateViews();
					listView.invalidate();
			});
		} catch (Exception e) {
			BART.debug("BART UpdateListActivity", "downloadFinished Exception: " + e.toString(), Level.WARNING);
		}
	}

	/**
	 * getView paints the row at hilightedInx with pressedColor; 250 ms later the main-looper
	 * handler clears it and redraws.
	 */
	void giveVisualFeedback(final int verListInx) {
		mVersionListArrayAdapter.hilightedInx = verListInx;
		ListView listView = (ListView) findViewById(R.id.versions);
		listView.invalidateViews();
		listView.invalidate();
		new android.os.Handler(Looper.getMainLooper()).postDelayed(
				() -> {
					mVersionListArrayAdapter.hilightedInx = -1;
					listView.invalidateViews();
					listView.invalidate();
				}, 250);
	}

	/**
	 * Flashes the header with pressedColor for 250 ms, then restores the header's normal pink.
	 */
	void giveVisualFeedbackUpdateAll() {
		ListView listView = (ListView) findViewById(R.id.versions);
		TextView updateAllButtonView = this.updateAllButtonView;	// the header is gone once the downloads end
		updateAllButtonView.setBackgroundColor(pressedColor);
		// Clears any row highlight so only the header shows as pressed.
		mVersionListArrayAdapter.hilightedInx = -1;
		listView.invalidateViews();
		listView.invalidate();
		new android.os.Handler(Looper.getMainLooper()).postDelayed(
				() -> {
					updateAllButtonView.setBackgroundColor(Color.argb(255, 255, 225, 225));
					listView.invalidateViews();
					listView.invalidate();
				}, 250);
	}

	/**
	 * Sets currentEntry to the row named versionName and scrolls it into view, adding the header
	 * count to get the ListView position.
	 */
	void setIndex(final String versionName) {
		for (int inx = 0; inx < BART.BARTActivity.versionUpdName.size(); inx++) 
			if (versionName.equals(BART.BARTActivity.versionUpdName.get(inx))) {
				currentEntry = inx;
				smoothScrollToPosition(versionListView, inx + versionListView.getHeaderViewsCount());
			}		
	}

	/**
	 * The adapter call stores the value and refreshes the list; the captured bar, if any, is also
	 * moved directly.
	 */
	void updateProgress(final int progress, final String progressMsg) {
		try {
			mVersionListArrayAdapter.updateProgress(currentEntry, progress, progressMsg);
			if (currentProgressBar != null) {
				currentProgressBar.setProgress(progress);
			}
		} catch (Exception e) {
			BART.debug("BART UpdateListActivity", "updateProgress " + e.toString(), Level.WARNING);
		}
	}

	/**
	 * Runs on the UI thread. If currentEntry is -1, the adapter call throws an index error that is
	 * logged with currentEntry and list size, and the captured bar and redraw still happen.
	 */
	void setProgressMax(final int max) {
		try {
			BART.BARTActivity.runOnUiThread(() -> {
				try {
					mVersionListArrayAdapter.setProgressMax(currentEntry, max);						
				} catch (Throwable e) {
					Log.i("BART UpdateListActivity", "setProgressMax currentEntry=" + currentEntry + " size=" + mVersionListArrayAdapter.items.size() + " Error: " + e);
				}
				if (currentProgressBar != null) {
					currentProgressBar.setMax(max);
					// Gives the bar a minimum height of 10 pixels whenever its maximum is set.
					currentProgressBar.setMinimumHeight(10);
				}
				ListView listView = (ListView) findViewById(R.id.versions);
				listView.invalidateViews();
				listView.invalidate();
			});
		} catch (Exception e) {
			BART.debug("BART UpdateListActivity", "setProgressMax " + e.toString(), Level.WARNING);
		}
	}

	
	// downloadingFinished goes through the list hiding progress bars and determine whether
	// it needs to remove Update all at the beginning, in case there are no more updates.
	void downloadingFinished() {
		try {
			BART.debug("BART UpdateListActivity", "downloadingFinished", Level.INFO);
			boolean bUpdateAll = false;
			// bDownloading is cleared only when no names remain queued.
			if (BART.updateVersionList.equals(""))
				bDownloading = false;
			for (int inx = 0; inx < mVersionListArrayAdapter.items.size(); inx++) {
				// Every row's bar is hidden, and any row still showing "update (" keeps bUpdateAll
				// true.
				mVersionListArrayAdapter.updateProgress(inx, -2, "");
				if (mVersionListArrayAdapter.items.get(inx) != null && mVersionListArrayAdapter.items.get(inx).contains("update ("))
					bUpdateAll = true;
			}
			// The first row is removed only if it reads exactly "Update all", and the same index
			// is removed from the name and info lists to keep them aligned.
			if (!bUpdateAll && mVersionListArrayAdapter.items.get(0).equals("Update all")) {
				BART.BARTActivity.versionUpdName.remove(0);
				BART.BARTActivity.versionInfo.remove(0);
				mVersionListArrayAdapter.removeEntry();
			}
			ListView listView = (ListView) findViewById(R.id.versions);
			listView.invalidateViews();
			listView.invalidate();
		} catch (Exception e) {
			BART.debug("BART UpdateListActivity", "downloadFinished " + e.toString(), Level.WARNING);
		}
	}

	/**
	 * Order matters: "up to date" rows are white first. matches() must match the whole string, so
	 * the pattern only covers text that itself begins "update ("; contains() then catches rows
	 * like "AAA update (2)". Rows needing a newer app are white, and others, such as "AAA
	 * install", are light green.
	 */
	private int getColor(final String str) {
		if (str.endsWith("up to date"))
			return Color.argb(255, 255, 255, 255);
		else if (str.matches("update \\([^)]*\\)$"))
			return Color.argb(255, 255, 225, 225);
		else if (str.contains("update (") || str.equals("Update all"))	// force color for Update all
			return Color.argb(255, 255, 225, 225);
		else if (str.contains("requires app version"))
			return Color.argb(255, 255, 255, 255);
		else
			return Color.argb(255, 225, 255, 225);
	}

    /**
     * With a header, position 0 is "Update all" and every other position is reduced by one to get
     * the adapter index.
     */
    private final AdapterView.OnItemClickListener  mVersionListClickListener = new AdapterView.OnItemClickListener () {
    	@Override
    	public void onItemClick(final AdapterView<?> arg0, final View view, final int verListInx, final long id) {
    		BART.debug("UpdateListActivity", "OnItemClickListener", Level.INFO);

    		if (updateAllButtonView != null && verListInx == 0) {
    			updateAllButtonView.setEnabled(false);
    			clickedOn(0, "Update all");

    			// Give visual feedback by making the choose text more visible
    			giveVisualFeedbackUpdateAll();

    		} else {
    			int adjIndex = verListInx;
    			if (updateAllButtonView != null)
    				adjIndex--;
    			
    			String selection = mVersionListArrayAdapter.items.get(adjIndex);
        	
    			if (selection.startsWith("Failed to download resource list")) {
            		exitUpdates();

            	} else {
            		// Version names are taken as the first three characters of the row, so "AAA
            		// update (2)" selects "AAA".
            		selection = mVersionListArrayAdapter.items.get(adjIndex).substring(0,3);
	            	clickedOn(adjIndex, selection);				// Changes the color

	            	// Give visual feedback by making the choose text more visible
	            	giveVisualFeedback(adjIndex);
        	}
    	}
    }};

	/**
	 * Keeps three lists parallel to the row texts: progress (-2 hidden, -1 indeterminate, 0 or
	 * more determinate), maximum and message. Their length is set once in the constructor, and
	 * only removeEntry shortens them, removing index 0 from all four together.
	 */
	private class CustomListAdapter extends ArrayAdapter {
		private final Context mContext;
		private final int id;
		private final List <String> items;
		private final List <Integer> progressList;
		private final List <Integer> progressMax;
		private final List <String> progressMsg;

		/**
		 * Row painted with pressedColor for brief tap feedback; -1 means none.
		 */
		private int hilightedInx = -1;

		public CustomListAdapter (Context context, int textViewResourceId , List<String> list ) {
			super(context, textViewResourceId, list);
			mContext = context;
			id = textViewResourceId;
			items = list ;
			progressList = new ArrayList <Integer>() ;
			progressMax = new ArrayList <Integer>() ;
			progressMsg = new ArrayList <String>() ;
			for (int inx = 0; inx < list.size(); inx++) {
				progressList.add(-2) ;
				progressMax.add(100) ;
				progressMsg.add("") ;
			}
		}
		/**
		 * Reuses a recycled view if given, then sets text, background, progress bar and message
		 * from the lists at position.
		 */
		@SuppressLint({"ViewHolder", "ClickableViewAccessibility"})
		@Override
		public View getView(final int position, View view, final ViewGroup parent) {
			if (view == null) {
				final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(id, null);
			}

			// My custom xml has the TextView and the ProgressBar
			UpdateTextView textView = (UpdateTextView) view.findViewById(R.id.update_textView);
			final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarInUpdateList);
			final TextView textViewMsg = (TextView) view.findViewById(R.id.progressMsg);
			
			// Initialize to ok to click at a bit in case it isn't extended enough
			textView.performClick();

			// Set the TextView;
        	if (items.get(position) != null) {
        		textView.setTextColor(Color.BLACK);
        		textView.setText(items.get(position));
        		
        		final String text = items.get(position);
        	
        		// Changing the background color on long press doesn't work, so instead, let click
        		// Change the color and use a handler to reset color.
               	if (textView.isPressed())
               		textView.setBackgroundColor(pressedColor);
               	else {
	               	// Background priority: pressed, then highlighted, then the status color from
	               	// getColor, with gray text for rows that need a newer app.
	               	if (hilightedInx == position)
	               		textView.setBackgroundColor(pressedColor);
	            	else {
	            		textView.setBackgroundColor(getColor(text));
	            		if (text.contains("requires app version"))
	            			textView.setTextColor(Color.GRAY);
	            	}
               	}
        	}
        	
			// Update the progress bar
			if (progressList.get(position) != null) {
				// A value of -2 hides the bar; -1 shows it spinning; 40 with max 100 shows it 40
				// percent full.
				if (progressList.get(position) < -1) 
					progressBar.setVisibility(View.GONE) ;
				else {
					progressBar.setProgress(progressList.get(position)) ;
					progressBar.setEnabled(true) ;
					progressBar.setIndeterminate(progressList.get(position) == -1) ;
					progressBar.setMax(progressMax.get(position)) ;
					progressBar.setVisibility(View.VISIBLE) ;
					// The bar drawn for the downloading row becomes the one updateProgress moves
					// directly.
					if (position == currentEntry)
						currentProgressBar = progressBar;
				}
			} else
				progressBar.setVisibility(View.GONE) ;
			
			// A message is shown only when it is non-null and non-empty, otherwise its view is
			// hidden.
			if (progressMsg.get(position) != null) {
				if (!progressMsg.get(position).equals("")) {
					textViewMsg.setText(progressMsg.get(position)) ;
					textViewMsg.setVisibility(View.VISIBLE) ;
				} else
					textViewMsg.setVisibility(View.GONE) ;				
			} else
				textViewMsg.setVisibility(View.GONE) ;				
			
			return view;
		}
		/**
		 * Each setter changes one position and calls notifyDataSetChanged so the list redraws.
		 */
		void setProgressMax(final int position, final int max) {
			progressMax.set(position, max);
			notifyDataSetChanged();
		}
		void updateProgress(final int position, final int progress, final String p) {
			progressList.set(position, progress) ;
			progressMsg.set(position, p);
			notifyDataSetChanged();
		}
		/**
		 * Keeps the message; only the bar is hidden.
		 */
		void hideProgress(final int position) {
			progressList.set(position, -2) ;
			notifyDataSetChanged();
		}

		/**
		 * Removes index 0 from the row texts and all three progress lists at once.
		 */
		void removeEntry() {
        	items.remove(0);
			progressList.remove(0);
			progressMax.remove(0) ;
			progressMsg.remove(0) ;
			notifyDataSetChanged();
		}
	}
}
