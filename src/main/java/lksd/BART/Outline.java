/*
 * Builds a two-level outline of section headings for the version shown in the active pane and maps
 * verse numbers to those headings. The constructor reads fixed 12-byte records from the version's
 * Outline file; each record gives a heading offset, word count, level and starting verse, and the
 * heading's word numbers are then decoded from the version's header file. A level-0 record starts
 * a GroupEntry, and any other level becomes a ChildEntry of the latest group; both kinds are
 * registered in verseToSection. The getters serve list positions to the navigation view, and
 * setSection finds the heading that covers a verse for the title bar.
 */
package lksd.BART;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class Outline {
    Version version;
    /**
     * Values are GroupEntry or ChildEntry objects keyed by each heading's starting verse;
     * setSection tells them apart with instanceof.
     */
    Map<Integer, Object> verseToSection;
    ArrayList<GroupEntry> groupList = new ArrayList<GroupEntry>();
    ArrayList<Integer> groupVerseList = null; // list of verse numbers for second level

    public class GroupEntry {
        /**
         * Word numbers of the heading text, one per heading word.
         */
        int[] words;
        /**
         * One spacing byte per word, read only when the version has a word spacing file; otherwise
         * null.
         */
        char[] advances;
        ArrayList<ChildEntry> childList;
        int verse;

        public GroupEntry(int[] ary, char[] gAry, ArrayList childList, int fVerse) {
            this.words = ary;
            this.advances = gAry;
            this.childList = childList;
            this.verse = fVerse;
        }
    }

    public class ChildEntry {
        int verse;
        int[] words;
        char[] advances;

        public ChildEntry(int[] ary, char[] gAry, int cVerse) {
            this.words = ary;
            this.advances = gAry;
            this.verse = cVerse;
        }
    }

    public GroupEntry getGroup(int position) {
        return groupList.get(position);
    }

    public ChildEntry getChild(int groupPosition, int childPosition) {
        return groupList.get(groupPosition).childList.get(childPosition);
    }

    public int getChildVerse(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).verse;
    }

    public boolean hasChildren(int groupPosition) {
        return groupList.get(groupPosition).childList.size() != 0;
    }

    public ArrayList<ChildEntry> getChildren(int groupPosition) {
        return groupList.get(groupPosition).childList;
    }

    public int getGroupVerse(int groupPosition) {
        return groupList.get(groupPosition).verse;
    }

    public Outline() {
        BART.debug("Outline", "Setting up outline", Level.INFO);
        // Setup version for currently active pane
        version = (!BART.bSplitLayout || BART.bLastTouchedMain) ? BART.mainView.version :
                BART.mainViewLower.version;
        verseToSection = new HashMap<Integer, Object>();
        groupList = new ArrayList<GroupEntry>();
        groupVerseList = new ArrayList<Integer>();
        RandomAccessFile outlineFile = BART.openRandom(version.versionRoot, version.version + "Outline", "r");
        if (outlineFile != null) { // otherwise leave the hierarchical list empty
            try {
                GroupEntry curGroup = null;
                int outlineSize = (int) outlineFile.length(); // Support inputFile 2G max
                boolean bHebrew = "HEB".equals(version.version);
                boolean bGreek = "GNT".equals(version.version);
                // Each record holds an int header offset, a short word count, an unsigned level
                // byte, one skipped byte and an int verse number.
                while (outlineFile.getFilePointer() < outlineSize) {
                    int ofst = outlineFile.readInt();
                    short sectionLen = outlineFile.readShort();
                    int level = outlineFile.readUnsignedByte();
                    outlineFile.skipBytes(1);
                    int verseNbr = outlineFile.readInt();

                    boolean bHasGlossArray = false;
                    int[] sectionAry = new int[sectionLen];
                    char[] glossArray = null;

                    bHasGlossArray = version.wordSpacingFile != null;
                    if (bHasGlossArray) glossArray = new char[sectionLen];

                    // New format: ofst is a byte offset. Each word is an unsigned short, preceded
                    // by an extra high byte for Hebrew and followed by two gloss bytes if the
                    // version has gloss and one spacing byte if it has a spacing file. Example:
                    // Hebrew bytes 01 00 02 give word 65538.
                    if (version.bNewHeadingFormat) {
                        // Read section string from header file
                        version.hdrFile.seek(ofst);
                        sectionAry = new int[sectionLen];
                        for (int i = 0; i < sectionLen; i++) {
                            int wordNbr = bHebrew ? (version.hdrFile.readUnsignedByte() << 16) : 0;
                            wordNbr += version.hdrFile.readUnsignedShort();
                            // 0xffff marks a header separator; it is logged but still stored as a
                            // word.
                            if (wordNbr == 0xffff) {
                                BART.debug(OutlineNavigation.class.getName(), "Error: encountered header separator in reading outline",
                                        Level.SEVERE);
                            }
                            if (version.bHasGloss) {
                                version.hdrFile.readShort();
                            }
                            if (bHasGlossArray) {
                                glossArray[i] = (char) (version.hdrFile.readByte());
                            }
                            sectionAry[i] = wordNbr;
                        }
                    } else {
                        // Old format: ofst counts words, each 4 bytes for Hebrew or glossed
                        // versions and 2 otherwise, so offset 10 seeks to byte 40 or byte 20.
                        int wordCount;
                        // Older heading format
                        version.hdrFile.seek(ofst * (bHebrew || version.bHasGloss ? 4 : 2));
                        for (int i = 0; i < sectionLen; i++) {
                            wordCount = bHebrew ? version.hdrFile.readInt() : version.hdrFile.readUnsignedShort();
                            if (version.bHasGloss && !bGreek && !bHebrew)
                                version.hdrFile.skipBytes(2);
                            sectionAry[i] = wordCount;
                        }
                    }

                    // Records must come in document order, because children attach to whichever
                    // group was read last.
                    if (level == 0) {
                        // First (main) level - create Verse to Section map
                        curGroup = new GroupEntry(sectionAry, glossArray, new ArrayList<ChildEntry>(), verseNbr);
                        groupList.add(curGroup);
                        groupVerseList.add(verseNbr);
                        verseToSection.put(verseNbr, curGroup);
                    } else {
                        // Subsequent levels - add to current group, create Verse to Section map
                        if (curGroup == null)
                        {
                            // A child before any level-0 heading stops reading; entries already
                            // read stay in the lists.
                            BART.msg("Outline: Missing level 0 heading");
                            return;
                        }
                        ChildEntry child = new ChildEntry(sectionAry, glossArray, verseNbr);
                        curGroup.childList.add(child);
                        verseToSection.put(verseNbr, child);
                    }
                }
            } catch (IOException e) {
                BART.msg("IOException: " + e);
                BART.debug(OutlineNavigation.class.getName(), "IOException: " + e, Level.SEVERE);
            } finally {
                try {
                    outlineFile.close();
                } catch (IOException e) {
                    BART.debug(OutlineNavigation.class.getName(), "IOException: " + e, Level.SEVERE);
                }
            }
        }
        BART.debug("Outline", "Exiting Outline", Level.INFO);
    }

    // Sets section title to the nearest section at or before verseNbr
    public void setSection(int verseNbr) {
        // Walks back one verse at a time to the nearest heading start; if there is none at or
        // before verseNbr, the title is left unchanged.
        for (; verseNbr >= 0; verseNbr--) {
            if (verseToSection.containsKey(verseNbr)) {
                if (verseToSection.get(verseNbr) instanceof GroupEntry)
                    BART.titleBar.titleRef.setButtonWords(((GroupEntry) verseToSection.get(verseNbr)).words,((GroupEntry) verseToSection.get(verseNbr)).advances);
                else
                    BART.titleBar.titleRef.setButtonWords(((ChildEntry) verseToSection.get(verseNbr)).words,((ChildEntry) verseToSection.get(verseNbr)).advances);
                return;
            }
        }
    }
}
