/*
 * Stores per-verse notes either in an in-memory map backed by an append-only text file or, when
 * bUseIndexFile is set, in two random-access files: Notes.txt holds lines of reference, tab and
 * note text, and NotesIndex holds a leading waste count followed by one big-endian int per
 * absolute verse. Each index slot holds the note's byte offset plus one, so zero marks a verse
 * without a note. ReadNotes sets the file names and opens or rebuilds the index. UpdateNote
 * appends new text and repoints the slot, counting superseded text as waste until CompactNotes
 * rewrites both files. Readers convert the Latin-1 characters that RandomAccessFile.readLine
 * returns back into UTF-8.
 */
package lksd.BART;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class Notes {

	/**
	 * Once the waste count in the index header exceeds this many note characters, UpdateNote
	 * compacts both files.
	 */
	static final int MAX_WASTE = 4096; // 4K limit for Stale data in NotesFile
	/**
	 * Chooses between indexed random-access storage and the map; every public read or write method
	 * branches on it.
	 */
	static boolean bUseIndexFile = true;

	/**
	 * Used only when bUseIndexFile is false: maps a reference string to its full note text, with
	 * continuation lines joined by newlines.
	 */
	public static Map<String,String> mapNotes = new HashMap<String,String>();
	/**
	 * Layout: an int waste count at byte 0, then at byte 4 + 4*absVerse the note's offset in
	 * notesFile plus one, or 0 for none.
	 */
	public static RandomAccessFile notesIndexFile = null;
	public static RandomAccessFile notesFile = null;
	static String notesFileName = "";
	static String notesIndexFileName = "";
	
	public static void ReadNotes()
	{
		notesFileName = "Notes.txt";
		notesIndexFileName = "NotesIndex";
		
		if (bUseIndexFile) {
			File indexFile = new File(BART.root, notesIndexFileName);
			File notes = new File(BART.root, notesFileName);
			long curTime = 1538155708271L;
			BART.debug("ReadNotes", "Current time = " + curTime, Level.INFO);
			// An index file last modified before the fixed cutoff in curTime is removed, so the
			// branch below rebuilds it from the notes file.
			if (indexFile.exists() && indexFile.lastModified() < curTime) 
				indexFile.delete(); // delete outdated Notes Index file.
			
			if (notes.exists() && indexFile.exists()) { // Open files only if they exist
				// Open index and notes files for reading/writing
				notesIndexFile = BART.openRandom(BART.root, notesIndexFileName, "rw");
				notesFile = BART.openRandom(BART.root, notesFileName, "rw");
			} else if (notes.exists() && !indexFile.exists()) {
				// Open index and notes files for reading/writing
				notesIndexFile = BART.openRandom(BART.root, notesIndexFileName, "rw");
				notesFile = BART.openRandom(BART.root, notesFileName, "rw");

				// Rebuild: scan the notes file from the start and write one slot per reference
				// line.
				try {
					notesFile.seek(0);
					long notesFileLen = notesFile.length();
					int ofst = (int) notesFile.getFilePointer();
					int indexSize = 0;
					// Each pass reads one line; only a line with a non-empty reference before a
					// tab indexes a note, and continuation lines without a tab leave the index
					// alone. A later line for the same verse overwrites the slot, so the slot ends
					// up pointing at the last note in the file.
					while (ofst < notesFileLen) {
						String line;
						line = notesFile.readLine();
						String[] noteItem = line.split("\t");
						if (!"".equals(noteItem[0]) && noteItem.length > 1) {
							int absVs = getAbsVsFromRef(noteItem[0]);
							long indexFileSize = notesIndexFile.length();
							// Example: absolute verse 10 gives slot byte 44.
							long posn = absVs * 4 + 4; // skip indexSize int (4 bytes)
							// When the slot already holds an offset, the older note it points to
							// becomes waste, and its length is added to the count that goes into
							// the header.
							if (indexFileSize > posn) {
								notesIndexFile.seek(posn);
								int otherOfst = notesIndexFile.readInt() - 1; // One-based, convert to 0-based
								if (otherOfst >= 0) {
									// getNoteFromOfst moves the notesFile pointer, so the scan
									// position is saved and restored.
									int oldPos = (int) notesFile.getFilePointer();
									// Earlier note for the same verse, add it to index size
									String note = getNoteFromOfst(otherOfst, noteItem[0]);
									indexSize += note.length();
									notesFile.seek(oldPos); // Restore current posn in notesFile
								}
							}
							notesIndexFile.seek(posn);
							// Stored one-based: a note starting at byte 0 is written as 1, which
							// keeps 0 free for "no note".
							ofst += 1;
							notesIndexFile.writeInt(ofst);

						}
						ofst = (int) notesFile.getFilePointer();
					}
					// The waste total is written to byte 0 only after all slots are filled.
					notesIndexFile.seek(0);
					notesIndexFile.writeInt(indexSize);
					BART.msg("Notes index file built");

				} catch (IOException e) {
					BART.debug(Notes.class.getName() + " ReadNotes", "IOException: " + e, Level.SEVERE);
				}

			}
		} else {
			File fileInput = new File(BART.root, notesFileName);
			if (fileInput.exists()) {
				try {
					InputStream instream = new FileInputStream(fileInput);
					instream.available();
					BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream));
					// Lines without a tab, or with an empty reference, are appended to the note of
					// the most recent reference.
					String refKey = ""; // accumulate multiple lines in last ref
					while (true) {
						String line;
						line = buffreader.readLine();
						if (line == null)
							break;
						String[] noteItem = line.split("\t");
						if (line.contains("\t") && !"".equals(noteItem[0])) { // new ref
							// put last noteItem entry to allow mulitple \n lines in note
							refKey = noteItem[0];
							mapNotes.put(refKey,
									noteItem.length > 1 ? noteItem[1] : "");
						} else { // add to previous ref											
							// Adds the second tab field if there is one, otherwise the whole line,
							// after a newline.
							mapNotes.put(refKey, mapNotes.get(refKey) + "\n" + (noteItem.length > 1 ? noteItem[1] : noteItem[0]));
						}
					}
					buffreader.close();
				}
				catch (FileNotFoundException e) {
				}
				catch (IOException e) {
					BART.debug(Notes.class.getName() + " ReadNotes", "IOException: " + e, Level.SEVERE);
					BART.alert("BARTAndroid Error", "Unable to read notes file");
				}
			}
		}
	}
	
	/**
	 * Makes Note the current note for ref; in indexed mode an empty Note clears the verse's slot,
	 * while in map mode it stores the empty string and appends a line.
	 */
	public static void UpdateNote(String ref, String Note) {
		if (bUseIndexFile) {
			if (notesIndexFile == null || notesFile == null) {
				notesIndexFile = BART.openRandom(BART.root, notesIndexFileName, "rw");
				notesFile = BART.openRandom(BART.root, notesFileName, "rw");
			}
			if (notesIndexFile != null && notesFile != null) {
				try {
					// Write new notesFile entry
					int absVs = getAbsVsFromRef(ref);
					int indexSize = 0;
					// An empty index has no waste header yet, so the count starts at zero and the
					// slot write below extends the file.
					if (notesIndexFile.length() > 0) {
						notesIndexFile.seek(0); // seek to waste size
						indexSize = notesIndexFile.readInt();
						long indexFileSize = notesIndexFile.length();
						long posn = absVs * 4 + 4; // skip indexSize int (4)
						// If notesIndexFile is big enough
						if (indexFileSize > posn) {
							// Seek to specified place in notesIndexFile
							notesIndexFile.seek(posn);
							// check notesFile for old note data
							int otherOfst = notesIndexFile.readInt() - 1; // One-based, convert to 0-based
							// The old note's text, reached through the old slot, is counted as
							// waste before the slot is overwritten.
							String note = getNoteFromOfst(otherOfst, ref);
							indexSize += note.length(); // add to waste space count
							notesIndexFile.seek(0);
							notesIndexFile.writeInt(indexSize); // update waste size
						}
					}
					// Seek to specified place in notesIndexFile
					notesIndexFile.seek(absVs * 4 + 4);
					// Write new file entry
					if ("".equals(Note)) {
						notesIndexFile.writeInt(0); // Write zeros for empty note
					} else {
						// Example: a 120-byte notes file stores 121 in the slot, and the new line
						// is written starting at byte 120.
						long fileLen = notesFile.length() + 1;
						notesIndexFile.writeInt((int) fileLen); // offset+1 to avoid zero offset (0 means no note for this verse)
						notesFile.seek(notesFile.length());
						// Written as UTF-8 bytes, which is why readers reconvert what readLine
						// returns.
						Note = ref + "\t" + Note + "\n";
						byte[] notebytes = Note.getBytes("utf-8");
						notesFile.write(notebytes);
					}
					// The waste count is checked only after the new note is written, so compaction
					// also carries the new note over.
					if (indexSize > MAX_WASTE) {
						BART.msg("Waste space in notes = " + indexSize + ", compacting...");
						CompactNotes();
					}
				} catch (IOException e) {
					BART.debug(Notes.class.getName() + " UpdateNote", "IOException: " + e, Level.SEVERE);
				}
			}
		} else {
			mapNotes.put(ref, Note);
			
		File fileOutput = new File(BART.root, notesFileName);
			FileOutputStream outstream = null;
			try {
				// Append mode: earlier lines for the same ref stay in the file, and ReadNotes in
				// map mode keeps the last one seen because put replaces the value.
				outstream = new FileOutputStream(fileOutput, true);
				PrintStream printStream = new PrintStream(outstream);
				printStream.println(ref + "\t" + Note);
				printStream.flush();
			} catch (FileNotFoundException e) {
			} finally {
				try {
					if (outstream != null)
						outstream.close(); // Close when done
				} catch (IOException e) {
					BART.debug(Notes.class.getName() + " UpdateNote", "IOException: " + e, Level.SEVERE);
				}
			}
		}
	}

	/**
	 * Writes NotesIndex.new and Notes.txt.new beside the current files, then replaces the current
	 * files with them and reopens them.
	 */
	public static void CompactNotes() {
		// create new Index file
		try {
			// The index is reread in sequence as a character stream, so its random-access handle
			// is closed first; notesFile stays open for the note lookups.
			notesIndexFile.close();

			File indexFile = new File(BART.root, notesIndexFileName);
			// ISO-8859-1 maps each byte to one char and back, so readInt and writeInt work on raw
			// bytes.
			BufferedReader indexFileStream = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "ISO-8859-1"));
			
			File outIndexFile = new File(BART.root, notesIndexFileName+".new");
			BufferedWriter outIndexFileStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outIndexFile), "ISO-8859-1"));
			
			// create new Notes file
			File outNotesFile = new File(BART.root, notesFileName+".new");
			BufferedWriter outNotesFileStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outNotesFile), "utf-8"));

			// The new index starts with a zero waste count, because the rewritten notes file holds
			// only live notes.
			writeInt(outIndexFileStream, 0); // Index Size
			long indexSize = indexFile.length();
			int outLen = 0;
			readInt(indexFileStream); // skip index size int (4)
			// Walks every slot in order, so each verse keeps its position in the new index.
			for (long posn = 4; posn < indexSize; posn += 4) { // skip index size int (4)
				int ofst = readInt(indexFileStream);
				if (ofst > 0) {
					notesFile.seek(ofst - 1); // One-based, convert to 0-based
					String line = notesFile.readLine();
					String[] noteItem = new String(line.getBytes("ISO-8859-1"), "utf-8").split("\t");
					// The reference comes from the stored line itself, and getNoteFromOfst
					// supplies the full multi-line text.
					String note = noteItem[0] + "\t" + getNoteFromOfst(ofst - 1, noteItem[0]) + "\n";
					writeInt(outIndexFileStream, outLen + 1);
					outNotesFileStream.write(note);
					// Offsets advance by UTF-8 byte length: after a first note "Gen 1:1\tHi\n" of
					// 11 bytes, the next slot stores 12.
					outLen += note.getBytes("utf-8").length;
				} else {
					writeInt(outIndexFileStream, 0);
				}
			}
			indexFileStream.close();
			outIndexFileStream.close();
			outNotesFileStream.close();

			// Both files are closed before the old ones are deleted and the .new files are renamed
			// over them; both are then reopened for random access.
			notesFile.close();
			indexFile.delete();
			outIndexFile.renameTo(indexFile);
			File notes = new File(BART.root, notesFileName);
			notes.delete();
			outNotesFile.renameTo(notes);
			notesIndexFile = BART.openRandom(BART.root, notesIndexFileName, "rw");
			notesFile = BART.openRandom(BART.root, notesFileName, "rw");

		} catch (IOException e) {
			BART.debug(Notes.class.getName() + " CompactNotes", "IOException: " + e, Level.SEVERE);
		}
	}
	
	/**
	 * Reads four chars as bytes, most significant first, which matches the layout
	 * RandomAccessFile.readInt uses; on an IOException it logs and returns 0.
	 */
	static int readInt(BufferedReader stream) {
		int ans = 0;
		try {
			ans = (stream.read() << 24) | ((stream.read() & 0xff) << 16) | ((stream.read() & 0xff) << 8)
					| (stream.read() & 0xff);
		} catch (java.io.IOException e) {
			BART.debug(Notes.class.getName() + " readInt", "Error: IOException - " + e, Level.SEVERE);
		}
		return ans;
	}
	/**
	 * Writes n as four chars of 0 to 255, most significant first; through the ISO-8859-1 writer
	 * each char becomes one byte, matching RandomAccessFile.writeInt.
	 */
	static void writeInt(BufferedWriter stream, int n) {
		try {
			stream.write((n >> 24) & 0xff);
			stream.write((n >> 16) & 0xff);
			stream.write((n >> 8) & 0xff);
			stream.write(n & 0xff);
		} catch (java.io.IOException e) {
			BART.debug(Notes.class.getName() + " writeInt", "Error: IOException - " + e, Level.SEVERE);
		}
	}

	/**
	 * In indexed mode a slot past the end of the index means no note, and otherwise a positive
	 * offset means there is one; unopened files also give false.
	 */
	public static boolean hasNote(String ref) {
		if (bUseIndexFile) {
			if (notesIndexFile != null && notesFile != null) {
				try {
					long posn = getAbsVsFromRef(ref) * 4 + 4;
					if (posn >= notesIndexFile.length()) return false;
					notesIndexFile.seek(posn);
					return (notesIndexFile.readInt() > 0);
				} catch (IOException e) {
					BART.debug(Notes.class.getName() + " hasNote", "Error: IOException - " + e, Level.SEVERE);
				}
			}
			return false;
		}
		else {
			return mapNotes.containsKey(ref);
		}
	}
	public static String getNote(String ref) {
		if (bUseIndexFile) {
			if (notesIndexFile != null && notesFile != null) {
				try {
					// Both handles are closed and reopened before every lookup.
					notesIndexFile.close();
					notesFile.close();
					notesIndexFile = BART.openRandom(BART.root, notesIndexFileName, "rw");
					notesFile = BART.openRandom(BART.root, notesFileName, "rw");
					long fileOfst = getAbsVsFromRef(ref) * 4 + 4; // skip indexSize int (4 bytes)
					notesIndexFile.seek(fileOfst);
					int ofst = notesIndexFile.readInt() - 1; // One-based, convert to 0-based
					// A zero slot becomes -1 here, so the method returns an empty string.
					return ofst >= 0 ? getNoteFromOfst(ofst, ref) : "";
				} catch (IOException e) {
					BART.debug(Notes.class.getName() + " getNote", "Error: IOException - " + e, Level.SEVERE);
				}
			}
			return "";
		} else {
			// Returns null for a reference that was never stored.
			return mapNotes.get(ref);
		}
	}
	/**
	 * Reads the note whose line starts at byte ofst; a non-empty ref must match that line's
	 * reference.
	 */
	static String getNoteFromOfst(int ofst, String ref) {
		try {
			notesFile.seek(ofst);
			String line = notesFile.readLine();
			// A null line means ofst is at or past the end of notesFile; the index is deleted so
			// ReadNotes rebuilds it, and the caller gets an error text instead of a note.
			if (line == null) {
				BART.debug(Notes.class.getName() + " getNoteFromOfst", "***** Error read null note.", Level.SEVERE);
				if (bUseIndexFile) {
					notesIndexFile.close();
					notesFile.close();
					File indexFile = new File(BART.root, "NotesIndex");
					indexFile.delete();
					ReadNotes();
				}
				return "***** Error read null note. Rebuilt the note index file. Please try again.";
			}
			line = new String(line.getBytes("ISO-8859-1"), "utf-8");
			String[] noteItem = line.split("\t");
			// A reference mismatch triggers the same rebuild of the index and returns an error
			// text.
			if (!"".equals(ref) && !ref.equals(noteItem[0])) {
				BART.debug(Notes.class.getName() + " getNoteFromOfst", "***** Error retrieving note. Reference " + ref
						+ " doesn't match " + noteItem[0] + ".", Level.SEVERE);
				if (bUseIndexFile) {
					notesIndexFile.close();
					notesFile.close();
					File indexFile = new File(BART.root, "NotesIndex");
					indexFile.delete();
					ReadNotes();
				}

				return "***** Error retrieving note. Reference " + ref + " doesn't match " + noteItem[0]
						+ ".\nRebuilt the note index file. Please try again.";
			}

			String note = "";
			// If we're getting note data with reference, use it
			// It may match previous line(s) also
			if (!"".equals(ref)) {
				// Drops the reference, so the text after the tab becomes the note's first line.
				line = noteItem[1];
			}
			// Note data may span multiple lines, continue until next ref
			while (line != null && !line.contains("\t")) { 
				note += (note.length() > 0) ? "\n" + line : line;
				line = notesFile.readLine();
				if (line != null)
					line = new String(line.getBytes("ISO-8859-1"), "utf-8");
			}
			return note;
		} catch (IOException e) {
			BART.debug(Notes.class.getName() + " getNoteFromOfst", "Error: IOException - " + e, Level.SEVERE);
		}
		return "";
	}
	
	/**
	 * Parses "Book chap:verse", ignoring any "-end" part of a verse range, into a 0-based verse
	 * count across the whole text using the BARTData tables; for example, "Gen 2:3-5" gives
	 * chapter 2 and verse 3, and so absChapToVerse[absBookToChap[book] + 1] + 2.
	 */
	static int getAbsVsFromRef(String ref) { 
		String[] ss = ref.split(" "); // book name and chap, vs
		String[] chapvs = ss[1].split(":"); // chapter and verse
		int chap = Integer.parseInt(chapvs[0]);
		int vs = Integer.parseInt(chapvs[1].split("-")[0]); // parse out from-to range
		return BARTData.absChapToVerse[BARTData.absBookToChap[BARTData.getAbsBookNameInx(ss[0])] + chap - 1] 
				+ vs - 1; // abs vs is 0-based, ref is 1-based

	}
	/**
	 * Adds the reference of each indexed note to listArray in absolute-verse order; does nothing
	 * outside indexed mode or before the files are open.
	 */
	static void CreateList(ArrayList listArray) {

		if (!bUseIndexFile || notesIndexFile == null || notesFile == null)
			return;
		String note;
		try {
			notesIndexFile.seek(4); // skip indexSize int (4 bytes)
			// i counts 4-byte slots and starts at 1 to skip the waste header.
			for (int i=1; i<notesIndexFile.length()/4; i++) {
				int ofst = notesIndexFile.readInt();
				if (ofst > 0) {
					notesFile.seek(ofst - 1); // One-based, convert to 0-based
					note = notesFile.readLine();
					// A null line stops the listing and keeps the references already added.
					if (note == null) {
						BART.debug("CreateList", "***** Error read null note.", Level.SEVERE);
						return;
					}
					note = new String(note.getBytes("ISO-8859-1"), "utf-8");
					String[] noteItem = note.split("\t");
					listArray.add(noteItem[0]);
				}
			}
		} catch (IOException e) {
			BART.debug(Notes.class.getName() + " CreateList", "Error: IOException - " + e, Level.SEVERE);
		}
	}
}
