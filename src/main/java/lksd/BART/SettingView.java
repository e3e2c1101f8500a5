/*
 * Builds the settings screen as one ListView whose rows are the installed version names,
 * reorderable by drag and drop, with every other setting added as header and footer views: a theme
 * spinner, option checkboxes, two storage-location spinners, file-management buttons and two seek
 * bars. Most controls flip a static flag on BART and then call BART.WriteOptions. Changing the
 * main storage folder goes from the spinner to finishRequestWriteAccess, then to changeFolder.
 * changeFolder may hand off to askWhichFileToKeep, whose buttons call it again until no duplicate
 * file is left, before files are moved and the RootFolder preference is saved. resetColors
 * reapplies the current Theme to every control the constructor created.
 */
package lksd.BART;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;

/////////////////////////////////////////////////////////////////////////////////////////////////
// This view is used to set various parameters
//
public class SettingView extends View
{
	/**
	 * Read by the constructor to decide whether the storage-location label and spinners are built,
	 * and again by resetColors, which then dereferences fileLocationsLabel without a null check;
	 * both must see the same value.
	 */
	boolean bSettingFolderPaths = true;
	Context ctx;
	
	/**
	 * Stays null when Theme reports only one theme, because the theme spinner is then never
	 * populated; resetColors checks for that.
	 */
	CustomSpinnerAdapter ddColorThemeAdapter = null;
	CheckBox cbAccessExternalStorage = null;
	/**
	 * Created only when BART.bUsingVersionFileManagement is true during construction, otherwise
	 * left null.
	 */
	CheckBox cbMoveToSDCardAutomatically;
	/**
	 * These labels, spinners and adapters are all null unless bSettingFolderPaths is true.
	 */
	TextView fileLocationsLabel = null, audioFileLocationsLabel = null;
	Spinner ddFileLocations = null, ddAudioFileLocations = null;
	CustomSpinnerAdapter ddFileLocationsAdapter = null, ddAudioFileLocationsAdapter = null;
	/**
	 * Created only when BART.bUsingVersionFileManagement is true, otherwise null; resetColors
	 * checks it.
	 */
	Button bVersionFileManagement = null;
	/**
	 * Created only when BART.bEnableSettingPositionsSetting is true at construction, otherwise
	 * null.
	 */
	CheckBox cbSetPosns = null;
        /**
         * Created only when versionName contains one of the two Urdu version codes tested in the
         * constructor.
         */
        CheckBox cbAltAudio = null;
	/**
	 * Screen size in pixels, taken from the default display when the view is built.
	 */
	int viewWidth, viewHeight;
	ListView listView;
	DragNDropAdapter ddAdapter;
	TextView versionLabel, themeLabel;
	Spinner ddColorTheme;
	/**
	 * Minimum height given to every spinner in resetColors; setMinimumHeight takes pixels, so this
	 * is not scaled by density.
	 */
	int spinnerHeight = 50;
	CheckBox cbDisplayEnglishBookNames, cbDebugInfo, cbBackToPreviousPosition, cbLongBackToHistoryList;
	Button bAudioFileManagement;
	TextView audioLabel;
	CheckBox cbPlayOne, cbPlayNextChapAutomatically, cbPlaySplitWindowsAlternately, cbSyncVerse, cbKeepAwake, cbPlayInBackground;
	TextView flingSpeedLabel, splitterSizeLabel;
	SeekBar seekBarFlingSpeed, seekBarSplitterSize;
	
