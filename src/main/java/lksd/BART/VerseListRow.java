/*
 * Draws one row of a verse list as an Android view: a reference label followed by the verse's
 * words, wrapped across lines, with chosen words coloured as search hits. setRef strips the
 * highlight indices from the reference, may switch the row to a shared alternate version, builds
 * the displayed reference, allocates the word array and calls setRowHeight, which loads every
 * LocWord and simulates the wrap to find the row height. onDraw draws the label and calls
 * displayWord for each word, moving the shared x/y cursor, and resizes the view when the drawn
 * height differs from the stored one. The static sizes (scaleFactor, iws, lineHeight,
 * verticalOfst) come from setVerseListRowSizes and viewWidth from onMeasure or onDraw; they are
 * shared by all rows, and setRowHeight measures nothing while viewWidth is still 0.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

/** 
 * VerseListRow contains the information for one primary entry in the List of Verses view
 */
public class VerseListRow extends View {
    private Context ctx;
    /**
     * Reference without the comma-separated highlight part; the book code is its first three
     * characters and the chapter runs from index 4 to the colon.
     */
    String ref = "";
    /**
     * Word offsets within the verse taken from the comma-separated part of the reference; null
     * when there are none.
     */
    int[] highlights = null;
    /**
     * Verse index from version.getVerseFromRef; a negative value marks the reference as not found.
     */
    int verse = 0;
   
    
    /**
     * Copied from the owning main view in setVersionAlternate; it scales each word's advance in
     * right-to-left glyph layout.
     */
    float mScaleFactor = 1.0f;      // Text scaling factor
    /**
     * onMeasure forces exactly this height, so it must be updated before a relayout is requested.
     */
    private int viewHeight = 5;     // 5 pixels smallest, in order that adapter actually displays something
    /**
     * Static, so one width serves every row of the list.
     */
    private static int viewWidth;   // 0 while the width is not known

    private boolean failed = false; // failed to load verse text
    private String fullRef = "";    // ref in locale-dependent language, order, and language
    /**
     * One entry per word of the verse, allocated in setRef and filled by setRowHeight, onDraw or
     * hiliteWord; it stays null when the word range is rejected.
     */
    private LocWord[] word = null;
    
    /**
     * Set in setVerseListRowSizes to verseListScaleFactor * 25 / 72; at factor 1.0 this is about
     * 0.347, so a raw width of 1000 becomes 347 pixels.
     */
    private static float scaleFactor;   // factor to convert raw glyph size measured in font units.
    /**
     * Set to a quarter of the list text size; at scale factor 1.0 the size is 25 and the spacing 6
     * pixels.
     */
    private static int iws;             // inter-word spacing
    private static int lineHeight = 0;  // gap between base-lines 
    /**
     * With x, the drawing cursor shared by setRowHeight, onDraw and displayWord; displayWord
     * advances both and wraps y.
     */
    private int y;                      // vertical position
    private int x;                      // horizontal position
    private int refWdth;                // width of fullRef
    private static int verticalOfst;    // vertical offset = -bottom of bounding box, measured as a negative number

    /**
     * Words in the verse, computed as lastWd - firstWd, so lastWd is exclusive.
     */
    private int nbrWords = 0;
    private int firstWord = 0;
    
    /**
     * Holds the book glyphs drawn before the label; it is set only when the version's refBook
     * table has the book code.
     */
    Reference book = null; // Symbol font for Reference book, or null if not symbol font or not shown
    
    /**
     * Reused one-character buffer so each glyph is drawn without allocating a new array.
     */
    private char[] glyphCh = new char[1];
    
    /**
     * Built by useOtherVersion the first time a row needs a version other than its pane's, and
     * resized with the primary paints in setVerseListRowSizes.
     */
    static Version otherVersion; // the single other version used for rows outside the current testament
    Version version;    // the version to which the reference belongs
    MainView mainView;  // the window to which the reference belongs

    Paint verseListRowPaint;
    Paint verseListRowRefPaint;
    TextStyle textStyle;
    
    /**
     * Loads one word from the version's files, either as glyph ids with offsets when the version
     * displays glyphs or as text measured with the row paint.
     */
    public class LocWord {

