package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** One verse in every installed version, opened from the phrase pop-up. */
@RunWith(RobolectricTestRunner.class)
public class VerseCompareTest {

	@Test
	public void comparesAVerseInBothVersionsAndGoesBack() throws Exception {
		BART bart = openCompare();
		assertEquals("TST Gen 1:3 And God said, Let there be light: and there was light.", drawnRow(0));
		assertEquals("TSB Gen 1:3 God said, \"Light, appear!\" and light appeared.", drawnRow(1));
		bart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		bart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(0, bart.currentView);
		assertSame(BART.mainDrawerView, ((ViewGroup) bart.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void aSwipeMovesEveryVersionOnAndATapReadsOnInThatVersion() throws Exception {
		BART bart = openCompare();
		View screen = (View) VerseCompareView.listView.getParent();
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 3; i++)
			screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i,
					i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 600 - 100 * i, 300, 0));
		assertTrue(drawnRow(0).startsWith("TST Gen 1:4 And God saw"));
		assertTrue(drawnRow(1).startsWith("TSB Gen 1:4 God saw"));
		VerseCompareView.listView.performItemClick(null, 1, 1);
		assertEquals(0, bart.currentView);
		assertEquals("TSB", BART.mainView.version.version);
		assertNotNull(BART.mainView.version.verseFile);
	}

	/** Gen 1:3 from its first to its last word, then "Compare Versions" in the pop-up. */
	static BART openCompare() throws Exception {
		BART bart = startWith("TST", "TSB", "TSK");
		selectPhrase(3, 0, 3, -1);
		choose("Compare Versions");
		assertEquals(14, bart.currentView);
		// The rows are read on a worker thread; one row a scripture version: the book version TSK has none.
		BluetoothTransferTest.waitFor(() -> VerseCompareView.listView.getVisibility() == View.VISIBLE);
		assertEquals(2, VerseCompareView.listView.getAdapter().getCount());
		return bart;
	}

	static String drawnRow(int i) {
		return drawn((View) VerseCompareView.listView.getAdapter().getItem(i));
	}

	// ---- helpers ----

	static BART startWith(String... codes) throws Exception {
		TestApp.install(codes);
		TestApp.options("VersionNames=" + String.join(",", codes), "Version=" + codes[0], "CurrentVerse=Gen 1:1");
		BART bart = TestApp.start().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return bart;
	}

	/** Where word wd of verse vs lies in pane mv, as its hit test reads a touch. */
	static float[] wordPoint(MainView mv, int vs, int wd) {
		Word w = mv.version.getWordFromCache(wd, vs);
		float[] m = new float[9];
		mv.translate.getValues(m);
		int width = w.fullWidth != 0 ? w.fullWidth : w.wordWidth;
		return new float[] {w.x + width / 2f,
				m[Matrix.MTRANS_Y] + mv.getPosnOfVerse(vs) + mv.extraOfst + mv.marginTopBottom + w.y - mv.wordLineHeight / 4f};
	}

	static void touch(MainView mv, int vs, int wd, Duration held) {
		float[] p = wordPoint(mv, vs, wd);
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		shadowOf(Looper.getMainLooper()).idleFor(held);
		mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Selects a phrase of Gen 1 in the main view by a tap on word w1 of verse vs1 and a long press on word w2 of
	 * verse vs2, counted from the verse's first word, from its end when negative.
	 */
	static void selectPhrase(int vs1, int w1, int vs2, int w2) {
		MainView mv = BART.mainView;
		for (int[] touch : new int[][] {{vs1, w1, 50}, {vs2, w2, 800}}) {
			int i = mv.version.getVerseFromRef("Gen", 1, touch[0]);
			Verse v = mv.version.getVerseFromCache(i);
			touch(mv, i, touch[1] < 0 ? v.lastWd + touch[1] : v.firstWd + touch[1], Duration.ofMillis(touch[2]));
		}
	}

	/** Picks an item of the pop-up that shows. */
	static void choose(String item) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = d.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (item.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(d).clickOnItem(i);
				TestApp.idle();
				return;
			}
		fail("no " + item + " in the pop-up");
	}

	/** The text a view draws. */
	static String drawn(View v) {
		Canvas c = new Canvas();
		v.draw(c);
		return text(Shadow.extract(c));
	}

	/** The text drawn on a canvas, in drawing order. */
	static String text(ShadowLegacyCanvas s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.getTextHistoryCount(); i++) b.append(s.getDrawnTextEvent(i).text).append(' ');
		return b.toString().trim();
	}
}