	/**
	 * Static, so the old and new roots set in finishRequestWriteAccess are still there when
	 * changeFolder is re-entered from a dialog button, after the call that set them has returned.
	 */
	static File originalRoot, newRoot;
	/**
	 * Path chosen on the main storage spinner, kept in a field so finishRequestWriteAccess can
	 * read it without being passed it, including on a call made after a permission request.
	 */
	String newRootFolderPath = "";
	/**
	 * Set true just before the storage spinner is restored in code, so that the selection callback
	 * caused by the restore is swallowed once instead of starting another folder change.
	 */
	boolean bIgnoreSetSpinnerDdFileLocations = false;
	
	
	public SettingView(final Context ctx)
	{
		super(ctx);
        
        this.ctx = ctx;
        
		/// set up drawing variables
		Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay();
		// Deprecated Display getters; both return the size in pixels.
		viewWidth = display.getWidth();
		viewHeight = display.getHeight();
		
		BART.BARTActivity.setTitle("Settings");
    	
		LinearLayout.LayoutParams lp;
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		// Rows come from getFullVersionList. The long-click handler later finds a row by matching
		// its first three characters against the version name.
		final ArrayList<String> versionList = new ArrayList<String>(BART.versionName.length);
		Collections.addAll(versionList, BART.BARTActivity.getFullVersionList());
		
		listView = new DragNDropListView(ctx, versionList);
		
		// from and to are ListView positions, and the header label sits at position 0, so position
		// p maps to versionName[p - 1]. to is clamped to 1..versionName.length; with 5 versions, a
		// drop on footer position 9 becomes 5, the last version.
		DropListener dropListener = (from,to) ->
			{
				if (to >= BART.versionName.length)
					to = (int) BART.versionName.length;
				if (to < 1)
					to = 1;
				
				// ddAdapter is assigned further down the constructor, so a drop arriving before
				// that point does nothing.
				if(ddAdapter != null)
				{
					ddAdapter.onDrop(from - 1, to - 1);
					listView.invalidateViews();
					
					debug("Dropped version " + (from - 1) + " on " + (to - 1));
					
					String verseS = "", verseSA = "";
					for (int i = 0; i < BART.versionName.length; i++)
						verseS += " " + BART.versionName[i];
					debug("Versions before " + verseS);
					
					// Adjust the versionList array in BART to reflect the drag and drop
					String sFrom = BART.versionName[from - 1];
					// Shifts the entries between the two slots by one, then puts the moved name in
					// its new slot. With [A,B,C,D], from=1 and to=3: [1..2] is copied down to
					// [B,C,C,D], then [2]=A gives [B,C,A,D]. With from=4 and to=2: [1..2] is
					// copied up to [A,B,B,C], then [1]=D gives [A,D,B,C].
					if (from - 1 < to - 1)
						System.arraycopy(BART.versionName, from, BART.versionName, from - 1, to - from);
					else
						System.arraycopy(BART.versionName, to - 1, BART.versionName, to, from - to);
					BART.versionName[to - 1] = sFrom;
					
					for (int i = 0; i < BART.versionName.length; i++)
						verseSA += " " + BART.versionName[i];
					debug("Versions after " + verseSA);
					
					// Raises the activity flag and saves options now that versionName holds the
					// new order, then rebuilds the title bar.
					BART.BARTActivity.bSetVersionListDrawerNeeded = true;
					BART.WriteOptions();
					BART.titleBar.recreateTitleBar();
				}
			};
		
		((DragNDropListView) listView).setDropListener(dropListener);

		// Removes only the adapter row and redraws; versionName is not touched here.
		RemoveListener onRemove = (which) ->
				{
					if(ddAdapter != null)
					{
						ddAdapter.onRemove(which);
						listView.invalidateViews();
					}
				};
		
		((DragNDropListView) listView).setRemoveListener(onRemove);
					
		// Hides the dragged row and its ImageView01 icon while it is dragged, saving the row's
		// drawing-cache background colour so onStopDrag can put it back.
		DragListener dragListener = new DragListener()
		{
			int defaultBackgroundColor;
			final int backgroundColor = 0xE0103010;
			
			@Override
			public void onStartDrag(View itemView)
			{
				itemView.setVisibility(View.INVISIBLE);
				defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
				itemView.setBackgroundColor(backgroundColor);
				ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);
				if (iv != null)
					iv.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onStopDrag(View itemView)
			{
				itemView.setVisibility(View.VISIBLE);
				itemView.setBackgroundColor(defaultBackgroundColor);
				ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);
				if (iv != null)
					iv.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDrag(int x, int y, ListView listView) {
			}
		};
		((DragNDropListView) listView).setDragListener(dragListener);
		((DragNDropListView) listView).mLastDragPosition = versionList.size();
		
		ddAdapter = new DragNDropAdapter(ctx,
										new int[]{R.layout.dragitem},
										new int[]{R.id.TextView01},
										versionList);
		
		ddAdapter.setTextSize(18);
		// This minimum height is replaced below, after the adapter is set, by one based on the
		// number of versions.
		listView.setMinimumHeight(viewHeight - 100);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, final View v, final int index, final long id)
				{
			        // In split layout, the lower pane gets the chosen version unless the main pane
			        // was the one touched last.
			        MainView mainViewL = ((BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower : BART.mainView);
					
					// index counts the header row, hence index - 1 into versionName.
					mainViewL.version.version = BART.versionName[index - 1];
					mainViewL.version.setVersion();
					mainViewL.setVerse = true;
					BART.returnToMainView();
				}
			});
		

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				public boolean onItemLongClick(AdapterView<?> arg0, View v, final int index, long arg3)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					// Asks for confirmation before removal. A failed removeVersion only closes the
					// dialog and leaves the list unchanged.
					final String version = BART.versionName[index - 1];
			        builder.setTitle("Remove Version " + version);
			        builder.setMessage("Are you sure you want to remove version " + version);
			        builder.setPositiveButton("YES", (dialog,which) ->
				            {
								if (!BART.BARTActivity.removeVersion(version))
									dialog.dismiss();
								else
								{
									// Removes only the first adapter row whose three-character
									// prefix matches the version, then stops.
									for (int i = 0; i < ddAdapter.getCount(); i++)
										if (ddAdapter.getItem(i).substring(0, 3).equals(version))
										{
											ddAdapter.onRemove(i);
											ddAdapter.notifyDataSetChanged();
											break;
										}
									
									listView.invalidateViews();
									
									((DragNDropListView) listView).mLastDragPosition--;

									dialog.dismiss();
								}
				            }
							);
			        builder.setNegativeButton("NO", (dialog,which) ->
				            {
				               dialog.dismiss();
				            }
							);
			        
			        AlertDialog dialog = builder.create();
			        dialog.show();
					BART.setDialogButtonLayout(dialog);
					
					return true;
				}
			});

		
		// All header and footer views are added before setAdapter, which is called only near the
		// end of the constructor.
		versionLabel = new TextView(ctx);
		versionLabel.setText(BART.bBookApp ? "Books" : "Translations");
		versionLabel.setClickable(true);
		listView.addHeaderView(versionLabel);
		
		themeLabel = new TextView(ctx);
		themeLabel.setText("Color Theme");
		themeLabel.setClickable(true);
		// The theme label is added even when only one theme exists; the spinner below is added
		// only when there are at least two.
		listView.addFooterView(themeLabel);
		
		ddColorTheme = new Spinner(ctx);
		ArrayList<String> themeList = new ArrayList<String>();

		int nbrThemes = Theme.getNbrThemes();
		
		if (nbrThemes > 1)
		{
			for (int ti = 0; ti < nbrThemes; ti++)
				themeList.add(Theme.getThemeName(ti));
			ddColorThemeAdapter = new CustomSpinnerAdapter(ctx, android.R.layout.simple_spinner_item, themeList);
			ddColorThemeAdapter.setSpinnerTextSize(16);
			ddColorThemeAdapter.setSpinnerDropDownTextSize((int) BART.spinnerTextSize);
			ddColorThemeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ddColorThemeAdapter.setTextColor(Theme.colorNavigationBarButtonText);
			ddColorThemeAdapter.setSpinnerPadding(10, 10, 10, 10);
			
			ddColorTheme.setAdapter(ddColorThemeAdapter);
			ddColorTheme.setBackgroundDrawable(Theme.makeSpinnerDrawable());
			// The selection listener is attached only when this posted runnable runs, after the
			// constructor has already set the spinner to the current theme. The runnable also
			// applies colours once.
			ddColorTheme.post(() -> {
									resetColors();
									ddColorTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
										public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
										{
											// Switches the theme by its name. It then rebuilds
											// paints, border and word cache, and redraws the main
											// view, the lower view when split and this screen,
											// before saving.
											Theme.setColorTheme(parent.getItemAtPosition(pos).toString());
											
											BART.mainView.textStyle.setPaints(BART.mainView.version);
											BART.borderLayout.setBorder(BART.mainView.version);
											BART.borderLayout.invalidate();  // force a redraw of border
											BART.mainView.version.flushWordCache();
											BART.mainView.reDraw();
											
											if (BART.bSplitLayout && (BART.mainViewLower != null))
											{
												BART.mainViewLower.textStyle.setPaints(BART.mainViewLower.version);
												BART.borderLayoutLower.setBorder(BART.mainViewLower.version);
												BART.borderLayoutLower.invalidate();  // force a redraw of border
												BART.mainViewLower.version.flushWordCache();
												BART.mainViewLower.reDraw();
											}
		
											resetColors();
		
											BART.WriteOptions();
										}
		
										public void onNothingSelected(AdapterView<?> arg0) {
										}
									});
								});
			listView.addFooterView(ddColorTheme);
		}
		
		cbDisplayEnglishBookNames = new CheckBox(ctx);
		cbDisplayEnglishBookNames.setText("Display English References");
		cbDisplayEnglishBookNames.setChecked(BART.bDisplayEnglishBookNames);
		// Each of these listeners negates the BART flag instead of reading isChecked. Box and flag
		// stay in step only because the box starts out set from the same flag.
		cbDisplayEnglishBookNames.setOnCheckedChangeListener((v, isChecked) ->
					{
						BART.bDisplayEnglishBookNames = !(BART.bDisplayEnglishBookNames);
						// Both caches are flushed so that references are rendered again with the
						// new book-name setting.
						BART.mainView.version.flushVerseCache();
						BART.mainView.version.flushWordCache();
						BART.mainView.reDraw();

						BART.WriteOptions();
					});

		listView.addFooterView(cbDisplayEnglishBookNames);
		
		cbDebugInfo = new CheckBox(ctx);
		cbDebugInfo.setText("Debug Info");
		cbDebugInfo.setChecked(BART.bDebugInfo);
		cbDebugInfo.setOnCheckedChangeListener((v, isChecked) ->
					{
						BART.bDebugInfo = !(BART.bDebugInfo);
						BART.WriteOptions();
					});
		// A long click on Debug Info opens an editor for BART.additionalVersions. All of its text
		// is preselected so typing replaces it, and the value is trimmed before it is saved.
		cbDebugInfo.setLongClickable(true);
		cbDebugInfo.setOnLongClickListener(v -> {
										AlertDialog.Builder alert = new AlertDialog.Builder(BART.mainView.getContext());
										alert.setTitle("Additional versions");

										// Set an EditText view to get user input 
										final EditText entry = new EditText(BART.mainView.getContext());
										entry.setText(BART.additionalVersions);
										entry.setSelection(0, BART.additionalVersions.length());
										alert.setView(entry);

										alert.setPositiveButton("Set", (dialog,which) ->
												{
													BART.additionalVersions = entry.getText().toString().trim();
													BART.WriteOptions();
													BART.mainView.reDraw();
												});

										alert.setNegativeButton("Cancel", (dialog,which) -> {
											// Canceled.
										});

										AlertDialog dialog = alert.create();
										dialog.show();
										BART.setDialogButtonLayout(dialog);
										
										return true;
									});

		listView.addFooterView(cbDebugInfo);
		
		cbBackToPreviousPosition = new CheckBox(ctx);
		cbBackToPreviousPosition.setText("Back button returns to previous position");
		cbBackToPreviousPosition.setChecked(BART.bBackToPreviousPosition);
		cbBackToPreviousPosition.setOnCheckedChangeListener((v, isChecked) ->
					{
						BART.bBackToPreviousPosition = !BART.bBackToPreviousPosition;
						BART.WriteOptions();
					});
		listView.addFooterView(cbBackToPreviousPosition);
		
		cbLongBackToHistoryList = new CheckBox(ctx);
		cbLongBackToHistoryList.setText("Long-click back button displays history list");
		cbLongBackToHistoryList.setChecked(BART.bLongBackToHistoryList);
		cbLongBackToHistoryList.setOnCheckedChangeListener((v, isChecked) ->
					{
						BART.bLongBackToHistoryList = !BART.bLongBackToHistoryList;
						BART.WriteOptions();
					});
		listView.addFooterView(cbLongBackToHistoryList);
		

		if (bSettingFolderPaths)
		{
			fileLocationsLabel = new TextView(ctx);
			fileLocationsLabel.setText("File Storage Location");
			fileLocationsLabel.setClickable(true);
			listView.addFooterView(fileLocationsLabel);
			
			ddFileLocations = new Spinner(ctx);
			// Add file locations to the spinner arraylist
			// E.g. phone's internal memory, SD Card, BlueStacks shared directory, sub-directory named RootFolderName
			ArrayList<String> fileLocationList = new ArrayList<String>();
			// One label per folderList entry, in the same order. It reads "App" for a path ending
			// in /Android/data/<package>, otherwise the root folder name, followed by "in main
			// storage" when the path is under the external storage directory, or "on <path>"
			// otherwise. An app folder on a second card therefore shows as "App folder on" plus
			// its full path.
			for (String fa : BART.folderList) {
				fileLocationList.add((fa.endsWith("/Android/data/" + BART.BARTActivity.getPackageName()) ? "App" : BART.BARTActivity.rootFolderName) + " folder " + (fa.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())	? "in main storage" : "on " + fa));
			}
			// Two extra labels follow the folderList entries when windows/BstSharedFolder exists
			// under EXTERNAL_STORAGE; folderAt turns those two positions into paths.
			if (new File(System.getenv("EXTERNAL_STORAGE"), "windows/BstSharedFolder").exists()) {
				fileLocationList.add("App folder in BlueStacks shared folder");
				fileLocationList.add(BART.BARTActivity.rootFolderName + " folder in BlueStacks shared folder");
			}
		
			// pick out currently selected spinner index from folderList
			SharedPreferences settings = BART.BARTActivity.getPreferences(0);
			// Preselects the folder stored under RootFolder, falling back to position 0 when it is
			// not in folderList or the preference is empty.
			String savedRootFolder = settings.getString("RootFolder", "");

			int dfli;
			for (dfli = 0; dfli < BART.folderList.size(); dfli++)
				if (BART.folderList.get(dfli).equals(savedRootFolder))
					break;
			if (dfli >= BART.folderList.size())
				dfli = 0;
			
			ddFileLocationsAdapter = new CustomSpinnerAdapter(ctx, android.R.layout.simple_spinner_item, fileLocationList);
			ddFileLocationsAdapter.setSpinnerTextSize(16);
			ddFileLocationsAdapter.setSpinnerDropDownTextSize(16);
			ddFileLocationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ddFileLocationsAdapter.setTextColor(Theme.colorNavigationBarButtonText);
			ddFileLocationsAdapter.setSpinnerPadding(10, 10, 10, 10);
			ddFileLocationsAdapter.setSpinnerDropDownPadding(20, (int) (20 * BART.mDisplayDensity), 20, (int) (20 * BART.mDisplayDensity));
			
			ddFileLocations.setAdapter(ddFileLocationsAdapter);
			ddFileLocations.setMinimumWidth(BART.viewWidth - 20);
			// The selection is set without animation, before any listener is attached.
			ddFileLocations.setSelection(dfli, false);
			ddFileLocations.setBackgroundDrawable(Theme.makeSpinnerDrawable());
			// Deferring the listener keeps the preselection above from being treated as a user
			// change.
			ddFileLocations.post(() -> {
										ddFileLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
											public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
											{
												// A selection made while restoring the spinner is ignored once
												if (bIgnoreSetSpinnerDdFileLocations)
													bIgnoreSetSpinnerDdFileLocations = false;
												else
												{
													// Spinner position pos is read as an index into
													// folderList; the labels were built from folderList
													// in the same order, then the BlueStacks entries.
													newRootFolderPath = folderAt(pos);
													// With write permission already granted, the change
													// is finished at once; otherwise only the permission
													// request is made here.
													if (!BART.BARTActivity.havePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
														BART.BARTActivity.askPermissionToWriteFile();	// request first before checking bExternalFileWriteAccessGiven in finishRequestWriteAccess()
													else
														finishRequestWriteAccess();
												}
											}

											public void onNothingSelected(AdapterView<?> arg0) {
											}
										});
									});
			listView.addFooterView(ddFileLocations);


			audioFileLocationsLabel = new TextView(ctx);
			audioFileLocationsLabel.setText("Audio File Storage Location");
			audioFileLocationsLabel.setClickable(true);
			listView.addFooterView(audioFileLocationsLabel);
			
			ddAudioFileLocations = new Spinner(ctx);
			// Using same folderList used for other menu spinner
			// Add file locations to the spinner arraylist
			// E.g. phone's internal memory, SD Card, BlueStacks shared directory, sub-directory named RootFolderName
			ArrayList<String> audioFileLocationList = new ArrayList<String>();
			for (String fa : BART.folderList) {
				// Labels are built exactly as for the main storage spinner, so positions map to
				// folders through folderAt in the same way.
				audioFileLocationList.add((fa.endsWith("/Android/data/" + BART.BARTActivity.getPackageName()) ? "App" : BART.BARTActivity.rootFolderName) + " folder " + (fa.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())	? "in main storage" : "on " + fa));
			}
			if (new File(System.getenv("EXTERNAL_STORAGE"), "windows/BstSharedFolder").exists()) {
				audioFileLocationList.add("App folder in BlueStacks shared folder");
				audioFileLocationList.add(BART.BARTActivity.rootFolderName + " folder in BlueStacks shared folder");
			}
		
			// pick out currently selected spinner index from folderList
			savedRootFolder = BART.audioFileRoot.getAbsolutePath();
			for (dfli = 0; dfli < BART.folderList.size(); dfli++)
				if (BART.folderList.get(dfli).equals(savedRootFolder))
					break;
			if (dfli >= BART.folderList.size())
				dfli = 0;

			ddAudioFileLocationsAdapter = new CustomSpinnerAdapter(ctx, android.R.layout.simple_spinner_item, audioFileLocationList);
			ddAudioFileLocationsAdapter.setSpinnerTextSize(16);
			ddAudioFileLocationsAdapter.setSpinnerDropDownTextSize(16);
			ddAudioFileLocationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ddAudioFileLocationsAdapter.setTextColor(Theme.colorNavigationBarButtonText);
			ddAudioFileLocationsAdapter.setSpinnerPadding(10, 10, 10, 10);
			ddAudioFileLocationsAdapter.setSpinnerDropDownPadding(20, (int) (20 * BART.mDisplayDensity), 20, (int) (20 * BART.mDisplayDensity));
			
			ddAudioFileLocations.setMinimumWidth(BART.viewWidth - 20);
			ddAudioFileLocations.setAdapter(ddAudioFileLocationsAdapter);
			ddAudioFileLocations.setSelection(dfli, false);
			ddAudioFileLocations.setBackgroundDrawable(Theme.makeSpinnerDrawable());
			ddAudioFileLocations.post(() -> {
										ddAudioFileLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
											public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
											{
												// The permission request does not wait, so the
												// bExternalFileWriteAccessGiven check that follows
												// sees the state from before the request.
												if (!BART.BARTActivity.havePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
													BART.BARTActivity.askPermissionToWriteFile();	// request first before checking bExternalFileWriteAccessGiven below

												// The change is refused when write access has not
												// been given, when the chosen folder is the current
												// audio folder, or when it cannot be created;
												// createRootFolderAndSetPath is reached only if the
												// first two tests pass.
												if (!BART.bExternalFileWriteAccessGiven || BART.audioFileRoot.getAbsolutePath().equals(folderAt(pos)) ||
												         !SettingView.this.createRootFolderAndSetPath(folderAt(pos)))
												{
													// Restore old spinner setting
													String savedRootFolder = BART.audioFileRoot.getAbsolutePath();
													int dfli;
													for (dfli = 0; dfli < BART.folderList.size(); dfli++)
														if (BART.folderList.get(dfli).equals(savedRootFolder))
															break;
													if (dfli >= BART.folderList.size())
														dfli = 0;

													// The listener is removed while the old position is
													// reselected and put back in a posted runnable, so
													// the restore does not run this handler again.
													AdapterView.OnItemSelectedListener onItemSelectedListener = ddAudioFileLocations.getOnItemSelectedListener();

													ddAudioFileLocations.setOnItemSelectedListener(null);
													ddAudioFileLocations.setSelection(dfli, false);
													ddAudioFileLocations.post(() -> ddAudioFileLocations.setOnItemSelectedListener(onItemSelectedListener));

													BART.BARTActivity.runOnUiThread(() -> BART.alert("SettingView", "Cannot change audio file storage location"));
												}
												else
												{
											    	// The old root is kept so MoveFiles can move the
											    	// audio files from it into the new folder.
											    	File oldAudioFileRoot = BART.audioFileRoot;
													
											    	BART.audioFileRoot = new File(folderAt(pos));
											    	final String audioFolder = BART.audioFileRoot.getAbsolutePath();
													// MoveFiles is started on the UI thread. The new
													// path is saved under AudioFolder, and the folder
													// list is refreshed with getFolders.
													BART.BARTActivity.runOnUiThread(() -> new MoveFiles().execute(oldAudioFileRoot.getAbsolutePath(), audioFolder, "audio"));
													// Save it to the persistent store
													SharedPreferences settings = BART.BARTActivity.getPreferences(0);
													SharedPreferences.Editor editor = settings.edit();
													editor.putString("AudioFolder", audioFolder);
													editor.apply();

													BART.BARTActivity.getFolders();

													BART.BARTActivity.runOnUiThread(() -> BART.alert("Settings", "Audio file storage location set to " + audioFolder));
												}
											}

											public void onNothingSelected(AdapterView<?> arg0) {
											}
										});
									});
			listView.addFooterView(ddAudioFileLocations);
		}

		if (BART.bUsingVersionFileManagement)
		{
			bVersionFileManagement = new Button(ctx);
			bVersionFileManagement.setText("Version File Management");
			bVersionFileManagement.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			bVersionFileManagement.setOnClickListener(v -> {
										// Sets the activity's view code and replaces currView with
										// the version file management screen; the audio button
										// below does the same for audio files.
										BART.BARTActivity.currentView = 18;
										BART.BARTActivity.currView = new VersionFileManagement(BART.BARTActivity);
									});
			bVersionFileManagement.setTextColor(Theme.colorNavigationBarButtonText);
			bVersionFileManagement.setPadding(10, 20, 10, 20);
			listView.addFooterView(bVersionFileManagement);
		}

		bAudioFileManagement = new Button(ctx);
		bAudioFileManagement.setText("Audio File Management");
		bAudioFileManagement.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bAudioFileManagement.setOnClickListener(v -> {
									BART.BARTActivity.currentView = 19;
									BART.BARTActivity.currView = new AudioFileManagement(BART.BARTActivity);
								});
		// The toggle only changes which controls the next SettingView builds; no options write
		// follows it here.
		bAudioFileManagement.setOnLongClickListener(v -> {
									// Toggle use of version file management
									BART.bUsingVersionFileManagement = !BART.bUsingVersionFileManagement;
									return true;
								});
		bAudioFileManagement.setTextColor(Theme.colorNavigationBarButtonText);
		bAudioFileManagement.setPadding(10, 20, 10, 20);
		listView.addFooterView(bAudioFileManagement);

		if (BART.bUsingVersionFileManagement)
		{
			cbMoveToSDCardAutomatically = new CheckBox(ctx);
			cbMoveToSDCardAutomatically.setText("Move downloaded files to " + BART.BARTActivity.rootFolderName + " folder on the SD Card");
			cbMoveToSDCardAutomatically.setChecked(BART.bMoveDownloadsToPermanentStorageOnSDCard);
			// getTreeUri runs only when the flag was off, that is when the box is being turned on.
			// The flag is then copied from the box's isChecked, since getTreeUri is handed the
			// checkbox.
			cbMoveToSDCardAutomatically.setOnCheckedChangeListener((v, isChecked) ->
					{
						if (!BART.bMoveDownloadsToPermanentStorageOnSDCard)
							VersionFileManagement.getTreeUri(BART.BARTActivity.rootFolderName, "Settings", cbMoveToSDCardAutomatically);
						BART.bMoveDownloadsToPermanentStorageOnSDCard = cbMoveToSDCardAutomatically.isChecked();
						BART.WriteOptions();
					});
			listView.addFooterView(cbMoveToSDCardAutomatically);
		}
		
		audioLabel = new TextView(ctx);
		audioLabel.setText("Audio");
		audioLabel.setClickable(true);
		listView.addFooterView(audioLabel);
		
		if (BART.bEnableSettingPositionsSetting)
		{
			cbSetPosns = new CheckBox(ctx);
			cbSetPosns.setText("Set Positions");
			cbSetPosns.setChecked(BART.bSettingPositions);
			cbSetPosns.setOnCheckedChangeListener((v, isChecked) ->
					{
						// The current version's position file is reopened read-write while
						// positions are being set and read-only otherwise. The player bar and
						// toolbars are then rebuilt so they reflect the new mode.
						BART.bSettingPositions = !(BART.bSettingPositions);
						try
						{
							if (BART.mainView.version.versePosnFile != null)
								BART.mainView.version.versePosnFile.close();
							BART.mainView.version.versePosnFile = BART.openRandom(BART.root, BART.getAudioPositionFileName(BART.mainView.version.version), BART.bSettingPositions ? "rw" : "r");
						}
						catch(IOException e)
						{
							BART.msg("Couldn't create position file for version " + BART.mainView.version.version);
						}
						BART.playerBar = new PlayerBar(BART.mainViewWithNavigation.getContext());
						BART.BARTActivity.SetMainViewWithToolBars();
						BART.WriteOptions();
					});

			listView.addFooterView(cbSetPosns);
		}
		
		cbPlayOne = new CheckBox(ctx);
		cbPlayOne.setText("Play one verse");
		cbPlayOne.setChecked(BART.bPlayOne);
		cbPlayOne.setOnCheckedChangeListener((v, isChecked) ->
					{
						BART.bPlayOne = !(BART.bPlayOne);
						BART.playerBar = new PlayerBar(BART.mainViewWithNavigation.getContext());
						BART.BARTActivity.SetMainViewWithToolBars();
						BART.WriteOptions();
					});
		// A long click turns on both the position-setting flag and the option that shows the Set
		// Positions checkbox, reopens the position file read-write and rebuilds the player bar.
		// The checkbox itself appears the next time this screen is built.
		cbPlayOne.setOnLongClickListener(v -> {
									// allow setting position overrides
									BART.bSettingPositions = true;
									BART.bEnableSettingPositionsSetting = true;
									try
									{
										if (BART.mainView.version.versePosnFile != null)
											BART.mainView.version.versePosnFile.close();
										BART.mainView.version.versePosnFile = BART.openRandom(BART.root, BART.getAudioPositionFileName(BART.mainView.version.version), BART.bSettingPositions ? "rw" : "r");
									}
									catch(IOException e)
									{
										BART.msg("Couldn't create position file for version " + BART.mainView.version.version);
									}
		
									BART.playerBar = new PlayerBar(BART.mainViewWithNavigation.getContext());
									BART.BARTActivity.SetMainViewWithToolBars();
									BART.WriteOptions();
		
									BART.msg ("Set Positions option added");
		
									return true;
								});
		listView.addFooterView(cbPlayOne);
		
		cbPlayNextChapAutomatically = new CheckBox(ctx);
		cbPlayNextChapAutomatically.setText("Play next chapter automatically");
		cbPlayNextChapAutomatically.setChecked(BART.bPlayNextChapterAutomatically);
		cbPlayNextChapAutomatically.setOnCheckedChangeListener((v, isChecked) ->
					{
						BART.bPlayNextChapterAutomatically = !(BART.bPlayNextChapterAutomatically);
						BART.WriteOptions();
					});
		listView.addFooterView(cbPlayNextChapAutomatically);
		
		cbPlaySplitWindowsAlternately = new CheckBox(ctx);
		cbPlaySplitWindowsAlternately.setText("Play split windows alternately");
		cbPlaySplitWindowsAlternately.setChecked(BART.bPlayTwoWindowsAlternating);
		cbPlaySplitWindowsAlternately.setOnCheckedChangeListener((v, isChecked) ->
					{
						BART.bPlayTwoWindowsAlternating = !(BART.bPlayTwoWindowsAlternating);
						BART.WriteOptions();
					});
		listView.addFooterView(cbPlaySplitWindowsAlternately);


		// check for a Urdu version
		boolean bHaveUrdu = false;

		// The Alternate Urdu Audio option is offered only when versionName contains the URD or UWG
		// code.
		for (String verNm : BART.versionName)
			if (verNm.equals("URD") || verNm.equals("UWG"))
			{
				bHaveUrdu = true;
				break;
			}

		if (bHaveUrdu)
		{
			cbAltAudio = new CheckBox(ctx);
			cbAltAudio.setText("Alternate Urdu Audio");
			cbAltAudio.setChecked(BART.bAltAudio);
			cbAltAudio.setOnCheckedChangeListener((v, isChecked) ->
					{
						// After the toggle, the current version's position file is closed and
						// opened again by the same name lookup, in the mode set by
						// bSettingPositions, and the verse cache is flushed.
						BART.bAltAudio = !(BART.bAltAudio);
						try
						{
							if (BART.mainView.version.versePosnFile != null)
								BART.mainView.version.versePosnFile.close();
							BART.mainView.version.versePosnFile = BART.openRandom(BART.root, BART.getAudioPositionFileName(BART.mainView.version.version), BART.bSettingPositions ? "rw" : "r");
						}
						catch(IOException e)
						{
							BART.msg("Couldn't open position file for version " + BART.mainView.version.version);
						}
						
						BART.mainView.version.flushVerseCache();
						BART.WriteOptions();
					});

			listView.addFooterView(cbAltAudio);
		}



		cbSyncVerse = new CheckBox(ctx);
		cbSyncVerse.setText("Scroll verses while playing");
		cbSyncVerse.setChecked(BART.bSyncVerse);
		cbSyncVerse.setOnCheckedChangeListener((v, isChecked) ->
					{
						BART.bSyncVerse = !(BART.bSyncVerse);
						BART.playerBar = new PlayerBar(BART.mainViewWithNavigation.getContext());
						BART.BARTActivity.SetMainViewWithToolBars();
						BART.WriteOptions();
					});
		listView.addFooterView(cbSyncVerse);
		
		cbKeepAwake = new CheckBox(ctx);
		cbKeepAwake.setText("Keep awake while playing");
		cbKeepAwake.setChecked(BART.bKeepAwakeWhilePlaying);
		cbKeepAwake.setOnCheckedChangeListener((v, isChecked) ->
					{
						BART.bKeepAwakeWhilePlaying = !(BART.bKeepAwakeWhilePlaying);
						BART.WriteOptions();
						// go ahead and change KeepScreenOn setting if we're playing
						if (Player.myMediaPlayer != null)
							if (Player.myMediaPlayer.isPlaying())
								BART.mainView.setKeepScreenOn(BART.bKeepAwakeWhilePlaying);
					});
		listView.addFooterView(cbKeepAwake);


		cbPlayInBackground = new CheckBox(ctx);
		cbPlayInBackground.setText("Keep playing in background");
		cbPlayInBackground.setChecked(BART.bKeepPlayingInBackground);
		cbPlayInBackground.setOnCheckedChangeListener((v, isChecked) ->
					{
						BART.bKeepPlayingInBackground = !(BART.bKeepPlayingInBackground);
						BART.WriteOptions();
					});
		listView.addFooterView(cbPlayInBackground);


		flingSpeedLabel = new TextView(ctx);
		flingSpeedLabel.setText("Horizontal fling speed needed to switch versions");
		flingSpeedLabel.setClickable(true);
		listView.addFooterView(flingSpeedLabel);
		seekBarFlingSpeed = new SeekBar(ctx);
		// Speed range is 0 to 1000. Only changes made by the user are copied into
		// BART.flingVersionChangeSpeed, and no options write happens here.
		seekBarFlingSpeed.setMax(1000);
		seekBarFlingSpeed.setProgress(BART.flingVersionChangeSpeed);
		seekBarFlingSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
							BART.flingVersionChangeSpeed = progress;
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

				});
		listView.addFooterView(seekBarFlingSpeed);


		splitterSizeLabel = new TextView(ctx);
		splitterSizeLabel.setText("Size of Window Splitter Bar");
		splitterSizeLabel.setClickable(true);
		listView.addFooterView(splitterSizeLabel);
		seekBarSplitterSize = new SeekBar(ctx);
		// Size range is 0 to 20 units, scaled by display density into pixels: 10 at density 2.0
		// gives a 20-pixel splitter bar. The toolbars are rebuilt on each change.
		seekBarSplitterSize.setMax(20);
		seekBarSplitterSize.setProgress(BART.splitterSize);
		seekBarSplitterSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							BART.splitterSize = progress;
							// Change the physical size of the splitter bar
							BART.splitLayout.setSplitterSize((int) (BART.splitterSize * BART.mDisplayDensity));
							BART.BARTActivity.SetMainViewWithToolBars();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

				});
		listView.addFooterView(seekBarSplitterSize);


		// The adapter is set only after every header and footer view has been added.
		listView.setAdapter(ddAdapter);
		// Replaces the earlier minimum height with 50 pixels per version: 8 versions give 400.
		listView.setMinimumHeight(BART.versionName.length * 50);
		listView.setLayoutParams(lp);
		
		int fti;

		// Selects the current theme by name, comparing null-safely. With one theme themeList is
		// empty and nothing is selected.
		for (fti = 0; fti < themeList.size(); fti++)
		{
			String theme = themeList.get(fti);
			if (theme == null ? Theme.colorTheme == null : theme.equals(Theme.colorTheme))
			{
				ddColorTheme.setSelection(fti, true);
				break;
			}
		}
		
		BART.msg("Long-click a version in the list below to delete it from your device.");
		
		// The ListView, not this View, becomes the activity's content.
		BART.BARTActivity.setContentView(listView);

		// Colours are applied once every control exists, since resetColors assumes the
		// unconditional controls are non-null.
		resetColors();
	}

	/**
	 * The folder change goes ahead only with write access, a path different from the current root,
	 * and a folder that exists or can be created. On API 30 and later, with the manage-storage
	 * mode in use, a true result from checkAccessToFolders returns early and skips both
	 * changeFolder and the options write. On refusal the spinner is restored with the ignore flag
	 * set, and the user is alerted.
	 */
	public void finishRequestWriteAccess()
	{
		// The change goes ahead only with write access, a path different from the current root, and
		// a folder that exists or could be created.
		if (BART.bExternalFileWriteAccessGiven && !BART.root.getAbsolutePath().equals(newRootFolderPath) && createRootFolderAndSetPath(newRootFolderPath))
		{
			originalRoot = BART.root;
			newRoot = new File(newRootFolderPath);

			if (BART.bUsingManageExternalStoragePermission && Build.VERSION.SDK_INT >= 30 && BART.BARTActivity.checkAccessToFolders(newRoot))
				return;
			changeFolder();
		}
		else
		{
			// Restore the setting of the file storage location
			bIgnoreSetSpinnerDdFileLocations = true;	// the spinner listener gets called by selecting the restored setting
			setFileStorageLocationSpinner(ddFileLocations, BART.folderList);
			BART.BARTActivity.runOnUiThread(() -> BART.alert("SettingView", "Cannot change file storage location"));
		}

		BART.WriteOptions();
	}

	/**
	 * Folder of spinner entry pos: folderList's, then the App and root folders of the two
	 * BlueStacks shared folder entries listed after them.
	 */
	static String folderAt(int pos)
	{
		// Maps a storage spinner position to a folder: positions below folderList.size() come from
		// folderList. With two folders, position 2 is the app data folder inside the shared folder
		// and position 3 is the root-name folder there; any higher position also gives the
		// root-name folder.
		if (pos < BART.folderList.size())
			return BART.folderList.get(pos);
		File shared = new File(System.getenv("EXTERNAL_STORAGE"), "windows/BstSharedFolder");
		return new File(shared, pos == BART.folderList.size() ? "Android/data/" + BART.BARTActivity.getPackageName() : BART.BARTActivity.rootFolderName).getAbsolutePath();
	}

	/**
	 * Static so it needs no instance. It matches the list's paths against the RootFolder
	 * preference and selects position 0 when nothing matches; the selection is made without
	 * animation.
	 */
	static void setFileStorageLocationSpinner(final Spinner ddFileLocations, ArrayList<String> fileLocationList)
	{
		// Pick out the setting from persistent storage, i.e. the current root folder
		SharedPreferences settings = BART.BARTActivity.getPreferences(0);
		final String rootFolder = settings.getString("RootFolder", "");
		int dfli;
		for (dfli = 0; dfli < fileLocationList.size(); dfli++)
			if (fileLocationList.get(dfli).equals(rootFolder))
				break;

		if (dfli >= fileLocationList.size())
			dfli = 0;
		ddFileLocations.setSelection(dfli, false);
	}

	/**
	 * Resolves at most one conflict per call. The options, verse list and notes files are checked
	 * in that order, and the first file present in both roots is handed to askWhichFileToKeep
	 * before returning. Only once no conflict is left does the switch happen: fileRoot becomes the
	 * new root's parent, the version is closed, the files are moved, and the new path is saved
	 * under RootFolder.
	 */
	void changeFolder()
	{
		// See if any of the files in the target folder might need to be overwritten (we'll offer an option)
		File originalOpt = new File(originalRoot.getAbsolutePath(), BART.appName + ".opt");
		File newOpt = new File(newRoot, BART.appName + ".opt");
		if (newOpt.exists() && originalOpt.exists())
		{
			// Equal sizes are reported as "smaller", since only a strictly larger target counts as
			// larger.
			BART.msg("Target options file is " + (newOpt.length() > originalOpt.length() ? "larger" : "smaller") + " than current options file");
			askWhichFileToKeep("options", originalOpt, newOpt);
			return;
		}
		File originalVerseList = new File(originalRoot.getAbsolutePath(), BART.appName + ".list");
		File newVerseList = new File(newRoot, BART.appName + ".list");
		if (newVerseList.exists() && originalVerseList.exists())
		{
			BART.msg("Target verse list file is " + (newVerseList.length() > originalVerseList.length() ? "larger" : "smaller") + " than current verse list file");
			askWhichFileToKeep("verse list", originalVerseList, newVerseList);
			return;
		}
		File originalNotes = new File(originalRoot.getAbsolutePath(), "Notes.txt");
		File newNotes = new File(newRoot, "Notes.txt");
		if (newNotes.exists() && originalNotes.exists())
		{
			BART.msg("Target notes file is " + (newNotes.length() > originalNotes.length() ? "larger" : "smaller") + " than current notes file");
			askWhichFileToKeep("notes", originalNotes, newNotes);
			return;
		}
		
		// Set fileRoot and root to new values
		BART.BARTActivity.fileRoot = newRoot.getParentFile();
		BART.root = newRoot;
		final String rootFolder = newRoot.getAbsolutePath();
		BART.mainView.rebuildingFiles = true;
		// rebuildingFiles is set and the current version closed before MoveFiles starts on the UI
		// thread.
		BART.mainView.version.closeVersion();
		BART.BARTActivity.runOnUiThread(() -> new MoveFiles().execute(originalRoot.getAbsolutePath(), rootFolder, "version"));

    	SharedPreferences settings = BART.BARTActivity.getPreferences(0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("RootFolder", rootFolder);
    	editor.apply();
		
    	// Refreshes the activity's folder list after the new root has been saved.
    	BART.BARTActivity.getFolders();
		BART.BARTActivity.runOnUiThread(() -> BART.alert("Settings", "File storage location set to " + rootFolder));
	}

	/**
	 * YES keeps the target file by deleting the current one, and NO keeps the current file by
	 * deleting the target; after a successful delete each calls changeFolder again to check the
	 * next file. For notes, the NotesIndex beside the file being deleted goes first, and if that
	 * fails the dialog closes without continuing. Cancel restores the spinner with the ignore flag
	 * set.
	 */
	void askWhichFileToKeep(final String fileName, final File originalFile, final File newFile)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Duplicate files");
		builder.setMessage("Target " + fileName + " file exists and is larger than current " + fileName + " file. Should I keep the larger " + fileName + " file?");
		builder.setPositiveButton("YES", (dialog,which) ->
			{
				boolean bErr = false;
				
				if (fileName.equals("notes"))
				{
					// delete NotesIndex file first
					File notesIndexFile = new File(originalFile.getParent(), "NotesIndex");
					bErr = !notesIndexFile.delete();
					if (bErr)
					{
						BART.msg("Failed to delete NotesIndex file " + notesIndexFile.getAbsolutePath());
						dialog.dismiss();
						return;
					}
				}
				// Delete original file
				bErr = !originalFile.delete();
				if (bErr)
					BART.msg("Failed to delete " + fileName + " file " + originalFile.getAbsolutePath());
				else
					changeFolder();
				dialog.dismiss();
			});
		
		builder.setNegativeButton("NO", (dialog,which) ->
			{
				boolean bErr = false;
				
				if (fileName.equals("notes"))
				{
					// delete NotesIndex file first
					File notesIndexFile = new File(newFile.getParent(), "NotesIndex");
					bErr = !notesIndexFile.delete();
					if (bErr)
					{
						BART.msg("Failed to delete NotesIndex file " + notesIndexFile.getAbsolutePath());
						dialog.dismiss();
						return;
					}
				}
				// Delete target file
				bErr = !newFile.delete();
				if (bErr)
					BART.msg("Failed to delete " + fileName + " file " + newFile.getAbsolutePath());
				else
					changeFolder();
				dialog.dismiss();
			});

		builder.setNeutralButton("Cancel", (dialog,which) ->
			{
				BART.msg("Canceled change of file storage location");
				bIgnoreSetSpinnerDdFileLocations = true;	// the spinner listener gets called by selecting the restored setting
				// Restore the setting of the file storage location
				setFileStorageLocationSpinner(ddFileLocations, BART.folderList);
				dialog.dismiss();
			});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		BART.setDialogButtonLayout(dialog);
	}

	/**
	 * Must run only after the constructor has created the controls it uses without null checks.
	 * Every null check or flag test below matches the condition under which that control was
	 * created.
	 */
	void resetColors()
	{
		listView.setBackgroundColor(Theme.colorBackground);
	    // Redraws the rows so the adapter's version items pick up the new theme.
	    listView.invalidateViews();
	    
		versionLabel.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		versionLabel.setTextColor(Theme.colorTitleBarText);

		themeLabel.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		themeLabel.setTextColor(Theme.colorTitleBarText);

        // Both must exist, since the adapter is created only when there are at least two themes.
        if (ddColorTheme != null && ddColorThemeAdapter != null)
		{
			ddColorTheme.setBackgroundDrawable(Theme.makeSpinnerDrawable());
			ddColorTheme.setMinimumHeight(spinnerHeight);
			ddColorThemeAdapter.setTextColor(Theme.colorNavigationBarButtonText);
			ddColorThemeAdapter.setTextColorDropDown(Theme.colorText);
			ddColorThemeAdapter.setDropDownBGColor(Theme.colorBackground);
		}

		cbDisplayEnglishBookNames.setBackgroundColor(Theme.colorBackground);
		cbDisplayEnglishBookNames.setTextColor(Theme.colorText);
	
		cbDebugInfo.setBackgroundColor(Theme.colorBackground);
		cbDebugInfo.setTextColor(Theme.colorText);
	
		cbBackToPreviousPosition.setBackgroundColor(Theme.colorBackground);
		cbBackToPreviousPosition.setTextColor(Theme.colorText);
		
		cbLongBackToHistoryList.setBackgroundColor(Theme.colorBackground);
		cbLongBackToHistoryList.setTextColor(Theme.colorText);
		
		// Set up colours in case activity gets re-drawn with a new set of colours;
		// the controlling conditions correspond to those around the instantiation 
		// of the same controls in the class constructor
		
		if ((cbAccessExternalStorage != null))
		{
			cbAccessExternalStorage.setBackgroundColor(Theme.colorBackground);
	        cbAccessExternalStorage.setTextColor(Theme.colorText);
		}
		
		if (bSettingFolderPaths)
		{
			fileLocationsLabel.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
	        fileLocationsLabel.setTextColor(Theme.colorTitleBarText);
	        
	        if ((ddFileLocations != null))
	        {
				ddFileLocations.setBackgroundDrawable(Theme.makeSpinnerDrawable());
				ddFileLocations.setMinimumHeight(spinnerHeight);
				ddFileLocationsAdapter.setTextColor(Theme.colorNavigationBarButtonText);
				ddFileLocationsAdapter.setTextColorDropDown(Theme.colorText);
				ddFileLocationsAdapter.setDropDownBGColor(Theme.colorBackground);
				// Invalidated so the spinner draws again with the adapter's new text colours.
				ddFileLocations.invalidate();
			}

	        if ((ddAudioFileLocations != null))
			{
	        	audioFileLocationsLabel.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		        audioFileLocationsLabel.setTextColor(Theme.colorTitleBarText);
		        
				ddAudioFileLocations.setBackgroundDrawable(Theme.makeSpinnerDrawable());
				ddAudioFileLocations.setMinimumHeight(spinnerHeight);
				ddAudioFileLocationsAdapter.setTextColor(Theme.colorNavigationBarButtonText);
				ddAudioFileLocationsAdapter.setTextColorDropDown(Theme.colorText);
				ddAudioFileLocationsAdapter.setDropDownBGColor(Theme.colorBackground);
				ddAudioFileLocations.invalidate();
			}
		}
		
		bAudioFileManagement.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		bAudioFileManagement.setTextColor(Theme.colorNavigationBarButtonText);

        if (bVersionFileManagement != null)
        {
			bVersionFileManagement.setBackgroundDrawable(Theme.makeNavButtonDrawable());
			bVersionFileManagement.setTextColor(Theme.colorNavigationBarButtonText);
		}
	
		audioLabel.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		audioLabel.setTextColor(Theme.colorTitleBarText);

        if ((cbMoveToSDCardAutomatically != null))
		{
			cbMoveToSDCardAutomatically.setBackgroundColor(Theme.colorBackground);
	        cbMoveToSDCardAutomatically.setTextColor(Theme.colorText);
		}

        if ((cbSetPosns != null))
		{
			cbSetPosns.setBackgroundColor(Theme.colorBackground);
	        cbSetPosns.setTextColor(Theme.colorText);
		}

        cbPlayOne.setBackgroundColor(Theme.colorBackground);
        cbPlayOne.setTextColor(Theme.colorText);
        cbPlayNextChapAutomatically.setBackgroundColor(Theme.colorBackground);
        cbPlayNextChapAutomatically.setTextColor(Theme.colorText);
        cbPlaySplitWindowsAlternately.setBackgroundColor(Theme.colorBackground);
        cbPlaySplitWindowsAlternately.setTextColor(Theme.colorText);
        if (cbAltAudio != null)
        {
            cbAltAudio.setBackgroundColor(Theme.colorBackground);
            cbAltAudio.setTextColor(Theme.colorText);
        }
        cbSyncVerse.setBackgroundColor(Theme.colorBackground);
        cbSyncVerse.setTextColor(Theme.colorText);
        cbKeepAwake.setBackgroundColor(Theme.colorBackground);
        cbKeepAwake.setTextColor(Theme.colorText);
        cbPlayInBackground.setBackgroundColor(Theme.colorBackground);
        cbPlayInBackground.setTextColor(Theme.colorText);
	
        flingSpeedLabel.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
        flingSpeedLabel.setTextColor(Theme.colorTitleBarText);
        seekBarFlingSpeed.setBackgroundColor(Theme.colorBackground);
        splitterSizeLabel.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
        splitterSizeLabel.setTextColor(Theme.colorTitleBarText);
        seekBarSplitterSize.setBackgroundColor(Theme.colorBackground);

		listView.setBackgroundColor(Theme.colorBackground);
        // The cache colour hint is set to the same background so rows are drawn on the theme
        // colour while the list scrolls.
        listView.setCacheColorHint(Theme.colorBackground);
	}
	
	/**
	 * Each message is flushed immediately, so it reaches BART.debugStream even if the app stops
	 * right after.
	 */
	void debug(String msg)
	{
		BART.debugStream.println(msg);
		BART.debugStream.flush();
	}

	/**
	 * Returns true when the folder already exists or has been created, and false otherwise.
	 * Despite the name, it does not set any path itself.
	 */
	boolean createRootFolderAndSetPath(String fileLocation)
	{
		File folder = new File(fileLocation);

		// Create the selected root directory folder if it doesn't exist
		if (!folder.exists())
		{
			try
			{
				String externalStorage = System.getenv("EXTERNAL_STORAGE");
				// For a path under EXTERNAL_STORAGE, the part after the prefix and its slash is
				// resolved against getExternalStorageDirectory: EXTERNAL_STORAGE /sdcard with
				// /sdcard/Root gives Root. mkdir creates only that last folder, so its parent must
				// already exist.
				if (externalStorage != null && fileLocation.startsWith(externalStorage))
				{
					// Root directory located in main external storage
					String rl = fileLocation.substring(externalStorage.length() + 1);
					folder = new File(Environment.getExternalStorageDirectory(), rl);
					try
					{
						folder.mkdir();
						// A no-media marker is added on API 16 and later.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							BART.addNoMediaFile(folder);
					}
					catch (Throwable e)
					{
						BART.debug(BART.class.getName() + " createRootFolderAndSetPath", "***** Error: exception creating root folder", Level.SEVERE);
						BART.msg("***** Error: exception creating root folder " + e);
					}
					// Remove the dummy directory (files) if it still exists
					new File(folder, "files").delete();
				}
				else
				{
					// Otherwise each secondary storage root is tried in turn. A path under that
					// root's Android/data is left to getExternalFilesDir, which creates the app's
					// own external files folder, and the loop moves to the next root. For any
					// other root, the folder is made directly, and the method returns false when
					// write permission is missing or the folder still does not exist.
					for (String sd : BART.secStgeAryList)
					{
						// Check for the app-specific folder in the external app-specific data directory
						if (fileLocation.startsWith(sd + "/Android/data/"))
						{
							BART.BARTActivity.getExternalFilesDir(null);
							// Remove the dummy directory we created on the SD Card (files) if it still exists
							File dummyDir = new File(folder, "files");
							// delete removes a directory only when it is empty, so a files folder
							// holding data is left in place.
							dummyDir.delete(); // if its empty
	
							continue;
						}

						// On Android 6.0 and later, when the app asks for card permission, a
						// missing write permission stops the attempt with an alert.
						if (BART.bAskPermissionForSDCard && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
						{
							if (ActivityCompat.checkSelfPermission(BART.BARTActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							{
								BART.alert(BART.appName, Strings.getString("unable_to_reassign_root_dir", fileLocation));
								return false;
							}
						}
	
						folder.mkdir();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							BART.addNoMediaFile(folder);

						if (BART.bAskPermissionForSDCard && !folder.exists())
						{
							String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
							// The folder could not be made, so write permission is requested and
							// false is returned. The user has to pick the location again once
							// permission is granted.
							ActivityCompat.requestPermissions(BART.BARTActivity, permissions, 1);
							return false;
						}

						BART.msg(Strings.getString("created_root_dir", BART.BARTActivity.rootFolderName));
					}
				}
			}
	       	catch (Throwable e)
	       	{
				debug("***** Error: exception creating root folder");
				BART.msg("***** Error: exception creating root folder " + e);
	       	}
		}

		// Both branches end here. Every exception above is only reported, so the result depends
		// solely on whether the folder exists now.
		if (!folder.exists())
		{
			BART.alert(BART.appName, Strings.getString("unable_to_reassign_root_dir", fileLocation));
			return false;
		}
		return true;
	}
}