        public String word = "";
        short[] wordGlyph = null;
        short[] wordGlyphX = null;
        short[] wordGlyphY = null;
        int rawWordWidth = 0;
        int wordWidth = 0;
        boolean highlighted = false;
        char directionMark = (char) 0;
        byte advance = 0;
        int wordInx;
        /**
         * Each record in wordPtrFile is 4 bytes plus the index bytes (3 for HEB, 2 otherwise),
         * plus the same count again with a gloss; for a non-HEB version with a gloss that is 8
         * bytes, so word 10 starts at byte 80.
         */
        public LocWord(int wd) {
            try {
                boolean bNewVersion = "HEB".equals(version.version);
                version.wordPtrFile.seek(
                        (wd * (4 + (bNewVersion ? 3 : 2) + 
                        (version.bHasGloss ? (bNewVersion ? 3 : 2) : 0))));
                if (bNewVersion) {
                    // Three-byte index: the high byte is shifted by 16 and added to the short, so
                    // bytes 0x01 and 0x0002 give 65538.
                    wordInx = (version.wordPtrFile.readUnsignedByte()<<16) + (version.wordPtrFile.readUnsignedShort());
                } else {
                    wordInx = version.wordPtrFile.readUnsignedShort();
                    // Values of 0xfffd and up are not word indices; the word keeps empty text and
                    // zero width and carries only directionMark, which makes every layout loop
                    // skip it.
                    if (wordInx >= 0xfffd) {
                        this.directionMark = (char)(-wordInx);
                        return;
                    } else if (wordInx == 0xfffc) {
                        directionMark = Word.DUMMY_WORD;                     
                        return;
                    }
                }
                // The gloss index is skipped because the row shows only the word itself.
                if (version.bHasGloss) {
                    version.wordPtrFile.skipBytes(bNewVersion?3:2);
                }
                // a negative trailing byte extends the word index by 65536
                if (version.wordPtrFile.readByte() < 0) {
                    wordInx += 65536;
                }
                // wordOfstFile holds one 4-byte offset into wordFile per word index.
                version.wordOfstFile.seek(4*wordInx);
                int offset = version.wordOfstFile.readInt();
                version.wordFile.seek(offset);
                int nbrMetrics;
                // Glyph record: unsigned raw width, a signed glyph count, then for each glyph its
                // id and x and y offsets, all in font units that scaleFactor converts to pixels.
                if (version.bDisplayGlyphs) {
                    rawWordWidth = (int)(version.wordFile.readUnsignedShort());
                    wordWidth = (int)(scaleFactor * rawWordWidth);
                    // A count of zero leaves the glyph arrays null; displayWord then logs an error
                    // instead of drawing.
                    if ((nbrMetrics = version.wordFile.readShort()) > 0) {
                        wordGlyph = new short[nbrMetrics];
                        wordGlyphX = new short[nbrMetrics];
                        wordGlyphY = new short[nbrMetrics];
                        for (int i=0; i < nbrMetrics; i++) {
                            wordGlyph[i] = version.wordFile.readShort(); 
                            wordGlyphX[i] = version.wordFile.readShort(); 
                            wordGlyphY[i] = version.wordFile.readShort();
                        }
                        // The text is kept next to the glyphs so the backslash test in the layout
                        // loops still applies.
                        word = version.getStrippedWordExceptHEB(wordInx);
                    } else if (nbrMetrics < 0) {
                        BART.debug("Word size < 0");
                    }
                } else {
                    // Non-glyph versions store the word as a UTF string; its width needs
                    // verseListRowPaint, which setVersionAlternate sets before any word is built.
                    word = version.wordFile.readUTF();
                    wordWidth = (int)(verseListRowPaint.measureText(word));
                }
                try {
                    // The spacing file has one signed byte per word position; without the file or
                    // beyond its end the advance stays 0.
                    if (version.wordSpacingFile != null && wd < version.wordSpacingFile.length()) {
                        version.wordSpacingFile.seek(wd);
                        advance = version.wordSpacingFile.readByte();                
                    }
                } catch (java.io.IOException e) {
                    BART.debug(BART.class.getName() + " setRowHeight", "Error: failed to read from word spacing file", Level.SEVERE);
                }
                
            }
            catch (java.io.IOException e) {
                BART.msg(Strings.getString("serious_error", "4")); //$NON-NLS-1$
                BART.debug("VerseListRow Word", "***** IOException: in Word(" + wd + ") " + e.getMessage(), Level.WARNING );
            }          
        }
        
        /**
         * Repeats the width formula of the constructor so the width follows a later change to
         * scaleFactor or to the paint's text size.
         */
        void resetWidth() {            
            if (version.bDisplayGlyphs) {
                wordWidth = (int)(scaleFactor * rawWordWidth);
            } else {
                wordWidth = (int)(verseListRowPaint.measureText(word));
            }
        }
    }
    
