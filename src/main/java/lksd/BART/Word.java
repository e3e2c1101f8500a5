/*
 * Loads one word of a text version from the version's random-access data files and holds what is
 * needed to draw it: the word text or glyph run, pixel widths, interlinear gloss fields, highlight
 * and spacing bytes, and the heading or footnote words attached to it. LoadNewWord does all the
 * reading and first resets each display field, so one Word object can be refilled with a different
 * word; the constructors and getWordFromCache both go through it. getWordFromCache keeps a
 * direct-mapped cache in arrays owned by Version, and flushWordCache invalidates it. The static
 * helpers map a word index to its stripped base form and rebuild punctuation around glyph-drawn
 * words.
 */
package lksd.BART;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class Word
{
	int wordInx; // index of the word's entry in the word data files
	int verse; // verse number this word is part of

	// o_WordData data fields
	String word;
	/**
	 * Raw format byte read from the word pointer record after the gloss index; it is stored as
	 * read and not interpreted here.
	 */
	short format;
	/**
	 * Gloss record number; values from -1 to -34 mean no gloss lookup, and lower values are
	 * widened to unsigned 16-bit before use.
	 */
	int glossInx;
	byte advance = 0; // spacing adjustment from the word spacing file

	// miscellaneous display fields
	short fullWidth;
	byte highlight = 0;
	/**
	 * Counts heading groups whose title type is 16 or 17; in the newer heading format only the
	 * first word of such a group adds to it.
	 */
	byte nbrFootnotes = 0;
	/**
	 * Nonzero only for non-Hebrew words whose index is 65532 to 65535; such words have no text to
	 * read and zero width.
	 */
	char directionMark = 0;
	boolean bold = false;
	boolean italics = false;
	boolean underline = false;
	boolean smallcaps = false;
	int textColor = Color.BLACK;
	int textBGColor = 0;
	char paintInx = 0;
	Bitmap bitMap = null;

	// fields for glyph data when using glyph fonts
	short[] wordGlyph; // glyph ids
	short[] wordGlyphX; // x offsets of the glyphs
	short[] wordGlyphY; // y offsets of the glyphs

	// interlinear fields
	String gloss;
	short glossWidth;
	String translit;
	short translitWidth;
	String strongs;
	short strongsWidth;
	String parse;
	short parseWidth;
	String wordRoot;
	short wordRootWidth;

	/**
	 * Heading or footnote words attached to this word; null when the pointer record has no heading
	 * entry, titles were not requested, or the heading data fails a check.
	 */
	HeadingWord hdrWords[];
	short x;
	int y;
	short wordWidth; // in pixels
	short phraseHead = 0;
	/**
	 * Values that directionMark can hold; word indexes 65534 and 65533 turn into RTLM and LTRM by
	 * negation in LoadNewWord.
	 */
	public static char DUMMY_WORD = 0x04;
	public static char RTLM = 0x02;
	public static char LTRM = 0x03;
    /**
     * Glyph id to punctuation table, rebuilt by each getFullWord call for a matching font and left
     * in place afterwards; it is shared by all words.
     */
    public static Map<Integer, String> punct;

	/**
	 * Loads the word together with its headings, the same as passing true for bTitles.
	 */
	public Word(Version version, int wordNbr, int v)
	{
		LoadNewWord(version, wordNbr, v,true);
	}
	public Word(Version version, int wordNbr, int v, boolean bTitles)
	{
		LoadNewWord(version, wordNbr, v,bTitles);
	}
	/**
	 * Reads record wordNbr of the pointer file field by field from a single seek, and in between
	 * follows its indexes into the gloss, word, spacing and highlight files; the heading entry is
	 * the last part of the record, so this order must be kept. Any exception is reported through
	 * BART and the method returns, leaving whatever fields were already set, so callers get a
	 * partly loaded word rather than an exception.
	 */
	public void LoadNewWord(Version version, int wordNbr, int v,boolean bTitles)
	{
		// don't forget to reset any dynamic fields used
		boolean bGetTitles = bTitles;
		// Hebrew records use 3-byte indexes instead of 2-byte ones, skip direction marker handling
		// and skip the gloss index match check.
		boolean isHeb = "HEB".equals(version.version);
		// o_Verse display fields
		x = 0;
		verse = v;

		// miscellaneous display fields
		highlight = 0;
		nbrFootnotes = 0;
		directionMark = 0;
		advance = 0;
		bold = false;
		italics = false;
		underline = false;
		smallcaps = false;
		textColor = Color.BLACK;
		textBGColor = 0;
		paintInx = 0;
		hdrWords = null;

		// Record size example: a non-Hebrew version with glosses uses 2 + 2 + 4 = 8 bytes, so word
		// 10 starts at byte 80; Hebrew with glosses uses 3 + 3 + 4 = 10 bytes per record.
		try
		{
			// each entry: word index, optional gloss index, format byte, 3-byte heading entry
			version.wordPtrFile.seek(((isHeb?3:2)+(version.bHasGloss?(isHeb?3:2):0)+4)*wordNbr);
			// Hebrew indexes are a 24-bit value, one high byte then an unsigned short: bytes 01 00
			// 05 give 65536 + 5 = 65541.
			if (isHeb)
				wordInx = (int) ((version.wordPtrFile.readUnsignedByte() << 16) + version.wordPtrFile.readUnsignedShort());
			else
				wordInx = (int) version.wordPtrFile.readUnsignedShort();
			// Interlinear fields are cleared here so a reused Word never keeps the previous word's
			// gloss when the new one has none or skips the lookup.
			gloss = "";
			fullWidth=0;
			glossWidth=0;
			translit = "";
			strongs = "";
			parse = "";
			wordRoot = "";
			translitWidth=0;
			strongsWidth=0;
			parseWidth=0;
			wordRootWidth=0;
			if (version.bHasGloss)
			{
				if (isHeb)
					glossInx = (int) ((version.wordPtrFile.readUnsignedByte() << 16) + version.wordPtrFile.readUnsignedShort());
				else
					glossInx = version.wordPtrFile.readShort();
				// readShort is signed, so -100 becomes 65436 after masking; -1 to -34 fail this
				// test and leave every gloss field empty.
				if (glossInx >=0 ||  glossInx <=-35) {	// values of -35 and below are unsigned 16-bit indexes
					if (glossInx <0) glossInx=glossInx&0xFFFF;
					// Each gloss offset record is 6 bytes: a 4-byte offset into the gloss file and
					// a 2-byte copy of the index, compared with glossInx for non-Hebrew versions.
					version.glosOfstFile.seek(6L*glossInx);
					long glosOffset = version.glosOfstFile.readInt();
					int tInx=version.glosOfstFile.readShort(); if (tInx <0) tInx=tInx&0xFFFF;
					if (!isHeb && tInx!=glossInx) BART.msg("Gloss indexes don't match");
					version.glosFile.seek(glosOffset);
					gloss = version.glosFile.readUTF();
					// Widths are measured with the paint of each interlinear line, 2 for the gloss
					// and 9 to 12 for the others, and stored once per load.
					glossWidth = (short) (version.mainView.textStyle.getPaint(2).measureText(gloss));
					// Translit; Strongs, Parse, Root
					if ("GNT".equals(version.version) || isHeb) {
						translit = version.glosFile.readUTF();
						translitWidth = (short) (version.mainView.textStyle.getPaint(9).measureText(translit));
						strongs = version.glosFile.readUTF();
						strongsWidth = (short) (version.mainView.textStyle.getPaint(10).measureText(strongs));
						parse = version.glosFile.readUTF();
						parseWidth = (short) (version.mainView.textStyle.getPaint(11).measureText(parse));
						wordRoot = version.glosFile.readUTF();
						wordRootWidth = (short) (version.mainView.textStyle.getPaint(12).measureText(wordRoot));
					}
				}
			}
			// The format byte follows the gloss index, or the word index when there are no
			// glosses, so it must be read after the gloss block and before the 3-byte heading
			// entry below.
			format = version.wordPtrFile.readByte();
			if (!isHeb) // don't use direction marker semantics with hebrew
			{
				// Negating into a char wraps around 65536: 65534 gives 2 (RTLM), 65533 gives 3
				// (LTRM), and 65535 gives 1, which is shown as "?????".
				if (wordInx >= 65533) {  // 65533 to 65535
					directionMark = (char) -wordInx;
				} else if (wordInx == 65532) { // dummy word
					directionMark = DUMMY_WORD; // char 4
				}
			}
			if (directionMark != 0) {
				if (directionMark == RTLM) {
					word = "RTLM";
				} // 0x02
				else if (directionMark == LTRM) {
					word = "LTRM";
				} // 0x03
				else if (directionMark == DUMMY_WORD) {
					word = ""; // char 4
				} else {
					word = "?????";
				}
				// Marker words take no horizontal space and never touch the word offset or word
				// files.
				wordWidth = 0;
			}
			else
			{
				// Word offsets are 4-byte entries indexed by wordInx that point into the word
				// file.
				version.wordOfstFile.seek(4L * (long)wordInx);
				long wordOffset = version.wordOfstFile.readInt();
				version.wordFile.seek(wordOffset);
				if (version.bDisplayGlyphs)
				{
					// Glyph records hold a width in points, a glyph count, then a glyph id and x
					// and y offsets per glyph, all as shorts.
					wordWidth = (short)(version.wordFile.readUnsignedShort());
					// Example: width 144 at scale factor 1 and font size 18 gives 144 * 18 / 72 =
					// 36 pixels.
					wordWidth = (short)(wordWidth*(version.mainView.mScaleFactor * version.mainView.textStyle.getFontSize(0)/72f));	// convert points to pixels
					short numGlyphs = version.wordFile.readShort();
					wordGlyph = new short[numGlyphs];
					wordGlyphX = new short[numGlyphs];
					wordGlyphY = new short[numGlyphs];
					for (int i = 0; i < numGlyphs; i++)
					{
						wordGlyph[i] = version.wordFile.readShort();
						wordGlyphX[i] = version.wordFile.readShort();
						wordGlyphY[i] = version.wordFile.readShort();
					}
					// The glyph record carries no text, so the plain word is taken from the
					// stripped word list instead.
					word = Word.getStrippedWordExceptHEB(version, wordInx);
				}
				else
				{
					word = version.wordFile.readUTF();
					wordWidth = (short) (version.mainView.textStyle.getPaint(0).measureText(word));
				}
			}
			try	// use try block just in case we're talking to a database w/o these fields
			{
				// Spacing and highlight files hold one byte per word at offset wordNbr; the length
				// check stops a short file from being read past its end, and a missing file leaves
				// the reset value 0.
				if (version.wordSpacingFile != null && wordNbr < version.wordSpacingFile.length())
				{
					version.wordSpacingFile.seek(wordNbr);
					advance = version.wordSpacingFile.readByte();
				}
			}
			catch (IOException e) {BART.debug(BART.class.getName() + " getVerseWordPosns", "Error: failed to read from word spacing file", Level.SEVERE);}
			try	// use try block just in case we're talking to a database w/o these fields
			{
				if (version.highlightFile != null && wordNbr < version.highlightFile.length())
				{
					version.highlightFile.seek(wordNbr);
					highlight = version.highlightFile.readByte();
				}
			}
			catch (IOException e){BART.debug(BART.class.getName() + " getHighlight", "IOException: " + e, Level.WARNING);}
			int hdrEntry;
			int hdrInxLen = 0;
			int startEntry;
			int titleType;
			int keyBits=0;
			// Last 3 bytes of the pointer record point into the heading file; 0xFFFFFF marks a
			// word with no headings.
			hdrEntry = (int) ((version.wordPtrFile.readUnsignedByte() << 16) + version.wordPtrFile.readUnsignedShort()) ;
			// Returning here skips only heading data; the word itself is already fully loaded.
			if (hdrEntry == 0x00ffffff || !bGetTitles || hdrEntry >= version.hdrFile.length())
			{
				hdrWords = null;
				return;
			}
			// Older format: a count, the title type, then heading word indexes in which 0xFFFF
			// comes before a new title type; versions with glosses other than GNT and Hebrew use
			// 4-byte entries, a 4-byte count and a 2-byte info value with each index.
			if (version.bNewHeadingFormat==false) {
				version.hdrFile.seek(hdrEntry * ((version.bHasGloss&&"GNT".equals(version.version)==false&&!isHeb) ?4:2));
				hdrInxLen = (version.bHasGloss&&"GNT".equals(version.version)==false&&!isHeb) ?version.hdrFile.readInt():version.hdrFile.readShort();
				// Counts over 1000 are treated as bad data; the word is kept and hdrWords stays
				// null.
				if (hdrInxLen > 1000)
				{BART.debug("Word.LoadNewWord","Word " + wordNbr + " " + word + " hdrInxLen = " + hdrInxLen + " - setting to zero",Level.SEVERE);return;}
				int[] hdrInxs = new int[hdrInxLen];
				hdrInxs[0] = version.hdrFile.readShort();
				short[] bitInfos = null;
				if (version.bHasGloss&&"GNT".equals(version.version)==false&&!isHeb) {
					bitInfos = new short[hdrInxLen];
					bitInfos[0] = (short) version.hdrFile.readUnsignedShort();
				}
				// The count includes the first title type and each marker with its type; example:
				// count 6 with entries type, a, b, 0xFFFF, type2, c gives 6 - 1 - 2 = 3 heading
				// words a, b and c.
				int hdrLen = hdrInxLen-1;
				for (int i = 1; i < hdrInxLen; i++) {
					hdrInxs[i] = version.hdrFile.readUnsignedShort();
					if (version.bHasGloss && "GNT".equals(version.version)==false&&!isHeb) {
						bitInfos[i] = (short) version.hdrFile.readUnsignedShort();
					}
					if (hdrInxs[i] == 0xFFFF) hdrLen -= 2; // the 0xFFFF marker and the following title type are not heading words
				}
				hdrWords = new HeadingWord[hdrLen];
				// A first title type of 41 or more discards all headings for the word, while a bad
				// type after a marker is replaced by 16 below.
				if ((titleType = hdrInxs[0]) >=41) {
					BART.debug("Word " + wordNbr + " " + word + " encountered invalid titleType " +titleType);
					hdrWords=null;
				}
				if (hdrWords != null)
				{
					if (titleType == 16 || titleType == 17) nbrFootnotes++;
					boolean bFirstHdr = true;
					int nbrHdrWords = 0;
					for (int i = 1; i < hdrInxLen; i++)
					{
						// A marker consumes the next entry as the new title type and makes the
						// following heading word the first of its group.
						if (hdrInxs[i] == 0xFFFF)
						{
							i++;
							if ((titleType = hdrInxs[i]) >=41) {
								BART.alert("Word.LoadNewWord", "Word " + wordNbr + " " + word + " encountered invalid titleType " +titleType);
								BART.debug("Word " + wordNbr + " " + word + " encountered invalid titleType " +titleType);
								titleType=16;
							}
							bFirstHdr = true;
							if (titleType == 16 || titleType == 17)	nbrFootnotes++;
						}
						else
						{
							hdrWords[nbrHdrWords++] = new HeadingWord(version, hdrInxs[i],(bitInfos!=null?bitInfos[i]:0), (short) titleType, bFirstHdr, 0);
							bFirstHdr = false;
						}
					}
					// An empty slot means the computed length did not match the entries read, so
					// the whole array is dropped.
					for (int i = 0; i < hdrWords.length; i++)
						if (hdrWords[i] == null)
						{
							BART.alert("Word.LoadNewWord","Word " + wordNbr + " " + word + " hdrLen = " + hdrLen + " hdrInxLen = " + hdrInxLen + " - null hdrWord encountered at " + i);
							BART.debug("Word " + wordNbr + " " + word + " hdrLen = " + hdrLen + " hdrInxLen = " + hdrInxLen + " - null hdrWord encountered at " + i);
							hdrWords = null;
							break;
						}
					if (nbrFootnotes > 0 && hdrWords==null)
						BART.msg("Error: word has footnote but no hdrWords");
				}
			}else{
				// format: entry count, title type, then flags (bit 0 set when each heading word has an explanatory byte)
				version.hdrFile.seek(hdrEntry *(version.bHasGloss ?4:2));
				// Newer format: entries are 4 bytes apart when the version has glosses, else 2;
				// the count is the number of HeadingWord slots to fill, including the markers kept
				// for types 16 and 17.
				hdrInxLen = version.hdrFile.readShort();
				if (hdrInxLen > 1000)
				{BART.debug("Word.LoadNewWord","Word " + wordNbr + " " + word + " hdrInxLen = " + hdrInxLen + " - setting to zero",Level.SEVERE);return;}
				hdrWords = new HeadingWord[hdrInxLen];
				titleType=version.hdrFile.readShort();
				int hdrFlags=version.hdrFile.readShort();
				// When flag bit 0 is set, each heading word is followed by one extra byte that is
				// passed to HeadingWord as plainChar.
				boolean bHasExplan=(hdrFlags&0x0001)==1;

				int hdrCnt=0;
				boolean bFirstHdr=true;
				while (hdrCnt<hdrInxLen) {
					// Indexes are 3 bytes for Hebrew and 2 otherwise, so a Hebrew entry is only a
					// marker when its high byte is zero.
					hdrEntry=(isHeb?version.hdrFile.readUnsignedByte() << 16:0)+version.hdrFile.readUnsignedShort();
					for (;;) {
						// The for(;;) lets a marker read the next type and first index, then loop
						// back to test that index, since it may itself be another marker.
						if (hdrEntry==65535) {// start of a new title type
							boolean bRunOff=false;
							// For types 16 and 17 the marker itself is stored as a heading word
							// before the group changes.
							if(titleType==16||titleType==17){
								hdrWords[hdrCnt] = new HeadingWord(version, hdrEntry, 0, (short) titleType, bFirstHdr, 0);
								if (hdrWords[hdrCnt] == null)
									BART.alert("Word.LoadNewWord", "Word " + wordNbr + " " + word + " has null heading word " + hdrCnt);
								hdrCnt++;
								// When the stored marker leaves at most one slot, the next type is
								// not read and the marker entry falls through to be stored again
								// as an ordinary heading word.
								if (hdrCnt >= hdrInxLen - 1) {
									BART.alert("Word.LoadNewWord", "Word " + wordNbr + " " + word + " run off end of heading words");
									bRunOff=true;
								}
							}
							if (!bRunOff) {
								titleType=version.hdrFile.readShort();
								startEntry=(isHeb?version.hdrFile.readUnsignedByte()<<16:0)+version.hdrFile.readUnsignedShort();
								hdrEntry=startEntry;
								bFirstHdr=true;
								continue;
							}
						}
						if ((titleType) >=41) {
							BART.alert("Word.LoadNewWord", "Word " + wordNbr + " " + word + " encountered invalid titleType " +titleType);
							BART.debug("Word " + wordNbr + " " + word + " encountered invalid titleType " +titleType);
						}
						// Each heading word has a 2-byte key value when the version has glosses,
						// then the optional explanatory byte, read in that order.
						keyBits=0;
						if (version.bHasGloss)
						{
								keyBits=version.hdrFile.readShort();
						}
						// plain character
						char plainChar=(char)0;
						if (bHasExplan) {
							plainChar=(char)version.hdrFile.readByte();
						}
						// end of attribute reading
						if((titleType==16||titleType==17)&&bFirstHdr)
							nbrFootnotes++;
						// Each stored word moves hdrCnt forward by one, and the break returns to
						// the while loop to read the next index.
						hdrWords[hdrCnt]=new HeadingWord(version,hdrEntry, keyBits,(short)titleType,bFirstHdr,plainChar);
						if (hdrWords[hdrCnt]==null) BART.alert("Word.LoadNewWord","Word " + wordNbr + " " + word + " has null heading word " + hdrCnt);
						hdrCnt++;
						bFirstHdr=false;
						break;
					}//end of for(;;)
				}//end of while(hdrCnt<hdrInxLen)
			}// newHeadingFormat
		}
		catch (IOException ioe)
		{
			// Both handlers report and return; fields already set stay as read, and hdrWords may
			// be a partly filled array.
			BART.msg(Strings.getString("serious_error", "4") + " in version " + version.version);
			BART.debug("Word LoadNewWord","***** IOException: in Word(" + wordNbr + ") " + ioe.getMessage(), Level.WARNING);
			ioe.printStackTrace(BART.debugStream);
		}
		catch (Throwable e)
		{
			BART.msg(Strings.getString("serious_error", "4") + " in version " + version.version);
			BART.debug("Word LoadNewWord","***** Exception: in Word(" + wordNbr + ") " + e, Level.WARNING);
			e.printStackTrace(BART.debugStream);
		}
	}

	/**
	 * Return the stripped form of a word. For Hebrew, trailing sof pasuq, maqaf, paseq and spaces are removed.
	 */
	public static String getStrippedWord(Version version, long wordInx)
	{
		if ("HEB".equals(version.version))
		{
			return getStrippedWordExceptHEB(version, wordInx).replaceAll("[\u05C3\u05BE\u05C0 ]*$", "");
		}
		return getStrippedWordExceptHEB(version, wordInx);
	}
	/**
	 * Looks up the stripped form through three files: WordToBase maps the word index to a list
	 * index, WordListOfst gives a 4-byte offset for that index, and WordList holds the UTF text at
	 * that offset. The list files are opened on first use and kept on the version. Returns an
	 * empty string when a file cannot be opened or a read fails.
	 */
	public static String getStrippedWordExceptHEB(Version version, long wordInx)
	{
		String sWord = "";
		try
		{
			if (version.wordListFile == null)
			{
				version.wordListFile = BART.openRandom(version.versionRoot, version.version + "WordList", "r");
				// The offset file is opened only here, in the same call that opens the list file.
				if (version.wordListOfstFile == null)
					version.wordListOfstFile = BART.openRandom(version.versionRoot, version.version + "WordListOfst", "r");
			}
			if (version.wordListFile == null)
			{
				BART.msg("Error in getting word for version " + version.version + ". Not able to open file \"" + version.version + "WordList\"");
				BART.debug("Word getStrippedWordExceptHEB", "Error in getStrippedWordExceptHEB for version " + version.version + ". Not able to open file \"" + version.version + "WordList\"", Level.WARNING);
			}
			else if (version.wordListOfstFile == null)
			{
				BART.msg("Error getting word for version " + version.version + ". Not able to open file \"" + version.version + "WordListOfst\"");
				BART.debug("Word getStrippedWordExceptHEB", "Error in getStrippedWordExceptHEB for version " +version.version + ". Not able to open file \""+version.version+"WordListOfst\"", Level.WARNING);
			}
			else
			{
				int list_wordInx = getStrippedWordInx(version, wordInx);
				version.wordListOfstFile.seek(4L*list_wordInx);
				long wordOffset = version.wordListOfstFile.readInt();
				version.wordListFile.seek(wordOffset);
				sWord = version.wordListFile.readUTF();
			}
		}
		catch (IOException e)
		{
			BART.msg(Strings.getString("serious_error", "4") + " in version " + version.version);
			BART.debug("Word getStrippedWordExceptHEB", "Error: IOException trying to read stripped word " + wordInx + " " + e.getMessage(), Level.WARNING);
		}
		return sWord;
	}
	/**
	 * Entries are 4-byte ints for Hebrew and unsigned 2-byte values otherwise: word 100 reads
	 * bytes 400 to 403 for Hebrew and 200 to 201 for others. Returns 0, the first list entry, when
	 * the file cannot be opened or read; a failed open is tried again on the next call.
	 */
	public static int getStrippedWordInx(Version version, long wordInx)
	{
		try
		{
			if (version.wordToBaseFile == null)
			{
				version.wordToBaseFile = BART.openRandom(version.versionRoot, version.version + "WordToBase", "r");
				if (version.wordToBaseFile == null)
				{
					return 0;
				}
			}
			version.wordToBaseFile.seek(("HEB".equals(version.version)?4:2)*wordInx);
			return ("HEB".equals(version.version))?version.wordToBaseFile.readInt():version.wordToBaseFile.readUnsignedShort();
		}
		catch (IOException e)
		{
			BART.msg(Strings.getString("serious_error", "4") + " in version " + version.version);
			BART.debug("Error: IOException trying to read stripped word " + wordInx + " " + e);
			return 0;
		}
	}
	/**
	 * Adds punctuation found in a glyph-drawn word's glyph run to its text, for two specific font
	 * files only. Leading glyph ids found in punct are collected in reverse into word1 and
	 * trailing ones, scanned backwards, into word2, and the result is word2 + word + word1.
	 * Example: glyphs P, x, Q with P and Q in the table give punct(Q) + word + punct(P). Other
	 * fonts and text versions return the word unchanged.
	 */
	public static String getFullWord(Version version,Word wd)
	{
        String word = wd.word, word1="", word2="";
        if (version.bDisplayGlyphs)
        {
            if("NooriAndroid.ttf".equals(version.fontFileName)) {
                punct = new HashMap<Integer, String>();
                punct.put((int) 4, "!");
                punct.put((int) 5, "\"");
                punct.put((int) 6, "#");
                punct.put((int) 7, "$");
                punct.put((int) 8, "%");
                punct.put((int) 9, "&");
                punct.put((int) 10, "'");
                punct.put((int) 11, "(");
                punct.put((int) 12, ")");
                punct.put((int) 13, "*");
                punct.put((int) 14, "+");
                punct.put((int) 15, ",");
                punct.put((int) 16, "-");
                punct.put((int) 17, ".");
                punct.put((int) 18, "/");
                punct.put((int) 29, ":");
                punct.put((int) 30, ";");
                punct.put((int) 31, "<");
                punct.put((int) 32, "=");
                punct.put((int) 33, ">");
                punct.put((int) 34, "?");
                punct.put((int) 35, "@");
                punct.put((int) 62, "[");
                punct.put((int) 63, "\\");
                punct.put((int) 64, "]");
                punct.put((int) 65, "^");
                punct.put((int) 66, "_");
                punct.put((int) 94, "{");
                punct.put((int) 95, "|");
                punct.put((int) 96, "}");
                punct.put((int) 167, "\u201C");  //Left double quote
                punct.put((int) 168, "\u201D"); //Right double quote
                punct.put((int) 169, "\u2018"); //Left single quote
                punct.put((int) 170, "\u2019"); //Right single quote
                punct.put((int)309,".");    //full stop
                punct.put((int)310,"\u060c");    //Comma
                punct.put((int)323,"\u061b");    //Semicolon
                punct.put((int)324,"\u061f");  //Arabic question mark
                punct.put((int)425,"\u06d4");   //Arabic full stop
                punct.put((int)386,"%");
                if (wd.wordGlyph!= null) {
                    int wn=0;
                    for (; wn < wd.wordGlyph.length; wn++) {
                        if (punct.containsKey((int) wd.wordGlyph[wn]) == false) break;
                        word1 = (String) punct.get((int) (wd.wordGlyph[wn])) + word1;
                    }
                    // The backward scan stops at wn, so a run made only of punctuation glyphs goes
                    // into word1 alone and no glyph is used twice.
                    for (int wn1 = wd.wordGlyph.length - 1; wn1 >= wn; wn1--) {
                        if (punct.containsKey((int) (wd.wordGlyph[wn1])) == false) break;
                        word2 = word2 + (String) punct.get((int) (wd.wordGlyph[wn1]));
                    }
                }
            }else if("LateefAndroid.ttf".equals(version.fontFileName)){
                punct = new HashMap<Integer, String>();
                punct.put((int) 5, "!");
                punct.put((int) 6, "!");
                punct.put((int) 7, "\"");
                punct.put((int) 8, "#");
                punct.put((int) 9, "$");
                punct.put((int) 10, "%");
                punct.put((int) 11, "&");
                punct.put((int) 12, "'");
                punct.put((int) 13, "(");
                punct.put((int) 14, ")");
				punct.put((int) 15, "(");
                punct.put((int) 16, ")");
                punct.put((int) 17, "*");
				punct.put((int) 18, "*");
                punct.put((int) 19, "+");
                punct.put((int) 20, ",");
                punct.put((int) 21, "-");
                punct.put((int) 22, ".");
                punct.put((int) 23, "/");
                punct.put((int) 34, ":");
				punct.put((int) 35, ":");
                punct.put((int) 36, ";");
                punct.put((int) 37, "<");
                punct.put((int) 38, "=");
                punct.put((int) 39, ">");
                punct.put((int) 40, "?");
                punct.put((int) 41, "@");
                punct.put((int) 68, "[");
                punct.put((int) 69, "\\");
                punct.put((int) 70, "]");
                punct.put((int) 71, "^");
                punct.put((int) 72, "_");
                punct.put((int) 100, "{");
                punct.put((int) 101, "|");
                punct.put((int) 102, "}");
                punct.put((int) 103, "~");
				punct.put((int) 118, "\u2018");
				punct.put((int) 119, "\u2019");
				punct.put((int) 120, "\u201C");
				punct.put((int) 121, "\u201D");
                punct.put((int) 122, "\u2018");  //Left single quote, alternative
                punct.put((int) 123, "\u2019");//Right single quote, alternative
                punct.put((int) 124, "\u201C");  //Left double quote, alternative
                punct.put((int) 125, "\u201D"); //Right double quote, alternative
                punct.put((int)954,"\u060c");    //Comma, alternative
				punct.put((int)955,"\u060c");    //Comma, alternative
				punct.put((int)957,"\u061b");    //Semicolon
                punct.put((int)960,"\u061f");  //Arabic question mark
                punct.put((int)961,"%");    //Percent sign, alternative
				punct.put((int)964,"*");    //asterisk
                punct.put((int)965,"\u06d4");   //Arabic full stop
                if (wd.wordGlyph!= null) {
                    int wn=0;
                    for (; wn < wd.wordGlyph.length; wn++) {
                        if (punct.containsKey((int) wd.wordGlyph[wn]) == false) break;
                        word1 = (String) punct.get((int) (wd.wordGlyph[wn])) + word1;
                    }
                    for (int wn1 = wd.wordGlyph.length - 1; wn1 >= wn; wn1--) {
                        if (punct.containsKey((int) (wd.wordGlyph[wn1])) == false) break;
                        word2 = word2 + (String) punct.get((int) (wd.wordGlyph[wn1]));
                    }
                }
            }
        }
		return word2+word+word1;
	}
	/**
	 * Marks every slot empty by setting its word number to -1, which no word number matches; the
	 * Word objects stay in wordCache and are refilled by later loads.
	 */
	public static void flushWordCache(Version version)
	{
		BART.debug("Flushing word cache");
		for (int i = 0; i < version.MAX_WORD_CACHE; i++)
			version.wordNbr[i] = -1;
	}
	/**
	 * Direct-mapped cache: word number modulo MAX_WORD_CACHE picks the slot, so with 500 slots
	 * words 1234 and 734 both use slot 234 and evict each other. A hit needs the stored number to
	 * match and a Word to be present.
	 */
	public static Word getWordFromCache(Version version, int wordNum, int verseNum)
	{
		if (version.wordNbr[wordNum % version.MAX_WORD_CACHE] != wordNum
		|| version.wordCache[wordNum % version.MAX_WORD_CACHE] == null)
		{
			version.wordCacheMisses++;
			// The slot's number is recorded before loading, and since LoadNewWord catches its own
			// errors, even a partly loaded word is later returned as a hit.
			version.wordNbr[wordNum % version.MAX_WORD_CACHE] = wordNum;
			Verse v = Verse.getVerseFromCache(version, verseNum);
			// A newly loaded word may not match positions the verse already computed, so they are
			// marked for recalculation.
			if (v.calculatedWordPositions)
			{
				if (BART.bDebugInfo)
					BART.debug("***** getWordFromCache(" + wordNum + ", " + verseNum + ") - resetting calculatedWordPositions");
				v.calculatedWordPositions = false;
			}
			// An existing object in the slot is refilled rather than replaced, which is why
			// LoadNewWord resets each field it sets.
			if (version.wordCache[wordNum % version.MAX_WORD_CACHE] == null)
				version.wordCache[wordNum % version.MAX_WORD_CACHE] = new Word(version, wordNum, verseNum);
			else
				version.wordCache[wordNum % version.MAX_WORD_CACHE].LoadNewWord(version, wordNum, verseNum, true);
		}
		else
			version.wordCacheHits++;
		return version.wordCache[wordNum % version.MAX_WORD_CACHE];
	}

	// Return true if this word has a heading (not footnote, not unknown) in it
	public boolean hasHeading()
	{
		// Null entries are skipped, and the first qualifying entry ends the scan.
		for (HeadingWord hdrWord : hdrWords)
			if (hdrWord != null && hdrWord.titleType != 16 && hdrWord.titleType != 17 && hdrWord.titleType != 39) return true;
		return false;
	}
}
