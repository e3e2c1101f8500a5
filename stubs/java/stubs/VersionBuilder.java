package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lksd.BART.BARTData;

/**
 * A stand-in for the publisher's version-building tool: it makes every file of a version from a
 * plain-text source, in the on-disk layout the app reads (VVersion.txt, VBTCCTV, VVerse, VWordInx,
 * VWord, VWordOfst, VHdr, VOutline, VAlphabeticTitles, VGlossary, gloss files and the
 * concordance files).
 *
 * Source (UTF-8): header lines `Key=Value` up to the first empty line (`Code`, `Date` as
 * `YYYY/M/D H:MM`, `Description`, `ContentType` (default Bible), `NewVerseFileFormat` (default
 * true); every other key, e.g. `bHasGloss=true` or `iwsFactor=5.0`, is copied to VVersion.txt).
 * Then one item a line; `#` starts a comment line:
 *   `Bk ch:vs text` or `Bk ch:a-b text`  a verse or combined verses (book versions: the version
 *                                         code and the 0-based chapter index)
 *   `\s Heading` / `\ms Heading`          section / major-section heading before the next verse
 *   `\p` / `\q`                           the next verse starts a paragraph / a quote paragraph
 *   `{f note}` / `{x refs}` in a verse    footnote / cross-reference on the word before it
 *   `word|gloss` in a verse               the word's gloss (only with bHasGloss=true; for code GNT
 *                                         `word|gloss|translit|strongs|parse|root`)
 *   `\gloss Headword = definition`        a glossary entry
 *   `\pos Bk ch:vs ms`                    audio position of a verse, for V.versePosn.bin
 */
public class VersionBuilder {

	static final int TYPE_MAIN_SECTION = 5;
	static final int TYPE_SECTION = 9;
	static final int TYPE_FOOTNOTE = 16;
	static final int TYPE_XREF = 17;

	static final Pattern versePattern = Pattern.compile("^(\\S+) (\\d+):(\\d+)(?:-(\\d+))?\\s+(.*)$");
	static final Pattern notePattern = Pattern.compile("\\{([fx]) ([^}]*)\\}");

	// one heading group attached to a word occurrence
	static class Group {
		int type;
		int level;
		List<Integer> words = new ArrayList<Integer>();
		int entryOfst;		// byte offset of the first entry in VHdr
	}

	static class Occurrence {
		int form;
		int gloss = -1;
		int format;
		int verse;
		int offset;
		boolean inText;
		List<Group> groups = null;
	}

	static class VerseRec {
		int book, ch, vs, range, firstWord;
	}

	String code = "";
	String date = "2000/1/1 0:00";
	String description = "";
	String contentType = "Bible";
	boolean bBook;
	boolean bNewVerseFormat = true;
	boolean bHasGloss;
	Map<String, String> otherKeys = new LinkedHashMap<String, String>();

	String[] books;
	Map<String, Integer> formIndex = new HashMap<String, Integer>();
	List<String> forms = new ArrayList<String>();
	Map<String, Integer> glossIndex = new HashMap<String, Integer>();
	List<String> glosses = new ArrayList<String>();
	List<Occurrence> words = new ArrayList<Occurrence>();
	List<VerseRec> verses = new ArrayList<VerseRec>();
	Map<String, Integer> verseOfRef = new HashMap<String, Integer>();
	Map<String, int[]> glossary = new LinkedHashMap<String, int[]>();
	List<Group> titles = new ArrayList<Group>();
	List<Integer> titleVerse = new ArrayList<Integer>();
	Map<String, Integer> positions = new LinkedHashMap<String, Integer>();

	/**
	 * Builds the version described by sourceTxt into outDir and returns its code. When the source
	 * has `\pos` lines, outDir also gets V.versePosn.bin.
	 */
	public static String build(File sourceTxt, File outDir) throws IOException {
		VersionBuilder b = new VersionBuilder();
		b.parse(sourceTxt);
		outDir.mkdirs();
		b.writeFiles(outDir);
		if (!b.positions.isEmpty())
			b.writePositionFile(outDir);
		return b.code;
	}

