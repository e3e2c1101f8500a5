package lksd.BART;

import java.io.IOException;
import java.util.logging.Level;

/**
 * One record of the version's "<version>Verse" file, plus the layout state MainView keeps for it.
 * Records are 8 bytes (int firstWord, u8 book, chapter, verse, s8 range) or, with the new verse
 * format, 12 bytes (int firstWord, short book, chapter, verse, range). A verse ends where the next
 * record's words start; a sentinel record after the last verse makes record nbrVerses readable.
 */
public class Verse {
	short bk;		// 1-based index into version.book
	short ch;		// chapter (0 = book introduction); for book versions the chapter index
	short vs;		// verse (0 = chapter introduction)
	/**
	 * Combined verses a-b: the members a to b-1 hold the distance to the record with the words,
	 * which holds a-b (negative). 0 otherwise.
	 */
	short range;
	int firstWd;	// first word of the verse
	int lastWd;		// one past the last word; equal to firstWd when the verse has no words
	boolean firstInBook;
	boolean firstInChap;
	int mp3Posn = 0;	// start in the chapter's audio in ms, 0 = not set

	// layout state, set by MainView
	boolean calculatedWordPositions = false;
	boolean verseStartsInTable = false;
	short startX;
	short endX;
	short endNextIndent;
	short endJustification;

	/**
	 * Reads record vs straight from the verse file, without the cache. Read errors are logged and
	 * leave the fields as far as they got.
	 */
	public Verse(Version v, int vs) {
		try {
			v.verseFile.seek((long) (v.bNewVerseFormat ? 12 : 8) * vs);
			firstWd = v.verseFile.readInt();
			if (v.bNewVerseFormat) {
				bk = v.verseFile.readShort();
				ch = v.verseFile.readShort();
				this.vs = v.verseFile.readShort();
				range = v.verseFile.readShort();
			} else {
				bk = (short) v.verseFile.readUnsignedByte();
				ch = (short) v.verseFile.readUnsignedByte();
				this.vs = (short) v.verseFile.readUnsignedByte();
				range = v.verseFile.readByte();
			}
			// The sentinel record has no record after it and holds no words.
			lastWd = vs < v.nbrVerses ? v.verseFile.readInt() : firstWd;

			firstInBook = vs == v.chapToVerse[v.bookToChap[v.absVerseToBook(vs)]];
			firstInChap = vs == v.chapToVerse[v.absVerseToAbsChap(vs)];

			// The position file holds one int per canonical verse (book versions: per verse
			// index). Introductions and the sentinel have no slot, and phrase timing uses the
			// file differently.
			if (v.versePosnFile != null && vs < v.nbrVerses && !v.bPhraseTiming && (v.bBook || ch > 0 && this.vs > 0)) {
				long posn = Player.getAbsVerse(v, bk, ch, this.vs) * 4L;
				if (posn + 4 <= v.versePosnFile.length()) {
					v.versePosnFile.seek(posn);
					mp3Posn = v.versePosnFile.readInt();
				}
			}
		} catch (IOException e) {
			BART.debug("Verse", "IOException: reading verse " + vs + " of " + v.version + " " + e.getMessage(), Level.WARNING);
		}
	}

	/**
	 * Returns the cached record, reading it on first use. The same object is returned until the
	 * cache is flushed, so the layout state set on it is kept.
	 */
	public static Verse getVerseFromCache(Version v, int vs) {
		if (v.verseCache[vs] == null) {
			v.verseCacheMisses++;
			v.verseCache[vs] = new Verse(v, vs);
		} else
			v.verseCacheHits++;
		return v.verseCache[vs];
	}

	public static void flushVerseCache(Version v) {
		BART.debug("Flushing verse cache");
		// one slot per verse plus the sentinel
		v.verseCache = new Verse[v.nbrVerses + 1];
	}
}
