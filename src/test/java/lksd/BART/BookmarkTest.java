/*
 * Tests that a bookmark set from a word's long-press menu is written to the options file and can
 * be reached again by its number key and by the drawer's Go to Bookmark list. It also covers a
 * bookmark in a version whose titles show no book, which switches back to that version, and the
 * "Before search" place, which is filled when search opens and reached by key 0. The helpers work
 * out a word's screen point from the main view's translate matrix and layout fields, then drive
 * touches and dialog rows on the Robolectric main looper.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static lksd.BART.TestApp.title;

import android.app.AlertDialog;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
	BART bart;

	/**
	 * Moves the main looper's clock forward by ms and runs everything due in that time, so delayed
	 * callbacks such as the long-press timer can fire.
	 */
	static void idle(long ms) {
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	// Long press on the middle of word wd of verse vs, as laid out in the main view.
	void longPress(int wd, int vs) {
		MainView mv = BART.mainView;
		Word w = mv.version.getWordFromCache(wd, vs);
		float[] values = new float[9];
		mv.translate.getValues(values);
		// Horizontal middle of the word.
		float x = w.x + w.wordWidth / 2f;
		// Adds the vertical scroll from the matrix to the verse's position and the word's y within
		// it, so the point follows the text wherever it has scrolled. It then moves up a quarter
		// of a line height.
		float y = values[Matrix.MTRANS_Y] + mv.getPosnOfVerse(vs) + mv.extraOfst + mv.marginTopBottom + w.y - mv.wordLineHeight / 4f;
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The down is held for a full second of looper time before the up at t + 1000, so the long
		// press fires first.
		idle(1000);
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	// Clicks the row of the dialog shown last whose text starts with prefix.
	static void choose(String prefix) {
		// Relies on the menu just opened being the latest dialog. An older dialog would be
		// searched instead if none opened.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListView l = d.getListView();
		for (int i = 0; i < l.getCount(); i++) {
			// The first row matching the prefix wins. In the word menu, "Bookmark" picks the
			// Bookmark row; in the next menu, "Bookmark 2" picks slot 2.
			if (l.getItemAtPosition(i).toString().startsWith(prefix)) {
				l.performItemClick(null, i, i);
				TestApp.idle();
				return;
			}
		}
		// No matching row fails the test at once, rather than leaving the next step to act on the
		// wrong dialog.
		fail("no row " + prefix);
	}

	// Sets bookmark slot (1-9) on the first word of verse vs through the word's long-press menu.
	void setBookmark(int vs, int slot) {
		// vs is the verse index in the cache, and the bookmark goes on that verse's first word.
		longPress(BART.mainView.version.getVerseFromCache(vs).firstWd, vs);
		choose("Bookmark");
		choose("Bookmark " + slot);
	}

	/**
	 * Reads the whole options file, so tests can look for a full line such as "Bookmark2=Gen
	 * 1:1\n".
	 */
	static String options() throws Exception {
		return new String(Files.readAllBytes(new File(TestApp.root(), "BART.opt").toPath()));
	}

	@Test
	public void setOnAVerseThenGoneToByKeyAndDrawer() throws Exception {
		bart = TestApp.startWith("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
		// Verse index 0 is Gen 1:1 here, as the next assertion shows.
		setBookmark(0, 2);
		assertTrue(options().contains("Bookmark2=Gen 1:1\n"));
		// Moves to Ruth, so that key 2 has somewhere to come back from.
		TestApp.click(bart, R.id.nextBook);
		assertEquals("Rut 1:1", title());
		TestApp.key(bart, KeyEvent.KEYCODE_2, 0);
		assertEquals("Gen 1:1", title());
		TestApp.click(bart, R.id.nextBook);
		TestApp.drawer(bart, "Go to Bookmark");
		choose("Go to bookmark 2 - Gen 1:1");
		assertEquals("Gen 1:1", title());
	}

	@Test
	public void aBookVersionBookmarkHoldsTheVersionAndSwitchesBack() throws Exception {
		TestApp.install("TSK");
		bart = TestApp.startWith("VersionNames=TST,TSK", "Version=TST", "CurrentVerse=Gen 1:1");
		TestApp.key(bart, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		// In TSK the title shows the version and chapter only, and the bookmark below is stored as
		// "TSK 2:1".
		assertEquals("TSK 1", title());
		TestApp.click(bart, R.id.nextChap);
		assertEquals("TSK 2", title());
		setBookmark(3, 3);
		assertTrue(options().contains("Bookmark3=TSK 2:1\n"));
		// Back to TST, so key 3 has to switch the version as well as the place.
		TestApp.key(bart, KeyEvent.KEYCODE_DPAD_LEFT, 0);
		assertEquals("TST", BART.mainView.version.version);
		TestApp.key(bart, KeyEvent.KEYCODE_3, 0);
		assertEquals("TSK", BART.mainView.version.version);
		assertEquals("TSK 2", title());
	}

	@Test
	public void thePlaceBeforeTheSearchComesFirstAndOnKeyZero() throws Exception {
		bart = TestApp.startWith("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", "Bookmark1=Rut 2:1");
		TestApp.click(bart, R.id.nextChap);
		// Key F opens the search view (currentView 4), which records the place before the search.
		TestApp.key(bart, KeyEvent.KEYCODE_F, 0);
		assertEquals(4, bart.currentView);
		TestApp.key(bart, KeyEvent.KEYCODE_BACK, 0);
		TestApp.click(bart, R.id.nextBook);
		// Key 0 goes to the place held from before the search, not to Bookmark1.
		TestApp.key(bart, KeyEvent.KEYCODE_0, 0);
		assertEquals("Gen 2:1", title());
		TestApp.drawer(bart, "Go to Bookmark");
		choose("Go to bookmark 1");
		assertEquals("Rut 2:1", title());
		TestApp.drawer(bart, "Go to Bookmark");
		choose("Before search - Gen 2:1");
		assertEquals("Gen 2:1", title());
	}
}
