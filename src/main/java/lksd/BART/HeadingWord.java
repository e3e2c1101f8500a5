/*
 * Loads one word of a heading from a version's binary files and keeps its text, optional gloss,
 * glyph data and pixel widths for layout. The constructor handles special indexes from 0xFFFD up
 * without reading any file. For other indexes it seeks an offset table to the word record,
 * optionally reads the gloss the same way, then takes either glyph codes with positions or plain
 * text and measures it. getFullHeadingWord later uses the stored glyph codes to restore
 * punctuation around the word text for two named fonts.
 */
package lksd.BART;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class HeadingWord {
	int		phraseHead;

	int			wordInx;
	int			glossInx;
	short		wordWidth;			// length in pixels of word in the various fonts
	byte		advance;
	String		word;				// unicode of the word
	String		gloss;				// unicode of the word's gloss
	short[]		wordGlyph;			// glyphcodes (if bDisplayGlyphs)
	short[]		wordGlyphX;			// glyph x positions (if bDisplayGlyphs)
	short[]		wordGlyphY;			// glyph y positions (if bDisplayGlyphs)
    short		maxWidth;			// max of displayed word and gloss
    short		glossWidth;			// length in pixels of gloss in the various fonts
    short		titleType;
    
    short		x;
    int			y;
    
    boolean		bNewLine;
    char		directionMark;	
    
    /**
     * Static, and rebuilt on every glyph-mode call for the two named fonts, so it holds the table
     * for the font of the most recent call; it maps a glyph code to the punctuation text that
     * glyph draws.
     */
    public static Map<Integer, String> punct;
    
    public HeadingWord(Version version, int wordInx, int glossInx, short titleType, boolean bNewLine, int advance) {
    	phraseHead = 0;
    	this.bNewLine = false;
    	directionMark = 0;
    	this.advance = 0;
    	this.wordInx = wordInx;
    	this.glossInx = glossInx;
        this.titleType = titleType;
        this.bNewLine = bNewLine;
        directionMark = (char)0;
        this.advance = (byte)advance;
        gloss = "";
        glossWidth = 0;
        maxWidth = 0;
        wordWidth = 0;
        // 0xFFFF is tested first, so it becomes SEP before the range test; 0xFFFD and 0xFFFE
        // become marks named by comparing against Word's constants.
        if ( wordInx == 0xFFFF )
        	word = "SEP";
        else if ( wordInx >= 0xFFFD && wordInx <= 0xFFFF ) {
        	directionMark = (char)(-wordInx);
        	word = directionMark == Word.RTLM ? "RTLM" : (directionMark == Word.LTRM ? "LTRM" : (directionMark == Word.DUMMY_WORD ? "" : "?????"));
        }
        else try {
			// The offset table holds one 4-byte int per word, giving the byte position of the word
			// record in wordFile.
			version.wordOfstFile.seek(wordInx * 4);
			int ofst = version.wordOfstFile.readInt();
			version.wordFile.seek(ofst);
			// Glosses are read only for versions that have them and are not GNT or HEB. A glossInx
			// of -1 means no gloss, and -2 through -34 is kept as phraseHead instead of being used
			// as an index.
			if ( version.bHasGloss && !"GNT".equals( version.version ) && !"HEB".equals( version.version ) ) {
				if ( this.glossInx != -1 ) {
					if ( this.glossInx < 0 && this.glossInx > -35 ) phraseHead = this.glossInx;
					else {
						// Gloss offset entries are 6 bytes apart, and the first 4 bytes of each
						// are the position read here.
						version.glosOfstFile.seek(this.glossInx * 6);
						ofst = version.glosOfstFile.readInt();
						version.glosFile.seek(ofst);
						gloss = version.glosFile.readUTF();
						glossWidth = (short)version.mainView.textStyle.getPaint(2).measureText(gloss);
						// maxWidth counts the gloss only when it is shown interlinearly; the word
						// width may raise it below.
						if ( version.mainView.interDisplay.bDisplayInterlinear && version.mainView.interDisplay.bDisplayGloss )
							maxWidth = glossWidth;
					}
				}
			}
			if ( version.bDisplayGlyphs ) {
				short cnt;
				int tfs = (int)version.mainView.textStyle.getTitleFontSize(titleType);
				wordWidth = version.wordFile.readShort();				
				// The stored width is scaled by the view scale times the title font size over 72;
				// e.g. 720 with scale 1.0 and size 18 gives 180 pixels.
				wordWidth = (short)(wordWidth * (version.mainView.mScaleFactor * tfs / 72.0f));
				// After the width come a glyph count and that many code, x, y triples of shorts,
				// read in that order.
				cnt = version.wordFile.readShort();
				wordGlyph = new short[cnt];
				wordGlyphX = new short[cnt];
				wordGlyphY = new short[cnt];
				for ( int i=0; i < cnt; i++ ) {
					wordGlyph[i] = version.wordFile.readShort();						
					wordGlyphX[i] = version.wordFile.readShort();						
					wordGlyphY[i] = version.wordFile.readShort();						
				}
				// Glyph records carry no text, so the text is fetched separately from the version.
				word = version.getStrippedWord( wordInx );
			} else {
				word = version.wordFile.readUTF();				
				wordWidth = (short)version.mainView.textStyle.getTitlePaint(titleType).measureText(word);
			}
			if ( wordWidth > maxWidth ) maxWidth = wordWidth;
		} catch (IOException e) {
			// A failed read is only logged; the widths keep the zeros set above and word may stay
			// unset.
			BART.debug( "HeadingWord", "IOException: in HeadingWord(" + wordInx + ") " + e.getMessage(), Level.WARNING );
		}
    }

	/**
	 * Returns the word with punctuation restored from its glyph codes. Leading punctuation glyphs
	 * are collected in reverse and appended, and trailing ones read from the end are put in front.
	 * With the first table, glyphs [11, a, b, 12] give ")" + word + "(", and leading glyphs 15
	 * then 17 give ".," at the end. Other fonts, and versions without glyphs, return the word
	 * unchanged.
	 */
	public String getFullHeadingWord( Version version ) {
		String fullHeadingWord = "";
		String endWord = "";
		String w = word;
		if ( version.bDisplayGlyphs ) {
			if ( "NooriAndroid.ttf".equals( version.fontFileName ) ) {
				punct = new  HashMap<Integer, String>();
				punct.put( 4, "!" );
				punct.put( 5, "\"" );
				punct.put( 6, "#" );
				punct.put( 7, "$" );
				punct.put( 8, "%" );
				punct.put( 9, "&" );
				punct.put( 10, "'" );
				punct.put( 11, "(" );
				punct.put( 12, ")" );
				punct.put( 13, "*" );
				punct.put( 14, "+" );
				punct.put( 15, "," );
				punct.put( 16, "-" );
				punct.put( 17, "." );
				punct.put( 18, "/" );
				punct.put( 29, ":" );
				punct.put( 30, ";" );
				punct.put( 31, "<" );
				punct.put( 32, "=" );
				punct.put( 33, ">" );
				punct.put( 34, "?" );
				punct.put( 35, "@" );
				punct.put( 62, "[" );
				punct.put( 63, "\\" );
				punct.put( 64, "]" );
				punct.put( 65, "^" );
				punct.put( 66, "_" );
				punct.put( 94, "{" );
				punct.put( 95, "|" );
				punct.put( 96, "}" );
				
				punct.put( 167, "“" );
				punct.put( 168, "”" );
				punct.put( 169, "‘" );
				punct.put( 170, "’" );
				punct.put( 309, "." );
				punct.put( 310, "،" );
				punct.put( 323, "؛" );				
				punct.put( 324, "؟" );				
				punct.put( 425, "۔" );				
				punct.put( 386, "%" );				
				if ( this.wordGlyph != null ) {
					int sp;
					for ( sp = 0; sp < this.wordGlyph.length; sp++ ) {
						if ( punct.containsKey( (int)this.wordGlyph[sp] ) )
							endWord = punct.get( (int)this.wordGlyph[sp] ) + endWord;
						else break;
					}
					int ep;
					// Stopping at sp means a word made only of punctuation glyphs is counted once,
					// in endWord, and not again here.
					for ( ep = this.wordGlyph.length-1; ep >= sp ; ep-- ) {
						if ( punct.containsKey( (int)this.wordGlyph[ep] ) )
							fullHeadingWord = fullHeadingWord + punct.get( (int)this.wordGlyph[ep] );
						else break;
					}
				}
			} else if ( "LateefAndroid.ttf".equals( version.fontFileName ) ) {
				punct = new  HashMap<Integer, String>();
				punct.put( 5, "!" );
				punct.put( 6, "!" );
				punct.put( 7, "\"" );
				punct.put( 8, "#" );
				punct.put( 9, "$" );
				punct.put( 10, "%" );
				punct.put( 11, "&" );
				punct.put( 12, "'" );
				punct.put( 13, "(" );
				punct.put( 14, ")" );
				punct.put( 15, "(" );
				punct.put( 16, ")" );
				punct.put( 17, "*" );
				punct.put( 18, "*" );
				punct.put( 19, "+" );
				punct.put( 20, "," );
				punct.put( 21, "-" );
				punct.put( 22, "." );
				punct.put( 23, "/" );
				punct.put( 34, ":" );
				punct.put( 35, ":" );
				punct.put( 36, ";" );
				punct.put( 37, "<" );
				punct.put( 38, "=" );
				punct.put( 39, ">" );
				punct.put( 40, "?" );
				punct.put( 41, "@" );
				punct.put( 68, "[" );
				punct.put( 69, "\\" );
				punct.put( 70, "]" );
				punct.put( 71, "^" );
				punct.put( 72, "_" );
				punct.put( 100, "{" );
				punct.put( 101, "|" );
				punct.put( 102, "}" );
				punct.put( 103, "~" );
				punct.put( 118, "‘" );
				punct.put( 119, "’" );
				punct.put( 120, "“" );
				punct.put( 121, "”" );
				punct.put( 122, "‘" );
				punct.put( 123, "’" );
				punct.put( 124, "“" );
				punct.put( 125, "”" );
				punct.put( 954, "،" );
				punct.put( 955, "،" );
				punct.put( 957, "؛" );				
				punct.put( 960, "؟" );				
				punct.put( 961, "%" );				
				punct.put( 964, "*" );				
				punct.put( 965, "۔" );				
				if ( this.wordGlyph != null ) {
					int sp;
					for ( sp = 0; sp < this.wordGlyph.length; sp++ ) {
						if ( punct.containsKey( (int)this.wordGlyph[sp] ) )
							endWord = punct.get( (int)this.wordGlyph[sp] ) + endWord;
						else break;
					}
					int ep;
					// Same scan as for the first font, using this font's glyph codes.
					for ( ep = this.wordGlyph.length-1; ep >= sp ; ep-- ) {
						if ( punct.containsKey( (int)this.wordGlyph[ep] ) )
							fullHeadingWord = fullHeadingWord + punct.get( (int)this.wordGlyph[ep] );
						else break;
					}
				}
			}
		}
		// w is the text set in the constructor, such as SEP or a stripped glyph word.
		fullHeadingWord = fullHeadingWord + w + endWord;
		return fullHeadingWord;
	}

}