    /**
     * Picks the lower pane's view when the layout is split and the last touch was not on the main
     * pane; the other constructors choose the same way.
     */
    public VerseListRow(Context context) {
        super(context);    
        ctx = context;
        BART.debug("VerseListRow", "New entry", Level.INFO);
        this.mainView = ((BART.bSplitLayout && !BART.bLastTouchedMain)?
            BART.mainViewLower : BART.mainView);
        this.version = this.mainView.version;
    }
    
    /**
     * Sets no reference, so the row stays empty until setRef is called.
     */
    public VerseListRow(Context context, AttributeSet as) {
        super(context);
        BART.debug("VerseListRow", "New entry attribute", Level.INFO);
        this.mainView = ((BART.bSplitLayout && !BART.bLastTouchedMain)?
            BART.mainViewLower : BART.mainView);
        this.version = this.mainView.version;
    }
    
    /**
     * Calls setRef at once, so the static sizes should already be set by setVerseListRowSizes.
     */
    public VerseListRow(Context context, String ref) {
        super(context);
        ctx = context;
        BART.debug("VerseListRow", "New entry " + ref + " height " + viewHeight, Level.INFO);      
        this.mainView = ((BART.bSplitLayout && !BART.bLastTouchedMain)?
            BART.mainViewLower : BART.mainView);
        this.version = mainView.version;
        setRef(ref, false);
    }
    
    // alternate constructor with specific version
    public VerseListRow(Context context, String ref, Version version) {
        super(context);
        ctx = context;
        BART.debug("VerseListRow", "New entry " + ref + " height " + viewHeight, Level.INFO);      
        this.mainView = version.mainView;
        this.version = version;
        setRef(ref, false);
    }

    void setVersionAlternate(String ref) {
        // Index of the book taken from the first three characters of the reference; the checks
        // below treat 0 to 38 as HEB books and 39 and up as GNT books.
        int refBkInx = BARTData.getAbsBookNameInx(ref.substring(0, 3));
        // allows displaying other versions in pop-up lists
        // NOTE: version set there and NOT reset back again.
        if (version.version.equals("HEB") && refBkInx >= 39 && BART.versionExists("GNT")) {
            BART.debug("VerseListRow", "Version HEB but ref " + ref + " is in GNT", Level.INFO);
            useOtherVersion("GNT");
        } else if (version.version.equals("GNT") && refBkInx >= 0 && refBkInx < 39
                && BART.versionExists("HEB")) {
            BART.debug("VerseListRow", "Version GNT but ref " + ref + " is in HEB", Level.INFO);
            useOtherVersion("HEB");
        }
        // The paints and scale are copied after any switch so the row draws with the settings of
        // the view that owns its version.
        this.verseListRowPaint = mainView.verseListRowPaint;
        this.verseListRowRefPaint = mainView.verseListRowRefPaint;        
        this.textStyle = mainView.textStyle;
        mScaleFactor = mainView.mScaleFactor;                
    }
    
    /**
     * Points the row at the named version, reusing the active pane, the shared otherVersion, or a
     * newly built view and version.
     */
    void useOtherVersion(String bibleVersion) {
        
        // A row switched before, and now asked for the pane's own version, takes the pane's view
        // again.
        if (bibleVersion.equals(TitleBar.activeView().version.version)) {
            mainView = TitleBar.activeView();
            version = mainView.version;
            return;
        }
        // Only one alternate version is kept and shared by every row through the static field; it
        // is built again when a different version is requested.
        if (otherVersion == null || !bibleVersion.equals(otherVersion.version)) {
            // The new view takes the scale of the view the row used before, restored after its
            // setup.
            float save = mainView.mScaleFactor;
            // new MainView with its own version text reader
            mainView = new MainView(BART.BARTActivity);
            version = new Version(mainView);
            version.version = bibleVersion;
            // careful with overwriting versionOpenedMap
            boolean bAlreadyOpened = BART.versionOpenedMap.containsKey(version.version);
            if (!bAlreadyOpened){
                BART.versionOpenedMap.put(version.version, true);
            }
            version.setVersion();
            if (!bAlreadyOpened) {
                BART.versionOpenedMap.remove(version.version);
            }
            // set variable that keeps object across repeated requests on rows from GNT to HEB Bible and v.v.
            otherVersion = version;             
            // The new view has no sizes yet, so its paints, gaps and verse heights are set up
            // before any row uses it.
            mainView.textStyle.setPaintSizes(mainView);
            mainView.setGaps();
            mainView.setVerseHeights();
            mainView.mScaleFactor = save;
            // scale affects Paint, at least textSize, so redo it here
            int h = (int)(25 * BART.verseListScaleFactor); // base text size for the list
            mainView.verseListRowRefPaint.setTextSize(h);
            mainView.verseListRowRefPaint.setColor(Theme.colorVerseNormal);
            mainView.verseListRowPaint.setTextSize(h);
        } else {
            // Same version requested again: the cached version and its view are reused without
            // reopening files.
            version = otherVersion;
            mainView = version.mainView;            
        }
    }
    
