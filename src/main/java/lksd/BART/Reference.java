/*
 * Loads one book name entry by word index, using the offset file to find its record in the word
 * file. Glyph versions read the width, the glyph count and an id, an x and a y per glyph, then
 * take the plain name from version.getStrippedWord; text versions read one UTF string and use
 * width 0. A failed read is logged and leaves unset fields null or zero.
 */
package lksd.BART;

import java.io.IOException;
import java.util.logging.Level;

// A book name read from the version's word files

public class Reference {
    String word;
    int wordInx;
    int wordWidth;

	short[] wordGlyph;
	short[] wordGlyphX;
	short[] wordGlyphY;

    public Reference(int wdInx, Version version) {
        try {
            wordInx = wdInx;
            // Offsets are four bytes each, so index 5 is read at byte 20.
            version.wordOfstFile.seek(wdInx * 4);
            int ofst = version.wordOfstFile.readInt();
            version.wordFile.seek(ofst);
            if (version.bDisplayGlyphs) {
                wordWidth = version.wordFile.readShort();
                short numGlyphs = version.wordFile.readShort();
                wordGlyph = new short[numGlyphs];
                wordGlyphX = new short[numGlyphs];
                wordGlyphY = new short[numGlyphs];
                for (int i = 0; i < numGlyphs; i++) {
                    wordGlyph[i] = version.wordFile.readShort();
                    wordGlyphX[i] = version.wordFile.readShort();
                    wordGlyphY[i] = version.wordFile.readShort();
                }
                word = version.getStrippedWord(wdInx);
            } else {
                word = version.wordFile.readUTF();
                wordWidth = 0;
            }
        } catch (IOException e) {
            BART.debug("Reference", "IOException: in Reference book name (" + wdInx + ") " + e.getMessage(), Level.WARNING);
        }
    }
}
