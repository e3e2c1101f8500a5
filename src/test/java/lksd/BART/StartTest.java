/*
 * Start-up tests: the first chapter is drawn with its title and drawer, a device with no version
 * installed looks for versions to download, and a refused storage permission is not asked for
 * again. The tests start from prepared files and options, then check the drawn screen and the
 * drawer's items. inkIn counts pixels that differ from the theme background, and drawerItems waits
 * for the drawer to fill before reading it.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	/**
	 * Names the time this class loads as the last update. The tests that pass it start without
	 * requesting updates, unlike the test that passes no options.
	 */
	static final String NO_UPDATE_CHECK = "LastUpdate=" + System.currentTimeMillis();

	@Test
	public void startsOnTheFirstChapterWithTitleTextAndMenu() throws Exception {
		TestApp.install("TST");
		TestApp.options("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", NO_UPDATE_CHECK);
		BART bart = TestApp.start().get();
		TestApp.settle(bart);

		// The title shows the whole reference and the version; the pane shows text.
		RefButton ref = TitleBar.titleRef;
		assertEquals("Gen 1:1", ref.getText().toString());
		// The button must be at least as wide as the measured text, or part of the reference would
		// be cut off.
		assertTrue("reference clipped", ref.getWidth() >= ref.refPaint.measureText("Gen 1:1"));
		assertTrue(BART.titleBar.toString(), textOf(BART.titleBar.titleVersionButton).contains("TST"));
		assertTrue(inkIn(BART.mainView) > 2000);

		BART.titleBar.menuButton.performClick();
		TestApp.settle(bart);
		assertTrue(bart.mDrawerLayout.isDrawerOpen(bart.mDrawerListLeft));
		// The exact items in their order, with header rows left out by drawerItems.
		assertEquals(Arrays.asList("Go to Reference", "Search", "Verse List", "Outline Navigation", "Daily Reading",
				"Go to Bookmark", "View", "Glossary", "Settings", "Download New Translations", "Bluetooth Transfer", "Help", "Tutorial",
				"Exit"), drawerItems(bart));
	}

	@Test
	public void withNoVersionInstalledLooksForVersionsToDownload() throws Exception {
		// A new device: its storage has the Android/data folder, but nothing of the app.
		TestApp.root().getParentFile().mkdirs();
		BART bart = TestApp.start().get();
		assertEquals(0, BART.versionName.length);
		assertTrue(BART.requestingUpdate);
		// GetUpdates fetching the whole list for UpdateListActivity shows its progress (only updates: none).
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertEquals("Connecting to host...", GetUpdates.title.getText().toString());
		// With no version installed, the drawer starts with these two items.
		assertEquals(Arrays.asList("Settings", "Download New Translations"), drawerItems(bart).subList(0, 2));
	}

	@Test
	public void aRefusedReadPermissionIsNotAskedForAgain() throws Exception {
		TestApp.install("TST");
		TestApp.options("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", NO_UPDATE_CHECK);
		// The preference is written before either launch, so both activities read it.
		RuntimeEnvironment.getApplication().getSharedPreferences("BART", Context.MODE_PRIVATE).edit()
				.putString("DisplayedTutorial", "Displayed").commit();
		BART first = Robolectric.buildActivity(BART.class).setup().get();
		// setup runs create, start and resume, during which the read-storage permission is asked
		// for.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
		// The denial is fed back with the same request code the activity handles.
		first.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		TestApp.idle();
		first.finish();

		BART second = Robolectric.buildActivity(BART.class).setup().get();
		// The second launch asks for no permission at all.
		assertNull(shadowOf(second).getLastRequestedPermission());
	}

	static String textOf(android.view.View v) {
		// Assumes v is a ViewGroup whose first child is a TextView.
		return ((android.widget.TextView) ((android.view.ViewGroup) v).getChildAt(0)).getText().toString();
	}

	/** Pixels of v that differ from the background. */
	static int inkIn(android.view.View v) {
		// createBitmap throws for a view of width or height 0, so v must already be laid out.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) != Theme.colorBackground) n++;
		return n;
	}

	/** The names the left drawer lists, as the drawer fills it a second after the start. */
	static List<String> drawerItems(BART bart) {
		// 1100 ms, just past the one second the drawer takes to fill.
		TestApp.idleFor(1100);
		ListAdapter a = bart.mDrawerListLeft.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof ObjectDrawerItem) names.add(((ObjectDrawerItem) a.getItem(i)).name);
		return names;
	}
}
