/*
 * Runs searches on the sample version's concordance through the search screen and checks the hits,
 * the toasts, the saved list and options, the range screen, and what tapping a hit does. Each hit
 * is a reference followed by the 0-based indexes of the matched words in that verse; "Gen
 * 1:1,0,1,2" for "in the beginning" shows that the first word is 0. search types and presses
 * Search, and hits waits for the search button to be enabled again before it reads the list's
 * adapter.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search on the sample version's concordance (built by the stubs' VersionBuilder). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * The hits for "beginning": word 2 of Gen 1:1 and Jhn 1:1, and word 5 of Jhn 1:2.
	 */
	static final List<String> BEGINNING = Arrays.asList("Gen 1:1,2", "Jhn 1:1,2", "Jhn 1:2,5");
	BART bart;

	/** Starts on the sample version TST (and what else the caller built) with these options. */
	void start(String... options) throws Exception {
		TestApp.install("TST");
		List<String> o = new ArrayList<>(Arrays.asList(options));
		// Added after the caller's options, so every test writes it whatever options it passes.
		o.add("LastUpdate=" + System.currentTimeMillis());
		TestApp.options(o.toArray(new String[0]));
		bart = TestApp.start().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	SearchView view() {
		return (SearchView) bart.currView;
	}

	/** Types the argument into the open search screen, presses Search and returns the hits list. */
	List<String> search(String arg) throws Exception {
		view().textView.setText(arg, false);
		view().searchBtn.performClick();
		return hits();
	}

	List<String> hits() throws Exception {
		// Polls at most 500 times with a 10 ms real sleep, about five seconds, while the button is
		// disabled; after that the list is read even if the search is still running.
		for (int i = 0; i < 500 && !view().searchBtn.isEnabled(); i++) {
			Thread.sleep(10);
			TestApp.idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<String> l = new ArrayList<>();
		for (int i = 0; i < view().listView.getAdapter().getCount(); i++)
			l.add((String) view().listView.getAdapter().getItem(i));
		return l;
	}

	@Test
	public void wordFoundInTwoBooksIsMarkedAndTappedTo() throws Exception {
		start("VersionNames=TST", "Version=TST", "CurrentVerse=Rut 1:2");
		TestApp.drawer(bart, "Search");
		assertEquals(BEGINNING, search("beginning"));
		assertEquals("3 entries found", ShadowToast.getTextOfLatestToast());
		String list = new String(Files.readAllBytes(new File(TestApp.root(), "BART.list").toPath()));
		// BART.list keeps the hits as a Search tag list of references without their word indexes,
		// and also keeps the searched words.
		assertTrue(list, list.contains("TagList Search=Gen 1:1,Jhn 1:1,Jhn 1:2\n"));
		assertTrue(list, list.contains("SearchWordList="));
		ListView lv = view().listView;
		shadowOf(lv).populateItems();
		// TestApp.drawn marks coloured text with @ and the colour's hex value, so this checks that
		// the first row draws "beginning" in the search-target colour.
		assertTrue(TestApp.drawn(lv.getChildAt(0)).contains("beginning@" + Integer.toHexString(Theme.colorSearchTarget)));

		shadowOf(lv).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, bart.currentView);
		assertEquals("Gen 1:1", TitleBar.titleRef.getText().toString());
		List<String> text = TestApp.drawn(BART.mainView);
		// After the tap, the hit word is coloured in the main text too, and a word that was not
		// searched for is not.
		assertTrue(text.contains("beginning@" + Integer.toHexString(Theme.colorSearchTarget)));
		assertFalse(text.contains("heaven@" + Integer.toHexString(Theme.colorSearchTarget)));

		// The 0 key goes back to Rut 1:2, where the search began.
		TestApp.key(bart, KeyEvent.KEYCODE_0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Rut 1:2", TitleBar.titleRef.getText().toString());
	}

	@Test
	public void backLeavesTheSearchWhereItStarted() throws Exception {
		start("VersionNames=TST", "Version=TST", "CurrentVerse=Rut 1:2");
		TestApp.key(bart, KeyEvent.KEYCODE_F);
		search("beginning");
		TestApp.key(bart, KeyEvent.KEYCODE_BACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, bart.currentView);
		assertEquals("Rut 1:2", TitleBar.titleRef.getText().toString());
		String opt = new String(Files.readAllBytes(new File(TestApp.root(), "BART.opt").toPath()));
		assertTrue(opt.contains("SearchArg=beginning\n"));
	}

	@Test
	public void phraseMatchesOnlyWhereTheWordsFollowEachOther() throws Exception {
		start("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
		TestApp.key(bart, KeyEvent.KEYCODE_F);
		// The two words must be adjacent and in order, which only Gen 1:1 has at words 2 and 3.
		assertEquals(Arrays.asList("Gen 1:1,2,3"), search("beginning god"));
		assertEquals(Arrays.asList("Gen 1:1,0,1,2", "Jhn 1:1,0,1,2", "Jhn 1:2,3,4,5"), search("in the beginning"));
	}

	@Test
	public void prefixAndWildWordsMatch() throws Exception {
		start("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
		TestApp.key(bart, KeyEvent.KEYCODE_F);
		// A trailing asterisk matches as a prefix, so "begin*" finds the same hits as "beginning".
		assertEquals(BEGINNING, search("begin*"));
		// a wild word with a single completion
		assertEquals(Arrays.asList("Gen 1:1,0,1,2", "Jhn 1:1,0,1,2", "Jhn 1:2,3,4,5"), search("in the beginni*"));
		// a wild card first, then a word
		assertEquals(Arrays.asList("Gen 1:1,1,2", "Jhn 1:1,1,2", "Jhn 1:2,4,5"), search("* beginning"));
	}

	@Test
	public void rangeExcludesTheOtherBooks() throws Exception {
		start("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
		TestApp.key(bart, KeyEvent.KEYCODE_F);
		search("beginning");
		view().rangeBtn.performClick();
		TestApp.idle();
		// Range opens screen 9, which lists All, OT, NT and only the books TST has; picking one
		// returns to the search screen (4) and repeats the search.
		assertEquals(9, bart.currentView);
		for (String r : new String[] {"All", "OT", "NT", "Gen", "Rut", "Jhn"})
			assertNotNull(r, TestApp.find(bart.getWindow().getDecorView(), r));
		assertNull(TestApp.find(bart.getWindow().getDecorView(), "Exo"));
		TestApp.click(bart, "OT");
		assertEquals(4, bart.currentView);
		assertEquals("OT", view().rangeBtn.getText().toString());
		assertEquals(Arrays.asList("Gen 1:1,2"), hits());

		view().rangeBtn.performClick();
		TestApp.click(bart, "Jhn");
		assertEquals(Arrays.asList("Jhn 1:1,2", "Jhn 1:2,5"), hits());
		view().rangeBtn.performClick();
		// Back from the range screen keeps the range picked before, Jhn.
		TestApp.key(bart, KeyEvent.KEYCODE_BACK);
		assertEquals(4, bart.currentView);
		assertEquals("Jhn", view().rangeBtn.getText().toString());
	}

	@Test
	public void refusedSearchesShowTheirMessage() throws Exception {
		start("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
		TestApp.key(bart, KeyEvent.KEYCODE_F);
		// A lone wild card is refused with a toast and leaves the list empty; a word that is not
		// in the concordance gives the toast "Not found".
		assertEquals(Arrays.asList(), search("*"));
		assertTrue(ShadowToast.showedToast("Cannot search for just wild-card character"));
		assertEquals(Arrays.asList(), search("zebra"));
		assertEquals("Not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ignoringDiacriticsFindsBothSpellings() throws Exception {
		File src = new File(TestApp.root(), "TSD.txt");
		src.getParentFile().mkdirs();
		// A version built just for this test has one verse with an accented spelling and one with
		// a plain spelling.
		Files.write(src.toPath(), ("Code=TSD\nDate=2024/1/15 10:00\nContentType=Bible\n\n"
				+ "Gen 1:1 The café is open.\nGen 1:2 A cafe and a cafeteria.\n").getBytes("UTF-8"));
		stubs.VersionBuilder.build(src, TestApp.root());
		start("SearchIgnoreDiacritics=true", "VersionNames=TSD", "Version=TSD", "CurrentVerse=Gen 1:1");
		TestApp.key(bart, KeyEvent.KEYCODE_F);
		// With diacritics ignored, "cafe" matches word 1 of both verses; cafeteria, word 4 of Gen
		// 1:2, is not in the hits.
		assertEquals(Arrays.asList("Gen 1:1,1", "Gen 1:2,1"), search("cafe "));
	}
}
