package lksd.BART;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * One open text version: its code, folder, header flags, book and chapter tables, open files and
 * the word and verse caches. The files of version V are "V<suffix>" in the first storage folder
 * holding "VVersion.txt" (big-endian binary, UTF = writeUTF strings):
 * <ul>
 * <li>VVersion.txt (UTF-8): line 1 "CODE YYYY/M/D H:MM SIZE[ a.b.c][ description]", then Key=Value
 * lines. ContentType= (Book... or Song Book... = book version), NewVerseFileFormat=true,
 * FontOnAndroid= and InterfaceFont= (font files); the other header fields use their field names:
 * bNoRefs bRTL bDisplayGlyphs bHasGloss bFullParsing bNewHeadingFormat bIncludeChapterNumbers
 * bIncludeVerseNumbers bHasSplashScreen bVersionHasAudio bPhraseTiming (value starting "true" =
 * true), interfaceFontTextSize, iwsFactor (floats), verseNumbering, borderMargin=left,top
 * (percent), soundFilesURL. Unknown keys are ignored.</li>
 * <li>VBTCCTV: short nBooks, short bookToChap[nBooks+1], short nChapters, int
 * chapToVerse[nChapters+1], short nBooks, nBooks x UTF book code. Book b owns chapter indexes
 * bookToChap[b] to bookToChap[b+1]-1, chapter c owns verse records chapToVerse[c] to
 * chapToVerse[c+1]-1; introductions (chapter or verse 0) lie at the start of the range they
 * precede. Book versions use the chapter index as chapter number.</li>
 * <li>VVerse: one record per verse in reading order plus a sentinel holding the word count (see
 * Verse).</li>
 * <li>VWordInx: one record per word occurrence (see Word.LoadNewWord); VWord and VWordOfst (or
 * VAndroidWord and VAndroidWordOfst with glyphs) the word forms; VWordList, VWordListOfst and
 * VWordToBase the stripped forms (opened by Word).</li>
 * <li>Optional: VHdr headings and footnotes, VGloss and VGlossOfst glosses, VWordSpacing one
 * signed byte per word occurrence, VGlossary, VStyles.txt, VOutline, VAlphabeticTitles.</li>
 * <li>VHighlighter (root folder first, else the version folder) one colour byte per word
 * occurrence; "root/V.versePosn.bin" audio positions.</li>
 * </ul>
 */
public class Version {
	public String version = "";		// 3-character code and file prefix, "" = none
	public File versionRoot = null;	// folder holding the version's files
	public MainView mainView;		// pane showing this version, may be null

	// header flags from <version>Version.txt
	public boolean bBook = false;
	public boolean bNoRefs = false;
	public boolean bRTL = false;
	public boolean bDisplayGlyphs = false;
	public boolean bHasGloss = false;
	public boolean bFullParsing = false;
	public boolean bNewHeadingFormat = false;
	public boolean bNewVerseFormat = false;
	public boolean bIncludeChapterNumbers = false;
	public boolean bIncludeVerseNumbers = false;
	public boolean bHasSplashScreen = false;
	public boolean bVersionHasAudio = false;
	public boolean bPhraseTiming = false;

	public String fontFileName = "";			// "" = default font
	public String interfaceFontFileName = "";	// "" = none
	public File interfaceFont = null;			// found by MainView.loadInterfaceFont
	public float interfaceFontTextSize = 12f;
	public float iwsFactor = 5f;				// inter-word space in pixels at scale 1
	public String verseNumbering = "";
	public String[] alternateFontFileName = new String[0];
	public int nbrAlternateTypeFaces = 0;
	public int[] borderMargin = {0, 0};		// percent: [0] left/right, [1] top/bottom
	public String soundFilesURL = "";			// "" = default audio host
	public String altUrduAudioDontDownload = null;

	// tables from <version>BTCCTV
	public String[] book = null;
	public int nbrBooks = 0;
	public int nbrVerses = 0;
	public int[] bookToChap = null;
	public int[] chapToVerse = null;
	public Map<String, Reference> refBook = new HashMap<String, Reference>();

	public Outline outline = null;
	public Glossary glossary = new Glossary(null, "");

	// open files; verseFile == null means no usable version
	public RandomAccessFile verseFile = null;
	public RandomAccessFile wordPtrFile = null;
	public RandomAccessFile wordOfstFile = null;
	public RandomAccessFile wordFile = null;
	public RandomAccessFile glosFile = null;
	public RandomAccessFile glosOfstFile = null;
	public RandomAccessFile hdrFile = null;
	public RandomAccessFile highlightFile = null;
	public RandomAccessFile versePosnFile = null;
	public RandomAccessFile wordSpacingFile = null;
	public RandomAccessFile wordListFile = null;		// opened by Word
	public RandomAccessFile wordListOfstFile = null;	// opened by Word
	public RandomAccessFile wordToBaseFile = null;		// opened by Word

