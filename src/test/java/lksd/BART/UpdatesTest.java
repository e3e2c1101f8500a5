/*
 * Runs the update flow against a local stub publisher server. The app's own update check, or key
 * D, opens UpdateListActivity, whose rows are strings such as "CODE - Description\n\tstate".
 * Tapping a row downloads that row's item, and a confirmed long press removes an installed
 * version. Results arrive while waitFor repeatedly idles the main looper and sleeps, so every wait
 * goes through it. The tests read and set static state on BART directly, such as versionName,
 * downloadFile, downloadingFont and appVersionName, and requestingUpdate is reset before each
 * test.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.PublisherServer;

/** Check for updates, download versions, update all, the app's update row, fonts. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

	@Before
	public void startServer() throws Exception {
		// Runs before every test, so each one has the server available.
		PublisherServer.start();
		BART.requestingUpdate = false;		// a new process: an earlier test's app may have left it set
	}

	@Test
	public void fromNoVersionToReadingADownloadedOne() throws Exception {
		// Only the empty folder exists, with no versions and no options file. The test expects the
		// update list to open with no key press.
		TestApp.root().mkdirs();
		BART bart = start();
		UpdateListActivity updates = updateList(bart);
		ListView rows = updates.findViewById(R.id.versions);
		assertTrue(row(rows, "TST").startsWith("TST - Test English Version\n\tinstall ("));

		// position gives the row index. The id argument is not used by the checks.
		rows.performItemClick(null, position(rows, "TST"), 0);
		// The row turns to "up to date" once the download has ended. Only then are the verse file
		// and the VersionNames entry in the options checked.
		waitFor(() -> row(rows, "TST").endsWith("up to date"));
		assertTrue(new File(TestApp.root(), "TSTVerse").isFile());
		assertTrue(options().contains("VersionNames=TST\n"));

		back(updates);
		assertTrue(updates.isFinishing());
		// BART gets the cancelled result that Android would deliver once the list finished.
		shadowOf(bart).receiveResult(new Intent(bart, UpdateListActivity.class), Activity.RESULT_CANCELED, null);
		BART.titleBar.titleVersionButton.performClick();
		// The first item after the header views selects the new version. Its 25 verses come from
		// the TST sample.
		bart.mDrawerListLeft.performItemClick(null, bart.mDrawerListLeft.getHeaderViewsCount(), 0);
		TestApp.idle();
		assertEquals("TST", BART.mainView.version.version);
		assertNotNull(BART.mainView.version.verseFile);
		assertEquals(25, BART.mainView.version.nbrVerses);
	}

	@Test
	public void updateAllFromThe30DayCheck() throws Exception {
		TestApp.install("TST", "TSB");
		// Moving both installed dates back makes the server's files newer. The options have no
		// LastUpdate, so the app's own check comes due.
		age("TST");
		age("TSB");
		TestApp.options("VersionNames=TST,TSB", "Version=TST", "CurrentVerse=Gen 1:1");
		UpdateListActivity updates = updateList(start());
		ListView rows = updates.findViewById(R.id.versions);
		// The single header view is the update-all row, tapped at position 0. After both updates
		// finish it is removed.
		assertEquals(1, rows.getHeaderViewsCount());
		assertTrue(row(rows, "TST").startsWith("TST - Test English Version\n\tupdate ("));

		rows.performItemClick(null, 0, 0);
		waitFor(() -> row(rows, "TST").endsWith("up to date") && row(rows, "TSB").endsWith("up to date"));
		// The local first line equals the server's, so TSB's version file was replaced.
		assertEquals(firstLine(new File(PublisherServer.WWW, "BART/TSBVersion.txt")), firstLine(new File(TestApp.root(), "TSBVersion.txt")));
		waitFor(() -> rows.getHeaderViewsCount() == 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));	// the tapped header's colour fades
	}

	@Test
	public void theOldestSupportedReleaseFetchesUpdatesOverHttps() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is faked through reflection and restored in finally, so later tests in the same
		// JVM see the real value.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
		try {
			TestApp.startWith();
			assertTrue(BART.BARTActivity.appUrl.startsWith("https://"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void theAppUpdateRowDownloadsAndInstallsTheApp() throws Exception {
		TestApp.install("TST");
		TestApp.options("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
		BART bart = start();
		// With LastUpdate set to now no check is due, so keyD starts one by hand.
		ListView rows = keyD(bart);
		assertEquals("TST - Test English Version\n\tup to date", row(rows, "TST"));
		assertTrue(row(rows, "BART App").startsWith("BART App update available\n("));

		rows.performItemClick(null, position(rows, "BART App"), 0);
		waitFor(bart::isFinishing);
		Intent install = shadowOf(bart).getNextStartedActivity();
		// Intents without an action are skipped until the ACTION_VIEW intent that opens the
		// downloaded package.
		while (install.getAction() == null)
			install = shadowOf(bart).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(new File(TestApp.root(), "BART.apk").getAbsolutePath(), install.getData().getPath());
		assertTrue(new File(TestApp.root(), "BART.apk").isFile());
	}

	@Test
	public void aVersionRemovedFromTheListBecomesAnInstallRow() throws Exception {
		TestApp.install("TST", "TSB");
		TestApp.options("VersionNames=TST,TSB", "Version=TST", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
		ListView rows = keyD(start());
		// The long-click listener is called directly. Its confirmation dialog's positive button
		// removes TSB.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, position(rows, "TSB"), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();

		// A removed version's row says "install" with no size. Its files are deleted, and
		// versionName keeps only TST.
		assertEquals("TSB - Test Plain Version\n\tinstall", row(rows, "TSB"));
		assertFalse(new File(TestApp.root(), "TSBVersion.txt").exists());
		assertArrayEquals(new String[] { "TST" }, BART.versionName);

		// Downloaded again, the row and the update list's record say it is up to date.
		rows.performItemClick(null, position(rows, "TSB"), 0);
		waitFor(() -> BART.downloadFile == null);
		TestApp.idle();
		assertEquals("TSB - Test Plain Version\n\tup to date", row(rows, "TSB"));
		// versionInfo runs parallel to versionUpdName and must hold the same text the row shows.
		assertEquals(row(rows, "TSB"), BART.BARTActivity.versionInfo.get(BART.BARTActivity.versionUpdName.indexOf("TSB")));
	}

	@Test
	public void removingAVersionKeepsTheFilesOfALongerNameThatBeginsWithIt() throws Exception {
		TestApp.install("TST");
		File source = new File(TestApp.root(), "TSTX.txt");
		// TSTX is built from the TSB sample with only its code changed, so it is a complete
		// version whose code begins with TST.
		Files.write(source.toPath(), new String(Files.readAllBytes(new File("stubs/sample/TSB.txt").toPath()), "UTF-8")
				.replace("Code=TSB", "Code=TSTX").getBytes("UTF-8"));
		stubs.VersionBuilder.build(source, TestApp.root());
		TestApp.options("VersionNames=TST,TSTX", "Version=TSTX", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
		ListView rows = keyD(start());
		// "TST " with its space matches the row "TST - ..." and not "TSTX - ...", since position
		// takes the first row that starts with the given text.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, position(rows, "TST "), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertArrayEquals(new String[] { "TSTX" }, BART.versionName);
		assertFalse(new File(TestApp.root(), "TSTVersion.txt").exists());
		assertTrue(new File(TestApp.root(), "TSTXVersion.txt").exists());
		assertTrue(new File(TestApp.root(), "TSTXVerse").exists());
	}

	@Test
	public void aVersionNeedingAnOlderMinorAppVersionIsOfferedToANewerMajorOne() throws Exception {
		File needs15 = new File(PublisherServer.WWW, "BART/TSXVersion.txt");
		// The server lists TSX with a size of 1000, which the row shows as "(1000 bytes)", and
		// 1.5.0 as the app version it needs.
		Files.write(needs15.toPath(), "TSX 2024/1/15 10:00 1000 1.5.0 Test Minimum Version\n".getBytes("UTF-8"));
		try {
			TestApp.install("TST");
			TestApp.options("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
			BART bart = start();
			// Set after start but before keyD, so the check compares 2.0.0 against 1.5.0, and a
			// higher major version is offered the version even though its minor number is lower.
			BART.appVersionName = "2.0.0";
			assertEquals("TSX - Test Minimum Version\n\tinstall (1000 bytes)", row(keyD(bart), "TSX"));
		} finally {
			// Deleted in finally so that other tests' server lists have no TSX.
			needs15.delete();
		}
	}

	@Test
	public void aVersionsMissingFontIsDownloaded() throws Exception {
		TestApp.install("TSF");
		TestApp.options("VersionNames=TSF", "Version=TSF", "CurrentVerse=Pro 1:1", "LastUpdate=" + System.currentTimeMillis());
		start();
		// The TSF sample names a font that is not installed, so start downloads it. The font file
		// exists once the flag clears, and no rebuild is left running.
		waitFor(() -> !BART.downloadingFont);
		assertTrue(new File(TestApp.root(), "CutiveMono.ttf").isFile());
		assertFalse(BART.mainView.rebuildingFiles);
	}

	// ---------------------------------------------------------------------------------------------

	/** Makes the installed version older than the server's: an earlier date on its first line. */
	static void age(String code) throws IOException {
		File f = new File(TestApp.root(), code + "Version.txt");
		String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// Replaces only the first space-bounded date and time, such as the ones after the code on
		// the first line, with an earlier one.
		Files.write(f.toPath(), text.replaceFirst(" \\d+/\\d+/\\d+ \\d+:\\d+ ", " 2020/1/1 0:00 ").getBytes("UTF-8"));
	}

	static String firstLine(File f) throws IOException {
		return Files.readAllLines(f.toPath()).get(0);
	}

	/** Starts the app and lets it fill its drawers. */
	static BART start() {
		BART bart = TestApp.start().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return bart;
	}

	/** Waits for the update check to open the update list, and opens it as Android would. */
	static UpdateListActivity updateList(BART bart) {
		ShadowActivity shadow = shadowOf(bart);
		// peek leaves the record in place while waiting. get then removes it, so later calls see
		// only newer requests.
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(UpdateListActivity.class, intent).setup().get();
	}

	/** Key D: check for updates; returns the rows of the update list it opens. */
	static ListView keyD(BART bart) {
		// onKeyUp is called directly, so no key-down event is needed.
		bart.onKeyUp(KeyEvent.KEYCODE_D, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D));
		return updateList(bart).findViewById(R.id.versions);
	}

	static String options() throws IOException {
		return new String(Files.readAllBytes(new File(TestApp.root(), "BART.opt").toPath()));
	}

	static String row(ListView rows, String code) {
		int p = position(rows, code);
		// A missing row gives "" rather than null, so startsWith and endsWith checks fail instead
		// of throwing.
		return p < 0 ? "" : (String) rows.getAdapter().getItem(p);
	}

	static int position(ListView rows, String code) {
		// The first String row that starts with the code wins. Header items that are not Strings
		// are skipped.
		for (int p = 0; p < rows.getAdapter().getCount(); p++)
			if (rows.getAdapter().getItem(p) instanceof String && ((String) rows.getAdapter().getItem(p)).startsWith(code))
				return p;
		return -1;
	}

	/** Answers a download offer YES and returns the message of the alert that ends the download. */
	static String yesThenAlert(AlertDialog offer) {
		// The positive button starts the download. The message is read only after downloadFile is
		// null again and the looper has run.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		waitFor(() -> BART.downloadFile == null);
		TestApp.idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestApp.idle();
	}

	static void waitFor(BooleanSupplier done) {
		// Each round idles the main looper and then sleeps 20 ms, so work done elsewhere can post
		// its results. Waits fail with "timed out" after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			TestApp.idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