    /**
     * Rebuilds the row for a new reference; for example "ABC 3:16,0,4" gives ref "ABC 3:16" and
     * highlights [0, 4], and the height is measured before the view is redrawn.
     */
    public void setRef(String ref, boolean forceResetHeight) {
        BART.debug("VerseListRow setRef","setRef " + ref + " viewHeight=" + viewHeight + " height=" + getHeight(), Level.INFO);
        
        // The switch comes first because verse lookup, the book tables and the paints all depend
        // on the version.
        setVersionAlternate(ref);
        // Starts from the current laid-out height, or 5 before layout, so setRowHeight resizes
        // only when the measured height differs.
        viewHeight = (getHeight()==0)?5:getHeight();
        // Cleared so a reused row keeps no words or highlights from its previous reference.
        highlights = null;
        word = null;
        
        // copy ref but separate out field for highlighting words if reference contains commas
        if (ref.contains(",")) {
            String[] splitRef = ref.split(",");
            ref = splitRef[0];
            highlights = new int[splitRef.length -1];
            for (int i=0; i<highlights.length; i++) {
                // Integer.parseInt throws NumberFormatException out of setRef when a part after a
                // comma is not a number.
                highlights[i] = Integer.parseInt(splitRef[i+1]); 
            }
        } 
        this.ref = ref;
        verse = version.getVerseFromRef(ref);
        // A reference not found is drawn later as the raw text followed by the not-found message,
        // on one line.
        if (verse < 0) {             
            this.failed = true;
            this.fullRef = ref; 
        } else {
            this.failed = false;
            Verse v = Verse.getVerseFromCache(version, verse);
            
            // For example firstWd 100 and lastWd 112 give 12 words, loaded later as word indices
            // 100 to 111.
            nbrWords = v.lastWd - v.firstWd;
            firstWord = v.firstWd;
            // guard against implausible word ranges before allocating the word array
            if (nbrWords < 0 || nbrWords > 10000 || v.firstWd > 1000000) {
                BART.debug("***** Error: VerseListRow " + ref + " verse=" + verse + " lastWd=" + v.lastWd + " firstWd=" + v.firstWd); 
                BART.msg("***** Error: VerseListRow " + ref + " verse=" + verse + " lastWd=" + v.lastWd + " firstWd=" + v.firstWd);
            } else {
                // just allocate the array here; words are filled in later (setRowHeight or onDraw)
                try {
                    word = new LocWord[nbrWords];
                } catch (Exception ex) {
                    BART.debug("***** Error: VerseListRow " + ref + " verse=" + verse + " lastWd=" + v.lastWd + " firstWd=" + v.firstWd);
                }
            }
 
            // Versions flagged bBook show only book name and chapter in the label.
            if (version.bBook) {
                if (version.outline == null) {
                    version.outline = new Outline();
                }                
                // Right-to-left order puts the chapter first; this branch measures and redraws
                // itself and returns early.
                if (version.bRTL && !BART.bDisplayEnglishBookNames) {
                    fullRef = (int)(v.ch) + " " + version.book[v.bk -1];                    
                    setRowHeight();
                    invalidate();
                    return;
                }
                this.fullRef = version.book[v.bk-1] + " " + (int)(v.ch);
            } else if (BART.bDisplayEnglishBookNames || !version.bDisplayGlyphs || version.refBook == null || 
                    !version.refBook.containsKey(ref.substring(0,3).toUpperCase())) {
               // Built first in the canonical form to compare with ref: verse 16 with range -2
               // gives "3:14-16", and any mismatch marks the row failed.
               this.fullRef = 
                   version.book[v.bk-1] + " " + v.ch + ":" + 
                   ((v.range < 0)?(v.vs + v.range + "-"):"") + v.vs;
               if (!ref.equals(fullRef)) {
                   failed = true; 
                   if (BART.bDebugInfo) {
                       BART.debug("***** Error: VerseListRow onDraw ref " + ref + " generates wrong verse " + 
                               version.book[v.bk-1] + " " + v.ch + ":" +  
                               ((v.range < 0)?(v.vs + v.range + "-"):"") + v.vs);
                   }
               }
               // The label is then rebuilt with numbers in the version's format; a verse of 0 is
               // shown as "Intro", and right-to-left puts verse, a right-to-left mark, chapter and
               // then the book.
               if (version.bRTL && !BART.bDisplayEnglishBookNames) {
                   this.fullRef = ((v.vs != 0)?
                           getCVNumber(v.vs, v.range):"Intro") + 
                           "\u200F" +  // right-to-left mark
                           ":" + getCVNumber(v.ch, 0) + " " + 
                           version.book[v.bk-1];
               } else {
                   this.fullRef = version.book[v.bk-1] + " " + getCVNumber(v.ch, 0) + ":" +  
                       ((v.vs != 0)?getCVNumber(v.vs, v.range):"Intro");               
               }
               book = null;
            } else {
                // The book is drawn as glyphs in onDraw, so the label keeps only chapter and
                // verse: "ABC 3:16" gives "3:16", or "16:3" right-to-left.
                book = version.refBook.get(ref.substring(0,3).toUpperCase());
                int colon = ref.indexOf(":");
                if (this.version.bRTL) {
                    this.fullRef = ref.substring(colon + 1) + ":" + ref.substring(4, colon);
                } else {
                    this.fullRef = ref.substring(4, colon) + ":" + ref.substring(colon + 1);
                }
                verseListRowRefPaint.setTypeface(this.textStyle.mainTypeface);
            }
        } 
        // Measured now so the list can lay the row out at its height before the first draw.
        setRowHeight();
        invalidate();
        }
    