	// direct-mapped word cache (see Word.getWordFromCache) and verse cache (see Verse)
	public int MAX_WORD_CACHE = 10000;
	public Word[] wordCache = new Word[MAX_WORD_CACHE];
	public int[] wordNbr = new int[MAX_WORD_CACHE];
	Verse[] verseCache = new Verse[1];
	public int wordCacheHits = 0;
	public int wordCacheMisses = 0;
	public int verseCacheHits = 0;
	public int verseCacheMisses = 0;

	public Version(MainView mainView) {
		this.mainView = mainView;
	}

	/**
	 * Opens the version named by the version field. Returns false, with verseFile left null, when
	 * the code is empty or its files cannot be read.
	 */
	public boolean setVersion() {
		closeVersion();
		setDefaults();
		versionRoot = "".equals(version) ? null : BART.BARTActivity.getVersionFolder(version + "Version.txt");
		if (versionRoot == null) {
			BART.debug("Version setVersion", "Version \"" + version + "\" not found", Level.WARNING);
			return false;
		}
		try {
			readHeader();
			if (!readTables()) return false;
		} catch (IOException e) {
			BART.debug("Version setVersion", "IOException: reading header of " + version + " " + e.getMessage(), Level.SEVERE);
			return false;
		}
		verseFile = BART.openRandom(versionRoot, version + "Verse", "r");
		if (verseFile == null) return false;
		wordPtrFile = BART.openRandom(versionRoot, version + "WordInx", "r");
		if (bDisplayGlyphs) {
			wordOfstFile = BART.openRandom(versionRoot, version + "AndroidWordOfst", "r");
			wordFile = BART.openRandom(versionRoot, version + "AndroidWord", "r");
		} else {
			wordOfstFile = BART.openRandom(versionRoot, version + "WordOfst", "r");
			wordFile = BART.openRandom(versionRoot, version + "Word", "r");
		}
		hdrFile = BART.openRandom(versionRoot, version + "Hdr", "r");
		glosFile = BART.openRandom(versionRoot, version + "Gloss", "r");
		glosOfstFile = BART.openRandom(versionRoot, version + "GlossOfst", "r");
		wordSpacingFile = BART.openRandom(versionRoot, version + "WordSpacing", "r");
		// Highlights are written to the root folder (MainView.setHighlight); a copy that came with
		// the version is used when there is none there.
		highlightFile = BART.openRandom(BART.root, version + "Highlighter", "r");
		if (highlightFile == null)
			highlightFile = BART.openRandom(versionRoot, version + "Highlighter", "r");
		versePosnFile = BART.openRandom(BART.root, BART.getAudioPositionFileName(version), BART.bSettingPositions ? "rw" : "r");

		wordCache = new Word[MAX_WORD_CACHE];
		flushWordCache();
		flushVerseCache();
		glossary = new Glossary(versionRoot, version);

		if (mainView != null) {
			if (BART.mScaleFactorArray.containsKey(version))
				mainView.mScaleFactor = BART.mScaleFactorArray.get(version);
			mainView.rebuildingFiles = false;
			// the pane draws, and the View drawer's toggles change, this version's own entry
			if (!BART.interDisplayMap.containsKey(version)) BART.interDisplayMap.put(version, new InterDisplay(true));
			if (mainView.textStyle.setPaints(this))
				mainView.rebuildingFiles = true;
			else if (mainView.textStyle.getStyles(this))
				mainView.rebuildingFiles = true;
			// the pane lays out again and goes to its current reference in this version
			mainView.changedFontSize = true;
			mainView.setVerse = true;
			// and the border around a pane of the screen is this version's
			if (mainView == BART.mainView || mainView == BART.mainViewLower)
				(mainView.bMainWindow ? BART.borderLayout : BART.borderLayoutLower).setBorder(this);
			mainView.reDraw();
		}

		if (bHasSplashScreen && !BART.versionOpenedMap.containsKey(version)) {
			showSplashScreen();
			BART.versionOpenedMap.put(version, true);
		}
		return true;
	}

	// Header fields and tables as they are before any version is read.
	private void setDefaults() {
		bBook = bNoRefs = bRTL = bDisplayGlyphs = bHasGloss = bFullParsing = bNewHeadingFormat = bNewVerseFormat = false;
		bIncludeChapterNumbers = bIncludeVerseNumbers = bHasSplashScreen = bVersionHasAudio = bPhraseTiming = false;
		fontFileName = "";
		interfaceFontFileName = "";
		interfaceFont = null;
		interfaceFontTextSize = 12f;
		iwsFactor = 5f;
		verseNumbering = "";
		borderMargin = new int[] {0, 0};
		soundFilesURL = "";
		book = null;
		nbrBooks = 0;
		nbrVerses = 0;
		bookToChap = null;
		chapToVerse = null;
		refBook = new HashMap<String, Reference>();
		outline = null;
		glossary = new Glossary(null, "");
	}

