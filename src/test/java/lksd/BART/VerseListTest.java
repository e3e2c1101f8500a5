/*
 * Drives verse lists through a Robolectric BART activity and checks the results both in memory and
 * in the list file on disk. Each test installs the TST sample, writes a BART.list file of TagList
 * lines and starts the app. It then acts through drawer rows, dialogs, touches and key-up events.
 * The helpers share the activity controller and activity held in fields, so start must run before
 * key or any call that passes bart. Each answer goes to the latest alert dialog, so it must follow
 * the action that opened that dialog.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Verse lists, from the verse-list drawer, the list screen and the keys. */
@RunWith(RobolectricTestRunner.class)
public class VerseListTest {
	/**
	 * The controller is kept so a test can push a configuration change through it, as the rotation
	 * test does.
	 */
	ActivityController<BART> app;
	BART bart;

	/**
	 * Each argument becomes one line; with Fav=Gen 1:3 and Old=Rut 1:2 the file reads "TagList
	 * Fav=Gen 1:3\nTagList Old=Rut 1:2\n". The CurrentList option names Fav as the list current at
	 * start.
	 */
	void start(String... lists) throws Exception {
		TestApp.install("TST");
		TestApp.options("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", "CurrentList=Fav");
		Files.write(new File(TestApp.root(), "BART.list").toPath(), ("TagList " + String.join("\nTagList ", lists) + "\n").getBytes());
		app = TestApp.start();
		bart = app.get();
		// Two seconds of main-looper time let start-up work queued on the main thread run before
		// the test acts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * The file is read fresh on each call, so asserts see what the app last wrote.
	 */
	static String listFile() throws Exception {
		return new String(Files.readAllBytes(new File(TestApp.root(), "BART.list").toPath()));
	}

	/** Clicks the verse-list drawer row whose text starts with label. */
	static void clickRight(BART bart, String label) {
		ListView l = bart.mDrawerVerseListList;
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			View v = l.getAdapter().getView(i, null, l);
			// ObjectDrawerItem rows are matched by name and TextView rows by their text. Any other
			// row yields an empty string, which never matches a non-empty label.
			String text = o instanceof ObjectDrawerItem ? ((ObjectDrawerItem) o).name
					: v instanceof TextView ? ((TextView) v).getText().toString() : "";
			// This is a prefix match and the first row in adapter order wins, so a label like
			// "Fav" can also match a row "Fav2" that comes first.
			if (text.startsWith(label)) {
				l.performItemClick(v, i, i);
				TestApp.idle();
				return;
			}
		}
		fail("no row " + label);
	}

