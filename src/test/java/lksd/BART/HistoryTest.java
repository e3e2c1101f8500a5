/*
 * Tests Back and the History list. Back steps through earlier places, including across a version
 * switch and after Go to Reference picks. A long Back, or Back with BackToPreviousPosition=false,
 * opens the list (currentView 7), and its rows go to a place. Back with nothing behind offers to
 * exit, and History keeps the latest 20 places, each once, newest last. The tests read and write
 * the static BART.backArray and BART.tagList directly.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static lksd.BART.TestApp.title;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Back to earlier places and the History list. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	BART bart;

	// Held down until the long press fires, then released.
	void longBack() {
		// Down at 0, then a repeat at 500 ms with repeat count 1 and FLAG_LONG_PRESS, then up at
		// 600 ms. The flagged repeat is the event that is taken as a long press.
		bart.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		bart.dispatchKeyEvent(new KeyEvent(0, 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
		bart.dispatchKeyEvent(new KeyEvent(0, 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		TestApp.idle();
	}

	// Goes to a verse of the current chapter through the chapter and verse pickers.
	void pickVerse(int vs) {
		// Clicking the current chapter in the chapter picker opens the verse picker as currView.
		new GetChapterView(bart).click(BART.mainView.curChap);
		((GetVerseView) bart.currView).click(vs);
		TestApp.idle();
	}

	// Rows of the list shown, which a background task fills.
	static int listRows() throws InterruptedException {
		// Polls up to 50 times at 100 ms each, running the looper in between. If the list stays
		// empty, 0 is returned.
		for (int i = 0; i < 50 && TagListView.listView.getCount() == 0; i++) {
			Thread.sleep(100);
			TestApp.idle();
		}
		return TagListView.listView.getCount();
	}

	@Test
	public void backGoesToEarlierPlacesAndLongBackToTheHistoryList() throws Exception {
		bart = TestApp.startWith("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", "LongBackToHistoryList=true");
		TestApp.click(bart, R.id.nextChap);
		// nextChap moved to Gen 2:1, and this pick moves to Gen 2:4.
		pickVerse(4);
		assertEquals("Gen 2:4", title());
		TestApp.key(bart, KeyEvent.KEYCODE_BACK, 0);
		assertEquals("Gen 2:1", title());
		TestApp.key(bart, KeyEvent.KEYCODE_BACK, 0);
		assertEquals("Gen 1:1", title());

		longBack();
		assertEquals(7, bart.currentView);
		assertEquals("History", BART.currentList);
		// Only the verse pick was added to History, so the single row is Gen 2:4.
		assertEquals(1, listRows());
		TagListView.listView.performItemClick(null, 0, 0);
		TestApp.idle();
		assertEquals(0, bart.currentView);
		assertEquals("Gen 2:4", title());
	}

	@Test
	public void backWithNothingBehindOffersToExit() throws Exception {
		BART.backArray.clear();	// kept by the process across starts, so empty as in a new process
		bart = TestApp.startWith("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
		TestApp.key(bart, KeyEvent.KEYCODE_BACK, 0);
		assertEquals("Back Button Pressed", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The exit dialog is shown, but the activity keeps running until it is answered.
		assertFalse(bart.isFinishing());
	}

	@Test
	public void backOpensTheHistoryListWhenSetSo() throws Exception {
		bart = TestApp.startWith("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", "BackToPreviousPosition=false");
		pickVerse(3);
		TestApp.click(bart, R.id.nextBook);
		pickVerse(2);
		// Only the verse picks are listed, oldest first; the nextBook step is not added.
		assertEquals(java.util.Arrays.asList("Gen 1:3", "Rut 1:2"), BART.tagList.get("History"));
		TestApp.key(bart, KeyEvent.KEYCODE_BACK, 0);
		assertEquals(7, bart.currentView);
		assertEquals(2, listRows());
		// Back from the list returns to the main view at the current place.
		TestApp.key(bart, KeyEvent.KEYCODE_BACK, 0);
		assertEquals(0, bart.currentView);
		assertEquals("Rut 1:2", title());
	}

	@Test
	public void historyHoldsTheLatestTwentyPlacesEachOnce() throws Exception {
		bart = TestApp.startWith("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
		java.util.ArrayList<String> history = BART.tagList.get("History");
		// The fifth entry repeats Gen 1:3, so the list starts full at 20 with Mat 1:1 first.
		for (int vs = 1; vs <= 20; vs++)
			history.add(vs == 5 ? "Gen 1:3" : "Mat 1:" + vs);
		pickVerse(3);	// again: moved to the end
		// The repeat is removed before it is added at the end, so the size stays 20.
		assertEquals(20, history.size());
		assertEquals(1, java.util.Collections.frequency(history, "Gen 1:3"));
		assertEquals("Gen 1:3", history.get(19));
		pickVerse(4);	// new: the oldest goes
		assertEquals(20, history.size());
		// Mat 1:1 was oldest and was dropped when the twenty-first place came in.
		assertEquals("Mat 1:2", history.get(0));
		assertEquals("Gen 1:4", history.get(19));
	}

	@Test
	public void backReturnsToTheVersionLeft() throws Exception {
		TestApp.install("TSB");
		bart = TestApp.startWith("VersionNames=TST,TSB", "Version=TST", "CurrentVerse=Gen 1:1");
		TestApp.click(bart, R.id.nextChap);
		// DPAD_RIGHT switches to TSB, which Back must undo along with the chapter.
		TestApp.key(bart, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		assertEquals("TSB", BART.mainView.version.version);
		TestApp.key(bart, KeyEvent.KEYCODE_BACK, 0);
		assertEquals("TST", BART.mainView.version.version);
		assertEquals("Gen 2:1", title());
	}

	@Test
	public void backAfterGoToReferenceReturnsToThePlaceBeforeEachPick() throws Exception {
		bart = TestApp.startWith("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:2");
		// Each pick clicks the book, chapter and verse buttons by their text.
		for (String[] pick : new String[][] {{"Ruth", "1", "2"}, {"Genesis", "2", "4"}}) {
			TestApp.drawer(bart, "Go to Reference");
			for (String button : pick)
				TestApp.click(bart, button);
		}
		assertEquals("Gen 2:4", title());
		// a pick given up half way leaves the place and adds no step back
		TestApp.drawer(bart, "Go to Reference");
		TestApp.click(bart, "Ruth");
		TestApp.key(bart, KeyEvent.KEYCODE_BACK, 0);
		TestApp.key(bart, KeyEvent.KEYCODE_BACK, 0);
		assertEquals("Gen 2:4", title());
		// Each further Back returns to the place before one completed pick, newest first.
		TestApp.key(bart, KeyEvent.KEYCODE_BACK, 0);
		assertEquals("Rut 1:2", title());
		TestApp.key(bart, KeyEvent.KEYCODE_BACK, 0);
		assertEquals("Gen 1:2", title());
	}
}
