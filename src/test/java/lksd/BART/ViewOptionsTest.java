/*
 * Exercises the View drawer's items and the keys B, N, P and G. It checks their effect through the
 * navigation bar's parent, the window's full-screen flag, the saved options, each version's
 * display settings and the pixels of the drawn main view. Each test installs its versions before
 * calling start, which adds the update-check switch to the given options and settles the app.
 * addBorder gives a version border pictures and margins, and framed reports whether a TextBorder
 * shows them.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The View drawer's options, keys B N P G and the border around the text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewOptionsTest {
	BART bart;

	BART start(String... options) throws Exception {
		// Options given by the test are added after these defaults, so each test chooses its own
		// version and display settings.
		List<String> o = new ArrayList<>(Arrays.asList("VersionNames=TST,TSB", "CurrentVerse=Gen 1:1", StartTest.NO_UPDATE_CHECK));
		o.addAll(Arrays.asList(options));
		TestApp.options(o.toArray(new String[0]));
		bart = TestApp.start().get();
		TestApp.settle(bart);
		return bart;
	}

	/** Gives version code border pictures (upright and landscape) and margins of 5% and 3%. */
	static void addBorder(String code) throws Exception {
		// A 6-pixel stroke centred on a rectangle inset by 3 covers x 0 to 6 on the left and 54 to
		// 60 on the right, so the frame reaches the bitmap's edges.
		Bitmap b = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setColor(Color.RED);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(6);
		new Canvas(b).drawRect(3, 3, 57, 87, p);
		// The same picture is written under both names, so a frame exists in either orientation.
		for (String name : new String[] {"border.png", "borderLandscape.png"})
			try (FileOutputStream out = new FileOutputStream(new File(TestApp.root(), code + name))) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		// APPEND without CREATE keeps the rest of Version.txt but needs the file to exist already,
		// so the version must be installed first.
		Files.write(new File(TestApp.root(), code + "Version.txt").toPath(), "borderMargin=5,3\n".getBytes(), StandardOpenOption.APPEND);
	}

	void key(int code) {
		bart.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		TestApp.settle(bart);
	}

	static boolean framed(TextBorder t) {
		// A pane counts as framed only with both a bitmap background and positive left and top
		// padding.
		return t.getBackground() instanceof BitmapDrawable && t.getPaddingLeft() > 0 && t.getPaddingTop() > 0;
	}

	List<String> viewItems() {
		// The drawer list carries a header, so the names are read from the wrapped adapter, which
		// leaves the header out, in drawer order.
		ListAdapter a = ((HeaderViewListAdapter) bart.mDrawerListLeft.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) names.add(((ObjectDrawerItem) a.getItem(i)).name);
		return names;
	}

	@Test
	public void theViewDrawerTogglesFullScreenBarsAndParagraphs() throws Exception {
		TestApp.install("TST");
		start("Version=TST", "CurrentVerse=Gen 1:3");
		key(KeyEvent.KEYCODE_V);
		assertEquals(Arrays.asList("Full Screen", "Navigation Bar", "Split Screen", "Paragraph Mode", "Introductions"), viewItems());
		bart.mDrawerListLeft.performItemClick(null, 1, 1);	// the row after the header, chosen in the list
		assertTrue((bart.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Full screen leaves the navigation bar attached under mainViewWithNavigation.
		assertSame(BART.mainViewWithNavigation, BART.navigationBar.getParent());

		SplitScreenTest.clickViewItem(bart, "Navigation Bar");
		assertNull(BART.navigationBar.getParent());
		assertTrue(SplitScreenTest.options().contains("DisplayNavigation=false"));

		// The picture taken before Paragraph Mode must differ afterwards, which shows the setting
		// redraws the text and does not just flip the flag.
		Bitmap before = VersionSwitchTest.picture(BART.mainView);
		SplitScreenTest.clickViewItem(bart, "Paragraph Mode");
		assertFalse(InterDisplay.getInterDisplay("TST").bDisplayParagraphs);
		assertFalse(before.sameAs(VersionSwitchTest.picture(BART.mainView)));
		SplitScreenTest.clickViewItem(bart, "Introductions");
		assertTrue(SplitScreenTest.options().contains("Show TST border inter"));
	}

	@Test
	public void theBorderFramesThePaneAndIsThereAfterARestart() throws Exception {
		TestApp.install("TST");
		addBorder("TST");
		// The Show line starts without a border, so the first Border click turns the frame on.
		start("Version=TST", "Show TST para intro");
		SplitScreenTest.clickViewItem(bart, "Border");
		assertTrue(viewItems().contains("Border"));
		assertTrue(framed(BART.borderLayout));

		// After finish, start is called with no Version, so the frame comes back from what the app
		// saved; key B then removes it.
		bart.finish();
		start();
		assertTrue(framed(BART.borderLayout));
		key(KeyEvent.KEYCODE_B);
		assertFalse(framed(BART.borderLayout));
	}

	@Test
	public void keysNPAndGAndTheGlossItemToggleTheNavigationBarPlayerAndGloss() throws Exception {
		TestApp.install("TSB");
		start("Version=TSB", "Show TSB para intro gloss");
		// N toggles the bar: the first press detaches it, and the second puts it back under
		// mainViewWithNavigation.
		key(KeyEvent.KEYCODE_N);
		assertNull(BART.navigationBar.getParent());
		key(KeyEvent.KEYCODE_N);
		assertSame(BART.mainViewWithNavigation, BART.navigationBar.getParent());

		// The player flag is read first so the test holds for either start state; P flips it and
		// saves the new value.
		boolean player = BART.bDisplayPlayer;
		key(KeyEvent.KEYCODE_P);
		assertEquals(!player, BART.bDisplayPlayer);
		assertTrue(SplitScreenTest.options().contains("DisplayPlayer=" + !player));

		// G flips the interlinear display for TSB and changes the drawn text. The Gloss item flips
		// it back, so the picture again matches the one taken before G.
		boolean inter = InterDisplay.getInterDisplay("TSB").bDisplayInterlinear;
		Bitmap before = VersionSwitchTest.picture(BART.mainView);
		key(KeyEvent.KEYCODE_G);
		assertEquals(!inter, InterDisplay.getInterDisplay("TSB").bDisplayInterlinear);
		assertFalse(before.sameAs(VersionSwitchTest.picture(BART.mainView)));
		SplitScreenTest.clickViewItem(bart, "Gloss");
		assertTrue(before.sameAs(VersionSwitchTest.picture(BART.mainView)));
	}

	static boolean glossShown() throws Exception {
		// A shown gloss is detected as a drawn string starting with "created@", the TSB word that
		// carries a gloss.
		return TestApp.drawn(BART.mainView).stream().anyMatch(t -> t.startsWith("created@"));
	}

	@Test
	public void theFirstGlossToggleHidesTheGlossShownAtTheStart() throws Exception {
		TestApp.install("TSB");
		BART.interDisplayMap.clear();	// as in a new process
		start("Version=TSB");
		// With no display settings kept, TSB starts with its gloss shown, and the first G hides
		// it.
		assertTrue(glossShown());
		key(KeyEvent.KEYCODE_G);
		assertFalse(glossShown());
		key(KeyEvent.KEYCODE_G);
		assertTrue(glossShown());
	}

	@Test
	public void aGlossedVerseIsLaidOutInLinesOfWords() throws Exception {
		TestApp.install("TSB");
		BART.interDisplayMap.clear();	// as in a new process
		start("Version=TSB");
		MainView mv = BART.mainView;
		int vs = mv.version.getVerseFromRef("Gen 1:2");
		Verse v = mv.version.getVerseFromCache(vs);
		// Laying out the verse fills in each word's y, read in the loop below.
		mv.getVerseWordPosns(vs, 0);
		// words without a gloss of their own share lines
		java.util.Set<Integer> lines = new java.util.HashSet<>();
		for (int wd = v.firstWd; wd < v.lastWd; wd++)
			lines.add(mv.version.getWordFromCache(wd, vs).y);
		// The verse must have fewer distinct y values than half its word count; a verse of 20
		// words passes with at most 9 lines.
		assertTrue(lines.size() < (v.lastWd - v.firstWd) / 2);
	}

	@Test
	public void keyBInTheLowerPaneFramesOnlyThatPane() throws Exception {
		TestApp.install("TST", "TSB");
		addBorder("TSB");
		start("Version=TST", "VersionLower=TSB", "SplitLayout=true", "Show TSB para intro");
		long t = SystemClock.uptimeMillis();
		// A tap at (5, 5) makes the lower pane the one key B acts on. Only that pane, whose
		// version TSB has border pictures, gets framed.
		BART.mainViewLower.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		BART.mainViewLower.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		key(KeyEvent.KEYCODE_B);
		assertTrue(framed(BART.borderLayoutLower));
		assertFalse(framed(BART.borderLayout));
	}

	@Test
	public void noBorderPictureIsMadeForAPaneWiderThanTheLimit() throws Exception {
		TestApp.install("TST");
		addBorder("TST");
		start("Version=TST", "Show TST border");
		// The TextBorder is made apart from the screen and laid out 6000 pixels wide. It gets no
		// bitmap background, even though TST has border pictures and the border option on.
		TextBorder wide = new TextBorder(bart);
		wide.setBorder(BART.mainView.version);
		wide.layout(0, 0, 6000, 400);
		assertFalse(wide.getBackground() instanceof BitmapDrawable);
	}
}
