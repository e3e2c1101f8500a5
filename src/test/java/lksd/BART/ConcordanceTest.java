/*
 * Tests the drawer's Search item when TST's concordance files have been deleted. For a current
 * version, the app offers to download the concordance from the stub publisher server and then
 * opens the search view, where "beginning" gives three results. For a version marked older than
 * the server's, it refuses with an out-of-date message and downloads nothing.
 */
package lksd.BART;

import static lksd.BART.UpdatesTest.*;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PublisherServer;

/** Search on a version without its concordance offers to download it. */
@RunWith(RobolectricTestRunner.class)
public class ConcordanceTest {

	@Before
	public void installWithoutConcordance() throws Exception {
		PublisherServer.start();
		TestApp.install("TST");
		// Both concordance files are removed, so search has to offer the download.
		new File(TestApp.root(), "TSTConc").delete();
		new File(TestApp.root(), "TSTConcOfst").delete();
		TestApp.options("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
	}

	@Test
	public void searchDownloadsTheConcordanceThenSearches() throws Exception {
		BART bart = start();
		clickMainDrawer(bart, "Search");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to download the search concordance for TST?", shadowOf(offer).getMessage());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The download runs while the test polls, and the search view becomes current only once it
		// is done.
		waitFor(() -> bart.currView instanceof SearchView);
		assertTrue(new File(TestApp.root(), "TSTConc").isFile());
		SearchView search = (SearchView) bart.currView;
		search.textView.setText("beginning");
		search.searchBtn.performClick();
		// The search fills the "Search" tag list off the main thread, so the test waits for all
		// three hits.
		waitFor(() -> BART.tagList.get("Search") != null && BART.tagList.get("Search").size() == 3);
	}

	@Test
	public void aVersionOlderThanTheServersGetsNoConcordance() throws Exception {
		// After age, the app treats TST as older than the server's copy.
		age("TST");
		BART bart = start();
		clickMainDrawer(bart, "Search");
		assertEquals("Version is out of date, please first download version update",
				yesThenAlert(ShadowAlertDialog.getLatestAlertDialog()));
		// No concordance file is written for an out-of-date version.
		assertFalse(new File(TestApp.root(), "TSTConc").exists());
	}

	static void clickMainDrawer(BART bart, String name) {
		// Matches the drawer name exactly and clicks the first such item. No match fails the test.
		for (int p = 0; p < bart.mDrawerListLeft.getAdapter().getCount(); p++) {
			Object item = bart.mDrawerListLeft.getAdapter().getItem(p);
			if (item instanceof ObjectDrawerItem && ((ObjectDrawerItem) item).name.equals(name)) {
				bart.mDrawerListLeft.performItemClick(null, p, 0);
				return;
			}
		}
		fail("no drawer item " + name);
	}
}
