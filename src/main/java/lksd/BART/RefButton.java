/*
 * Draws a verse reference or heading on the button itself instead of using the button's text.
 * setButtonText stores the version and splits a reference into a three-character book id and the
 * rest, resolving the id through version.refBook. setButtonWords supplies word indices for book
 * and no-reference versions. onDraw either lays those words out from the version's word files,
 * handling right-to-left runs with embedded direction marks, or draws an optional glyph book name
 * beside the reference text.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

public class RefButton extends AppCompatButton {

    Context ctx;
    Reference book = null;
    String ref = "";
    int[] words = null;
     /**
      * Optional per-word shifts read at the same index as words; onDraw and reverseHdrWords move x
      * by each value × 4 × multFactor.
      */
     char[] advances = null;
    Paint paint = null;
    Paint refPaint = null;
    float fontSize;

    public RefButton(Context context) {
        super(context);
        ctx = context;
        init();
    }
    public RefButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        init();
    }
    public RefButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        init();
    }
    private void init(){
        fontSize = BART.titleBarTextSize * BART.mDisplayDensity * 1f;
        paint = new Paint();
        paint.setStrokeWidth(fontSize * 2f);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(fontSize);
        paint.setColor(Theme.colorTitleBarText);
        // A second paint is needed because setFontFace and setTextSize change only paint, so the
        // reference text keeps the default typeface and this initial size.
        refPaint = new Paint();
        refPaint.setStrokeWidth(fontSize * 2f);
        refPaint.setAntiAlias(true);
        refPaint.setStrokeCap(Paint.Cap.ROUND);
        refPaint.setTextSize(fontSize);
        refPaint.setColor(Theme.colorTitleBarText);
    }

    private Version version;

    /**
     * The version is stored before the null check, so a null version makes onDraw draw nothing.
     * Book versions and references shorter than three characters keep the whole text. Otherwise
     * the upper-cased id is the last three characters in right-to-left versions and the first
     * three otherwise: "gen1:1" splits into "GEN" and "1:1".
     */
    void setButtonText(String ref, Version version) {
        this.version = version;
        if (ref == null || version == null) return;
        // break reference into book and number
        // first 3 chars are book id, stored in caps
        int slen = ref.length();
        if (version.bBook) {
            book = null;
            this.ref = ref;
        } else if (slen < 3) {
            book = null;
            this.ref = ref;
        } else {
            String rId;
            if (version.bRTL)
                rId = ref.substring(slen - 3, slen).toUpperCase();
            else
                rId = ref.substring(0, 3).toUpperCase();
            // Glyph mode needs English names off, glyph display on and the id present in refBook.
            // Without it, a known id with glyphs off becomes the entry's word, a space and the
            // rest; any other case keeps the reference as given.
            if (BART.bDisplayEnglishBookNames || !version.bDisplayGlyphs || version.refBook == null || !version.refBook.containsKey(rId)) {
                book = null;
                if (BART.bDisplayEnglishBookNames || version.refBook == null || !version.refBook.containsKey(rId))
                    this.ref = ref;
                else {
                    if (version.bRTL)
                        this.ref = ref.substring(0, slen - 3) + " " + version.refBook.get(rId).word;
                    else
                        this.ref = version.refBook.get(rId).word + " " + ref.substring(3);
                }
            } else {
                book = version.refBook.get(rId);
                this.ref = (version.bRTL) ? ref.substring(0, slen - 3) : ref.substring(3);
            }
        }
        // set custom font
        setFontFace();
    }

    /**
     * words must be non-null, because its length is logged. When advances is given it is read at
     * every words index, so it must be at least as long as words.
     */
    void setButtonWords(int[] words, char[] advances) {
        this.words = words;
        BART.debug(BART.class.getName(), "setButtonWords " + words.length, Level.INFO);
        this.advances = advances;
    }

    void setButtonTextColor(int col) {
        paint.setColor(col);
        refPaint.setColor(col);
    }

    /**
     * Converts size × 1.3 dp to whole pixels, so 10 at density 2 gives 26 px; refPaint keeps its
     * size from init.
     */
    public void setTextSize(int size) {
        fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size * 1.3f, getResources().getDisplayMetrics());
        paint.setTextSize(fontSize);
        paint.setStrokeWidth(fontSize * 2f);
    }

    @Override
    public void setTextSize(int type, float size) {
        fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size * 1.3f, getResources().getDisplayMetrics());
        paint.setTextSize(fontSize);
        paint.setStrokeWidth(fontSize * 2f);
        super.setTextSize(type, size);
    }

    /**
     * Uses the glyph typeface when glyphs are shown and the version is a book, has no references
     * or has a non-empty refBook; otherwise it uses the chapter and verse typeface. A null
     * typeface leaves the current one.
     */
    private void setFontFace() {
        if (paint != null && version != null && version.mainView != null) {
            if ((version.bBook || !BART.bDisplayEnglishBookNames)
                    && version.bDisplayGlyphs &&
                    (version.bBook || version.bNoRefs ||
                            (version.refBook != null &&
                            version.refBook.size() > 0))) {
                if (version.mainView.textStyle.mainTypeface != null)
                    paint.setTypeface(version.mainView.textStyle.mainTypeface);
            } else {
                if (version.mainView.textStyle.chapVerseTypeface != null)
                    paint.setTypeface(version.mainView.textStyle.chapVerseTypeface);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int vOfst = (getHeight() * 3) / 4;
        // Scales stored glyph widths and offsets to the font size; a 36 px font gives 0.5.
        float multFactor = fontSize / 72f;

        if (version == null) return; // no version set yet

        if (version.bBook || version.bNoRefs) {

            int wordGap = (int) paint.measureText(" ");
            // Right-to-left drawing starts at the right edge and moves left, and left-to-right
            // drawing starts at the left edge and moves right, each inset by interWordSpace.
            int x = version.bRTL ? getWidth() - version.mainView.interWordSpace : version.mainView.interWordSpace;
            int totWidth;
            int firstWordToChangeDirection = -1;
            int xAtChangeInDirection = 0;

            if (words == null) return;

            BART.debug(BART.class.getName() + " RefButton onDraw", "getting total width", Level.INFO);
            totWidth = 0;
            // Sums each word's width less its advance shift, plus one gap before every word but
            // the first. Entries at or above 0xfffd add nothing, and text-only versions report
            // width 0.
            for (int wx = 0; wx < words.length; wx++) {
                if (words[wx] < 0xfffd)
                    totWidth += getWordWidth(words[wx], multFactor) - (advances == null ? 0 : advances[wx] * 4 * multFactor)
                            + ((wx > 0) ? wordGap : 0);
            }
            // Centres the line when it fits: with width 400 and total 200, left-to-right starts at
            // 100 and right-to-left at its right edge, 300.
            if (totWidth < getWidth() - version.mainView.interWordSpace && !BART.bReducedMenu)
                x = version.bRTL ? (getWidth() + totWidth) / 2 : (getWidth() - totWidth) / 2;

            BART.debug(BART.class.getName() + " RefButton onDraw", "working through words", Level.INFO);
            for (int wx = 0; wx < words.length; wx++) {
                // An LTRM opens a run, recording the next index and the current x. A later mark
                // draws the open run through reverseHdrWords from that x and closes it; a mark
                // with no open run is only logged.
                if ( version.bRTL && words[wx]>=0xfffd) {
                    // direction control code
                    char ch = (char) -words[wx];
                    if (ch == Word.LTRM) {
                        firstWordToChangeDirection = wx + 1;
                        xAtChangeInDirection = x;
                    } else if (firstWordToChangeDirection < 0) {
                        BART.debug(BART.class.getName() + " RefButton onDraw", "***** found " + ((ch == Word.RTLM) ? "RTLM" : "LTRM") + " direction mark but LTRM must have been in previous line", Level.INFO);
                    } else {
                        if (BART.bDebugInfo)
                            BART.debug(BART.class.getName() + " RefButton onDraw", "Calling reverse words 1. x=" + ((version.bRTL) ? (x + ((advances == null) ? 0 : advances[wx])) : x) + " xAtChangeInDirection=" + xAtChangeInDirection, Level.INFO);
                        reverseHdrWords(canvas, xAtChangeInDirection, vOfst, firstWordToChangeDirection, words, wx, multFactor);
                        firstWordToChangeDirection = -1;
                    }
                } else if (version.bRTL) {
                    // Inside an open run the words are only measured, moving x left to reserve
                    // space; if that passes the left edge, the run is drawn and drawing stops.
                    // Outside a run each word is drawn ending at x.
                    x += (advances == null) ? 0 : advances[wx] * 4 * multFactor;
                    if (firstWordToChangeDirection >= 0) {
                        // Right to Left
                        x -= getWordWidth(words[wx], multFactor) + wordGap;
                        if (x < 0) {
                            reverseHdrWords(canvas, xAtChangeInDirection, vOfst, firstWordToChangeDirection, words, wx, multFactor);
                            return;
                        }
                    } else x -= displayWord(canvas, x, vOfst, words[wx], multFactor) + wordGap;
                } else {
                    // Left to Right
                    x -= (advances == null) ? 0 : advances[wx] * 4 * multFactor;
                    // displayWord subtracts the width before drawing glyphs, so passing x plus the
                    // width places the word from x rightwards; x then moves past the word and the
                    // gap.
                    x += displayWord(canvas, x + getWordWidth(words[wx], multFactor), vOfst, words[wx], multFactor) + wordGap;
                }
            }
        } else {
            // Without a glyph book name the reference is centred: width 400 and text width 100 put
            // its right end at 250 and its start at 150.
            int refW = (int) refPaint.measureText(ref);
            int totW = (getWidth() + refW) / 2;
            if (!BART.bDisplayEnglishBookNames && version.bDisplayGlyphs && book != null) {
                int bookW = (int) (book.wordWidth * multFactor);
                // With width 400, reference 100 and book 60: left-to-right puts the book at 120
                // and the reference from 180 to 280; right-to-left puts the book from 220 to 280
                // and the reference from 120 to 220.
                totW = (version.bRTL) ? (getWidth() + refW + bookW) / 2 - bookW : (getWidth() - refW - bookW) / 2;
                if (book == null || book.wordGlyph == null) return; // nothing to display

                // draw book name
                for (int i = 0; i < book.wordGlyph.length; i++) {
                    // Each glyph id is ORed with 0xf000, kept to 16 bits and drawn from the shared
                    // one-character buffer at its stored offset scaled by multFactor.
                    glyphCh[0] = (char) ((book.wordGlyph[i] | 0xf000) & 0xffff);
                    canvas.drawText(glyphCh, 0, 1,
                            (totW + book.wordGlyphX[i] * multFactor), vOfst + book.wordGlyphY[i] * multFactor, paint);
                }
                totW += (version.bRTL) ? 0 : refW + bookW;
            }

            // draw verse reference
            canvas.drawText(ref, totW - refW, vOfst, refPaint);
        }
    }

    /*
    Draw the words from firstWordToChangeDirection up to (not including)
    wordIndexBeyondEndOfSection in reverse order, right to left, starting at x.
    Only handled for right to left versions.
     */
    public void reverseHdrWords(Canvas canvas, int x, int vOfst, int firstWordToChangeDirection, int words[], int wordIndexBeyondEndOfSection, float multFactor) {
        // The gap is two thirds of a space in the button's own paint. Drawing the last word first
        // at the recorded right edge and moving left leaves the run's first word leftmost.
        int wordGap = (int) getPaint().measureText(" ") * 2 / 3;

        if (version.bRTL) {
            for (int ix = wordIndexBeyondEndOfSection - 1; ix >= firstWordToChangeDirection; ix--) {
                BART.debug(BART.class.getName() + " reverseHdrWords", "***** reversing word " + ix, Level.INFO);
                x += (advances == null) ? 0 : advances[ix] * 4 * multFactor;

                x -= displayWord(canvas, x, vOfst, words[ix], multFactor) + wordGap;
            }
        } else {
            BART.debug(BART.class.getName() + " reverseHdrWords", "RTL stream not handled in LTR", Level.SEVERE);
        }
    }

    private final char[] glyphCh = new char[1];

    /**
     * Each offset is four bytes, so index 5 is read at byte 20. The record's first short is its
     * width, scaled and truncated. Returns 0 for text-only versions or on a failed read. Readers
     * share the file positions, so each seeks first.
     */
    public int getWordWidth(int wdInx, float multFactor) {
        int width = 0;
        try {
            version.wordOfstFile.seek(wdInx * 4);
            int ofst = version.wordOfstFile.readInt();
            version.wordFile.seek(ofst);
            if (version.bDisplayGlyphs) {
                width = (int) (version.wordFile.readShort() * multFactor);
            }
        } catch (IOException e) {
            BART.debug("RefButton getWordWidth", "IOException: in TitleWord(" + wdInx + ") " + e.getMessage(), Level.WARNING);
        } catch (Exception e) {
            BART.debug("RefButton getWordWidth", "Exception: in TitleWord(" + wdInx + ") " + e.getMessage(), Level.WARNING);
        }
        BART.debug("RefButton getWordWidth", "" + wdInx + " wordWidth=" + width, Level.INFO);

        return width;
    }

    /**
     * A glyph record holds the width, the glyph count, then an id, an x and a y short per glyph.
     * Glyphs are drawn ending at x, and the returned width lets callers advance.
     */
    public int displayWord(Canvas canvas, int x, int vOfst, int wdInx, float multFactor) {
        String word;
        int width = 0;
        try {
            version.wordOfstFile.seek(wdInx * 4);
            int ofst = version.wordOfstFile.readInt();
            version.wordFile.seek(ofst);
            if (version.bDisplayGlyphs) {
                width = (int) (version.wordFile.readShort() * multFactor);
                x -= width;
                short numGlyphs = version.wordFile.readShort();
                short[] wordGlyph = new short[numGlyphs];
                short[] wordGlyphX = new short[numGlyphs];
                short[] wordGlyphY = new short[numGlyphs];
                for (int i = 0; i < numGlyphs; i++) {
                    wordGlyph[i] = version.wordFile.readShort();
                    wordGlyphX[i] = version.wordFile.readShort();
                    wordGlyphY[i] = version.wordFile.readShort();
                }
                for (int i = 0; i < numGlyphs; i++) {
                    if (wordGlyph[i] != 3) {
                        glyphCh[0] = (char) ((wordGlyph[i] | 0xf000) & 0xffff);
                        canvas.drawText(glyphCh, 0, 1,
                                x + wordGlyphX[i] * multFactor, vOfst + wordGlyphY[i] * multFactor, paint);
                    }
                }
            } else {
                // Text-only records are one modified UTF-8 string, drawn starting at x rather than
                // ending there.
                word = version.wordFile.readUTF();
                width = (int) paint.measureText(word);
                if (word == null) {
                    String temp = "null word in heading";
                    canvas.drawText(temp, 0, vOfst, paint);
                    return width;
                }
                canvas.drawText(word, x, vOfst, paint);
            }
        } catch (IOException e) {
            BART.debug("RefButton displayWord", "IOException: in displayWord(" + wdInx + ") " + e.getMessage(), Level.WARNING);
        }
        return width;
    }
}
