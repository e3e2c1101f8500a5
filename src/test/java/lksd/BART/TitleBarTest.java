/*
 * Drives the title bar's version button, list button, search button and reference with taps and
 * long presses, and checks which drawer opens, which view becomes current or which dialog title
 * appears. Each test installs a sample version, and then start writes options that open it at a
 * given verse with no update check due. The last test builds its own right-to-left book version
 * and records the strings the reference draws.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The title bar's buttons do what the Tutorial tells a user they do. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleBarTest {

	/**
	 * The options must be on disk before the activity is built, because the app opens on what they
	 * name. settle then draws frames so that views have sizes, and the extra second lets delayed
	 * posts run.
	 */
	static BART start(String code, String verse) throws Exception {
		TestApp.options("VersionNames=" + code, "Version=" + code, "CurrentVerse=" + verse, StartTest.NO_UPDATE_CHECK);
		BART bart = TestApp.start().get();
		TestApp.settle(bart);
		TestApp.idleFor(1000);
		return bart;
	}

	static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void tapsOpenTheVersionAndListDrawersSearchAndGoToReference() throws Exception {
		TestApp.install("TST");
		BART bart = start("TST", "Gen 1:1");

		BART.titleBar.titleVersionButton.performClick();
		TestApp.settle(bart);
		// isDrawerOpen only turns true once the opening animation has run, which is why settle
		// follows every click that opens or closes a drawer.
		assertTrue(bart.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
		assertEquals("TST - Test English Version", ((ObjectDrawerItem) bart.mDrawerListLeft.getAdapter().getItem(1)).name);
		bart.mDrawerLayout.closeDrawers();
		TestApp.settle(bart);

		BART.titleBar.titleListButton.performClick();
		TestApp.settle(bart);
		assertTrue(bart.mDrawerLayout.isDrawerOpen(Gravity.RIGHT));
		bart.mDrawerLayout.closeDrawers();
		TestApp.settle(bart);

		BART.titleBar.searchButton.performClick();
		// This is asserted right after the click, with no idling, so the search view must be
		// switched in within the click handler itself.
		assertTrue(bart.currView instanceof SearchView);
		BART.returnToMainView();

		TitleBar.titleRef.performClick();
		// The current-view numbers here and below are compared as plain ints, so renumbering the
		// app's views means changing these checks too.
		assertEquals(1, bart.currentView);
		assertTrue(bart.currView instanceof GetBookView);
	}

	@Test
	public void longPressesOpenOutlineBookmarksDailyReadingAndTheList() throws Exception {
		TestApp.install("TST");
		BART bart = start("TST", "Gen 1:1");

		BART.titleBar.titleVersionButton.performLongClick();
		assertEquals(12, bart.currentView);
		BART.returnToMainView();

		BART.titleBar.searchButton.performLongClick();
		assertEquals("Go to bookmark", dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		TitleBar.titleRef.performLongClick();
		assertEquals(10, bart.currentView);
		assertTrue(bart.currView instanceof ReadingListView);
		BART.returnToMainView();

		BART.titleBar.titleListButton.performLongClick();
		assertEquals(7, bart.currentView);
		assertTrue(bart.currView instanceof TagListView);
	}

	@Test
	public void theReferenceOfABookVersionOpensTheTitleIndexOrGoToChapter() throws Exception {
		TestApp.install("TSK");
		BART bart = start("TSK", "TSK 1:1");

		// With a book version, a tap on the reference gives view 16, a GetFirstLetterView, instead
		// of the book picker, and a long press asks for a chapter.
		TitleBar.titleRef.performClick();
		assertEquals(16, bart.currentView);
		assertTrue(bart.currView instanceof GetFirstLetterView);
		BART.returnToMainView();

		TitleBar.titleRef.performLongClick();
		assertEquals("Go to chapter", dialogTitle());
	}

	@Test
	public void aLeftToRightRunInARightToLeftTitleIsDrawnOnce() throws Exception {
		// The source is written beside the root folder, and the builder puts the built files into
		// the root. ContentType=Book with bRTL=true makes it a right-to-left book.
		File src = new File(TestApp.root().getParentFile(), "TSR.txt");
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), ("Code=TSR\nDate=2024/1/15 10:00\nDescription=Right to left\nContentType=Book\nbRTL=true\n\n"
				+ "\\s Alpha Beta Gamma\nTSR 0:1 One two three four.\n").getBytes("UTF-8"));
		stubs.VersionBuilder.build(src, TestApp.root());
		start("TSR", "TSR 0:1");

		// A title whose words 0 and 1 form a left-to-right run between direction marks, then word 2.
		List<String> drawn = new ArrayList<>();
		// Only drawText(String, ...) is recorded. Every other drawing call still goes to the
		// bitmap.
		Canvas recorder = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		};
		TitleBar.titleRef.setButtonWords(new int[] {0xfffd, 0, 1, 0xfffe, 2}, null);
		TitleBar.titleRef.draw(recorder);
		// Three words give three calls with three different strings. A left-to-right run drawn
		// twice would give four calls, or a repeated string.
		assertEquals(3, drawn.size());
		assertEquals(3, drawn.stream().distinct().count());
	}
}
