package lksd.BART;

import static org.junit.Assert.*;
import static lksd.BART.TestApp.title;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Reading a version in the main view. */
@RunWith(RobolectricTestRunner.class)
public class ReadTest {
	MainView mv;

	@Before
	public void start() throws Exception {
		TestApp.startWith("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
		mv = BART.mainView;
	}

	static void idle(long ms) {
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	// One finger from y0 to y1 in steps of 10 ms; slow moves are held still before lifting, so no fling follows.
	void drag(float y0, float y1, int steps) {
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= steps; i++)
			mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / steps, 0));
		long end = t + 10 * steps + (steps > 5 ? 200 : 0);
		mv.dispatchTouchEvent(MotionEvent.obtain(t, end, MotionEvent.ACTION_MOVE, 100, y1, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, end, MotionEvent.ACTION_UP, 100, y1, 0));
		idle(1000);
	}

	// Two fingers on a vertical line around y 200 whose gap goes from gap0 to gap1.
	void pinch(float gap0, float gap1) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[0].id = 0;
		pp[1].id = 1;
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		mv.dispatchTouchEvent(twoFingers(t, 0, MotionEvent.ACTION_DOWN, 1, pp, gap0));
		mv.dispatchTouchEvent(twoFingers(t, 0, MotionEvent.ACTION_POINTER_DOWN | second, 2, pp, gap0));
		for (int i = 1; i <= 10; i++)
			mv.dispatchTouchEvent(twoFingers(t, 20 * i, MotionEvent.ACTION_MOVE, 2, pp, gap0 + (gap1 - gap0) * i / 10));
		mv.dispatchTouchEvent(twoFingers(t, 220, MotionEvent.ACTION_POINTER_UP | second, 2, pp, gap1));
		mv.dispatchTouchEvent(twoFingers(t, 240, MotionEvent.ACTION_UP, 1, pp, gap1));
		idle(1000);
	}

	static MotionEvent twoFingers(long t, long dt, int action, int n, MotionEvent.PointerProperties[] pp, float gap) {
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		pc[0].x = pc[1].x = 160;
		pc[0].y = 200 - gap / 2;
		pc[1].y = 200 + gap / 2;
		return MotionEvent.obtain(t, t + dt, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	float scrollY() {
		float[] values = new float[9];
		mv.translate.getValues(values);
		return values[Matrix.MTRANS_Y];
	}

	int shownVerse() {
		return mv.version.getVerseFromRef(title().replaceAll("-\\d+$", ""));
	}

	// The words of the headings above a word.
	static String heading(Word w) {
		StringBuilder s = new StringBuilder();
		for (HeadingWord h : w.hdrWords)
			if (!"SEP".equals(h.word))
				s.append(s.length() > 0 ? " " : "").append(h.word);
		return s.toString();
	}

	@Test
	public void showsTheTextAndMovesItByDragFlingAndPinch() {
		assertEquals("Gen 1:1", title());
		Word first = mv.version.getWordFromCache(0, 0);
		assertEquals("In", first.word);
		assertEquals("The Beginning of the World The Creation", heading(first));
		// after the chapter and verse numbers; Gen 1:6 also starts a paragraph, after its verse number only
		Word gen16 = mv.version.getWordFromCache(mv.version.getVerseFromCache(5).firstWd, 5);
		assertTrue(first.x > gen16.x);

		drag(300, 100, 20);
		int dragged = shownVerse();
		assertTrue(dragged > 0);
		drag(300, 100, 2);	// a fling goes on further
		assertTrue(shownVerse() > dragged);
		float scale = mv.mScaleFactor;
		pinch(50, 250);
		assertTrue(mv.mScaleFactor > scale);
		assertEquals(mv.mScaleFactor, BART.mScaleFactorArray.get("TST"), 0.001);	// kept for the version
	}

	@Test
	public void scrollingStopsAtBothEndsOfTheText() {
		drag(100, 300, 20);
		assertEquals(0, scrollY(), 0);
		assertEquals("Gen 1:1", title());
		for (int i = 0; i < 5; i++)
			drag(350, 50, 2);
		assertEquals(mv.getHeight() - mv.totalHeight - 10 - 2 * mv.marginTopBottom, scrollY(), 0.5);
		assertTrue(mv.version.getVerseFromCache(mv.version.nbrVerses - 1).calculatedWordPositions);
	}

	// Toggles paragraph mode as the View menu does; the new layout starts from the verse shown.
	void toggleParagraphMode() {
		InterDisplay id = InterDisplay.ensureValidInterDisplay(mv.version);
		id.bDisplayParagraphs = !id.bDisplayParagraphs;
		mv.changedFontSize = true;
		mv.setVerse = true;
		mv.reDraw();
		idle(1000);
	}

	// Whether Gen 1:2 and Gen 1:3, which start no paragraph, start at the same x, i.e. on lines of their own.
	boolean gen12And13StartAlike() {
		assertTrue(mv.version.getVerseFromCache(2).calculatedWordPositions);
		return mv.version.getVerseFromCache(1).startX == mv.version.getVerseFromCache(2).startX;
	}

	@Test
	public void versesRunOnOnlyInParagraphMode() {
		assertFalse(gen12And13StartAlike());
		toggleParagraphMode();
		assertTrue(gen12And13StartAlike());
		toggleParagraphMode();
		assertFalse(gen12And13StartAlike());
	}

	// x that the table starting in verse vs gives its second column, whose cell is in verse vs + 1. Laid out
	// from vs + 1 up, as when reading up into the table, so the later verse keeps the table's positions.
	int secondColumnX(int vs) {
		mv.version.getVerseFromCache(vs).calculatedWordPositions = false;
		mv.version.getVerseFromCache(vs + 1).calculatedWordPositions = false;
		mv.getVerseWordPosns(vs + 1, 0);
		mv.getVerseWordPosns(vs, 0);
		for (int wd = mv.version.getVerseFromCache(vs + 1).firstWd; ; wd++)
			if ("\\tc2".equals(mv.version.getWordFromCache(wd, vs + 1).word))
				return mv.version.getWordFromCache(wd, vs + 1).x;
	}

	@Test
	public void tableColumnsMakeRoomForTheChapterNumberOfTheVerseEntered() throws Exception {
		File src = new File(TestApp.root(), "TTB.txt");
		Files.write(src.toPath(), String.join("\n", "Code=TTB", "bIncludeChapterNumbers=true", "",
				"Gen 1:1 \\stbl \\tr \\tc1 A", "\\p", "Gen 1:2 Bbb \\tc2 C \\etbl",
				"Gen 1:3 \\stbl \\tr \\tc1 A", "\\p", "Gen 1:4 Bbb \\tc2 C \\etbl",
				"Gen 1:5 \\stbl \\tr \\tc1 A", "\\p", "Gen 2:1 Bbb \\tc2 C \\etbl").getBytes());
		stubs.VersionBuilder.build(src, TestApp.root());
		mv.version.version = "TTB";
		mv.version.setVersion();
		idle(1000);
		int notFirstInChapter = secondColumnX(2);
		assertEquals(notFirstInChapter, secondColumnX(0));
		assertTrue(secondColumnX(4) > notFirstInChapter);
	}

	@Test
	public void rightToLeftWordsStandSideBySideInsideTheWidth() throws Exception {
		File src = new File(TestApp.root(), "TSH.txt");
		Files.write(src.toPath(), String.join("\n", "Code=TSH", "bRTL=true", "bIncludeChapterNumbers=true", "",
				"\\s \u05e9\u05d9\u05e8 \u05d7\u05d3\u05e9 \u05dc\u05d0\u05d3\u05d5\u05df",
				"Gen 1:1 \u05d1\u05e8\u05d0\u05e9\u05d9\u05ea \u05d1\u05e8\u05d0 \u05d0\u05dc\u05d4\u05d9\u05dd \u05d0\u05ea \u05d4\u05e9\u05de\u05d9\u05dd").getBytes("UTF-8"));
		stubs.VersionBuilder.build(src, TestApp.root());
		mv.version.version = "TSH";
		mv.version.setVersion();
		idle(1000);
		// each text drawn: left, right, baseline
		List<float[]> drawn = new ArrayList<>();
		Canvas recorder = new Canvas() {
			@Override
			public void drawText(String t, float x, float y, Paint p) {
				drawn.add(new float[] {x, x + p.measureText(t), y});
			}
		};
		java.lang.reflect.Method doDraw = MainView.class.getDeclaredMethod("doDraw", Canvas.class);
		doDraw.setAccessible(true);
		doDraw.invoke(mv, recorder);
		assertTrue(drawn.size() >= 8);
		for (float[] a : drawn) {
			assertTrue(a[0] >= 0 && a[1] <= mv.getWidth());
			for (float[] b : drawn)
				assertTrue(a == b || a[2] != b[2] || a[1] <= b[0] + 1 || b[1] <= a[0] + 1);
		}
	}
}
