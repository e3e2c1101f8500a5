/*
 * Opens the sample versions in the app's root and checks how their verse and word records read
 * back. The checks cover verse counts, book and chapter flags, word text, headings, footnotes,
 * glosses and combined verses. They also map references to verse indexes and back. The @Before
 * method starts the app on TST, and every test shares its main-view Version through the tst field.
 * The other versions are opened separately through open.
 */
package lksd.BART;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sample versions built into the app's root, opened and read back as the app does. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	Version tst;

	@Before
	public void start() throws Exception {
		TestApp.install("TSB", "TSK");
		TestApp.startWith("VersionNames=TST,TSB,TSK", "Version=TST", "CurrentVerse=Gen 1:1");
		tst = BART.mainView.version;
	}

	// A version opened beside the main view, as a verse-list row opens one.
	static Version open(String code) {
		// A fresh MainView on the running activity gives the Version a view to belong to;
		// setVersion must return true or the test fails there.
		Version v = new Version(new MainView(BART.BARTActivity));
		v.version = code;
		assertTrue(v.setVersion());
		return v;
	}

	static String words(Version v, int vs) {
		Verse verse = v.getVerseFromCache(vs);
		StringBuilder s = new StringBuilder();
		// Words run from firstWd up to but not including lastWd, joined by single spaces.
		for (int wd = verse.firstWd; wd < verse.lastWd; wd++)
			s.append(wd > verse.firstWd ? " " : "").append(v.getWordFromCache(wd, vs).word);
		return s.toString();
	}

	@Test
	public void readsBackVersesWordsAndHeadings() {
		assertEquals(25, tst.nbrVerses);
		// Index 13 holds Rut 1:2; the book number is 1-based, hence bk - 1 into the name array.
		Verse rut12 = tst.getVerseFromCache(13);
		assertEquals("Rut 1:2", tst.book[rut12.bk - 1] + " " + rut12.ch + ":" + rut12.vs);
		assertTrue(tst.getVerseFromCache(12).firstInBook);
		assertTrue(tst.getVerseFromCache(8).firstInChap);
		assertEquals("In the beginning God created the heaven and the earth.", words(tst, 0));
		assertEquals("The same was in the beginning with God.", words(tst, 21));
		assertEquals("The", tst.getWordFromCache(0, 0).hdrWords[0].word);
		assertEquals(1, tst.getWordFromCache(2, 0).nbrFootnotes);	// the cross-reference on "beginning"
		assertEquals(4200, tst.getVerseFromCache(1).mp3Posn);
		// the record after the last verse is readable and ends it
		assertEquals(tst.getVerseFromCache(24).lastWd, tst.getVerseFromCache(tst.nbrVerses).firstWd);

		// old 8-byte verse records, with glosses
		Version tsb = open("TSB");
		assertEquals("At the very beginning God made the sky and the land.", words(tsb, 0));
		assertEquals("created", tsb.getWordFromCache(5, 0).gloss);
		assertEquals("Rut 2:2", tsb.getRefFromVerse(tsb.getVerseFromRef("Rut 2:2")));
	}

	@Test
	public void referencesAndVerseIndexesRoundTrip() {
		// Every verse index of TST and TSK must map to a reference that maps back to the same
		// index, whether or not ",1,2" is appended to that reference.
		for (Version v : new Version[] {tst, open("TSK")})
			for (int vs = 0; vs < v.nbrVerses; vs++) {
				String ref = v.getRefFromVerse(vs);
				assertEquals(ref, vs, v.getVerseFromRef(ref));
				assertEquals(ref, vs, v.getVerseFromRef(ref + ",1,2"));
			}
		// TSK's references carry the version code where a Bible version has a book name.
		assertEquals("TSK 2:1", open("TSK").getRefFromVerse(3));
	}

	@Test
	public void combinedVersesKeepTheirWordsInTheLastRecord() {
		Verse gen22 = tst.getVerseFromCache(9), gen23 = tst.getVerseFromCache(10);
		// Gen 2:2 and 2:3 are combined. The first record has range 1 and no words of its own. The
		// second has range -1, holds the text and reads as "Gen 2:2-3".
		assertEquals(1, gen22.range);
		assertEquals(gen22.firstWd, gen22.lastWd);
		assertEquals(-1, gen23.range);
		assertTrue(words(tst, 10).startsWith("And on the seventh day"));
		assertEquals("Gen 2:2-3", tst.getRefFromVerse(10));
		assertEquals(10, tst.getVerseFromRef("Gen 2:2-3"));
		// Looked up by book, chapter and verse, Gen 2:2 still finds the first record, index 9.
		assertEquals(9, tst.getVerseFromRef("Gen", 2, 2));
	}

	@Test
	public void referencesTheVersionLacksAreNegative() {
		// Any reference the version lacks, whether its book, chapter or verse is missing, gives
		// -1.
		assertEquals(-1, tst.getVerseFromRef("Exo 1:1"));
		assertEquals(-1, tst.getVerseFromRef("Gen 3:1"));
		assertEquals(-1, tst.getVerseFromRef("Gen 1:9"));
		assertEquals(-1, tst.getVerseFromRef("Jhn 2:1"));
		assertEquals(-1, tst.getVerseFromRef("Xyz", 1, 1));
		assertEquals(-1, BARTData.getAbsBookNameInx("Xyz"));
		// Book abbreviations are matched by case, so "GEN" is not found.
		assertEquals(-1, BARTData.getAbsBookNameInx("GEN"));
		assertFalse(BARTData.isBibleBookAbbreviation("TST"));
		// A name that is not a Bible book abbreviation is given back unchanged.
		assertEquals("TST", BARTData.getLongBookName("TST"));
		assertEquals("Revelation", BARTData.getLongBookName("Rev"));
		assertEquals("Rev 22:21", BARTData.absVerseToRef(BARTData.refToAbsVerse("Rev 22:21")));
		assertEquals(31102, BARTData.absChapToVerse[BARTData.absBookToChap[66]]);
	}
}
