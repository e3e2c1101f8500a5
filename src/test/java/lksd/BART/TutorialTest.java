/*
 * Starts the Tutorial activity the way BART asks for it, then steps through its panels with
 * synthetic taps and horizontal flings, checking the counts and the panel numbers seen. On a first
 * start with the DisplayedTutorial preference unset, BART requests the tutorial itself. Otherwise
 * the test opens it from the main drawer. startedTutorial takes the pending start-for-result from
 * BART's shadow and builds the Tutorial from that intent. Tutorial.panelNbr is static, so the test
 * reads it between events and after the activity finishes.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The tutorial runs through its panels on a first start and again from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	/**
	 * Taken once when the class loads, so every test's options carry the same recent LastUpdate
	 * and no update check is due while the tutorial runs.
	 */
	static final String NOW = "LastUpdate=" + System.currentTimeMillis();

	@Test
	public void runsThroughItsPanelsOnAFirstStart() throws Exception {
		TestApp.install("TST");
		TestApp.options("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", NOW);
		// TestApp.start is not used here because it marks the tutorial as seen. Permissions are
		// granted by hand, and the preference stays unset so the app starts the tutorial on its
		// own.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		BART bart = Robolectric.buildActivity(BART.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

		Tutorial tutorial = startedTutorial(bart);
		// The preference is already written when the tutorial starts, so a later start of BART
		// would not show it again.
		assertEquals("Displayed", bart.getPreferences(Context.MODE_PRIVATE).getString("DisplayedTutorial", ""));
		int taps = 0;
		// The cap of 40 taps makes a tutorial that never finishes fail the count check instead of
		// looping forever.
		while (!tutorial.isFinishing() && taps < 40) {
			tap(tutorial);
			taps++;
		}
		// 35 panels less the player bar's 11 (no audio), the splitter and the interlinear one
		assertEquals(22, taps);
		// panelNbr is static, so it can still be read after the activity finished on the last
		// panel.
		assertEquals(Tutorial.panelLast, Tutorial.panelNbr);
	}

	@Test
	public void startsAgainFromTheDrawer() throws Exception {
		TestApp.install("TST");
		TestApp.options("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", NOW);
		BART bart = TestApp.start().get();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		// TestApp.start marked the tutorial as seen, so nothing was requested at startup. This
		// null also leaves no stale request for startedTutorial to pick up.
		assertNull(shadowOf(bart).getNextStartedActivityForResult());
		// A second run shows that the drawer item starts the tutorial again after a back press
		// finished the first one.
		for (int run = 0; run < 2; run++) {
			drawer(bart, "Tutorial");
			Tutorial tutorial = startedTutorial(bart);
			assertEquals(Tutorial.panelIntroToTutorial, Tutorial.panelNbr);
			tap(tutorial);
			tap(tutorial);
			assertEquals(Tutorial.panelTitleBarVersion, Tutorial.panelNbr);
			tutorial.onBackPressed();
			assertTrue(tutorial.isFinishing());
		}
	}

	@Test
	public void flingsStepBothWaysOverTheSamePanels() throws Exception {
		TestApp.install("TST", "TSB");
		// Two versions with SplitLayout and a lower version make the tutorial include panels that
		// the single-version tests skip.
		TestApp.options("VersionNames=TST,TSB", "Version=TSB", "VersionLower=TST", "CurrentVerse=Gen 1:1", NOW,
				"SplitLayout=true");
		BART bart = TestApp.start().get();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		drawer(bart, "Tutorial");
		Tutorial tutorial = startedTutorial(bart);
		java.util.List<Integer> forward = new java.util.ArrayList<>(), back = new java.util.ArrayList<>();
		// forward records each panel before stepping on, so it holds every panel from the first up
		// to the one before the last. back inserts at the front after each step back, so it holds
		// the same range. The two lists match only if both directions visit the same panels.
		while (Tutorial.panelNbr != Tutorial.panelLast && forward.size() < 40) {
			forward.add(Tutorial.panelNbr);
			fling(tutorial, -1);
		}
		while (Tutorial.panelNbr != Tutorial.panelIntroToTutorial && back.size() < 40) {
			fling(tutorial, 1);
			back.add(0, Tutorial.panelNbr);
		}
		// One more right fling on the first panel must leave it there and must not finish the
		// activity, as checked below.
		fling(tutorial, 1);
		assertEquals(Tutorial.panelIntroToTutorial, Tutorial.panelNbr);
		// split layout shows the splitter panel, the upper pane's glosses the interlinear one
		assertTrue(forward.contains(Tutorial.panelMainSplitDrag));
		assertTrue(forward.contains(Tutorial.panelMainThreeFingerLongClick));
		assertEquals(forward, back);
		assertFalse(tutorial.isFinishing());
	}

	/** The Tutorial the app asked Android to start, started as Android would. */
	static Tutorial startedTutorial(BART bart) {
		// getNextStartedActivityForResult removes the record it returns, so each call sees only
		// newer requests. The intent must name Tutorial and carry request code 33.
		ShadowActivity.IntentForResult started = shadowOf(bart).getNextStartedActivityForResult();
		assertEquals(Tutorial.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(33, started.requestCode);
		Tutorial t = Robolectric.buildActivity(Tutorial.class, started.intent).setup().get();
		TestApp.idle();
		return t;
	}

	/**
	 * Unlike TestApp.drawer, this opens the drawer first and matches the whole name, not a prefix.
	 * It fails if no item matches.
	 */
	static void drawer(BART bart, String item) {
		bart.mDrawerLayout.openDrawer(bart.mDrawerListLeft);
		TestApp.idle();
		ListView list = bart.mDrawerListLeft;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof ObjectDrawerItem && ((ObjectDrawerItem) o).name.equals(item)) {
				list.performItemClick(null, i, i);
				TestApp.idle();
				return;
			}
		}
		fail("no drawer item " + item);
	}

	/** A horizontal fling: direction -1 to the left, 1 to the right. */
	static void fling(Tutorial t, int direction) {
		// Four events 10 ms apart, with x moving 60 px per step. For direction -1, x goes 200,
		// 140, 80, 20, which is 180 px to the left in 30 ms.
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i <= 3; i++)
			t.onTouchEvent(MotionEvent.obtain(now, now + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, 200 + direction * 60 * i, 300, 0));
		TestApp.idle();
	}

	static void tap(Tutorial t) {
		long now = SystemClock.uptimeMillis();
		// Down and up come at the same point with no move between them, so the gesture reads as a
		// tap and not as a fling.
		t.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		t.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		TestApp.idle();
	}
}
