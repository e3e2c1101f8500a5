/*
 * Exercises the screens BART swaps in: Go to Reference, a book version's chapter dialog and
 * first-letter index, the outline, help and daily reading, along with the crash report and the
 * exit prompt. Each test installs a version, writes options and starts the activity through start.
 * bart.currentView tells which screen shows, with 0 the main text, and the title bar's reference
 * tells where reading stands.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The screens BART swaps in, the crash report and the exit. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Kept so that the exit test can pause, stop and destroy the same activity before restarting.
	 */
	ActivityController<BART> controller;
	BART bart;

	void start(String version, String verse) throws Exception {
		TestApp.install(version);
		// LastUpdate is set to the current time, and the version and verse given become both the
		// only version and the starting point.
		TestApp.options("LastUpdate=" + System.currentTimeMillis(), "VersionNames=" + version, "Version=" + version,
				"CurrentVerse=" + verse);
		BART.backArray.clear(); // as in a new process: the tests of this class share one
		restart();
	}

	/**
	 * Starts a new activity on whatever options and files the test has already left in place, then
	 * runs the looper.
	 */
	void restart() {
		controller = TestApp.start();
		bart = controller.get();
		idle();
	}

	static void idle() {
		// Runs two seconds of main-looper time, so delayed posts of the new screen run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Opens the main drawer's item and checks the screen it shows. */
	void drawer(String item, int screen) {
		TestApp.drawer(bart, item);
		assertEquals(screen, bart.currentView);
	}

	/** Presses the key and checks the screen that shows then. */
	void key(int key, int screen) {
		TestApp.key(bart, key);
		assertEquals(screen, bart.currentView);
	}

	String title() {
		return TitleBar.titleRef.getText().toString();
	}

	/**
	 * True when any view under the window's decor view has this text, so it also finds text that
	 * is off the list's visible rows only if a view for it exists.
	 */
	boolean shows(String text) {
		return TestApp.find(bart.getWindow().getDecorView(), text) != null;
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The text each row of the list on screen draws. */
	List<String> rows(ListView lv) throws Exception {
		// Makes the list create its row views, so that getChildCount counts them.
		shadowOf(lv).populateItems();
		List<String> rows = new ArrayList<>();
		// The @ and word characters that TestApp.drawn adds to coloured text are stripped, leaving
		// only the words.
		for (int i = 0; i < lv.getChildCount(); i++)
			rows.add(String.join(" ", TestApp.drawn(lv.getChildAt(i))).replaceAll("@\\w+", ""));
		return rows;
	}

	@Test
	public void goToReferenceStepsThroughBookChapterAndVerse() throws Exception {
		start("TST", "Gen 1:1");
		drawer("Go to Reference", 1);
		// TST holds only Genesis, Ruth and John; Ruth has two chapters, and its chapter 1 has five
		// verses.
		assertTrue(shows("Genesis") && shows("Ruth") && shows("John"));
		assertFalse(shows("Exodus"));
		TestApp.click(bart, "Ruth");
		assertTrue(shows("1") && shows("2"));
		assertFalse(shows("3"));
		TestApp.click(bart, "1");
		assertTrue(shows("5"));
		assertFalse(shows("6"));
		TestApp.click(bart, "2");
		idle();
		assertEquals(0, bart.currentView);
		assertEquals("Rut 1:2", title());

		// R reopens Go to Reference; backing out of the verse list goes to chapters (2), then
		// books (1), then the text (0), and the reference stays Rut 1:2.
		TestApp.key(bart, KeyEvent.KEYCODE_R);
		TestApp.click(bart, "John");
		TestApp.click(bart, "1");
		key(KeyEvent.KEYCODE_BACK, 2);
		key(KeyEvent.KEYCODE_BACK, 1);
		key(KeyEvent.KEYCODE_BACK, 0);
		assertEquals("Rut 1:2", title());
	}

	/** Long click on the title bar's reference of a book version, the chapter typed, Go. */
	void goToChapter(String chapter) {
		TitleBar.titleRef.performLongClick();
		TestApp.idle();
		((EditText) TestApp.find(dialog().getWindow().getDecorView(), "0")).setText(chapter);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void goToChapterDialogOfABookVersion() throws Exception {
		start("TSK", "TSK 1:1");
		goToChapter("3");
		assertEquals("TSK 3", title());
		goToChapter("9");
		// Chapter 9 is refused with the valid range in the message, and the title keeps TSK 3.
		assertEquals("Chapter number must be between 0 and 4", shadowOf(dialog()).getMessage().toString());
		assertEquals("TSK 3", title());
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void firstLetterIndexListsTheTitlesOfALetter() throws Exception {
		start("TSK", "TSK 1:1");
		TitleBar.titleRef.performClick();
		TestApp.idle();
		// A click on the title of a book version opens the first-letter index (16); a letter opens
		// the list of its titles (17).
		assertEquals(16, bart.currentView);
		assertTrue(shows("A") && shows("B") && shows("C"));
		TestApp.click(bart, "B");
		assertEquals(17, bart.currentView);
		ListView lv = find(bart.getWindow().getDecorView(), ListView.class);
		assertEquals(List.of("Bread", "Butter"), rows(lv));
		key(KeyEvent.KEYCODE_BACK, 16);

		TestApp.click(bart, "B");
		lv = find(bart.getWindow().getDecorView(), ListView.class);
		// Row 1 is Butter, which leads to TSK 3.
		shadowOf(lv).performItemClick(1);
		idle();
		assertEquals(0, bart.currentView);
		assertEquals("TSK 3", title());
	}

	@Test
	public void outlineNavigationGoesToASection() throws Exception {
		start("TST", "Gen 1:1");
		drawer("Outline Navigation", 12);
		ExpandableListView outline = (ExpandableListView) bart.currView;
		assertEquals(List.of("The Beginning of the World", "The Story of Ruth", "The Gospel of John"), rows(outline));
		shadowOf(outline).performItemClick(1);
		assertEquals("Ruth Meets Boaz", rows(outline).get(3));
		// After Ruth's group is expanded, row 3 is "Ruth Meets Boaz", which goes to Rut 2:1.
		shadowOf(outline).performItemClick(3);
		idle();
		assertEquals(0, bart.currentView);
		assertEquals("Rut 2:1", title());

		key(KeyEvent.KEYCODE_O, 12);
		key(KeyEvent.KEYCODE_BACK, 0);
		assertEquals("Rut 2:1", title());
	}

	@Test
	public void helpShowsTheHelpTextAndBackReturns() throws Exception {
		start("TST", "Rut 1:2");
		key(KeyEvent.KEYCODE_H, 8);
		// The whole help asset, read as UTF-8 from the source tree relative to the working
		// directory, must be the text of one view.
		TextView help = (TextView) TestApp.find(bart.getWindow().getDecorView(), 
				new String(Files.readAllBytes(new File("src/main/assets/help.txt").toPath()), "UTF-8"));
		assertNotNull(help);
		key(KeyEvent.KEYCODE_BACK, 0);
		// Back puts the drawer layout back as the content view's first child.
		assertSame(BART.mainDrawerView, ((android.view.ViewGroup) bart.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("Rut 1:2", title());
	}

	@Test
	public void dailyReadingListsTodaysChapterAndGoesThere() throws Exception {
		start("TST", "Rut 1:2");
		drawer("Daily Reading", 10);
		// TST's five chapters spread over the year
		Calendar today = Calendar.getInstance();
		// The day's share of the year picks one of the five chapters: day 1 gives 0 (Genesis 1),
		// day 74 of 365 gives 73 * 5 / 365 = 1 (Genesis 2), and day 365 of 365 gives 364 * 5 / 365
		// = 4 (John 1).
		int part = (today.get(Calendar.DAY_OF_YEAR) - 1) * 5 / today.getActualMaximum(Calendar.DAY_OF_YEAR);
		String chapter = new String[] {"Genesis 1", "Genesis 2", "Ruth 1", "Ruth 2", "John 1"}[part];
		TestApp.click(bart, chapter);
		idle();
		assertEquals(0, bart.currentView);
		assertEquals(new String[] {"Gen 1:1", "Gen 2:1", "Rut 1:1", "Rut 2:1", "Jhn 1:1"}[part], title());
	}

	@Test
	public void crashReportAfterAnUncleanExitOffersTheLog() throws Exception {
		// The status "Running" left in the preferences together with a log file is what makes the
		// next start show the crash report.
		RuntimeEnvironment.getApplication().getSharedPreferences("BART", 0).edit().putString("AppStatus", "Running").commit();
		TestApp.root().mkdirs();
		Files.write(new File(TestApp.root(), "BARTLog.txt").toPath(), "the run that crashed\n".getBytes());
		start("TST", "Rut 1:2");
		assertEquals("Crash Report", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// Sending the report starts a chooser whose wrapped intent is a send carrying the log
		// file's name as subject and its text as body.
		Intent chooser = shadowOf(bart).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("BARTLog.txt", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("the run that crashed\n"));
	}

	@Test
	public void exitAsksOnBackAndStateIsKeptAcrossARestart() throws Exception {
		start("TST", "Gen 1:1");
		TestApp.key(bart, KeyEvent.KEYCODE_BACK);
		assertEquals("Would you like to exit the BART app?", shadowOf(dialog()).getMessage().toString());
		// The negative answer keeps the activity running.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(bart.isFinishing());

		TestApp.key(bart, KeyEvent.KEYCODE_R);
		TestApp.click(bart, "Ruth");
		TestApp.click(bart, "1");
		TestApp.click(bart, "2");
		// Pausing writes BART.opt, which already holds the verse reached through Go to Reference.
		controller.pause();
		String opt = new String(Files.readAllBytes(new File(TestApp.root(), "BART.opt").toPath()));
		assertTrue(opt, opt.contains("CurrentVerse=Rut 1:2\n"));
		TestApp.key(bart, KeyEvent.KEYCODE_Q);
		assertTrue(bart.isFinishing());
		controller.stop().destroy();

		// Clears the recorded dialogs, so the check after the restart sees only dialogs the new
		// activity shows: there is no crash report after a clean exit.
		ShadowAlertDialog.reset();
		restart();
		assertNull(dialog());
		assertEquals("Rut 1:2", title());
		TestApp.drawer(bart, "Exit");
		assertTrue(bart.isFinishing());
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> c) {
		if (c.isInstance(root))
			return (T) root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				T v = find(((android.view.ViewGroup) root).getChildAt(i), c);
				if (v != null)
					return v;
			}
		return null;
	}
}
