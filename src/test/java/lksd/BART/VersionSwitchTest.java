/*
 * Checks three ways of changing a pane's version among the TST, TSB and TSK samples: a drawer row,
 * a sideways fling on the main view, and the left and right arrow keys. Each test calls start
 * first, because the helpers use the bart field. The app is settled after every step. Each check
 * compares the pane's Version code and the title bar's version button text with the expected code.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Switching the version from the version drawer, with a sideways fling and with the arrow keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VersionSwitchTest {
	BART bart;

	void start(String... extraOptions) throws Exception {
		TestApp.install("TST", "TSB", "TSK");
		// The update check is turned off, and extra options come after these, so a test can add
		// split-layout settings.
		String[] opts = {"VersionNames=TST,TSB,TSK", "Version=TST", "CurrentVerse=Gen 1:1", StartTest.NO_UPDATE_CHECK};
		TestApp.options(java.util.stream.Stream.concat(java.util.Arrays.stream(opts), java.util.Arrays.stream(extraOptions)).toArray(String[]::new));
		bart = TestApp.start().get();
		TestApp.settle(bart);
	}

	static String shown() {
		return StartTest.textOf(BART.titleBar.titleVersionButton);
	}

	static Bitmap picture(MainView mv) {
		// Drawing into a bitmap under native graphics mode yields real pixels, so sameAs can tell
		// whether the text was redrawn.
		Bitmap b = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
		mv.draw(new Canvas(b));
		return b;
	}

	/**
	 * The path is cut into four equal moves 10 ms apart; from 280 to 40 the moves reach x = 220,
	 * 160, 100 and 40.
	 */
	void fling(MainView mv, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 4; i++) {
			TestApp.idleFor(10);
			mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200, 0));
		}
		mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, 200, 0));
		TestApp.settle(bart);
	}

	void key(int code) {
		bart.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		TestApp.settle(bart);
	}

	@Test
	public void choosingAVersionInTheDrawerShowsItsTextAndCode() throws Exception {
		start();
		Bitmap before = picture(BART.mainView);
		BART.titleBar.titleVersionButton.performClick();
		TestApp.settle(bart);
		bart.mDrawerListLeft.performItemClick(null, 2, 0);	// the header, then TST, TSB, TSK
		TestApp.settle(bart);
		assertEquals("TSB", BART.mainView.version.version);
		assertEquals("TSB", shown());
		assertEquals("Gen 1:1", TitleBar.titleRef.getText().toString());
		assertFalse("text not redrawn", before.sameAs(picture(BART.mainView)));
	}

	@Test
	public void aSidewaysFlingGoesToTheNextOrPreviousVersion() throws Exception {
		start();
		// A right-to-left fling steps forward to TSB. The two left-to-right flings then step back
		// to TST and wrap round to TSK, the last version.
		fling(BART.mainView, 280, 40);
		assertEquals("TSB", BART.mainView.version.version);
		assertEquals("TSB", shown());
		fling(BART.mainView, 40, 280);
		fling(BART.mainView, 40, 280);
		assertEquals("TSK", BART.mainView.version.version);
		assertEquals("TSK", shown());
	}

	@Test
	public void arrowKeysStepThroughTheVersionsOfThePaneTouchedLast() throws Exception {
		// The upper pane shows TST and the lower one TSB. Left from TST wraps to TSK, and two
		// rights step TSK to TST to TSB.
		start("SplitLayout=true", "VersionLower=TSB");
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("TSK", BART.mainView.version.version);
		assertEquals("TSK", shown());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("TSB", BART.mainView.version.version);

		long t = SystemClock.uptimeMillis();
		// A tap in the lower pane makes it the pane the arrows act on. Right then moves it from
		// TSB to TSK while the upper pane stays on TSB, and the title shows the lower pane's code.
		BART.mainViewLower.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		BART.mainViewLower.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("TSK", BART.mainViewLower.version.version);
		assertEquals("TSB", BART.mainView.version.version);
		assertEquals("TSK", shown());
	}
}