	// Reads the Key=Value lines after the first line of <version>Version.txt.
	private void readHeader() throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(new File(versionRoot, version + "Version.txt")), "UTF-8"));
		try {
		br.readLine();	// header line
		String line;
		while ((line = br.readLine()) != null) {
			int eq = line.indexOf('=');
			if (eq < 0) continue;
			String key = line.substring(0, eq);
			String value = line.substring(eq + 1);
			boolean bTrue = value.startsWith("true");
			switch (key) {
				case "ContentType": bBook = value.startsWith("Book") || value.startsWith("Song Book"); break;
				case "NewVerseFileFormat": bNewVerseFormat = bTrue; break;
				case "FontOnAndroid": fontFileName = value; break;
				case "InterfaceFont": interfaceFontFileName = value; break;
				case "bNoRefs": bNoRefs = bTrue; break;
				case "bRTL": bRTL = bTrue; break;
				case "bDisplayGlyphs": bDisplayGlyphs = bTrue; break;
				case "bHasGloss": bHasGloss = bTrue; break;
				case "bFullParsing": bFullParsing = bTrue; break;
				case "bNewHeadingFormat": bNewHeadingFormat = bTrue; break;
				case "bIncludeChapterNumbers": bIncludeChapterNumbers = bTrue; break;
				case "bIncludeVerseNumbers": bIncludeVerseNumbers = bTrue; break;
				case "bHasSplashScreen": bHasSplashScreen = bTrue; break;
				case "bVersionHasAudio": bVersionHasAudio = bTrue; break;
				case "bPhraseTiming": bPhraseTiming = bTrue; break;
				case "interfaceFontTextSize": interfaceFontTextSize = Float.parseFloat(value); break;
				case "iwsFactor": iwsFactor = Float.parseFloat(value); break;
				case "verseNumbering": verseNumbering = value; break;
				case "borderMargin":
					String[] m = value.split(",");
					borderMargin = new int[] {Integer.parseInt(m[0]), Integer.parseInt(m[1])};
					break;
				case "soundFilesURL": soundFilesURL = value; break;
			}
		}
		} finally {
			br.close();
		}
	}

	// Reads the book and chapter tables and the book codes from <version>BTCCTV.
	private boolean readTables() throws IOException {
		RandomAccessFile f = BART.openRandom(versionRoot, version + "BTCCTV", "r");
		if (f == null) return false;
		try {
		nbrBooks = f.readShort();
		bookToChap = new int[nbrBooks + 1];
		for (int i = 0; i <= nbrBooks; i++)
			bookToChap[i] = f.readShort();
		int nbrChapters = f.readShort();
		chapToVerse = new int[nbrChapters + 1];
		for (int i = 0; i <= nbrChapters; i++)
			chapToVerse[i] = f.readInt();
		f.readShort();	// book count again
		book = new String[nbrBooks];
		for (int i = 0; i < nbrBooks; i++)
			book[i] = f.readUTF();
		nbrVerses = chapToVerse[nbrChapters];
		} finally {
			f.close();
		}
		return true;
	}

	public void closeVersion() {
		verseFile = closeFile(verseFile);
		wordPtrFile = closeFile(wordPtrFile);
		wordOfstFile = closeFile(wordOfstFile);
		wordFile = closeFile(wordFile);
		glosFile = closeFile(glosFile);
		glosOfstFile = closeFile(glosOfstFile);
		hdrFile = closeFile(hdrFile);
		highlightFile = closeFile(highlightFile);
		versePosnFile = closeFile(versePosnFile);
		wordSpacingFile = closeFile(wordSpacingFile);
		wordListFile = closeFile(wordListFile);
		wordListOfstFile = closeFile(wordListOfstFile);
		wordToBaseFile = closeFile(wordToBaseFile);
	}

	private static RandomAccessFile closeFile(RandomAccessFile f) {
		if (f != null) {
			try {
				f.close();
			} catch (IOException e) {
				BART.debug("Version closeFile", "IOException: " + e.getMessage(), Level.WARNING);
			}
		}
		return null;
	}

	/**
	 * Shows the first line of the version's header file: code, date, size and description.
	 */
	public void showSplashScreen() {
		String header = "";
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File(versionRoot, version + "Version.txt")), "UTF-8"))) {
			header = br.readLine();
		} catch (IOException e) {
			BART.debug("Version showSplashScreen", "IOException: " + e.getMessage(), Level.WARNING);
		}
		BART.alert(version, header);
	}

	// Word and verse caches
	public void flushWordCache() {
		Word.flushWordCache(this);
	}

	public void flushVerseCache() {
		Verse.flushVerseCache(this);
	}

	public Word getWordFromCache(int wd, int vs) {
		return Word.getWordFromCache(this, wd, vs);
	}

	public Verse getVerseFromCache(int vs) {
		return Verse.getVerseFromCache(this, vs);
	}

	public String getStrippedWord(int wordInx) {
		return Word.getStrippedWord(this, wordInx);
	}

	public String getStrippedWordExceptHEB(int wordInx) {
		return Word.getStrippedWordExceptHEB(this, wordInx);
	}

	// References

	/**
	 * Verse index of the pane's current reference, negative if this version lacks it.
	 */
	public int getVerseFromRef() {
		return getVerseFromRef(mainView.curBookStr, mainView.curChap, mainView.curVerse);
	}

	/**
	 * Verse index of bk ch:vs, or -1 if this version lacks it. Book versions ignore bk and take ch
	 * as the chapter index. The records are read straight from the file, not through the cache,
	 * since Verse calls this (through Player.getAbsVerse) while it is being read.
	 */
	public int getVerseFromRef(String bk, int ch, int vs) {
		if (verseFile == null) return -1;
		int c;
		if (bBook)
			c = ch;
		else {
			int b = getBookNbr(bk) - 1;
			if (b < 0) return -1;
			// chapter 0 (the book introduction) lies in the first chapter's range
			c = bookToChap[b] + (ch > 0 ? ch - 1 : 0);
			if (c >= bookToChap[b + 1]) return -1;
		}
		if (c < 0 || c >= chapToVerse.length - 1) return -1;
		try {
			verseFile.seek((long) (bNewVerseFormat ? 12 : 8) * chapToVerse[c]);
			for (int i = chapToVerse[c]; i < chapToVerse[c + 1]; i++) {
				int recCh, recVs;
				verseFile.readInt();
				if (bNewVerseFormat) {
					verseFile.readShort();
					recCh = verseFile.readShort();
					recVs = verseFile.readShort();
					verseFile.readShort();
				} else {
					verseFile.readUnsignedByte();
					recCh = verseFile.readUnsignedByte();
					recVs = verseFile.readUnsignedByte();
					verseFile.readByte();
				}
				if (recCh == ch && recVs == vs) return i;
			}
		} catch (IOException e) {
			BART.debug("Version getVerseFromRef", "IOException: " + bk + " " + ch + ":" + vs + " " + e.getMessage(), Level.WARNING);
		}
		return -1;
	}

	/**
	 * Parses "Bk ch:vs", "Bk ch:vs-vs2" or either followed by ",w1,w2". For a range the record
	 * holding the combined text is returned. -1 if this version lacks the verse.
	 */
	public int getVerseFromRef(String ref) {
		String[] parts = ref.split(",")[0].split(" ");
		String[] chapVs = parts[1].split(":");
		String[] vss = chapVs[1].split("-");
		int vs = getVerseFromRef(parts[0], Integer.parseInt(chapVs[0]), Integer.parseInt(vss[0]));
		if (vs >= 0 && vss.length > 1) {
			Verse v = getVerseFromCache(vs);
			if (v.range > 0) vs += v.range;
		}
		return vs;
	}

	/**
	 * "Bk ch:vs", or "Bk ch:a-b" for the record holding combined verses a to b; book versions use
	 * the version code as book.
	 */
	public String getRefFromVerse(int vs) {
		Verse v = getVerseFromCache(vs);
		return (bBook ? version : book[v.bk - 1]) + " " + v.ch + ":" + (v.range < 0 ? (v.vs + v.range) + "-" : "") + v.vs;
	}

	public String getCurrentRef() {
		return (bBook ? version : mainView.curBookStr) + " " + mainView.curChap + ":" + mainView.curVerse;
	}

	/**
	 * 1-based index of the book code in book[], -1 if absent.
	 */
	public int getBookNbr(String bk) {
		for (int i = 0; i < nbrBooks; i++)
			if (book[i].equals(bk)) return i + 1;
		return -1;
	}

	/**
	 * Chapter index c with chapToVerse[c] <= vs < chapToVerse[c+1].
	 */
	public int absVerseToAbsChap(int vs) {
		int lo = 0, hi = chapToVerse.length - 2;
		while (lo < hi) {
			int mid = (lo + hi + 1) / 2;
			if (chapToVerse[mid] <= vs) lo = mid;
			else hi = mid - 1;
		}
		return lo;
	}

	/**
	 * 0-based book holding verse index vs.
	 */
	public int absVerseToBook(int vs) {
		int c = absVerseToAbsChap(vs);
		int lo = 0, hi = nbrBooks - 1;
		while (lo < hi) {
			int mid = (lo + hi + 1) / 2;
			if (bookToChap[mid] <= c) lo = mid;
			else hi = mid - 1;
		}
		return lo;
	}
}
