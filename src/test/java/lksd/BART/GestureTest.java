/*
 * Tests that touches on the main view reach the word and verse actions. A tap selects a word, and
 * touches on the footnote and note marks start their activities. A long press after a tap opens
 * the phrase menu for highlight, compare, share, note and bookmark. A double tap starts playback,
 * and a drag followed by a fling scrolls the text. Each test installs TST and TSB with the update
 * check off and settles the app first. The helpers turn verse and word indexes into screen points
 * using the layout fields the view draws with.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.io.RandomAccessFile;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Touches on the text reach the per-word and per-verse actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GestureTest {
	BART bart;
	MainView mv;

	void start() throws Exception {
		TestApp.install("TST", "TSB");
		TestApp.options("VersionNames=TST,TSB", "Version=TST", "CurrentVerse=Gen 1:1", StartTest.NO_UPDATE_CHECK);
		bart = TestApp.start().get();
		TestApp.settle(bart);
		mv = BART.mainView;
	}

	int verse(int vs) {
		// Returns the cache index of Gen 1:vs in the current version.
		return mv.version.getVerseFromRef("Gen", 1, vs);
	}

	int word(int vs, String text) {
		Verse v = mv.version.getVerseFromCache(vs);
		// Searches from firstWd up to, but not including, lastWd and returns the first exact
		// match, punctuation included ("earth."). A missing word throws an AssertionError naming
		// the text.
		for (int wd = v.firstWd; wd < v.lastWd; wd++)
			if (text.equals(mv.version.getWordFromCache(wd, vs).word)) return wd;
		throw new AssertionError(text);
	}

	/** The screen y of the middle of the word line of wd, from where doDraw put the word. */
	float lineY(int vs, int wd) {
		float[] m = new float[9];
		mv.translate.getValues(m);
		Word w = mv.version.getWordFromCache(wd, vs);
		return m[Matrix.MTRANS_Y] + mv.getPosnOfVerse(vs) + mv.extraOfst + mv.marginTopBottom + w.y - mv.wordLineHeight / 4f;
	}

	float wordX(int vs, int wd) {
		Word w = mv.version.getWordFromCache(wd, vs);
		return w.x + w.wordWidth / 2f;
	}

	/**
	 * Down now and up at the current uptime after holdMs of looper time. Tests use 30–50 ms for a
	 * tap and 800 ms for a long press.
	 */
	void touch(float x, float y, long holdMs) {
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		TestApp.idleFor(holdMs);
		mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	void tap(int vs, int wd) {
		touch(wordX(vs, wd), lineY(vs, wd), 50);
		// Lets delayed tap handling run before the test looks at the result.
		TestApp.idleFor(400);
	}

	AlertDialog longPress(int vs, int wd) {
		touch(wordX(vs, wd), lineY(vs, wd), 800);
		TestApp.idle();
		// Returns whatever dialog is latest, which may be an older one if the press opened none.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String startedActivity() {
		Intent i = shadowOf(bart).getNextStartedActivity();
		// Null when nothing was started since the last check.
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void tapsSelectAWordAndOpenTheFootnoteAndNoteUnderTheirMarks() throws Exception {
		start();
		int vs = verse(1);
		int god = word(vs, "God");
		tap(vs, god);
		assertEquals(god, mv.selectedWord);

		int beginning = word(vs, "beginning");
		Word w = mv.version.getWordFromCache(beginning, vs);
		// Aims at the middle of the footnote mark, which is drawn after the word's full width plus
		// one inter-word space.
		touch(w.x + w.fullWidth + mv.interWordSpace + mv.fnMarkerWidth / 2f, lineY(vs, beginning), 50);
		TestApp.idleFor(400);
		assertEquals(FootnoteActivity.class.getName(), startedActivity());
		assertEquals("beginning", GestureListener.footnoteWord.word);

		Notes.UpdateNote("Gen 1:1", "A note");
		// The note mark appears only after a redraw and settle, so its place is laid out before it
		// is touched.
		mv.reDraw();
		TestApp.settle(bart);
		Verse v = mv.version.getVerseFromCache(vs);
		Word last = mv.version.getWordFromCache(v.lastWd - 1, vs);
		// Aims at the note mark, which sits after the verse's last word.
		touch(last.x + last.wordWidth + mv.interWordSpace + mv.fnMarkerWidth / 2f, lineY(vs, v.lastWd - 1), 50);
		TestApp.idleFor(400);
		assertEquals(NoteActivity.class.getName(), startedActivity());
		assertEquals("Gen 1:1", NoteActivity.ref);
	}

	@Test
	public void aLongPressAfterATapHighlightsOrBookmarksThePhrase() throws Exception {
		start();
		int vs = verse(1);
		int god = word(vs, "God"), created = word(vs, "created");
		// The tap on "God" and the long press on "created" together mark the phrase from God
		// through created.
		tap(vs, god);
		AlertDialog menu = longPress(vs, created);
		assertEquals("Gen 1:1", shadowOf(menu).getTitle().toString());
		assertEquals(Arrays.asList("Highlight", "Compare Versions", "Share Image", "Note", "Bookmark"),
				Arrays.asList(shadowOf(menu).getItems()));
		shadowOf(menu).clickOnItem(0);
		// The second menu is the colour list, where row 1 is yellow.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// Yellow
		TestApp.idle();
		try (RandomAccessFile f = new RandomAccessFile(new java.io.File(TestApp.root(), "TSTHighlighter"), "r")) {
			// TSTHighlighter holds one byte per word index. Every word from God to created must be
			// 1, and the word on each side must be 0. A position past the end of the file counts
			// as 0.
			for (int wd = god - 1; wd <= created + 1; wd++) {
				f.seek(wd);
				assertEquals("word " + wd, wd >= god && wd <= created ? 1 : 0, wd < f.length() ? f.readByte() : 0);
			}
		}

		// Row 4 of the phrase menu is Bookmark.
		shadowOf(longPress(verse(2), word(verse(2), "earth"))).clickOnItem(4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);	// Bookmark 3
		// Row 2 is slot 3, and the arrays are indexed from 0, so slot 3 is at index 2.
		assertEquals("Gen 1:2", BART.bookmarkBook[2] + " " + BART.bookmarkChap[2] + ":" + BART.bookmarkVerse[2]);
	}

	@Test
	public void thePhraseMenuOpensCompareShareAndNoteScreens() throws Exception {
		start();
		int vs = verse(1);
		int light = word(vs, "heaven");
		// Rows 1 to 3 of the phrase menu (Compare Versions, Share Image, Note) should show views
		// 14, 20 and 13 in that order.
		int[] screens = {14, 20, 13};
		for (int i = 0; i < screens.length; i++) {
			shadowOf(longPress(vs, light)).clickOnItem(i + 1);
			TestApp.idle();
			assertEquals(screens[i], bart.currentView);
			BART.returnToMainView();
			// Returns to the main view and settles, so the next long press hits the laid-out text.
			TestApp.settle(bart);
		}
	}

	@Test
	public void aDoubleTapPlaysTheVerse() throws Exception {
		start();
		int vs = verse(1);
		int wd = word(vs, "earth.");
		// Two 30 ms touches 60 ms apart on the same word count as a double tap.
		touch(wordX(vs, wd), lineY(vs, wd), 30);
		TestApp.idleFor(60);
		touch(wordX(vs, wd), lineY(vs, wd), 30);
		TestApp.idle();
		// The chapter's audio is not on the device, so playing it starts with the offer to download it.
		assertSame(mv.version, Player.version);
		assertEquals("Audio file Gen001.mp3 was not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aDragScrollsAndAFlingUpCarriesOn() throws Exception {
		start();
		float[] m = new float[9];
		long t = SystemClock.uptimeMillis();
		// Five moves of 30 px each, 20 ms apart, drag the finger 150 px up. The text should follow
		// by more than 100 px.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int i = 1; i <= 5; i++) {
			TestApp.idleFor(20);
			mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, 300 - 30 * i, 0));
		}
		mv.translate.getValues(m);
		float dragged = m[Matrix.MTRANS_Y];
		assertTrue("dragged " + dragged, dragged < -100);
		// Lifting the finger right after the moves leaves a velocity, so settling lets the fling
		// carry the text at least 100 px further.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 150, 0));
		TestApp.settle(bart);
		mv.translate.getValues(m);
		assertTrue("flung " + m[Matrix.MTRANS_Y], m[Matrix.MTRANS_Y] < dragged - 100);
	}
}