	/** Types text (if any) into the dialog shown last and presses its positive button. */
	static void answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the first EditText found depth-first in the dialog gets the text; null skips
		// typing, for dialogs that only confirm.
		if (text != null)
			find(d.getWindow().getDecorView(), EditText.class, null).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/**
	 * Searches depth-first and returns v itself when it matches, else the first match in child
	 * order, or null when none matches; with text null, any instance of c matches.
	 */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> c, String text) {
		// The TextView cast runs only when text is non-null, so a search by text needs c to be a
		// TextView type such as Button.
		if (c.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text)))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c, text);
				if (t != null) return t;
			}
		return null;
	}

	static void back(BART bart) {
		// Both halves of the press go through dispatchKeyEvent, so the activity's normal key
		// routing sees them rather than a single handler.
		bart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		bart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	void key(int code) {
		// Unlike back, this calls onKeyUp directly, with no key-down, then idles a second so work
		// posted by the key can run.
		bart.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void touch(View v, int action, float x, float y) {
		// Each event gets the same down and event time, so a gesture built from several calls
		// carries no time between its steps.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void listsAreMadeCopiedSortedRemovedAndReordered() throws Exception {
		// The four references are out of book order, so sorting the copy visibly reorders it.
		start("Fav=Jhn 1:1,Gen 2:2-3,Rut 1:2,Gen 1:3");
		clickRight(bart, "New list");
		answer("Mine");
		assertTrue(listFile().contains("TagList Mine="));
		// Remove acts on Mine, the list just made, as the following assert shows.
		clickRight(bart, "Remove list");
		answer(null);
		assertFalse(listFile().contains("TagList Mine"));

		clickRight(bart, "Fav");
		// The asserts show that the copy Fav2 is sorted into book order (Gen 1:3, Gen 2:2-3, Rut
		// 1:2, Jhn 1:1), while Fav keeps its first order.
		clickRight(bart, "Copy list");
		answer("Fav2");
		clickRight(bart, "Sort list");
		assertTrue(listFile().contains("TagList Fav=Jhn 1:1,Gen 2:2-3,Rut 1:2,Gen 1:3\n"));
		assertTrue(listFile().contains("TagList Fav2=Gen 1:3,Gen 2:2-3,Rut 1:2,Jhn 1:1\n"));

		clickRight(bart, "Edit list");
		assertEquals(7, bart.currentView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView rows = TagListView.listView;
		// The second row's top is one row's height, given equal rows starting at zero.
		int rowHeight = rows.getChildAt(1).getTop();
		// Dragging from the middle of row 0 to the middle of row 2 (2.5 rows down) moves Gen 1:3
		// two places down, giving Gen 2:2-3, Rut 1:2, Gen 1:3, Jhn 1:1.
		touch(rows, MotionEvent.ACTION_DOWN, 10, rowHeight / 2);
		touch(rows, MotionEvent.ACTION_MOVE, 10, rowHeight * 5 / 2);
		touch(rows, MotionEvent.ACTION_UP, 10, rowHeight * 5 / 2);
		TestApp.idle();
		assertTrue(listFile().contains("TagList Fav2=Gen 2:2-3,Rut 1:2,Gen 1:3,Jhn 1:1\n"));
		// A long press on row 0 brings up a dialog, and confirming it drops Gen 2:2-3 from the
		// list.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		answer(null);
		assertTrue(listFile().contains("TagList Fav2=Rut 1:2,Gen 1:3,Jhn 1:1\n"));

		// A tap on a row returns to the main view, screen 0, at that row's verse.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		TestApp.idle();
		assertEquals(0, bart.currentView);
		assertEquals("Rut 1:2", ref());
	}

	// Copying onto an existing name selected and saved another list, so the copy was lost.
	@Test
	public void copyOntoAnExistingListSavesTheCopy() throws Exception {
		start("Fav=Gen 1:3,Jhn 1:1", "Old=Rut 1:2");
		// Key L brings up the screen whose Copy and Add buttons are found below by their text.
		key(KeyEvent.KEYCODE_L);
		find(bart.getWindow().getDecorView(), Button.class, "Copy").performClick();
		answer("Old");
		// The second answer presses the positive button of a further dialog that the existing name
		// brings up.
		answer(null);
		assertEquals("Old", BART.currentList);
		assertTrue(listFile().contains("TagList Old=Gen 1:3,Jhn 1:1\n"));
	}

	@Test
	public void addingAListUnderAnExistingNameKeepsThatListsVerses() throws Exception {
		start("Fav=Gen 1:3,Jhn 1:1");
		key(KeyEvent.KEYCODE_L);
		find(bart.getWindow().getDecorView(), Button.class, "Add").performClick();
		answer("Fav");
		// Adding under an existing name leaves that list's verses unchanged, both in memory and in
		// the file.
		assertEquals(java.util.Arrays.asList("Gen 1:3", "Jhn 1:1"), BART.tagList.get("Fav"));
		assertTrue(listFile().contains("TagList Fav=Gen 1:3,Jhn 1:1\n"));
	}

	// Key T opened the list screen without making it the current screen, so turning the
	// device then failed.
	@Test
	public void listScreenFromKeyTSurvivesRotation() throws Exception {
		start("Fav=Gen 1:3");
		key(KeyEvent.KEYCODE_L);
		back(bart);
		key(KeyEvent.KEYCODE_T);
		Configuration turned = new Configuration(bart.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The change is sent through the controller, the way a device turn reaches the activity.
		app.configurationChange(turned);
		assertTrue(bart.currView instanceof TagListView);
	}

	@Test
	public void prevAndNextInListWrapAround() throws Exception {
		start("Fav=Gen 1:3,Rut 1:2,Jhn 1:1");
		// The list is Gen 1:3, Rut 1:2, Jhn 1:1. Comma from the current verse Gen 1:1 wraps to the
		// last entry, Jhn 1:1, and period from Jhn 1:1 wraps to Gen 1:3.
		key(KeyEvent.KEYCODE_COMMA);
		assertEquals("Jhn 1:1", ref());
		key(KeyEvent.KEYCODE_PERIOD);
		assertEquals("Gen 1:3", ref());
		key(KeyEvent.KEYCODE_PERIOD);
		assertEquals("Rut 1:2", ref());
	}

	static String ref() {
		// The reference is built from the main view's current book, chapter and verse, in the same
		// "Gen 1:3" form as list entries.
		return BART.mainView.curBookStr + " " + BART.mainView.curChap + ":" + BART.mainView.curVerse;
	}
}
