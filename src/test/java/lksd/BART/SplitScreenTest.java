/*
 * Tests that split the screen between two versions and join it again, using the View drawer, key W
 * and a two-finger tap, and that dragging the splitter resizes the panes and is saved. start
 * installs TST and TSB with TSB as the lower version and an update time that skips the update
 * check, then settles the activity. The assertions read BART's static layout fields and the
 * BART.opt file written to disk.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The screen split between two versions, from the View drawer, key W or two fingers, and the splitter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplitScreenTest {
	BART bart;

	void start() throws Exception {
		TestApp.install("TST", "TSB");
		// VersionLower sets which version fills the lower pane once the split is on.
		TestApp.options("VersionNames=TST,TSB", "Version=TST", "VersionLower=TSB", "CurrentVerse=Gen 1:1", StartTest.NO_UPDATE_CHECK);
		bart = TestApp.start().get();
		TestApp.settle(bart);
	}

	/** Opens the View drawer from the main drawer and taps the check box of the item named label. */
	static void clickViewItem(BART bart, String label) {
		// Drawer 1 is taken to be the View drawer. It is opened only when not already showing, so
		// a second call taps the same check box again and undoes the split.
		if (bart.currentDrawer != 1) {
			bart.mDrawerLayout.openDrawer(bart.mDrawerListLeft);
			TestApp.settle(bart);
			ListAdapter main = bart.mDrawerListLeft.getAdapter();
			// The loop has no break, so every item named View gets clicked.
			for (int i = 0; i < main.getCount(); i++)
				if (main.getItem(i) instanceof ObjectDrawerItem && "View".equals(((ObjectDrawerItem) main.getItem(i)).name))
					bart.mDrawerListLeft.performItemClick(null, i, i);
			TestApp.settle(bart);
		}
		// The View drawer's adapter is wrapped in a HeaderViewListAdapter, so its items are read
		// from the wrapped adapter. The cast fails if the list has no header or footer.
		ListAdapter items = ((HeaderViewListAdapter) bart.mDrawerListLeft.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (label.equals(((ObjectDrawerItem) items.getItem(i)).name)) {
				((CheckBox) items.getView(i, null, bart.mDrawerListLeft).findViewById(R.id.checkBoxView)).performClick();
				TestApp.settle(bart);
				return;
			}
		// Fails the test when the label is missing from the drawer.
		throw new AssertionError(label + " not in the View drawer");
	}

	static String options() throws Exception {
		// Reads the whole options file as text in the platform's default charset.
		return new String(Files.readAllBytes(new java.io.File(TestApp.root(), "BART.opt").toPath()));
	}

	@Test
	public void theViewDrawerSplitsTheScreenBetweenTwoVersions() throws Exception {
		start();
		clickViewItem(bart, "Split Screen");
		assertTrue(BART.bSplitLayout);
		assertSame(BART.splitLayout, BART.borderLayoutLower.getParent());
		assertEquals("TSB", BART.mainViewLower.version.version);
		assertTrue(BART.mainView.getHeight() > 100 && BART.mainViewLower.getHeight() > 100);
		// Equal widths and heights of more than 100 each show that the panes are stacked one above
		// the other.
		assertEquals(BART.mainViewLower.getWidth(), BART.mainView.getWidth());
		// More than 1000 drawn pixels show that the lower pane has text on it.
		assertTrue(StartTest.inkIn(BART.mainViewLower) > 1000);
		assertTrue(options().contains("SplitLayout=true"));

		clickViewItem(bart, "Split Screen");
		assertFalse(BART.bSplitLayout);
		assertNull(BART.borderLayoutLower.getParent());
	}

	@Test
	public void keyWAndATwoFingerTapToggleTheSplit() throws Exception {
		start();
		bart.onKeyUp(KeyEvent.KEYCODE_W, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W));
		TestApp.settle(bart);
		assertTrue(BART.bSplitLayout);
		assertTrue(BART.mainViewLower.isShown());

		MainView mv = BART.mainView;
		long t = SystemClock.uptimeMillis();
		// Two pointers, ids 0 and 1, at x = 100 and x = 200 on the same row. The second pointer
		// goes down at 10 ms and up at 60 ms, and the whole gesture ends at 70 ms.
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		c[0].x = 100; c[0].y = 50; c[1].x = 200; c[1].y = 50;
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		// Pointer index 1 is put into the action bits, so the event is read as the second finger's
		// down.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, 1, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		TestApp.settle(bart);
		assertFalse(BART.bSplitLayout);
		assertFalse(BART.mainViewLower.isShown());
	}

	@Test
	public void draggingTheSplitterResizesThePanesAndIsKept() throws Exception {
		start();
		clickViewItem(bart, "Split Screen");
		SplitPaneLayout split = BART.splitLayout;
		int y = split.getSplitterPosition(), h = split.getHeight();
		// The splitter starts at half the height, within one pixel.
		assertEquals(h / 2, y, 1);
		long t = SystemClock.uptimeMillis();
		// The drag starts on the splitter itself and ends at a quarter of the height.
		split.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		split.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, h / 4, 0));
		split.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, h / 4, 0));
		TestApp.settle(bart);
		// The top pane's height plus half the splitter is the quarter point, within two pixels.
		assertEquals(h / 4, BART.mainView.getHeight() + split.getSplitterSize() / 2, 2);
		assertEquals(0.25f, BART.splitPercent, 0.02f);
		// onPause writes the options. A value such as 0.25 starts with the SplitPercent=0.2 prefix
		// that is checked.
		bart.onPause();
		assertTrue(options(), options().contains("SplitPercent=0.2"));
	}
}
