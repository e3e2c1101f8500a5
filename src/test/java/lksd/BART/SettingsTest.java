/*
 * Robolectric tests that open the settings screen with key S, change one setting at a time, and
 * then restart the activity to check that the change persists. start installs the TST and TSB
 * versions, writes an options file, starts the app and idles the main looper for two seconds.
 * restart takes the same controller through pause, stop and destroy, then builds a new activity
 * that reads the same files on disk. The SdCard shadow adds a second external files directory so
 * that file moves have a target. insertSdCard makes AsyncTasks run inline, and each helper that
 * sends a key or touch then idles for one second, so posted work is done before any assertion.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The settings screen (drawer "Settings", key S), version file management, and
 * moving the app's files to another storage place. The screen is tall enough to show every setting at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp", shadows = SettingsTest.SdCard.class)
public class SettingsTest {
	/**
	 * Controller of the running activity. restart replaces it, so after a restart a test reaches
	 * the live activity through app.get() rather than through an older reference.
	 */
	ActivityController<BART> app;

	/** The device's storage volumes: the primary one and an SD card. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class SdCard extends ShadowContextImpl {
		/**
		 * Root of the SD card, set by insertSdCard before each test. It is static because
		 * Robolectric creates the shadow instance, not the test.
		 */
		static File sd;

		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// The app's folder on the card. The tests expect the files to land in its parent,
			// SdCard.sd/Android/data/lksd.BART, once entry 1 of a location drop-down is chosen.
			File sdFiles = new File(sd, "Android/data/lksd.BART/files");
			// Created on each call, so the second volume's folder exists before the app lists it
			// or writes into it.
			sdFiles.mkdirs();
			// The primary volume comes first and the card second, which is the order of the
			// location drop-down entries the tests select by index.
			return new File[] { getExternalFilesDir(type), sdFiles };
		}
	}

	@Before
	public void insertSdCard() {
		// Puts the card beside the primary external storage folder, under the same parent, so both
		// volumes sit in the test's storage area.
		SdCard.sd = new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard");
		// AsyncTask work runs on the calling thread, so a file move is finished by the time idle()
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void aCheckBoxTakesEffectAndSurvivesARestart() throws Exception {
		BART bart = start();
		TutorialTest.drawer(bart, "Settings");
		SettingView settings = (SettingView) bart.currView;
		// The option is on by default, so the click turns it off.
		assertTrue(settings.cbBackToPreviousPosition.isChecked());
		settings.cbBackToPreviousPosition.performClick();
		back(bart);
		// The first Back leaves settings for the main view, number 0.
		assertEquals(0, bart.currentView);
		back(bart);
		// Back no longer offers to exit from the start position: it goes to the History list, empty here, so it exits
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(bart.isFinishing());

		bart = restart();
		// settings() opens the screen on the new activity, so the unchecked box must have been
		// read back from the saved options.
		assertFalse(settings(bart).cbBackToPreviousPosition.isChecked());
	}

	@Test
	public void aColourThemeRecoloursAndSurvivesARestart() throws Exception {
		SettingView settings = settings(start());
		// The list's ColorDrawable colour before the theme changes; compared after the change and
		// again after the restart.
		int before = background(settings);
		// Entry 2 of the theme drop-down is the one the next line expects to be named Black. false
		// means no animation, and idle() then lets the selection listener run.
		settings.ddColorTheme.setSelection(2, false);
		idle();
		assertEquals("Black", Theme.colorTheme);
		int black = background(settings);
		assertNotEquals(before, black);

		settings = settings(restart());
		assertEquals("Black", settings.ddColorTheme.getSelectedItem());
		assertEquals(black, background(settings));
	}

	@Test
	public void aSliderResizesTheSplitterAndSurvivesARestart() throws Exception {
		// The split layout must be on for BART.splitLayout to exist, and 8 is the starting
		// splitter size.
		SettingView settings = settings(start("SplitLayout=true", "WindowSplitterSize=8"));
		// One DPAD_RIGHT moves the seek bar one step, from 8 to the 9 asserted below.
		settings.seekBarSplitterSize.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DPAD_RIGHT));
		idle();
		// The splitter's pixel size is progress times display density, cast down to int; at
		// density 2.0 that would be 18.
		assertEquals((int) (9 * BART.mDisplayDensity), BART.splitLayout.getSplitterSize());
		back(app.get());

		settings = settings(restart());
		// Progress 9 is read back from the saved options, not left over from the first activity.
		assertEquals(9, settings.seekBarSplitterSize.getProgress());
		assertEquals((int) (9 * BART.mDisplayDensity), BART.splitLayout.getSplitterSize());
	}

	@Test
	public void theVersionListReordersAndChoosesVersionsAndBothSurviveARestart() throws Exception {
		SettingView settings = settings(start());
		ListView list = settings.listView;
		// drag TSB (row 2; row 0 is the label) by its left end above TST, then tap the row now at the top
		touch(list, MotionEvent.ACTION_DOWN, 5, list.getChildAt(2));
		touch(list, MotionEvent.ACTION_MOVE, 5, list.getChildAt(1));
		touch(list, MotionEvent.ACTION_UP, 5, list.getChildAt(1));
		// After the drag, row 1 holds TSB. Clicking it makes TSB current and returns to the main
		// view.
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertEquals(0, app.get().currentView);
		assertEquals("TSB", BART.mainView.version.version);

		BART bart = restart();
		assertEquals("TSB", BART.mainView.version.version);
		// The title's version button opens the version drawer, whose rows 1 and 2 must show the
		// new order after the restart.
		BART.titleBar.titleVersionButton.performClick();
		idle();
		// Drawer labels are longer than the version code, so only the first three characters are
		// compared.
		assertEquals("TSB", drawerLabel(bart, 1).substring(0, 3));
		assertEquals("TST", drawerLabel(bart, 2).substring(0, 3));
	}

	@Test
	public void longClickingPlayOneVerseAddsSetPositionsWhichSurvivesARestart() throws Exception {
		SettingView settings = settings(start());
		// The Set Positions check box is not built until Play One Verse has been long-clicked.
		assertNull(settings.cbSetPosns);
		settings.cbPlayOne.performLongClick();
		idle();
		assertNotNull(BART.playerBar.setTimingBtn);
		back(app.get());
		// The screen is opened again so that it is rebuilt and now includes the new check box.
		assertTrue(settings(app.get()).cbSetPosns.isChecked());

		settings = settings(restart());
		assertTrue(settings.cbSetPosns.isChecked());
		assertNotNull(BART.playerBar.setTimingBtn);
	}

	@Test
	public void theFilesMoveToTheSdCardAndTheAppReadsOnFromThere() throws Exception {
		// Expected new root, which is the parent of the files directory the shadow returns for the
		// card.
		File sdRoot = new File(SdCard.sd, "Android/data/lksd.BART");
		// The non-default option lets the test check later that the options file moved with the
		// rest.
		SettingView settings = settings(start("BackToPreviousPosition=false"));
		settings.ddFileLocations.setSelection(1, false);
		idle();
		assertEquals(sdRoot, BART.root);
		assertTrue(new File(sdRoot, "TSTVersion.txt").exists());
		// The file is gone from the primary root, so it was moved and not copied.
		assertFalse(new File(TestApp.root(), "TSTVersion.txt").exists());
		assertEquals(sdRoot, BART.mainView.version.versionRoot);
		// The current version is reopened from the new root.
		assertNotNull(BART.mainView.version.verseFile);
		assertFalse(settings(app.get()).cbBackToPreviousPosition.isChecked());

		restart();
		assertEquals(sdRoot, BART.root);
		assertEquals(sdRoot, BART.mainView.version.versionRoot);
		assertNotNull(BART.mainView.version.verseFile);
	}

	@Test
	public void cancellingTheDuplicateFileQuestionLeavesTheFilesWhereTheyAre() throws Exception {
		File sdRoot = new File(SdCard.sd, "Android/data/lksd.BART");
		// An options file already on the card makes the move find a file of the same name on both
		// sides.
		sdRoot.mkdirs();
		java.nio.file.Files.write(new File(sdRoot, "BART.opt").toPath(), "VersionNames=\n".getBytes());
		SettingView settings = settings(start());
		settings.ddFileLocations.setSelection(1, false);
		idle();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Duplicate files", shadowOf(question).getTitle());
		// The neutral button cancels the move, as the test's name states.
		question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// the spinner goes back to the current place, which is no move and asks nothing more
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			assertTrue(d == question || !"Duplicate files".equals(shadowOf((AlertDialog) d).getTitle()));
		// The root and the options file are still on the primary volume.
		assertEquals(TestApp.root(), BART.root);
		assertTrue(new File(TestApp.root(), "BART.opt").exists());
	}

	@Test
	public void audioFilesMoveToTheSdCardAndStayThereAfterARestart() throws Exception {
		File sdRoot = new File(SdCard.sd, "Android/data/lksd.BART");
		File mp3 = new File(TestApp.root(), "TSTSound/Gen001.mp3");
		mp3.getParentFile().mkdirs();
		java.nio.file.Files.write(mp3.toPath(), new byte[1000]);
		SettingView settings = settings(start());
		settings.ddAudioFileLocations.setSelection(1, false);
		idle();
		assertEquals(sdRoot, BART.audioFileRoot);
		assertEquals(1000, new File(sdRoot, "TSTSound/Gen001.mp3").length());
		assertFalse(mp3.exists());
		// Only the audio files move, so the version's text file stays on the primary volume.
		assertTrue(new File(TestApp.root(), "TSTVersion.txt").exists());

		restart();
		assertEquals(sdRoot, BART.audioFileRoot);
		// After the restart, the audio root and the main root point to different volumes.
		assertEquals(TestApp.root(), BART.root);
	}

	@Test
	public void versionFileManagementRemovesAVersionWhichLeavesTheVersionDrawer() throws Exception {
		BART bart = start("WriteToPermanentStorageOnSDCard=true");
		settings(bart).bVersionFileManagement.performClick();
		idle();
		// The file management screen replaces the settings view as currView.
		VersionFileManagement files = (VersionFileManagement) bart.currView;
		// Groups are collapsed at first, so their children have to be expanded before they can be
		// read.
		files.expandGroup(0);
		idle();
		// the folder, then its versions by name
		assertEquals("TST", text(files.getChildAt(2), R.id.childfilename).substring(0, 3));
		files.getChildAt(2).performLongClick();
		idle();
		// The long click asks for confirmation, and the positive button deletes the version.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(TestApp.root(), "TSTVersion.txt").exists());
		// The group now holds two rows, one fewer than before the delete.
		assertEquals(2, files.getChildCount());
		back(bart);
		// Two Backs close file management and then settings.
		back(bart);
		assertEquals(0, bart.currentView);
		// With TST deleted, TSB becomes the current version.
		assertEquals("TSB", BART.mainView.version.version);
		BART.titleBar.titleVersionButton.performClick();
		idle();
		assertEquals("TSB", drawerLabel(bart, 1).substring(0, 3));
		// Row 2 of the version drawer no longer holds a version item.
		assertFalse(bart.mDrawerListLeft.getAdapter().getItem(2) instanceof ObjectDrawerItem);
	}

	@Test
	public void aColourThemeAfterVersionFileManagementIsSwitchedOnRecolours() throws Exception {
		SettingView settings = settings(start("WriteToPermanentStorageOnSDCard=false"));
		try {
			// The long click switches on version file management, which is the state this test
			// needs before the theme change.
			settings.bAudioFileManagement.performLongClick();
			settings.ddColorTheme.setSelection(2, false);
			idle();
			assertEquals("Black", Theme.colorTheme);
		} finally {
			// bUsingVersionFileManagement is a static field, so it is cleared here even when an
			// assertion fails, keeping later tests from starting with it on.
			BART.bUsingVersionFileManagement = false;
		}
	}

	static String text(android.view.View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	static void touch(ListView list, int action, int x, android.view.View row) {
		long now = android.os.SystemClock.uptimeMillis();
		// Down time and event time are the same. y is the middle of the row in the list's own
		// coordinates.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, row.getTop() + row.getHeight() / 2, 0));
		idle();
	}

	static String drawerLabel(BART bart, int row) {
		// The cast fails with ClassCastException if the row is not a version item, for example a
		// header.
		return ((ObjectDrawerItem) bart.mDrawerListLeft.getAdapter().getItem(row)).name;
	}

	static int background(SettingView settings) {
		// Works only while the list's background is a plain ColorDrawable.
		return ((android.graphics.drawable.ColorDrawable) settings.listView.getBackground()).getColor();
	}

	BART start(String... options) throws Exception {
		// Both versions are installed before each test.
		TestApp.install("TST", "TSB");
		String[] lines = { "VersionNames=TST,TSB", "Version=TST", "CurrentVerse=Gen 1:1", TutorialTest.NOW };
		// Extra options are added after the default lines.
		TestApp.options(concat(lines, options));
		app = TestApp.start();
		// Two seconds lets the posted start-up work finish.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		return app.get();
	}

	BART restart() {
		// The full teardown runs the lifecycle callbacks as on a real close, before a new activity
		// reads the same files.
		app.pause().stop().destroy();
		app = TestApp.start();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		return app.get();
	}

	static String[] concat(String[] a, String[] b) {
		// The copy holds a's elements followed by room for b's. An empty b gives back a copy of a.
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static SettingView settings(BART bart) {
		// Key S opens settings. The cast below fails if another view ends up on screen.
		bart.onKeyUp(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S));
		idle();
		return (SettingView) bart.currView;
	}

	static void back(BART bart) {
		// Sends both the down and the up event, as a real key press would.
		bart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		bart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void idle() {
		// One second of looper time for delayed and posted work.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}
}