	/**
	 * Writes only rootDir/V.versePosn.bin from the `\pos` lines of sourceTxt; false if it has none.
	 */
	public static boolean writePositions(File sourceTxt, File rootDir) throws IOException {
		VersionBuilder b = new VersionBuilder();
		b.parse(sourceTxt);
		if (b.positions.isEmpty())
			return false;
		rootDir.mkdirs();
		b.writePositionFile(rootDir);
		return true;
	}

	/**
	 * Usage: VersionBuilder outDir source.txt...
	 */
	public static void main(String[] args) throws IOException {
		for (int i = 1; i < args.length; i++)
			System.out.println(build(new File(args[i]), new File(args[0])));
	}

	//----------------------------------------------------------------------------------------------
	void parse(File sourceTxt) throws IOException {
		BARTData.BARTData();
		List<String> lines = Files.readAllLines(sourceTxt.toPath(), StandardCharsets.UTF_8);
		int i = 0;
		for (; i < lines.size(); i++) {
			String line = lines.get(i).replace("\uFEFF", "").trim();
			if (line.isEmpty())
				break;
			if (line.startsWith("#"))
				continue;
			int eq = line.indexOf('=');
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			if ("Code".equals(key))
				code = value;
			else if ("Date".equals(key))
				date = value;
			else if ("Description".equals(key))
				description = value;
			else if ("ContentType".equals(key))
				contentType = value;
			else if ("NewVerseFileFormat".equals(key))
				bNewVerseFormat = "true".equals(value);
			else if (!"bNewHeadingFormat".equals(key))
				otherKeys.put(key, value);
		}
		bBook = contentType.startsWith("Book") || contentType.startsWith("Song Book");
		bHasGloss = "true".equals(otherKeys.get("bHasGloss"));
		books = bBook ? new String[]{code} : BARTData.bookNor;

		List<Group> pending = new ArrayList<Group>();
		int pendingFormat = 0;
		boolean bMainSectionSeen = false;
		for (; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("\\s ") || line.startsWith("\\ms ")) {
				Group g = new Group();
				g.type = line.startsWith("\\ms ") ? TYPE_MAIN_SECTION : TYPE_SECTION;
				if (g.type == TYPE_MAIN_SECTION)
					bMainSectionSeen = true;
				g.level = (g.type == TYPE_MAIN_SECTION || !bMainSectionSeen) ? 0 : 1;
				for (String t : line.substring(line.indexOf(' ') + 1).trim().split("\\s+"))
					g.words.add(form(t));
				pending.add(g);
			} else if ("\\p".equals(line)) {
				pendingFormat = 1;
			} else if ("\\q".equals(line)) {
				pendingFormat = 4;
			} else if (line.startsWith("\\gloss ")) {
				String entry = line.substring(7);
				int eq = entry.indexOf('=');
				String[] defn = entry.substring(eq + 1).trim().split("\\s+");
				int[] ids = new int[defn.length];
				for (int d = 0; d < defn.length; d++)
					ids[d] = form(defn[d]);
				glossary.put(entry.substring(0, eq).trim(), ids);
			} else if (line.startsWith("\\pos ")) {
				String[] p = line.substring(5).trim().split("\\s+");
				positions.put(p[0] + " " + p[1], Integer.parseInt(p[2]));
			} else {
				Matcher m = versePattern.matcher(line);
				if (!m.matches())
					throw new IOException("Cannot parse line " + (i + 1) + ": " + line);
				int bk = bBook ? 0 : Arrays.asList(books).indexOf(m.group(1));
				if (bk < 0 || (bBook && !code.equals(m.group(1))))
					throw new IOException("Unknown book in line " + (i + 1) + ": " + line);
				int ch = Integer.parseInt(m.group(2));
				int first = Integer.parseInt(m.group(3));
				int last = m.group(4) != null ? Integer.parseInt(m.group(4)) : first;
				// members of a combined verse before the last one hold no words
				for (int vs = first; vs <= last; vs++) {
					VerseRec rec = new VerseRec();
					rec.book = bk + 1;
					rec.ch = ch;
					rec.vs = vs;
					rec.range = (vs < last) ? last - vs : first - last;
					rec.firstWord = words.size();
					verseOfRef.put(m.group(1) + " " + ch + ":" + vs, verses.size());
					verses.add(rec);
				}
				int verseIdx = verses.size() - 1;
				int firstOcc = words.size();
				String text = m.group(5);
				Matcher nm = notePattern.matcher(text);
				int pos = 0;
				while (true) {
					boolean found = nm.find();
					String part = text.substring(pos, found ? nm.start() : text.length());
					for (String t : part.trim().split("\\s+")) {
						if (t.isEmpty())
							continue;
						Occurrence o = new Occurrence();
						int bar = bHasGloss ? t.indexOf('|') : -1;
						if (bar >= 0) {
							o.gloss = gloss(t.substring(bar + 1).replace('_', ' '));
							t = t.substring(0, bar);
						} else if (bHasGloss) {
							o.gloss = gloss(""); // no gloss of its own: the app reads -1 to -34 as "under the gloss before"
						}
						o.form = form(t);
						o.verse = verseIdx;
						o.offset = words.size() - verses.get(verseIdx).firstWord;
						o.inText = true;
						words.add(o);
					}
					if (!found)
						break;
					Group g = new Group();
					g.type = "f".equals(nm.group(1)) ? TYPE_FOOTNOTE : TYPE_XREF;
					for (String t : nm.group(2).trim().split("\\s+"))
						g.words.add(form(t));
					addGroup(words.get(words.size() - 1), g);
					pos = nm.end();
				}
				Occurrence firstWord = words.get(firstOcc);
				firstWord.format = pendingFormat;
				pendingFormat = 0;
				for (Group g : pending) {
					addGroup(firstWord, g);
					if (bBook) {
						titles.add(g);
						titleVerse.add(verseIdx);
					}
				}
				pending.clear();
			}
		}
	}

	// headings go before footnotes in a word's heading block
	void addGroup(Occurrence o, Group g) {
		if (o.groups == null)
			o.groups = new ArrayList<Group>();
		if (g.type == TYPE_FOOTNOTE || g.type == TYPE_XREF) {
			o.groups.add(g);
		} else {
			int k = 0;
			while (k < o.groups.size() && o.groups.get(k).type != TYPE_FOOTNOTE && o.groups.get(k).type != TYPE_XREF)
				k++;
			o.groups.add(k, g);
		}
	}

	int form(String s) {
		Integer inx = formIndex.get(s);
		if (inx == null) {
			inx = forms.size();
			forms.add(s);
			formIndex.put(s, inx);
		}
		return inx;
	}

	int gloss(String s) {
		Integer inx = glossIndex.get(s);
		if (inx == null) {
			inx = glosses.size();
			glosses.add(s);
			glossIndex.put(s, inx);
		}
		return inx;
	}

	// word-list form: lower case without punctuation; punctuation alone is marked with a backslash
	static String listForm(String form) {
		if (form.startsWith("\\"))
			return form;
		String s = form.replaceAll("[.,!?\"'\u201c\u201d\u2018\u2019:;()\\[\\] ]*", "").toLowerCase();
		return s.isEmpty() ? "\\" + form : s;
	}

	static String strippedForm(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	//----------------------------------------------------------------------------------------------
	void writeFiles(File outDir) throws IOException {
		List<File> written = new ArrayList<File>();

		// VHdr: one heading block per word with headings, then one block per alphabetic title
		ByteArrayOutputStream hdrBytes = new ByteArrayOutputStream();
		DataOutputStream hdr = new DataOutputStream(hdrBytes);
		int unit = bHasGloss ? 4 : 2;
		int[] hdrEntry = new int[words.size()];
		for (int w = 0; w < words.size(); w++) {
			Occurrence o = words.get(w);
			hdrEntry[w] = 0xFFFFFF;
			if (o.groups == null)
				continue;
			while (hdr.size() % unit != 0)
				hdr.writeByte(0);
			hdrEntry[w] = hdr.size() / unit;
			int count = 0;
			for (int g = 0; g < o.groups.size(); g++) {
				count += o.groups.get(g).words.size();
				int type = o.groups.get(g).type;
				if (g + 1 < o.groups.size() && (type == TYPE_FOOTNOTE || type == TYPE_XREF))
					count++;
			}
			hdr.writeShort(count);
			hdr.writeShort(o.groups.get(0).type);
			hdr.writeShort(0);
			for (int g = 0; g < o.groups.size(); g++) {
				Group grp = o.groups.get(g);
				if (g > 0) {
					hdr.writeShort(0xFFFF);
					hdr.writeShort(grp.type);
				}
				grp.entryOfst = hdr.size();
				writeHdrWords(hdr, grp);
			}
		}
		int[] titlePtr = new int[titles.size()];
		for (int t = 0; t < titles.size(); t++) {
			while (hdr.size() % unit != 0)
				hdr.writeByte(0);
			titlePtr[t] = hdr.size() / unit; // heading entry, read as a word's hdrEntry
			hdr.writeShort(titles.get(t).words.size());
			hdr.writeShort(titles.get(t).type);
			hdr.writeShort(0);
			writeHdrWords(hdr, titles.get(t));
		}
		written.add(write(outDir, "Hdr", hdrBytes));

		// VWordInx
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int w = 0; w < words.size(); w++) {
			Occurrence o = words.get(w);
			out.writeShort(o.form);
			if (bHasGloss)
				out.writeShort(o.gloss);
			out.writeByte(o.format);
			out.writeByte(hdrEntry[w] >> 16);
			out.writeShort(hdrEntry[w] & 0xFFFF);
		}
		written.add(write(outDir, "WordInx", bytes));

		// VWord + VWordOfst
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		ByteArrayOutputStream ofstBytes = new ByteArrayOutputStream();
		DataOutputStream ofst = new DataOutputStream(ofstBytes);
		for (String f : forms) {
			ofst.writeInt(out.size());
			out.writeUTF(f);
		}
		written.add(write(outDir, "Word", bytes));
		written.add(write(outDir, "WordOfst", ofstBytes));

		// VVerse, with a sentinel record holding the total word count
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		VerseRec sentinel = new VerseRec();
		sentinel.firstWord = words.size();
		List<VerseRec> records = new ArrayList<VerseRec>(verses);
		records.add(sentinel);
		for (VerseRec v : records) {
			out.writeInt(v.firstWord);
			if (bNewVerseFormat) {
				out.writeShort(v.book);
				out.writeShort(v.ch);
				out.writeShort(v.vs);
				out.writeShort(v.range);
			} else {
				out.writeByte(v.book);
				out.writeByte(v.ch);
				out.writeByte(v.vs);
				out.writeByte(v.range);
			}
		}
		written.add(write(outDir, "Verse", bytes));

		// VBTCCTV: chapters of each book in source order (scripture from 1, book versions from 0)
		List<Integer> chapStart = new ArrayList<Integer>();
		int[] bookToChap = new int[books.length + 1];
		int[] nbrChaps = new int[books.length];
		int lastBook = 0, lastCh = -1;
		for (int v = 0; v < verses.size(); v++) {
			VerseRec rec = verses.get(v);
			if (rec.book != lastBook || rec.ch != lastCh) {
				int expected = (rec.book != lastBook) ? (bBook ? 0 : 1) : lastCh + 1;
				if (rec.book < lastBook || rec.ch != expected)
					throw new IOException("Chapters out of order at " + books[rec.book - 1] + " " + rec.ch + ":" + rec.vs);
				chapStart.add(v);
				nbrChaps[rec.book - 1]++;
				lastBook = rec.book;
				lastCh = rec.ch;
			}
		}
		for (int b = 0; b < books.length; b++)
			bookToChap[b + 1] = bookToChap[b] + nbrChaps[b];
		chapStart.add(verses.size());
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		out.writeShort(books.length);
		for (int b = 0; b <= books.length; b++)
			out.writeShort(bookToChap[b]);
		out.writeShort(chapStart.size() - 1);
		for (int c : chapStart)
			out.writeInt(c);
		out.writeShort(books.length);
		for (String b : books)
			out.writeUTF(b);
		written.add(write(outDir, "BTCCTV", bytes));

		// VOutline from the section headings
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		for (Occurrence o : words) {
			if (o.groups == null)
				continue;
			for (Group g : o.groups) {
				if (g.type != TYPE_SECTION && g.type != TYPE_MAIN_SECTION)
					continue;
				out.writeInt(g.entryOfst);
				out.writeShort(g.words.size());
				out.writeByte(g.level);
				out.writeByte(0);
				out.writeInt(o.verse);
			}
		}
		written.add(write(outDir, "Outline", bytes));

		// VAlphabeticTitles (book versions)
		if (bBook) {
			Integer[] order = new Integer[titles.size()];
			final String[] titleText = new String[titles.size()];
			for (int t = 0; t < titles.size(); t++) {
				order[t] = t;
				StringBuilder sb = new StringBuilder();
				for (int w : titles.get(t).words)
					sb.append(forms.get(w)).append(' ');
				titleText[t] = sb.toString().trim();
			}
			Arrays.sort(order, (a, b) -> titleText[a].compareToIgnoreCase(titleText[b]));
			List<String> letters = new ArrayList<String>();
			List<Integer> letterFirst = new ArrayList<Integer>();
			for (int k = 0; k < order.length; k++) {
				String letter = titleText[order[k]].substring(0, 1).toUpperCase();
				if (!letters.contains(letter)) {
					letters.add(letter);
					letterFirst.add(k);
				}
			}
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeShort(letters.size());
			for (int k = 0; k < letters.size(); k++) {
				out.writeUTF(letters.get(k));
				out.writeShort(letterFirst.get(k));
			}
			out.writeUTF("");
			out.writeShort(order.length);
			for (Integer t : order) {
				out.writeInt(titlePtr[t]);
				out.writeInt(titleVerse.get(t));
			}
			written.add(write(outDir, "AlphabeticTitles", bytes));
		}

		// VGlossary
		if (!glossary.isEmpty()) {
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			for (Map.Entry<String, int[]> e : glossary.entrySet()) {
				out.writeUTF(e.getKey());
				for (int id : e.getValue())
					out.writeShort(id);
				out.writeShort(0xFFFF);
			}
			written.add(write(outDir, "Glossary", bytes));
		}

		// VGloss + VGlossOfst, and the reverse index by gloss. A GNT gloss is
		// `gloss|translit|strongs|parse|root`, one UTF each as Word reads them, and its reverse
		// index goes by Strong's number, as the root search reads it.
		if (bHasGloss) {
			boolean bParsed = "GNT".equals(code);
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			ofstBytes = new ByteArrayOutputStream();
			ofst = new DataOutputStream(ofstBytes);
			for (int g = 0; g < glosses.size(); g++) {
				ofst.writeInt(out.size());
				ofst.writeShort(g);
				for (String field : bParsed ? Arrays.copyOf(glosses.get(g).split("\\|"), 5) : new String[] {glosses.get(g)})
					out.writeUTF(field == null ? "" : field);
			}
			written.add(write(outDir, "Gloss", bytes));
			written.add(write(outDir, "GlossOfst", ofstBytes));

			List<List<Integer>> rev = new ArrayList<List<Integer>>();
			for (int g = 0; g < glosses.size(); g++)
				rev.add(new ArrayList<Integer>());
			for (Occurrence o : words)
				if (o.gloss >= 0) {
					String[] fields = Arrays.copyOf(glosses.get(o.gloss).split("\\|"), 3);
					int key = bParsed ? Integer.parseInt(("0" + fields[2]).replaceAll("[^0-9]", "")) : o.gloss;
					while (rev.size() <= key)
						rev.add(new ArrayList<Integer>());
					rev.get(key).add((o.verse << 8) | o.offset);
				}
			writeIndex(outDir, "RevInx", rev, written);
		}

		// word list, word-to-base map and concordance
		List<String> wordList = new ArrayList<String>(new TreeSet<String>(toListForms()));
		Map<String, Integer> listIndex = new HashMap<String, Integer>();
		for (int k = 0; k < wordList.size(); k++)
			listIndex.put(wordList.get(k), k);
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		for (String f : forms)
			out.writeShort(listIndex.get(listForm(f)));
		written.add(write(outDir, "WordToBase", bytes));
		writeWordList(outDir, "WordList", "WordListOfst", "FirstTwoCharsPtr", wordList, written);

		List<List<Integer>> conc = new ArrayList<List<Integer>>();
		for (int k = 0; k < wordList.size(); k++)
			conc.add(new ArrayList<Integer>());
		for (Occurrence o : words)
			if (o.inText)
				conc.get(listIndex.get(listForm(forms.get(o.form)))).add((o.verse << 8) | o.offset);
		writeIndex(outDir, "Conc", conc, written);

		// the same list without diacritics, for "Ignore Diacritics"
		Integer[] byStripped = new Integer[wordList.size()];
		for (int k = 0; k < byStripped.length; k++)
			byStripped[k] = k;
		Arrays.sort(byStripped, (a, b) -> strippedForm(wordList.get(a)).compareTo(strippedForm(wordList.get(b))));
		List<String> strippedList = new ArrayList<String>();
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		for (Integer k : byStripped) {
			strippedList.add(strippedForm(wordList.get(k)));
			out.writeInt(k);
		}
		written.add(write(outDir, "StrippedToConc", bytes));
		writeWordList(outDir, "StrippedWordList", "StrippedWordListOfst", "FirstStrippedTwoCharsPtr", strippedList, written);

		// VVersion.txt last, as its size line counts the other files
		long size = 0;
		for (File f : written)
			size += f.length();
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(outDir, code + "Version.txt")), StandardCharsets.UTF_8);
		w.write(code + " " + date + " " + size + (description.isEmpty() ? "" : " " + description) + "\n");
		w.write("ContentType=" + contentType + "\n");
		w.write("NewVerseFileFormat=" + bNewVerseFormat + "\n");
		w.write("bNewHeadingFormat=true\n");
		for (Map.Entry<String, String> e : otherKeys.entrySet())
			w.write(e.getKey() + "=" + e.getValue() + "\n");
		w.close();
	}

	List<String> toListForms() {
		List<String> l = new ArrayList<String>();
		for (String f : forms)
			l.add(listForm(f));
		return l;
	}

	void writeHdrWords(DataOutputStream hdr, Group grp) throws IOException {
		for (int w : grp.words) {
			hdr.writeShort(w);
			if (bHasGloss)
				hdr.writeShort(gloss(""));
		}
	}

	// sorted list as UTF strings with int offsets, and (UTF first 1-2 chars, int index) per key
	void writeWordList(File outDir, String listName, String ofstName, String ptrName, List<String> list, List<File> written) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ByteArrayOutputStream ofstBytes = new ByteArrayOutputStream();
		DataOutputStream ofst = new DataOutputStream(ofstBytes);
		ByteArrayOutputStream ptrBytes = new ByteArrayOutputStream();
		DataOutputStream ptr = new DataOutputStream(ptrBytes);
		String lastKey = null;
		for (int k = 0; k < list.size(); k++) {
			ofst.writeInt(out.size());
			out.writeUTF(list.get(k));
			String key = list.get(k).substring(0, Math.min(2, list.get(k).length()));
			if (!key.equals(lastKey)) {
				ptr.writeUTF(key);
				ptr.writeInt(k);
				lastKey = key;
			}
		}
		written.add(write(outDir, listName, bytes));
		written.add(write(outDir, ofstName, ofstBytes));
		written.add(write(outDir, ptrName, ptrBytes));
	}

	// <name>: the entries of all lists in order; <name>Ofst: start of each list in entries, then the total
	void writeIndex(File outDir, String name, List<List<Integer>> lists, List<File> written) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ByteArrayOutputStream ofstBytes = new ByteArrayOutputStream();
		DataOutputStream ofst = new DataOutputStream(ofstBytes);
		int n = 0;
		for (List<Integer> l : lists) {
			ofst.writeInt(n);
			for (int e : l)
				out.writeInt(e);
			n += l.size();
		}
		ofst.writeInt(n);
		written.add(write(outDir, name, bytes));
		written.add(write(outDir, name + "Ofst", ofstBytes));
	}

	File write(File outDir, String suffix, ByteArrayOutputStream bytes) throws IOException {
		File f = new File(outDir, code + suffix);
		FileOutputStream fos = new FileOutputStream(f);
		bytes.writeTo(fos);
		fos.close();
		return f;
	}

	// int ms per canonical absolute verse (book versions: per verse record)
	void writePositionFile(File dir) throws IOException {
		int[] ms = new int[bBook ? verses.size() + 1 : BARTData.absChapToVerse[BARTData.absChapToVerse.length - 1]];
		for (Map.Entry<String, Integer> e : positions.entrySet()) {
			int inx = bBook ? verseOfRef.get(e.getKey()) : BARTData.refToAbsVerse(e.getKey());
			ms[inx] = e.getValue();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int m : ms)
			out.writeInt(m);
		FileOutputStream fos = new FileOutputStream(new File(dir, code + ".versePosn.bin"));
		bytes.writeTo(fos);
		fos.close();
	}
}
