/*
 * Draws one row of a verse comparison list as an Android View: the version name, the verse
 * reference (as text or as book-name glyphs), then the verse's words, wrapped over as many lines
 * as needed, with highlighted words in another color. setRef parses the reference and any
 * highlight indices, resolves the verse, builds the shown reference and calls setRowHeight.
 * setRowHeight loads each word through LocWord and runs the same wrapping arithmetic as onDraw to
 * predict the height. onMeasure forces that height exactly, and onDraw repeats the layout while
 * drawing and asks for a new layout if the final height differs. The cursor fields x and y are
 * shared by setRowHeight, onDraw and displayWord.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.logging.Level;

public class VerseCompareListRow extends View {
	String ref = "";	// the reference (without the list of highlighted words)
	Version version;
	private Context ctx;
	/**
	 * Word positions relative to the verse's first word, parsed from the text after the reference;
	 * out-of-range entries are ignored when applied.
	 */
	int[] highlights = null; // indexed list of words to be highlighted
	int verse = 0;
	Paint verseListRowRefPaint = new Paint();
	Paint verseListRowPaint = new Paint();
	float mScaleFactor = 1.f;  //  used for measuring
	/**
	 * Height handed to onMeasure as an exact spec; 5 is used until a real height is known.
	 */
	private int viewHeight = 5;
	/**
	 * x and y are the drawing cursor; y is the baseline of the current line measured from the top,
	 * starting at lineHeight.
	 */
	private int viewWidth, verticalOfst, x, y, lineHeight, 
		versionNameWdth,
		refWdth;
	/**
	 * A quarter of the text size, set in setVerseListRowSizes.
	 */
	private int iws; // inter-word spacing 
	/**
	 * Set when the reference does not resolve or the verse rebuilt from it does not match; onDraw
	 * then draws "not found".
	 */
	private boolean failed = false;
	private String fullRef = "";
	/**
	 * One entry per word of the verse, loaded lazily; slots stay null until setRowHeight, onDraw
	 * or hiliteWord fills them.
	 */
	private LocWord[] word = null;
	private int nbrWords = 0;
	private int firstWord = 0;
	/**
	 * Converts glyph coordinates and raw widths to pixels: text size divided by 72.
	 */
	private float scaleFactor;
	/**
	 * Glyph entry for the book name when it is drawn as glyphs, otherwise null.
	 */
	Reference book = null;
	TextStyle textStyle;
	/**
	 * Reused one-char buffer for drawing single glyphs without allocating each time.
	 */
	private char[] glyphCh = new char[1];

	/**
	 * The two-thirds text size only lasts while the reference fails, because a resolved reference
	 * reaches setVerseListRowSizes, which sets both paints to the scaled size.
	 */
	public VerseCompareListRow(Context c, String ref, Version version) {
		super(c);
		this.ctx = c;
		BART.debug("VerseCompareListRow", "New entry " + ref + " height " + this.viewHeight, Level.INFO);
		this.version = version;

		Typeface font = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		font = TextStyle.loadTypeFace(version, version.fontFileName, font);
		verseListRowPaint.setTypeface(font);
		this.verseListRowPaint.setTextSize(this.verseListRowPaint.getTextSize() * 2 / 3);

		setRef(ref,false);
    }


    /**
     * For example "GEN 1:1,0,3" gives ref "GEN 1:1" and highlights {0,3}; a non-numeric index
     * makes Integer.parseInt throw NumberFormatException.
     */
    public void setRef(String ref, boolean forceResizeFlag) {
		// ref is a string representing a verse or partial verse to be displayed.
		// it has the form "BKref,w1,w2,..." where w1,w2,... is an optional indexed list of words to be highlighted
		BART.debug("VerseCompareListRow setRef","setRef "+ref+" viewHeight="+viewHeight+" height="+getHeight(),Level.INFO);
    	this.nbrWords = 0;
		// Start from the current on-screen height so setRowHeight only resizes when its result
		// differs.
		viewHeight = getHeight() == 0 ? 5 : getHeight();
		highlights = null;
		word = null;
    	if (ref.contains(",")) {
    		String[] hstr = ref.split(",");
    		ref = hstr[0];
    		highlights = new int[hstr.length-1];
    		for (int i=0; i < highlights.length; i++)
    			highlights[i] = Integer.parseInt(hstr[i+1]);
    	}
    	this.ref = ref;
    	this.verse  = this.version.getVerseFromRef(ref);
    	if (this.verse < 0) {
    		this.failed = true;
    		this.fullRef = ref;
    	} else {  // it worked
    		this.failed = false;
        	Verse v = Verse.getVerseFromCache(version, this.verse);
			
        	// lastWd is exclusive: firstWd 100 and lastWd 112 give 12 words, positions 100 to 111.
        	this.nbrWords = v.lastWd - v.firstWd;
        	this.firstWord = v.firstWd;
        	// Out-of-bound counts leave the row with no words, so only the version name and
        	// reference are shown.
        	if (this.nbrWords < 0 || this.nbrWords > 10000 || v.firstWd > 2000000) {
        		BART.debug("***** Error: VerseCompareListRow " + ref + " verse=" + this.verse + " lastWd=" + v.lastWd +" firstWd="+v.firstWd);
        		BART.msg("***** Error: VerseCompareListRow " + ref + " verse=" + this.verse + " lastWd=" + v.lastWd +" firstWd="+v.firstWd);
        		this.nbrWords = 0;
        	} else
        		try {
        			// Only the array is allocated here; its entries stay null until loaded.
        			this.word = new LocWord[this.nbrWords];
        		} catch (Exception e) {
            		BART.debug("***** Error: VerseCompareListRow " + ref + " verse=" + this.verse + " lastWd=" + v.lastWd +" firstWd="+v.firstWd);

        		}
    		Typeface font = Typeface.create(Typeface.SERIF,Typeface.NORMAL);
    		font = TextStyle.loadTypeFace(version,version.fontFileName,font);
        	this.verseListRowRefPaint.setTypeface(font);
        	// Sizes, spacing, line height and vertical offset must be set before any text is
        	// measured below.
        	this.setVerseListRowSizes(0);

		  // The book key is the first three characters upper-cased, and fullRef keeps only chapter
		  // and verse: "GEN 3:16" becomes "3:16", or "16:3" for right-to-left versions.
		  if (!BART.BARTActivity.bDisplayEnglishBookNames && version.bDisplayGlyphs && version.refBook != null && version.refBook.containsKey(ref.substring(0, 3).toUpperCase())) {
		  	book = version.refBook.get(ref.substring(0, 3).toUpperCase());
		  	int iof = ref.indexOf(":");
		  	if (version.bRTL) fullRef = ref.substring(iof+1)+":"+ref.substring(4,iof);
		  	else fullRef = ref.substring(4,iof)+":"+ref.substring(iof+1);
		  	
		  } else {
		  	// Rebuilds the canonical reference from the verse's book, chapter, verse and range; a
		  	// negative range is a span ending at vs, so vs 5 with range -2 gives "3-5".
		  	if (!ref.equals(version.book[v.bk-1]+" "+v.ch+":"+(v.range < 0 ? (v.vs +v.range+"-") : "") +v.vs)) {  // yes, it failed
					failed = true;
					if (BART.bDebugInfo) BART.debug("***** Error: VerseCompareListRow onDraw ref "+ref+" generates wrong verse "+
						version.book[v.bk-1]+" "+v.ch+":"+(v.range < 0 ? (v.vs +v.range+"-") : "") +v.vs);
				}
				// Right-to-left order is verse, a right-to-left mark, colon, chapter, then book
				// name; verse 0 is shown as "Intro".
				if (version.bRTL && !BART.BARTActivity.bDisplayEnglishBookNames) fullRef = (v.vs == 0 ? "Intro" : getCVNumber(v.vs,v.range))+"\u200F"+":"+getCVNumber(v.ch,0)+" "+version.book[v.bk-1];
				else fullRef = version.book[v.bk-1]+" "+getCVNumber(v.ch,0)+":"+(v.vs == 0 ? "Intro" : getCVNumber(v.vs,v.range));
      		book = null;
        }
    	
    	}
    	setRowHeight();
	}
    
    /**
     * A negative range means a span starting at v+range: v 5 with range -2 gives "3-5"
     * left-to-right and "5-3" right-to-left.
     */
    public String getCVNumber(int v,int range) {
    	return ""+(version.bRTL ? MainView.nbrToCorrectFormat(v,version)+
    			(range < 0 ? "-"+MainView.nbrToCorrectFormat(v+range,version) : "") :
    			(range < 0 ? MainView.nbrToCorrectFormat(v+range,version)+"-" : "")+MainView.nbrToCorrectFormat(v,version));
    }
    
    /**
     * Dry run of onDraw's layout whose final y becomes the row height; it returns early while the
     * global width is 0, leaving words unloaded for onDraw to fill.
     */
    public void setRowHeight() {
      	y = lineHeight;
      	this.viewWidth = BART.viewWidth;
    	if (this.viewWidth == 0)
    		return;  // not laid out yet
		versionNameWdth = (int) this.verseListRowRefPaint.measureText(version.version,0, version.version.length());
    	if (!this.failed) {
    		refWdth = (int) this.verseListRowRefPaint.measureText(this.fullRef,0,this.fullRef.length());
        	// Starting x after leading spacing, reference and version name, each followed by one
        	// inter-word space.
        	x = this.iws+refWdth+this.iws+versionNameWdth+this.iws;
          	if (!BART.BARTActivity.bDisplayEnglishBookNames && version.bDisplayGlyphs && book != null) {
           		// Glyph coordinates use a 72-unit em, so a text size of 25 gives a scale of about
           		// 0.347.
           		float scale = this.verseListRowRefPaint.getTextSize() / 72.f;
           		int w = (int) (book.wordWidth * scale);
         		x += w+this.iws;
         	}
			if (this.nbrWords > 0) {
	    		for (int i = 0; i < this.nbrWords; i++) {
	    			if (this.word == null) BART.debug("Word array is null for version "+version.version);
	    			this.word[i] = new LocWord(this.firstWord+i);
                     // Skipped markers take no width in the layout.
                     if (this.word[i].directionMark != '\0' || this.word[i].word.startsWith("\\")) continue; // invisible marker
	    			// advance lets a word overlap the one before it. Only right-to-left glyph
	    			// drawing uses it, and it is ignored on the first word of a new line.
	    			int adv = version.bRTL && version.bDisplayGlyphs ? (int) (this.word[i].advance * mScaleFactor) : 0;
	    			// With viewWidth 300, x 260, word width 40 and iws 6, 306 exceeds 300, so the
	    			// word starts a new line at x = iws and y grows by one lineHeight.
	    			if (x + this.word[i].wordWidth + this.iws - adv > viewWidth) {
	    				x = (int) this.iws;
	    				y += lineHeight;
	    				adv = 0;
	    			}
	    			x += this.word[i].wordWidth + this.iws - adv;
	    		}
	    		// Words were just created with highlighted false, so the parsed indices are
	    		// reapplied each time.
	    		if (highlights != null)
	    			for (int i = 0; i < highlights.length; i++)
	    				if (highlights[i] >= 0 && highlights[i] < this.nbrWords)
	    					this.word[highlights[i]].highlighted = true;
			}
    	}
    	// Passing the same layout params back triggers a new layout so onMeasure picks up the new
    	// viewHeight.
    	if (viewHeight != y) {
	    	BART.debug("VerseCompareListRow","setRowHeight ref="+this.ref+" resizing viewWidth="+viewWidth+" viewHeight="+viewHeight+" to "+y,Level.INFO);
	    	viewHeight = y;
	    	this.setMeasuredDimension(viewWidth, viewHeight);
	    	ViewGroup.LayoutParams p = getLayoutParams();
	    	if (p != null) this.setLayoutParams(p); // force re-layout notification
    	}
    }

	@Override
	public void onDraw(Canvas canvas) {
		this.viewWidth = getWidth();
		// lineHeight is still 0 when setVerseListRowSizes never ran, which happens for a failed
		// reference.
		if (lineHeight == 0) {
			Paint.FontMetricsInt fm = verseListRowPaint.getFontMetricsInt(); 
			lineHeight = fm.bottom-fm.top;
		}
		  // A failed row is one line: version name, raw reference, then "not found".
		  if (failed) {
			  refWdth = (int) this.verseListRowRefPaint.measureText(ref,0,ref.length());
			  canvas.drawText(version.version, this.iws,lineHeight+verticalOfst,verseListRowRefPaint);
			  canvas.drawText(ref, this.iws+versionNameWdth+this.iws,lineHeight+verticalOfst,verseListRowRefPaint);
			  canvas.drawText("not found", this.iws+versionNameWdth+this.iws+refWdth+this.iws,lineHeight+verticalOfst,verseListRowPaint);
			  BART.debug("VerseCompareListRow onDraw", "Resizing " + this.ref + " from " + this.viewHeight + " to " + lineHeight,
						 Level.INFO);
			  if (viewHeight != lineHeight) {
				  viewHeight = lineHeight;
				  this.setMeasuredDimension(viewWidth,viewHeight);
				  this.setLayoutParams(this.getLayoutParams());
			  }
		  } else {
			refWdth = (int) this.verseListRowRefPaint.measureText(fullRef,0,fullRef.length());
			y = lineHeight;
			// Right-to-left rows start at the right edge and move left, drawing each item at x
			// minus its width.
			x = version.bRTL ? viewWidth-this.iws : this.iws;
			canvas.drawText(version.version, x-(version.bRTL ? versionNameWdth : 0),lineHeight+verticalOfst,this.verseListRowRefPaint);
		
			x += version.bRTL ? -versionNameWdth-this.iws : versionNameWdth+this.iws;

          	if (!BART.BARTActivity.bDisplayEnglishBookNames && version.bDisplayGlyphs && book != null) {
          		float scale = this.verseListRowRefPaint.getTextSize() / 72.F;
				int w = (int) (book.wordWidth * scale);
				this.verseListRowRefPaint.measureText(ref);
				x += version.bRTL ? -w : 0;
             	for (int i = 0; i < book.wordGlyph.length; i++) {
             		// Puts each glyph index into the 0xF000 block of the Unicode Private Use Area
             		// so the loaded font draws it.
             		glyphCh[0] = (char) (0xf000 | book.wordGlyph[i]);
             		canvas.drawText(glyphCh,0, 1,x + book.wordGlyphX[i]*scale,y+verticalOfst+book.wordGlyphY[i]*scale,this.verseListRowRefPaint);
             	}
             	x += version.bRTL ? 0 :w+this.iws;
         	}
	        x += (version.bRTL ? -refWdth : 0);
			canvas.drawText(fullRef,x,lineHeight+verticalOfst, this.verseListRowRefPaint);
			x += version.bRTL ? -this.iws : refWdth+this.iws;
			boolean done = false;
			if (this.nbrWords > 0) {
				if (this.word == null) BART.debug("word == null at "+this.ref);
				else {
					// Empty slots mean setRowHeight returned early because the width was
					// 0, so those words are loaded here instead.
					boolean loaded = false;
	    			for (int i = 0; i < this.nbrWords; i++)
	    				if (this.word[i] == null) {
	    					this.word[i] = new LocWord(this.firstWord+i);
	    					loaded = true;
	    				}
					// Highlights only need reapplying for freshly created words; words loaded
					// earlier keep their flags.
					if (loaded) {
		    			if (highlights != null)
		    				for (int i = 0; i < highlights.length; i++)
		    					if (highlights[i] >= 0 && highlights[i] < this.nbrWords) {
		    						this.word[highlights[i]].highlighted = true;
		    					}
		        	}
					// Backslash markers are skipped, direction markers get a color but are not
					// drawn, and drawing stops at the first null word.
					for (int i = 0; i < this.nbrWords; i++) {
						if (this.word[i].word.startsWith("\\")) continue;
						verseListRowPaint.setColor(this.word[i].highlighted ? Theme.colorSearchTarget : Theme.colorText); // highlight?
						if (this.word[i].directionMark == '\0')  // not a direction marker?
							 done = displayWord(canvas, this.verse, i, lineHeight);
						if (done) break;	
					}
				}
			}
			// After drawing, y holds the real height; widths are recomputed from the current scale
			// and paint first, with direction markers set to width 0.
			if (this.viewHeight != y) {		
				for (int i = 0; i < this.nbrWords; i++) {
					if (this.word[i].directionMark != '\0') // direction marker
						this.word[i].wordWidth = 0;
					else  
						this.word[i].resetWidth();
				}
				BART.debug("VerseCompareListRow onDraw","Resizing "+this.ref+ " from " + this.viewHeight+" to " + y,Level.INFO);		
				this.viewHeight = y;
				this.setMeasuredDimension(this.viewWidth,this.viewHeight);
				this.setLayoutParams(this.getLayoutParams());
			}
		  }

	}
	
	 /**
	  * Draws word i at the shared cursor and advances it; returns true only for a null word in the
	  * plain-text left-to-right branch.
	  */
	 public boolean displayWord(Canvas canvas, int v, int i, int lineHeight) {
		 // returns true if the word could not be displayed (null word)
		 if (version.bRTL) {
			 if (version.bDisplayGlyphs)  {
				 // The advance moves the cursor back so this glyph word overlaps the one before
				 // it.
				 int adv = (int) (this.word[i].advance * mScaleFactor);
				 x -= this.word[i].wordWidth - adv;
        		// Wraps when the word would start within iws of the left edge; the new line starts
        		// at the right edge minus spacing and the word's width.
        		if (x - iws < 0) {
        			x = viewWidth - iws - this.word[i].wordWidth;
        			y += lineHeight;
        		}
           		if (word[i].wordGlyph == null) {
           			BART.debug("Error: word["+i+"].wordGlyph == null");
           			BART.debug("Error: word["+i+"] = "+word[i].word);
           		} else {
           			for (int j = 0; j < word[i].wordGlyph.length; j++) {
               			glyphCh[0] = (char) (0xf000 | word[i].wordGlyph[j]);
               			canvas.drawText(glyphCh,0, 1,x + word[i].wordGlyphX[j]*scaleFactor,y+word[i].wordGlyphY[j]*scaleFactor+verticalOfst,verseListRowPaint);
               		}
           		}
			 } else {
				x -= this.word[i].wordWidth;
				if (x - iws < 0) {
					x = viewWidth - iws - this.word[i].wordWidth;
					y += lineHeight;
				}
				canvas.drawText(this.word[i].word, x, y+verticalOfst, verseListRowPaint); // draw Rt-To-Lt
             	if (BART.bDebugInfo)
             		BART.debug("dspw full x="+x+" y="+(y+verticalOfst)+" w="+word[i].wordWidth+" "+word[i].word);
			}
				x -= this.iws;
		} else {
			if (version.bDisplayGlyphs) {
				// Same wrap test as setRowHeight, without the advance used only by right-to-left
				// glyphs.
				if (x + this.word[i].wordWidth + this.iws > viewWidth) {
        			x = (int) this.iws;
        			y += lineHeight;
				}
           		if (word[i].wordGlyph == null) {
           			BART.debug("Error: word["+i+"].wordGlyph == null");
           			BART.debug("Error: word["+i+"] = "+word[i].word);
           		} else {
           			for (int j = 0; j < word[i].wordGlyph.length; j++) {
               			glyphCh[0] = (char) (0xf000 | word[i].wordGlyph[j]);
               			canvas.drawText(glyphCh,0, 1,x + word[i].wordGlyphX[j]*scaleFactor,y+word[i].wordGlyphY[j]*scaleFactor+verticalOfst,verseListRowPaint);
               		}
           		}
				x += this.word[i].wordWidth + this.iws;
			}  else {
				if (this.word[i].word == null) {
					canvas.drawText("null word at "+i, 0, y+verticalOfst, verseListRowPaint);
					return true;
				}
        		if (x + this.word[i].wordWidth + this.iws > viewWidth) {
        			x = (int) this.iws;
        			y += lineHeight;
        		}
				canvas.drawText(this.word[i].word, x, y+verticalOfst, verseListRowPaint);
				x += this.word[i].wordWidth + this.iws;
			}
		}
		return false;
	}
	 
	// the row height is fixed to the height computed for the verse
    @Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the current width whenever it is nonzero or differs from the stored one.
		if (this.getWidth() != 0 || this.viewWidth != this.getWidth()) {
			viewWidth = this.getWidth();
		}
		BART.debug("VerseCompareListRow","onMeasure with ref="+this.ref+
				" viewWidth="+viewWidth+" viewHeight="+viewHeight,Level.INFO);		
	    // Height is forced to viewHeight exactly; width follows the parent's spec.
	    super.onMeasure(widthMeasureSpec,
	        MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
	}
	
	/**
	 * Reads one word from the version's files: wordPtrFile gives its index, wordOfstFile maps the
	 * index to a byte offset, and wordFile holds either glyph data or a UTF string.
	 */
	public class LocWord { //local word structure for word mapping file
		public String word = "";  
		short[] wordGlyph = null;
		short[] wordGlyphX = null;
		short[] wordGlyphY = null;
		int rawWordWidth = 0;
		int wordWidth = 0;  // onscreen size
		boolean highlighted = false;
		char directionMark = 0;
		byte advance = (byte) 0;
		int wordInx;
		
		public LocWord(int wd) {
			try {
				boolean is5Char = "HEB".equals(version.version);
				// Each record has a 2-byte index (3 for HEB), an equal-sized gloss if present,
				// then 4 more bytes; without HEB and with gloss that is 8 bytes, so word 10 starts
				// at byte 80.
				version.wordPtrFile.seek(((is5Char ? 3 : 2) + (version.bHasGloss ? (is5Char ? 3 : 2) : 0) + 4) * wd);
				if (is5Char) {
					// HEB indices are 24 bits: a high byte then a low unsigned short.
					wordInx = (version.wordPtrFile.readUnsignedByte() << 16) + version.wordPtrFile.readUnsignedShort();
				} else {
					wordInx = version.wordPtrFile.readUnsignedShort();
					// These values mark direction changes; the word text stays empty and the mark
					// is kept in directionMark.
					if (wordInx >= 0xfffd) {
						directionMark = (char) -wordInx; // let word be empty
						return;
					}
					if (wordInx == 0xfffc) {
						directionMark = Word.DUMMY_WORD;
						return;
					}
				}

				if (version.bHasGloss) version.wordPtrFile.skipBytes(is5Char ? 3 : 2);
				// A negative flag byte extends the 16-bit index by 65536, so 1000 becomes 66536.
				if (version.wordPtrFile.readByte() < 0) wordInx += 65536;
				// The offset table has one 4-byte entry per word index.
				version.wordOfstFile.seek(wordInx*4);
				int wofst = version.wordOfstFile.readInt();
				version.wordFile.seek(wofst);
				// Glyph record: unsigned width, a glyph count, then count triples of glyph, x and
				// y.
				if (version.bDisplayGlyphs) {
					rawWordWidth = version.wordFile.readUnsignedShort();
					wordWidth = (int) (scaleFactor*rawWordWidth);
					short wordSize = version.wordFile.readShort();
					if (wordSize > 0) {
						wordGlyph = new short[wordSize];
						wordGlyphX = new short[wordSize];
						wordGlyphY = new short[wordSize];
						for (int j = 0; j < wordSize; j++) {
							wordGlyph[j] = version.wordFile.readShort();
							wordGlyphX[j] = version.wordFile.readShort();
							wordGlyphY[j] = version.wordFile.readShort();
						}
						word = version.getStrippedWordExceptHEB(wordInx);
					} else if (wordSize < 0) BART.debug("Word size < 0");

				} else { // standard (regular font) technology
					// DataInput.readUTF reads a 2-byte length followed by modified UTF-8 text.
					word = version.wordFile.readUTF();
					wordWidth = (int) verseListRowPaint.measureText(word);
				}
				try {
					// One signed byte per word position; with no spacing file or a position past
					// its end, advance stays 0.
					if (version.wordSpacingFile != null && wd < version.wordSpacingFile.length()) {
						version.wordSpacingFile.seek(wd);
						advance = version.wordSpacingFile.readByte();
					}
				} catch (IOException e) {
					BART.debug(BART.class.getName() + " setRowHeight", "Error: failed to read from word spacing file", Level.SEVERE);
				}
			} catch (IOException e) {
				BART.msg(Strings.getString("serious_error", "4") + " in version " + version.version);
				BART.debug("VerseCompareListRow Word","***** IOException: in Word("+wd+") "+e.getMessage(),Level.WARNING);				        					
			}
 		}

		/**
		 * Recomputes the on-screen width from the current scale or paint without rereading the
		 * files.
		 */
		void resetWidth() {
			if (version.bDisplayGlyphs) wordWidth = (int) (scaleFactor*rawWordWidth);
			else wordWidth = (int) verseListRowPaint.measureText(word);
		}
	}// end of LocWord
	
	/**
	 * Marks searchNbrWordsInPhrase words from s, clipped at the verse end: s 3, phrase length 4
	 * and 5 words mark positions 3 and 4.
	 */
	public void hiliteWord(int s) { // highlight the phrase starting at word s
		if (s < this.nbrWords)
	        for (int i = s;
	        		i < s+BART.BARTActivity.searchNbrWordsInPhrase && i  < this.nbrWords; i++) {
					if (this.word[i] == null) {
						this.word[i] = new LocWord(this.firstWord+i);
					}
					this.word[i].highlighted = true;
			}
		else BART.debug("Error: VerseCompareListRow hiliteWord "+s+" nbr words="+this.nbrWords);
	}

    public String getRef() {
    	return this.ref;
    }
    
	public void setVerseListRowSizes( int width) {
		// With a list scale of 1.2, size is 30, iws 7 and scaleFactor about 0.417.
		int size = (int) (BART.verseListScaleFactor * 25.f);
		scaleFactor = BART.verseListScaleFactor * 25.f / 72.f;
	   	this.iws = size / 4;
        verseListRowRefPaint.setTextSize(size);
        verseListRowRefPaint.setColor(Theme.colorVerseNormal);
        this.verseListRowPaint.setTextSize(size);
        this.invalidate();
		Paint.FontMetricsInt fm = verseListRowPaint.getFontMetricsInt();
		// Baselines are drawn at y plus verticalOfst, raising text by its bottom extent so
		// descenders stay inside the line.
		verticalOfst = -fm.bottom;
		lineHeight = fm.bottom-fm.top;
	    this.versionNameWdth = (int) this.verseListRowRefPaint.measureText(this.version.version, 0, this.version.version.length());
	}

}
