/*
 * Drives the title's reference through the navigation bar buttons and the shifted arrow and page
 * keys, and checks which reference the title shows after each step. Each test starts on TST at Gen
 * 1:1, and the click and shifted helpers act and then assert, so each expected reference follows
 * from the step before.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static lksd.BART.TestApp.title;

import android.view.KeyEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Next/previous book, chapter and verse through the navigation bar and the keys. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * Sent with each key so that the arrows and page keys step by verse, chapter or book; without
	 * it the page keys scroll by a screen, as the end of the first test shows.
	 */
	static final int SHIFT = KeyEvent.META_SHIFT_ON;
	BART bart;

	@Before
	public void start() throws Exception {
		bart = TestApp.startWith("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
	}

	void click(int button, String shown) {
		TestApp.click(bart, button);
		assertEquals(shown, title());
	}

	void shifted(int key, String shown) {
		TestApp.key(bart, key, SHIFT);
		assertEquals(shown, title());
	}

	@Test
	public void barButtonsAndKeysMoveByChapterBookAndVerse() {
		assertEquals("Gen 1:1", title());
		click(R.id.nextChap, "Gen 2:1");
		click(R.id.nextBook, "Rut 1:1");	// over the books the version lacks
		shifted(KeyEvent.KEYCODE_DPAD_DOWN, "Rut 2:1");
		shifted(KeyEvent.KEYCODE_DPAD_RIGHT, "Rut 2:2");
		click(R.id.prevChap, "Rut 2:1");	// inside a chapter: to its start
		shifted(KeyEvent.KEYCODE_DPAD_UP, "Rut 1:1");
		shifted(KeyEvent.KEYCODE_PAGE_DOWN, "Jhn 1:1");
		// From Jhn 1:1, the previous verse is the last verse of the book before, Ruth 2:3.
		shifted(KeyEvent.KEYCODE_DPAD_LEFT, "Rut 2:3");
		click(R.id.prevBook, "Rut 1:1");	// inside a book: to its start
		shifted(KeyEvent.KEYCODE_PAGE_UP, "Gen 1:1");
		// unshifted page keys scroll by a screen
		TestApp.key(bart, KeyEvent.KEYCODE_PAGE_DOWN, 0);
		assertNotEquals("Gen 1:1", title());
		TestApp.key(bart, KeyEvent.KEYCODE_PAGE_UP, 0);
		assertEquals("Gen 1:1", title());
	}

	@Test
	public void everyStepWrapsAtTheEndsOfTheVersion() {
		// From the first verse, stepping back wraps to the version's last verse, Jhn 1:5.
		shifted(KeyEvent.KEYCODE_DPAD_LEFT, "Jhn 1:5");
		shifted(KeyEvent.KEYCODE_DPAD_RIGHT, "Gen 1:1");
		click(R.id.prevChap, "Jhn 1:1");
		click(R.id.nextChap, "Gen 1:1");
		click(R.id.prevBook, "Jhn 1:1");
		click(R.id.nextBook, "Gen 1:1");
	}

	@Test
	public void versesStepOverCombinedVerses() {
		BART.mainView.tryGoToRef("Gen", 2, 4);
		// The view is redrawn and the looper idled so that the title shows Gen 2:4 before the keys
		// step from it; Gen 2:2-3 counts as one step.
		BART.mainView.reDraw();
		TestApp.idle();
		shifted(KeyEvent.KEYCODE_DPAD_LEFT, "Gen 2:2-3");
		shifted(KeyEvent.KEYCODE_DPAD_LEFT, "Gen 2:1");
		shifted(KeyEvent.KEYCODE_DPAD_RIGHT, "Gen 2:2-3");
		shifted(KeyEvent.KEYCODE_DPAD_RIGHT, "Gen 2:4");
	}
}
