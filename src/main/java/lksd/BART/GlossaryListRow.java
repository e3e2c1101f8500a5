package lksd.BART;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//--------------------------------------------------------------------------------------------------
public class GlossaryListRow extends View {

    MainView mainView;                                                                              // mainView or mainViewLower

    Version version;

    private Context ctx;

    Paint glossaryListRowPaint;

    String glossaryWord = "";
    ArrayList<Integer> glossaryDefn = null;

    /**
     * These statics are shared by every row. setGlossaryListRowSizes and onDraw overwrite them for
     * all rows at once.
     */
    private static int viewWidth;                                                                   // view width in pixels
    private int viewHeight = 5;                                                                     // view height in pixels
    private static float scaleFactor;
    private static int iws;
    private static int lineHeight;
    private static int verticalOfst;
    /** current drawing position */
    private int x, y;
    private LocWord[] word = null;
    private int nbrWords = 0;
    private boolean centering = false;
    Reference book = null;
    /**
     * This one-character buffer is reused for every glyph drawn.
     */
    private char [] glyphCh = new char[1];
    /**
     * -1 means no reversed run is open.
     */
    int firstReverseWord = -1;
    int centeringOffset = 0;

    //----------------------------------------------------------------------------------------------
    public GlossaryListRow(Context ctx, String word) {
        super(ctx);
        this.ctx = ctx;
        BART.debug("GlossaryListRow", "New entry "+word+" height "+viewHeight, Level.INFO);
        mainView = (BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower : BART.mainView;
        version = mainView.version;
        // The verse list paint is shared rather than copied, so the colour and size changes made
        // in onDraw also reach that paint's other users.
        glossaryListRowPaint = mainView.verseListRowPaint;
        setWord(word);
    }

    //----------------------------------------------------------------------------------------------
    public void setWord(String glossaryWord) {
        // Before the first layout the height is 5 pixels.
        viewHeight = (getHeight()==0) ? 5 : getHeight();
        this.glossaryWord = glossaryWord;
        // The glossary must return a list for every word shown here, because its size is read
        // immediately.
        this.glossaryDefn = mainView.version.glossary.entry(glossaryWord);
        nbrWords = glossaryDefn.size();
        String defn = "";
        for (int i=0; i<nbrWords; i++) {
            defn += glossaryDefn.get(i)+", ";
        }
        BART.debug("GlossaryListRow", "setWord "+this.glossaryWord + " defn=" + defn, Level.INFO);
        word = new LocWord[nbrWords];
        setRowHeight();
        invalidate();
    }

    //----------------------------------------------------------------------------------------------
    public void setRowHeight() {
        // y marks the bottom of the current line, and text is drawn at y + verticalOfst. Before a
        // width is known, the row is one line high.
        y = lineHeight;
        if(viewWidth != 0) {
            x = iws;
            for (int wd=0; wd < nbrWords; wd++) {
                word[wd] = new LocWord(glossaryDefn.get(wd));
                if (word[wd].directionMark != 0 || word[wd].word.startsWith("\\")) {
                    continue;
                }
                int advance = (int) (word[wd].advance * scaleFactor);
                // The spacing adjustment pulls a word left toward the one before it. It is dropped
                // when the word wraps, so a line never starts left of iws.
                if (x + word[wd].wordWidth + iws - advance > viewWidth) {                      // put on next line
                    y += lineHeight;
                    x = iws;
                    advance = 0;
                }
                x += word[wd].wordWidth + iws - advance;
            }
        }
        if(viewHeight != y) {
            BART.debug("GlossaryListRow", "setRowHeight word=" + glossaryWord + " resizing viewWidth=" + viewWidth + " viewHeight=" + viewHeight + " to " + y, Level.INFO);
            // Setting the layout params again makes the parent lay the row out with its new
            // height.
            setMeasuredDimension(viewWidth, viewHeight=y);
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null) {
                this.setLayoutParams(lp);               // force a change so height takes effect
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Called by the system when a view needs to draw itself
    @Override
    public void onDraw(Canvas canvas) {
        Paint rowColor;

        BART.debug("GlossaryListRow", "onDraw word="+glossaryWord + " viewWidth=" + viewWidth + " viewHeight=" + viewHeight+" scaleFactor="+scaleFactor, Level.INFO);
        int titleColor = mainView.textStyle.getTitlePaint(16).getColor();
        rowColor = glossaryListRowPaint;
        rowColor.setColor(mainView.textStyle.getTitlePaint(27).getColor());
        viewWidth = this.getWidth();
        firstReverseWord = -1;

        if(lineHeight == 0) {
            Paint.FontMetricsInt fm = rowColor.getFontMetricsInt();
            lineHeight = fm.bottom - fm.top;
        }
        y = lineHeight;
        x = version.bRTL ? viewWidth - iws : iws;

        if (nbrWords > 0) {
            String defn = "";
            for (int i=0; i<nbrWords; i++) {
                defn += glossaryDefn.get(i)+", ";
            }
            BART.debug("GlossaryListRow", "onDraw "+this.glossaryWord + " defn=" + defn, Level.INFO);
            // setRowHeight fills the array only once a width is known, so the entries may still be
            // null here. Only the first entry is checked.
            if (word[0] == null) {
                for (int wd=0; wd < nbrWords; wd++) {
                    word[wd] = new LocWord(glossaryDefn.get(wd));
                }
            }
            float priorScaleFactor = 0;                                 // restored at the end of a book title
            float priorFontSize = 0;
            for (int wd=0; wd < nbrWords; wd++) {
                BART.debug(BART.class.getName() + " OnDraw", "display word " + word[wd].word + " at " + x + " width=" + word[wd].wordWidth, Level.INFO);
                // Indexes 65533 to 65535 are direction markers. 65532 starts a new line indented
                // by two spaces in the title colour, and 65531 adds a two-space indent within the
                // line.
                if (word[wd].wordInx < 65533) {                                    // not a marker
                    if (word[wd].wordInx == 65532) {
                        x = mainView.version.bRTL ? viewWidth - iws - iws : iws + iws;
                        y += lineHeight;
                        rowColor.setColor(titleColor);
                    }
                    else if (word[wd].wordInx == 65531) {
                        x = mainView.version.bRTL ? x - iws - iws : x + iws + iws;
                    }
                    else if (word[wd].word.startsWith("\\bd") || word[wd].word.startsWith("\\sc")) {        // bold || slant
                        // todo - treat these as proportional fonts
                    }
                    else if (word[wd].word.startsWith("*heading*")) {
                        // This skips the word that follows the heading marker.
                        wd++;
                    }
                    else if (word[wd].word.startsWith("\\tc")) {                    // set text color for this quotation
                        // "\tc" is stripped first. A trailing "*" ends the colour run and goes
                        // back to the title colour.
                        String clr = word[wd].word.substring(3);
                        if (clr.endsWith("*")) {
                            rowColor.setColor(titleColor);
                        } else {
                            titleColor = mainView.textStyle.getTitlePaint(16).getColor();
                            int finalColor = getColor(clr);
                            rowColor.setColor(finalColor);
                        }
                    }
                    else if (word[wd].word.startsWith("\\mt")) {                    // book title
                        if (word[wd].word.endsWith("*")) {                  // end of centering
                            centering = false;
                            centeringOffset = 0;
                            rowColor.setColor(titleColor);
                            // This restores the scale and size saved at the title start. A start
                            // and end must pair within one row, because scaleFactor is static and
                            // every row reads it.
                            scaleFactor = priorScaleFactor;
                            rowColor.setTextSize(priorFontSize);
                        } else {                                            // start of centering
                            // A third of a line of extra space goes above a title.
                            y += lineHeight / 3;
                            rowColor.setColor(mainView.textStyle.getTitlePaint(0).getColor());
                            priorScaleFactor = scaleFactor;
                            priorFontSize = rowColor.getTextSize();
                            // Title text is drawn 1.5 times larger (a size of 24 becomes 36).
                            // scaleFactor is raised by the same amount so that glyph positions and
                            // widths scale with the text.
                            rowColor.setTextSize(priorFontSize * 1.5f);
                            scaleFactor *= 1.5;
                            centering = true;
                            // This must come after scaleFactor is raised, so the offset is
                            // measured with the enlarged title widths.
                            centeringOffset = getCenteringOffset(wd, nbrWords);
                        }
                    }
                    else if (word[wd].word.equals("\\fp") || word[wd].word.equals("\\fm")) {     // start & end of footnote paragraph
                        if (mainView.version.bRTL) {
                            // "\fp" indents by two spaces and "\fm" by one, measured from the
                            // starting edge of the text direction.
                            x = viewWidth - (word[wd].word.equals("\\fp") ? iws + iws : iws);
                            // todo -- support block quote (which indents both sides)
                            // todo -- left pad for poetry where \ib indents just the left side
                        } else {
                            x = (word[wd].word.equals("\\fp") ? iws + iws : iws);
                        }
                        y += lineHeight;
                        rowColor.setColor(titleColor);
                    }
                    else {                                              // a normal word
                        // Widths are recomputed before drawing because scaleFactor and the paint
                        // size can change partway through the row, for example inside a title.
                        word[wd].resetWidth();
                        if (firstReverseWord < 0) {                     // words in a reversed run are drawn by reverseWords
                            displayWord(canvas, wd, lineHeight);
                        }
                    }
                } else if (mainView.version.bRTL) {                     // hebrew or arabic
                    // In a right-to-left version, 65533 opens a reversed run starting at the next
                    // word and 65534 closes it. The left-to-right branch below uses the opposite
                    // pairing.
                    if (word[wd].wordInx == 65533) {
                        firstReverseWord = wd + 1;
                    } else if (word[wd].wordInx == 65534) {
                        reverseWords(canvas, wd - 1);
                        firstReverseWord = -1;
                    }
                } else {                                                // display stuff right to left but words left to right
                    if (word[wd].wordInx == 65534) {
                        firstReverseWord = wd + 1;
                    } else if (word[wd].wordInx == 65533) {
                        reverseWords(canvas, wd - 1);
                        firstReverseWord = -1;
                    }
                }
            }
            // A run left open at the end of the row is closed at the last word, so its words are
            // still drawn.
            if (firstReverseWord >= 0) {                                // reversed run still open at the end of the row
                reverseWords(canvas, word.length - 1);
                firstReverseWord = -1;
            }
        }
        // A height found while drawing is applied here as well, so the first draw can resize the
        // row.
        if(viewHeight != y) {
            viewHeight = y;
            setMeasuredDimension(viewWidth, viewHeight);
            ViewGroup.LayoutParams lp = getLayoutParams();
            this.setLayoutParams(lp);               // force a change so height takes effect
        }
    }

    //----------------------------------------------------------------------------------------------
    //
    private void reverseWords(Canvas canvas, int lastWord)
    {
        // The run is drawn from its last word back to its first, so x ends past the run.
        for (int i = lastWord; i >= firstReverseWord; i--) {
            if(word[i] == null) {
                BART.msg("word "+i+" is null");
                continue;
            }
            if(word[i].wordInx >= 65533) {
                BART.msg("word "+i+" is a marker");
                continue;
            }
            displayWord(canvas,i,lineHeight);
        }
    }

    //----------------------------------------------------------------------------------------------
    // parse out the red, green and blue contributions to clr.  Return black
    // if clr has an invalid format.
    // Format: Either a single character, which is one of "r", "b", "g", "c", "m", "d", "g", "w", "y"
    //         for red, blue, green, cyan, magenta, dark, gray, white and yellow
    //         OR
    //         A parenthesized series of percent values for red blue green.
    //           Whitespace OK.
    //   Example    (  80% , 20 , 100)
    // Grouping: 1 is 80%                2 is 20              3 is 100
    public static Pattern patternTextColor = Pattern.compile("^\\(([0-9%]*),?\\s*([0-9%]*)?,?\\s*([0-9%]*)\\)\\s*");

    // A value with "%" is that percent of 255, "80%" gives 204; a plain number is 0-255, as in
    // MainView's \tc.
    static int colorPart(String value) {
        return value.endsWith("%") ? Integer.parseInt(value.substring(0, value.length() - 1)) * 255 / 100 : Integer.parseInt(value);
    }

    private int getColor( String clr) {
        int finalColor = Color.BLACK;
        // A string that starts with "(" but does not match the pattern stays black, and so does an
        // unlisted letter.
        if (clr.startsWith("(")) {
            Matcher matcher = patternTextColor.matcher(clr);
            if (matcher.find()) {
                int r = ( matcher.group(1) == null || matcher.group(1).isEmpty() ) ? 0 : colorPart(matcher.group(1));
                int g = ( matcher.group(2) == null || matcher.group(2).isEmpty() ) ? 0 : colorPart(matcher.group(2));
                int b = ( matcher.group(3) == null || matcher.group(3).isEmpty() ) ? 0 : colorPart(matcher.group(3));
                finalColor = Color.rgb(r,g,b);
            }
        } else {
            if (clr.endsWith("r")) {
                finalColor = Color.RED;
            } else if (clr.endsWith("b")) {
                finalColor = Color.BLUE;
            } else if (clr.endsWith("g")) {
                finalColor = Color.rgb(0, 192, 0);
            } else if (clr.endsWith("c")) {
                finalColor = Color.CYAN;
            } else if (clr.endsWith("m")) {
                finalColor = Color.MAGENTA;
            } else if (clr.endsWith("d")) {
                finalColor = Color.DKGRAY;
            } else if (clr.endsWith("g")) {
                finalColor = Color.GRAY;
            } else if (clr.endsWith("w")) {
                finalColor = Color.WHITE;
            } else if (clr.endsWith("y")) {
                finalColor = Color.YELLOW;
            }
        }
        return finalColor;
    }

    //----------------------------------------------------------------------------------------------
    //
    private int getCenteringOffset(int wd, int nbrWords) {
        int x=iws;
        for(int i=wd; i<nbrWords; i++) {
            if (word[i] == null) {
                continue;
            }
            // Only plain words count. The scan stops at the first layout code or marker (index
            // 65531 and above), at the end of the title, or at the first word that would overflow
            // the line.
            if (word[i].wordInx < 65531) {
                if (word[i].word.startsWith("\\mt") && word[i].word.endsWith("*")) {     // end of title
                    break;
                }
                if (word[i].word.startsWith("\\")) {        // ignore all other \ commands
                    continue;
                }
                BART.debug("getCenteringOffset", "x="+x+" word "+word[i].word + " width=" + (word[i].rawWordWidth * scaleFactor), Level.INFO);
                if(x + word[i].rawWordWidth * scaleFactor + iws > viewWidth) {              // doesn't fit on this line
                    break;
                }
                x += word[i].rawWordWidth * scaleFactor + iws;
                continue;
            }
            break;
        }
        // Half the space left on the line is returned. For example, a width of 1000 with 600 used
        // gives an offset of 200.
        return (viewWidth-x)/2;
    }


    //----------------------------------------------------------------------------------------------
    //  display a word.  Uses globals word.  Returns true to stop.
    public boolean displayWord(Canvas canvas, int wd, int lineHeight) {
        if (version.bRTL) {
            if (version.bDisplayGlyphs) {                           // glyph mode
                int advance = ((int) (word[wd].advance * scaleFactor));
                // Right-to-left text moves x left by the word width before drawing, less the
                // spacing adjustment. The word then starts at the new x.
                x -= ((word[wd].wordWidth) - advance);              // the "constrained" text width
                // The row wraps when the word would cross the left margin, counting the centering
                // shift. A new line starts one word width in from the right margin.
                if ((x - iws - centeringOffset) < 0) { // put on next line
                    x = viewWidth - iws - word[wd].wordWidth;
                    y += lineHeight;
                    if (centering)
                        centeringOffset = getCenteringOffset(wd, nbrWords);
                }
                if (word[wd].wordGlyph == null) {
                    BART.debug("Error: word["+wd+"].wordGlyph == null");
                    BART.debug("Error: word["+wd+"] = "+word[wd].word);
                } else {
                    for (int g = 0; g < word[wd].wordGlyph.length; g++) {
                        // The glyph index is placed in the 0xF000 range before drawing; for
                        // example, glyph 0x41 is drawn as character 0xF041.
                        glyphCh[0] = (char) (word[wd].wordGlyph[g] | 0xf000);
                        canvas.drawText(glyphCh, 0, 1, x + word[wd].wordGlyphX[g] * scaleFactor - centeringOffset, y + word[wd].wordGlyphY[g] * scaleFactor + verticalOfst, glossaryListRowPaint);
                    }
                }
            } else {                                                    // the "full text" condition
                x -= (word[wd].wordWidth);                              // the "constrained" text width
                if ((x - iws) < 0) { // put on next line
                    x = viewWidth - iws - word[wd].wordWidth;
                    y += lineHeight;
                }
                canvas.drawText(word[wd].word, x - centeringOffset, y + verticalOfst, glossaryListRowPaint);
                if (BART.bDebugInfo) {
                    BART.debug("dspw full x=" + x + " y=" + (y + verticalOfst) + " w=" + word[wd].wordWidth + " " + word[wd].word);
                }
            }
            x -= iws;
        } else {                                                    // display in left to right order (usually)
            if (version.bDisplayGlyphs) {                           // glyph mode
                if ((x + word[wd].wordWidth + iws) > viewWidth) {    // put on next line
                    x = iws;
                    y += lineHeight;
                }
                if (word[wd].wordGlyph == null) {
                    BART.debug("Error: word["+wd+"].wordGlyph == null");
                    BART.debug("Error: word["+wd+"] = "+word[wd].word);
                } else {
                    for (int g = 0; g < word[wd].wordGlyph.length; g++) {
                        glyphCh[0] = (char) (word[wd].wordGlyph[g] | 0xf000);
                        canvas.drawText(glyphCh, 0, 1, x + word[wd].wordGlyphX[g] * scaleFactor + centeringOffset, y + word[wd].wordGlyphY[g] * scaleFactor + verticalOfst, glossaryListRowPaint);
                    }
                }
                x += word[wd].wordWidth + iws;
            } else {
                // A missing word draws a diagnostic at the left edge and returns true.
                if (word[wd].word == null) {
                    canvas.drawText("null word at " + wd, 0, y+verticalOfst, glossaryListRowPaint);
                    return true;
                }
                if ((x + word[wd].wordWidth + iws) > viewWidth) {    // put on next line
                    x = iws;
                    y += lineHeight;
                }
                canvas.drawText(word[wd].word, x + centeringOffset, y+verticalOfst, glossaryListRowPaint);
                x += word[wd].wordWidth + iws;
            }
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        if(getWidth() != 0 && viewWidth != getWidth()) {
            viewWidth = getWidth();
        }
        BART.debug("GlossaryListRow", "onMeasure with word=" +glossaryWord +" viewWidth=" + viewWidth + " viewHeight=" + viewHeight, Level.INFO);
        // The height is forced to the value computed from the word layout, whatever the parent
        // offers.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    //----------------------------------------------------------------------------------------------
    public static void setGlossaryListRowSizes(int width) {
        // For example, a scale of 1.2 gives a font size of 30, a scaleFactor of 30/72 (about
        // 0.417) and a word space iws of 7.
        int scaledFontSz = (int) (25 * BART.verseListScaleFactor);
        scaleFactor = 25 * BART.verseListScaleFactor / 72f;
        iws = scaledFontSz / 4;
        // This uses the same choice of lower or main view as the constructor, so the sizes go to
        // the paint the rows draw with.
        MainView mainView = (BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower : BART.mainView;
        mainView.verseListRowRefPaint.setTextSize(scaledFontSz);
        mainView.verseListRowRefPaint.setColor(Theme.colorVerseNormal);
        mainView.verseListRowPaint.setTextSize(scaledFontSz);
        Paint.FontMetricsInt fm = mainView.verseListRowPaint.getFontMetricsInt();
        // Drawing at y - fm.bottom keeps descenders inside the line whose bottom is y.
        verticalOfst = -fm.bottom;
        lineHeight = fm.bottom - fm.top;
    }

    //----------------------------------------------------------------------------------------------
    /** Objects for a word at display time.
    * The words themselves are obtained from the wordFile.
    * wordWidth and the wordGlyph* fields are added to the standard info in wordFile. */
    public class LocWord {
        int wordInx = 0;                                        // the wordFile index for non-special words
        char directionMark = 0;
        public String word="";
        byte advance = 0;               // spacing adjustment
        short[] wordGlyph = null;       // arrays of glyph, x position, and y position
        short[] wordGlyphX = null;
        short[] wordGlyphY = null;
        int rawWordWidth = 0;           // word width at scale factor of one (raw)
        int wordWidth = 0;              // scaled width (derived from rawWordWidth)
        boolean highlighted = false;

        //------------------------------------------------------------------------------------------
        /** Create a unique word occurrence from the given word index */
        public LocWord(int wdInx) {
            wordInx = wdInx;
            directionMark = 0;
            advance = 0;
            wordWidth = 0;
            if (wdInx >= 65533 && wdInx <= 65535) { // marker or end quotation or other mark
                // Casting the negated index to char wraps it, so 65533, 65534 and 65535 become
                // direction marks 3, 2 and 1 (for example, (char)-65534 is 65536 - 65534 = 2).
                directionMark = (char) -wdInx;
                word = (directionMark == Word.RTLM) ? "RTLM" : (directionMark == Word.LTRM) ? "LTRM" : (directionMark == Word.DUMMY_WORD) ? "" : "?????";
                return;
            }
            try {
                // The offset file holds one 4-byte offset per word index, so index 10 is read from
                // byte 40.
                version.wordOfstFile.seek(wdInx * 4);
                int ofsInxPos = version.wordOfstFile.readInt();// the offset within the word file
                version.wordFile.seek(ofsInxPos);                // now at the word data
                if (version.bDisplayGlyphs) {
                    // get the word data
                    // font has changed before we get here
                    version.mainView.textStyle.getTitleFontSize(16);
                    // A glyph record is a width, a glyph count, and then one glyph, x, y triple of
                    // shorts per glyph.
                    rawWordWidth = version.wordFile.readShort();
                    // The width follows the scaleFactor in effect when the word is built.
                    // resetWidth recomputes it later.
                    wordWidth = (int) (rawWordWidth * scaleFactor); // adjust width for this view's zoom fract
                    int nGlyphs = version.wordFile.readShort();
                    wordGlyph = new short[nGlyphs];
                    wordGlyphX = new short[nGlyphs];
                    wordGlyphY = new short[nGlyphs];
                    for (int i = 0; i < nGlyphs; i++) {
                        wordGlyph[i] = version.wordFile.readShort();
                        wordGlyphX[i] = version.wordFile.readShort();
                        wordGlyphY[i] = version.wordFile.readShort();
                    }
                    word = version.getStrippedWord(wdInx);
                } else {
                    word = version.wordFile.readUTF();
                    // The width is measured with title paint 16 and truncated to a short.
                    wordWidth = (short) version.mainView.textStyle.getTitlePaint(16).measureText(word);
                }
            } catch (IOException ioE) {                          // file problems
                BART.debug("HeadingWord", "IOException: in HeadingWord(" + wdInx + ") " + ioE.getMessage(), Level.WARNING);
            }
        }

        void resetWidth() {
            if(version.bDisplayGlyphs) {
                wordWidth = (int) (rawWordWidth * scaleFactor);
            } else {
                wordWidth = (int) glossaryListRowPaint.measureText(word);
            }
        }
    }   // public class LocWord
}