    /**
     * A negative range marks a span ending at inx: inx 16 with range -2 gives "14-16", and
     * right-to-left gives "16-14"; each number is formatted by MainView.nbrToCorrectFormat.
     */
    public String getCVNumber(int inx, int range) {
        return "" + (
                 (version.bRTL)?
                 (MainView.nbrToCorrectFormat(inx, version) + 
                          ((range < 0)?("-" + MainView.nbrToCorrectFormat(inx+range, version)):"")):               
                          ((range < 0)?(MainView.nbrToCorrectFormat(range+inx, version) + "-"):"") + 
                          MainView.nbrToCorrectFormat(inx, version));
 }
   
    
    /**
     * Computes the row height from the wrapped reference and words,
     * and resizes the view if the height changed.
     */
    public void setRowHeight() {                
        // Baseline of the first line; for font files with either of the two named prefixes it is
        // one and a fifth line heights down.
        y = (int)(lineHeight * ((version.fontFileName.startsWith("Awami") || version.fontFileName.startsWith("Noori"))?1.2: 1));
        // Until some row has recorded a width nothing is measured, and the height stays as it was.
        if (viewWidth != 0) {
            if (!failed) {
                // Same start as onDraw: spacing, the label, spacing, plus the scaled book glyph
                // width when one is drawn.
                refWdth = (int)(verseListRowRefPaint.measureText(fullRef, 0, fullRef.length()));
                x = iws + refWdth + iws;
                if (!BART.bDisplayEnglishBookNames && version.bDisplayGlyphs && book != null) {
                    float symbolFontScaleFactor = verseListRowRefPaint.getTextSize() / 72.0f;
                    x += (int)(book.wordWidth * symbolFontScaleFactor) + iws;
                }
                // Builds every word afresh, replacing any built earlier, and runs the same wrap as
                // displayWord only to find the final y.
                if (nbrWords > 0) {
                    int advPadding;
                    for (int wd=0; wd < nbrWords; wd++) {
                        word[wd] = new LocWord(firstWord + wd);
                        // Direction marks and words starting with a backslash take no space,
                        // matching what onDraw skips.
                        if (word[wd].directionMark == 0 && !word[wd].word.startsWith("\\")) {
                            // The advance pulls the word closer to the previous one in right-to-left
                            // glyph drawing only; after a wrap the line starts at iws, so it is dropped.
                            advPadding = version.bRTL && version.bDisplayGlyphs ? (int)(word[wd].advance * mScaleFactor) : 0;
                            // With viewWidth 300, x 250 and iws 6, a 40-pixel word ends at 296 and
                            // fits, while a 50-pixel word ends at 306 and wraps to a new line at x
                            // = iws.
                            if (x + word[wd].wordWidth + iws - advPadding > viewWidth) {
                                y += lineHeight;
                                x = iws;
                                advPadding = 0;
                            }                
                            x += word[wd].wordWidth + iws - advPadding;
                        }
                    }
                    // Highlight indices outside the verse's words are ignored.
                    if (highlights != null) {
                        for (int h=0; h < highlights.length; h++) {
                            if (highlights[h] >= 0 && highlights[h] < nbrWords) {
                                word[highlights[h]].highlighted = true;
                            }
                        }
                    }
                }
            }
            // Resized only when the height changed; setting the same layout params again asks the
            // parent for a new layout.
            if (viewHeight != y) {
                BART.debug("VerseListRow","setRowHeight ref=" + ref + " resizing viewWidth=" + viewWidth + " viewHeight=" + viewHeight + " to " + y, Level.INFO);
                viewHeight = y;
                setMeasuredDimension(viewWidth, viewHeight);
                ViewGroup.LayoutParams p = getLayoutParams();
                if (p != null) {
                    setLayoutParams(p);   
                }
            }
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        
        BART.debug("VerseListRow","onDraw ref=" + ref + " viewWidth=" + viewWidth + " viewHeight=" + viewHeight + " scaleFactor=" + scaleFactor, Level.INFO);
        
        // Records this row's width for every row, as viewWidth is static.
        viewWidth = getWidth();
        if (lineHeight == 0) {
            // assumes all list rows have the same one by the time onDraw is called
            Paint.FontMetricsInt fm = verseListRowPaint.getFontMetricsInt();
            lineHeight = fm.bottom - fm.top;
        } 
        // An unknown reference is drawn as the raw text followed by the version name, and the row
        // is shrunk to a single line.
        if (failed) {
            refWdth = (int)(verseListRowRefPaint.measureText(ref, 0, ref.length()));
            canvas.drawText(ref, iws, lineHeight + verticalOfst, this.verseListRowRefPaint);
            canvas.drawText("not found in version " + version.version, refWdth + iws + iws, lineHeight + verticalOfst, this.verseListRowPaint);  
            BART.debug("VerseListRow onDraw","Resizing " + ref + " from " + viewHeight + " to " + lineHeight, Level.INFO);
            if (viewHeight != lineHeight) {
                viewHeight = lineHeight;
                setMeasuredDimension(viewWidth, viewHeight);
                setLayoutParams(getLayoutParams());
            }
        } else {
            // The cursor starts at the right margin for right-to-left versions and at the left
            // margin otherwise.
            refWdth = (int)(verseListRowRefPaint.measureText(this.fullRef, 0, fullRef.length()));
            y = (int)(lineHeight * ((version.fontFileName.startsWith("Awami") || version.fontFileName.startsWith("Noori"))?1.2: 1));
            x = version.bRTL?(viewWidth - iws):iws;
            if (!BART.bDisplayEnglishBookNames && version.bDisplayGlyphs && book != null) {
                float symbolFontScaleFactor = verseListRowRefPaint.getTextSize() / 72.0f;
                int bookWidth = (int)(book.wordWidth * symbolFontScaleFactor);
                verseListRowRefPaint.measureText(this.ref);
                x += (version.bRTL?-bookWidth:0); // for RtoL obviously step back here
                // Each book glyph is drawn at the cursor plus its own offset scaled from font
                // units.
                for (int i=0; i < book.wordGlyph.length; i++){
                    glyphCh[0] = (char)(0xF000 | book.wordGlyph[i]);
                    canvas.drawText(glyphCh, 0, 1, x + (book.wordGlyphX[i] * symbolFontScaleFactor), 
                             y + verticalOfst + (book.wordGlyphY[i] * symbolFontScaleFactor), this.verseListRowRefPaint);                    
                }
                x += version.bRTL?0:(bookWidth + iws);
            }
            // Right-to-left steps left by the label width before drawing, so the label ends at the
            // cursor.
            x += version.bRTL?-refWdth:0; // for RtoL obviously step back here
            canvas.drawText(fullRef, x, y + verticalOfst, this.verseListRowRefPaint);
            x += version.bRTL?-iws:(refWdth + iws); // for RtoL note no +iws
            if (nbrWords > 0) {
                // The array is null when setRef rejected the word range.
                if (word == null) {
                        BART.debug("word == null at " + ref);
                } else {
                    // Words are built here only where setRowHeight or hiliteWord has not built them already.
                    boolean built = false;
                    for (int wd=0; wd < nbrWords; wd++) {
                        if (word[wd] == null) {
                            word[wd] = new LocWord(firstWord + wd);
                            built = true;
                        }
                    }
                    if (built) {
                        if (highlights != null) {
                            for (int h=0; h < highlights.length; h++) {
                                if (highlights[h] >= 0 && highlights[h] < nbrWords) {
                                    word[highlights[h]].highlighted = true;
                                }
                            }
                        }                        
                    }
                    // Color is set per word from its highlight flag; direction marks and backslash
                    // words are not drawn, and a true result from displayWord ends the loop.
                    for (int wd=0; wd < nbrWords; wd++) {
                        if (!word[wd].word.startsWith("\\")) {
                            verseListRowPaint.setColor(word[wd].highlighted?Theme.colorSearchTarget:Theme.colorText);
                            if (word[wd].directionMark == 0) {
                                if (this.displayWord(canvas, verse, wd, lineHeight)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // viewHeight == y *should* be the normal case!
            if (viewHeight != y) {
                for (int wd=0; wd < nbrWords; wd++) {
                    if (word[wd].directionMark != 0) {
                        word[wd].wordWidth = 0;
                    } else {
                        word[wd].resetWidth();
                    }
                }
                BART.debug("VerseListRow onDraw",
                        "Resizing " + ref + " from " + viewHeight + " to " + y, Level.INFO);
                viewHeight = y;
                setMeasuredDimension(viewWidth, viewHeight);                 
                setLayoutParams(getLayoutParams());
            }
        }           
        
    }
    
    /**
     * Displays word at (x,y), wrapping to the next line when it does not fit.
     * Word metrics are set in onDraw or its method: setRowHeight 
     * @param canvas
     * @param vs
     * @param wd index of LocalWord in word
     * @param nbrPixels ->lineHeight
     * @return true if the word text is missing and drawing should stop
     */
    public boolean displayWord(Canvas canvas, int vs, int wd, int nbrPixels) {        
        // Right-to-left: the cursor moves left by the word width less its scaled advance; past the
        // left margin the word starts a new line at the right margin.
        if (version.bRTL) {
            if (version.bDisplayGlyphs) {
                x -= word[wd].wordWidth - (int)(word[wd].advance * mScaleFactor);
                if (x - iws < 0) {
                    x =  viewWidth - iws - word[wd].wordWidth;
                    y += nbrPixels;  
                }
                // A glyph word without glyph data is only logged, and the cursor still moves.
                if (word[wd].wordGlyph == null) {
                    BART.debug("Error: word[" + wd + "].wordGlyph == null");
                    BART.debug("Error: word[" + wd + "] = " + word[wd].word);
                } else {
                    for (int i=0; i < word[wd].wordGlyph.length; i++){
                        glyphCh[0] = (char)(0xF000 | word[wd].wordGlyph[i]);
                        canvas.drawText(glyphCh, 0, 1, x + (word[wd].wordGlyphX[i] * scaleFactor), 
                                 y + (word[wd].wordGlyphY[i] * scaleFactor) + verticalOfst, this.verseListRowPaint);
                    }
                }
            } else {                
                x -= word[wd].wordWidth;
                if (x - iws < 0) {
                    x =  viewWidth - iws - word[wd].wordWidth;
                    y += nbrPixels;
                }
                canvas.drawText(word[wd].word, x, y + verticalOfst, this.verseListRowPaint);
                if (BART.bDebugInfo) {
                    BART.debug("dspw full x=" + x + " y=" + (y + verticalOfst) + " w=" + word[wd].wordWidth + " " + word[wd].word);
                }            
            }
            // Only the spacing is subtracted here because the word width was subtracted before
            // drawing.
            x -= iws; // for RtoL note only -iws
        } else {
            if (version.bDisplayGlyphs) {
                // Left-to-right glyph words wrap without the advance, as the measurement in
                // setRowHeight does.
                if (x + word[wd].wordWidth + iws > viewWidth) {
                    x =  iws;
                    y += nbrPixels;
                }
                if (word[wd].wordGlyph == null) {
                    BART.debug("Error: word[" + wd + "].wordGlyph == null");
                    BART.debug("Error: word[" + wd + "] = " + word[wd].word);
                } else {
                    for (int i=0; i < word[wd].wordGlyph.length; i++){
                        glyphCh[0] = (char)(0xF000 | word[wd].wordGlyph[i]);
                        canvas.drawText(glyphCh, 0, 1, x + (word[wd].wordGlyphX[i] * scaleFactor), 
                                 y + (word[wd].wordGlyphY[i] * scaleFactor) + verticalOfst, this.verseListRowPaint);
                    }
                }
            } else {
                // Missing text draws a message at the left edge and returns true, which stops
                // onDraw drawing the rest of the verse.
                if (word[wd].word == null) {
                    canvas.drawText("null word at " + wd, 0, y + verticalOfst, this.verseListRowPaint);
                    return true;
                } else {      
                    if (x + word[wd].wordWidth + iws > viewWidth) {
                        x =  iws;
                        y += nbrPixels;
                    }
                    canvas.drawText(word[wd].word, x, y + verticalOfst, this.verseListRowPaint);
                }
            }            
            // The cursor moves past the word and one spacing, matching the measurement in
            // setRowHeight.
            x += word[wd].wordWidth + iws;
        } 
        
        return false;
    }
    
    
    
    
    @Override 
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {        
        
        // A row not yet laid out has width 0 and leaves the width used by every row as it is.
        if (getWidth() != 0 && viewWidth != getWidth()) { 
            viewWidth = getWidth();
        }
        BART.debug("VerseListRow","onMeasure with ref=" + ref + " viewWidth=" + viewWidth + " viewHeight=" + viewHeight, Level.INFO);
        // The height is forced exactly to viewHeight so the list shows the height computed by
        // setRowHeight or onDraw, while the width follows the parent.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }
    
    
    /**
     * Highlights the words of a search phrase starting at the given word index.
     * @param startWord index of the first word of the phrase
     */
    public void hiliteWord(int startWord) {
        // A start beyond the verse is ignored; otherwise searchNbrWordsInPhrase words are marked,
        // cut at the verse end, so start 3 with a 4-word phrase in a 5-word verse marks words 3
        // and 4.
        if (startWord >= nbrWords) {
            BART.debug("Error: VerseListRow hiliteWord " + startWord + " nbr words=" + nbrWords);
            return;
        }
        for (int i=startWord; i < (startWord + BART.searchNbrWordsInPhrase) && i < nbrWords; i++) {
            // Missing words are built here so the highlight survives until onDraw reads it.
            if (word[i] == null) {
                word[i] = new LocWord(firstWord + i);
            }
            word[i].highlighted = true; 
        }        
    }
    
    public String getRef() {
        return ref;
    }
    
    /**
     * Sets the text sizes, inter-word spacing and line metrics for all list rows
     * from BART.verseListScaleFactor.
     * @param width
     */
    public static void setVerseListRowSizes(int width) {         
        // At verseListScaleFactor 1.2 the text size is 30, the spacing 7 and scaleFactor about
        // 0.417.
        int h = (int)(25 * BART.verseListScaleFactor); // base text size for the list
        scaleFactor = BART.verseListScaleFactor * 25.0f / 72.0f;
        iws = h / 4;
        MainView mainView = (BART.bSplitLayout && !BART.bLastTouchedMain)?
                BART.mainViewLower : BART.mainView;      
        
        mainView.verseListRowRefPaint.setTextSize(h);
        mainView.verseListRowRefPaint.setColor(Theme.colorVerseNormal);
        mainView.verseListRowPaint.setTextSize(h);
        // The shared alternate view is resized too, so rows in either version use the same sizes.
        if (otherVersion != null) {
            otherVersion.mainView.verseListRowRefPaint.setTextSize(h);
            otherVersion.mainView.verseListRowRefPaint.setColor(Theme.colorVerseNormal);
            otherVersion.mainView.verseListRowPaint.setTextSize(h);        
        }
        
        // recompute line metrics from the resized paint
        Paint.FontMetricsInt fm = mainView.verseListRowPaint.getFontMetricsInt();
        // Drawing at y plus this negative offset lifts the baseline by the descent; with top -30
        // and bottom 8 the line height is 38 and the offset -8.
        verticalOfst = -fm.bottom;
        lineHeight = fm.bottom - fm.top;   
    }
            
}
