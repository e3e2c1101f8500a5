package lksd.BART;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

public class MainView extends View {
	public Version version;
    public TextStyle textStyle;
    public InterDisplay interDisplay;
    public float mScaleFactor;

    /**
     * This picks the other pane in split layout: true refers to mainViewLower, false to mainView.
     */
    public boolean bMainWindow = true;
 
    public int interWordSpace;
    public int fnMarkerWidth;
    public int selectedWord;
    public int wordLineHeight;
    public int translitLineHeight;
    public int glossLineHeight;
    public int strongsLineHeight;
    public int parseLineHeight;
    public int wordRootLineHeight;
    public int totalLineHeight;


    /**
     * This one-char buffer is reused for every glyph drawn.
     */
    char[] glyphCh;

    /**
     * Index 0 is colour 0, which means unhighlighted; indexes 1 to 6 match the stored highlight
     * bytes.
     */
    static int[] hilightColors = new int[] {0, Color.YELLOW, Color.GREEN,
            Color.rgb(179,224,255),Color.rgb(255,204,255),Color.rgb(255,191,128),Color.rgb(204,153,255)};

    static int[] hilightColorsBlack = new int[] {0, Color.YELLOW, Color.GREEN,
            Color.rgb(179,224,255),Color.rgb(255,204,255),Color.rgb(255,191,128),Color.rgb(204,153,255)};
    String[] hilightColorNames;


    public boolean displayWord(Canvas canvas, int vs, int wd, int y, int mainViewHeight, boolean bSrchHilited, boolean bHilited, int lastWordInVerse){
        Word myWord = version.getWordFromCache(wd, vs);
        // true is returned only here, when the baseline lies more than one word line below the
        // view. For example, with height 800 and wordLineHeight 40, a word at y + myWord.y = 841
        // returns true.
        if(y + myWord.y > mainViewHeight + wordLineHeight) return true;
        // A word whose whole stack of lines ends above the top is skipped, but it returns false,
        // unlike the below-the-bottom case.
        if(y + (myWord.y + totalLineHeight) < 0) return false;

        // Display word
        int markerLeftOffset = 0;
        if (myWord.nbrFootnotes > 0) {
                if (BART.bFootnoteMarkerBefore) {
                        // Markers drawn before the word push it along by one marker plus one space
                        // per footnote; for example, 2 footnotes with width 10 and space 6 give
                        // 32.
                        markerLeftOffset = (fnMarkerWidth + interWordSpace) * myWord.nbrFootnotes;
                }
        }

        // A non-zero direction mark other than DUMMY_WORD draws nothing at all: no box, highlight,
        // text, footnotes, note marker or interlinear lines.
        if (myWord.directionMark != 0 && myWord.directionMark != Word.DUMMY_WORD){// Direction marks are not drawn
        }
        else{

        if (BART.bDrawBoxesAroundWords) {
        Paint drawPaint = new Paint();
        Rect lineRect;
        // Three quarters of a word line above the baseline is the band top; for example,
        // wordLineHeight 40 gives 30.
        int curLineTop = y + myWord.y - wordLineHeight * 3 / 4;
        	if (version.bRTL) { //RTL
		        lineRect = new Rect(myWord.x - markerLeftOffset - myWord.fullWidth, curLineTop, myWord.x - markerLeftOffset, curLineTop + totalLineHeight);
        	} else
        	{
        		lineRect = new Rect(myWord.x + markerLeftOffset, curLineTop, myWord.x + markerLeftOffset + myWord.fullWidth, curLineTop + totalLineHeight);		
        	}

        drawPaint.setColor(Color.BLACK);
        	canvas.drawRect(lineRect, drawPaint);
        	// A white fill inset 1 px inside the black rect leaves a one-pixel black border.
        	Rect lineRect2 = new Rect(lineRect.left + 1, lineRect.top + 1, lineRect.right - 1, lineRect.bottom - 1);
        drawPaint.setColor(Color.WHITE);
        	canvas.drawRect(lineRect2, drawPaint);
        }
            int hiliteColor=getHighlight(wd, vs);

        if (hiliteColor != 0) {
            Paint drawPaint = new Paint();
            Rect lineRect;
            int curLineTop = y + myWord.y - wordLineHeight * 3 / 4;
            short hiliteWidth;
            hiliteWidth = myWord.fullWidth != 0 ? myWord.fullWidth : myWord.wordWidth;

            // Adjacent word extension
            int slop = 0;
            int virtualStartX;
            int virtualStopX;

            if (version.bRTL) { //RTL
                virtualStartX = myWord.x - hiliteWidth;
            } else {
                virtualStartX = myWord.x;
            }
            if (version.bRTL) { //RTL
                virtualStopX = myWord.x;
            } else {
                virtualStopX = myWord.x + markerLeftOffset + hiliteWidth;
            }

            Word nxtWord = version.getWordFromCache(wd + 1, vs);
            if (wd < lastWordInVerse) {
                // When the next word on the same line shares this colour, the band grows by
                // interWordSpace so the gap between the two words is filled. Comparing x values
                // picks the side, which covers RTL lines.
                if ((getHighlight(wd + 1, vs) == hiliteColor || hiliteColor == nxtWord.textBGColor) && nxtWord.y == myWord.y) { // Adjacent match
                    slop = interWordSpace;
                    if (nxtWord.x < myWord.x) { // Next word is earlier in line
                        virtualStartX = virtualStartX - slop;
                    } else {
                        virtualStopX = virtualStopX + slop;
                    }
                }
            }

            lineRect = new Rect(virtualStartX, curLineTop, virtualStopX, curLineTop + wordLineHeight);
            drawPaint.setColor(hiliteColor);
            canvas.drawRect(lineRect, drawPaint);
        }
            if (myWord.textBGColor != 0) {
                int virtualStartX;
                int virtualStopX;
                int slop = 0;
                // Overwriting hiliteColor lets the white-to-black text swap below apply on a
                // background colour as well.
                hiliteColor = myWord.textBGColor;
                Paint drawPaint = new Paint();
                Rect lineRect;
                int curLineTop = y + myWord.y - wordLineHeight * 3 / 4;
                short hiliteWidth;
                hiliteWidth = myWord.fullWidth != 0 ? myWord.fullWidth : myWord.wordWidth;
                if (version.bRTL) { //RTL
                    virtualStartX = myWord.x - hiliteWidth;
                } else {
                    virtualStartX = myWord.x;
                }
                if (version.bRTL) { //RTL
                    virtualStopX = myWord.x;
                } else {
                    virtualStopX = myWord.x + markerLeftOffset + hiliteWidth;
                }

                Word nxtWord = version.getWordFromCache(wd + 1, vs);
                if (wd < lastWordInVerse) {
                    if ((getHighlight(wd + 1, vs) == myWord.textBGColor || myWord.textBGColor == nxtWord.textBGColor) && nxtWord.y == myWord.y) { // Adjacent match
                        slop = interWordSpace;
                        if (nxtWord.x < myWord.x) { // Next word is earlier in line
                            virtualStartX = virtualStartX - slop;
                        } else {
                            virtualStopX = virtualStopX + slop;
                        }
                    }
                }
                lineRect = new Rect(virtualStartX, curLineTop, virtualStopX, curLineTop + wordLineHeight);
                drawPaint.setColor(myWord.textBGColor);
                canvas.drawRect(lineRect, drawPaint);
            }
        Paint curPaint = textStyle.getPaint(myWord.paintInx);
            if (bHilited) BART.debug("", "", Level.INFO);
        curPaint.setFakeBoldText(myWord.bold);
            // The skew sign flips for RTL so italics slant the opposite way.
            float SKEW = myWord.italics ? (version.bRTL ? 0.25f : -0.25f) : 0.0f;
        curPaint.setTextSkewX(SKEW);
            curPaint.setUnderlineText(myWord.underline);

            // setFontFeatureSettings only exists from API 21.
            if (myWord.smallcaps && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                curPaint.setFontFeatureSettings("smcp");
            }

            // The paint's colour is restored after drawing.
            int saveColor = curPaint.getColor();
            // Colour priority is selection, then search target, then white text drawn black on a
            // coloured band, else the word's own colour.
            curPaint.setColor(bHilited ? Theme.colorTextSelected :
                    bSrchHilited ? Theme.colorSearchTarget :
                            ((hiliteColor != 0 && (myWord.textColor == Color.WHITE)) ? Color.BLACK : myWord.textColor));
            if (myWord.directionMark == 0 && !myWord.word.startsWith("\\")) {
            	// Render the word via glyphs
            	if (version.bDisplayGlyphs) {
            		// Glyph offsets are in 1/72 of the font size; for example, a 36 px paint turns
            		// an offset of 144 into 72 px.
            		float glyphScale = curPaint.getTextSize() / 72.0f;
            		float baseVerseFontSize = textStyle.getPaint(0).getTextSize();
            		// wordWidth is scaled by this paint's size over paint 0's size; for example,
            		// 30 over 20 gives 1.5.
            		float baseSizeRatio = curPaint.getTextSize() / baseVerseFontSize; 
            		float glyphAdjPt;

            		int startCtrX = version.bRTL ? myWord.x - (int) (myWord.wordWidth * baseSizeRatio) - markerLeftOffset : myWord.x + markerLeftOffset;
        			// Without glyph data the user is alerted and false is returned, so footnotes,
        			// the note marker and interlinear lines are not drawn for this word.
        			if (myWord.wordGlyph == null) {
        				BART.alert(BART.appName, "Encountered problem with version " + version + " displaying word " + wd + ". Please download a new copy.");
        				return false;
        			}
            		
	            	for (int i = 0; i < myWord.wordGlyph.length; i++) {
	            		// Glyph indexes are placed in the U+F0xx Private Use range; index 0x41
	            		// becomes U+F041.
	            		glyphCh[0] = (char)(myWord.wordGlyph[i] | 0xf000);
	            		    glyphAdjPt = myWord.wordGlyphX[i];
	            			canvas.drawText(glyphCh, 0, 1, startCtrX + glyphAdjPt*glyphScale, y + myWord.y + myWord.wordGlyphY[i]*glyphScale, curPaint);
	            	}
            	} else {
                    float oldFontSize = curPaint.getTextSize();
                    if (myWord.smallcaps) {
                        // The small-caps fallback draws at 80% size and restores the size
                        // afterwards, so the next word using this paint is not shrunk.
                        curPaint.setTextSize(oldFontSize * 0.8f);
                    }
	            	canvas.drawText(myWord.smallcaps ? getSmallCapsString(myWord.word).toString() : myWord.word, myWord.x  + markerLeftOffset, y + myWord.y , curPaint);
                        if (myWord.smallcaps) {
                            curPaint.setTextSize(oldFontSize);
                        }
            	}
            }
            curPaint.setColor(saveColor);

            if (myWord.nbrFootnotes > 0) {
                if (BART.bFootnoteMarkerBefore) {
                    for (int i = 0; i < myWord.nbrFootnotes; i++) {
                        if (version.bRTL) {
                            canvas.drawText("*", myWord.x - fnMarkerWidth - (fnMarkerWidth + interWordSpace) * i, y + myWord.y - BART.footnoteRaiseAmt * mScaleFactor, textStyle.getPaint(6));
                        } else {
                            canvas.drawText("*", myWord.x + (fnMarkerWidth + interWordSpace) * i, y + myWord.y - BART.footnoteRaiseAmt * mScaleFactor, textStyle.getPaint(6));
                        }
                    }
                } else { // Marker after
                    for (int i = 0; i < myWord.nbrFootnotes; i++) {
                        if (version.bRTL) {
                            canvas.drawText("*", myWord.x - myWord.fullWidth - fnMarkerWidth - interWordSpace - (fnMarkerWidth + interWordSpace) * i, y + myWord.y - BART.footnoteRaiseAmt * mScaleFactor, textStyle.getPaint(6));
                        } else {
                            canvas.drawText("*", myWord.x + myWord.fullWidth + interWordSpace + (fnMarkerWidth + interWordSpace) * i, y + myWord.y - BART.footnoteRaiseAmt * mScaleFactor, textStyle.getPaint(6));
                        }
                    }
                }
            }

            // The note marker is drawn at most once per verse, on word lastWordInVerse - 1.
            if (!version.bBook && !BART.bReducedMenu && BART.bNotes && wd == lastWordInVerse - 1) {
                    if (Notes.hasNote(version.getRefFromVerse(vs))) {
                        if (version.bRTL) { //RTL
                            canvas.drawText("\u06de", myWord.x - myWord.wordWidth - fnMarkerWidth - interWordSpace / 2f - interWordSpace - ((myWord.nbrFootnotes > 0) ? (fnMarkerWidth + interWordSpace) * myWord.nbrFootnotes : 0), y + myWord.y, textStyle.getPaint(6));
                        } else {
                            canvas.drawText("\u06de", myWord.x + myWord.wordWidth + interWordSpace / 2f + (fnMarkerWidth + interWordSpace) * myWord.nbrFootnotes, y + myWord.y, textStyle.getPaint(6));
                        }
                    }
            }

            if (version.bHasGloss && interDisplay.bDisplayInterlinear) {
                // Interlinear lines start three quarters of a word line below the baseline. Each
                // line shown pushes the next one down by its own height.
                int myY = myWord.y + wordLineHeight * 3 / 4;
                // For NooriAndroid.ttf, the lines are lifted by a third of the gloss text size.
                myY -= (int) ("NooriAndroid.ttf".equals(version.fontFileName) ? textStyle.getPaint(2).getTextSize()/3 : 0);
                if(version.bFullParsing && interDisplay.bDisplayTranslit){
                    canvas.drawText(myWord.translit, (version.bRTL ? myWord.x - myWord.translitWidth : (int)myWord.x), y + myY, textStyle.getPaint(9));
                    myY += translitLineHeight;
                }
                if (interDisplay.bDisplayGloss) {
                    int glossXPos = (version.bRTL ? myWord.x - myWord.glossWidth : (int)myWord.x);
                    // AwamiNastaliq fonts raise the gloss by 0.8 of a gloss line.
                    canvas.drawText(myWord.gloss, glossXPos, y + myY - (version.fontFileName.startsWith("AwamiNastaliq") ? (int)(0.8f*glossLineHeight) : 0), textStyle.getPaint(2));
                    myY += glossLineHeight;
                }
                if(version.bFullParsing && interDisplay.bDisplayStrongs){
                    canvas.drawText(myWord.strongs, (version.bRTL ? myWord.x - myWord.strongsWidth : (int)myWord.x), y + myY, textStyle.getPaint(10));
                    myY +=  + strongsLineHeight;
                }
                if(version.bFullParsing && interDisplay.bDisplayParse){
                    canvas.drawText(myWord.parse, (version.bRTL ? myWord.x - myWord.parseWidth : (int)myWord.x), y + myY, textStyle.getPaint(11));
                    myY += parseLineHeight;
                }
                if(version.bFullParsing && interDisplay.bDisplayWordRoot){
                    canvas.drawText(myWord.wordRoot, (version.bRTL ? myWord.x - myWord.wordRootWidth : (int)myWord.x), y + myY + wordRootLineHeight/8f, textStyle.getPaint(12));
                }
            }

        } // end else
		return false;
	}

    public int getHighlight(int wordInx, int vs){
        Word word = version.getWordFromCache(wordInx, vs);
       // word.highlight indexes the colour tables, and 0 yields colour 0, meaning no highlight.
       return Theme.colorTheme.equals("Black") ? hilightColorsBlack[word.highlight] : hilightColors[word.highlight];
    }

    public void setHighlight(int wdInx, int vs, int color){
        try {
            // The highlighter file is opened on first use and kept on the version.
            if (version.highlightFile == null) {
                RandomAccessFile raf = BART.openRandom(BART.root, version.version + "Highlighter", "rw");
                if (raf == null) {
                    BART.debug("Error: Can't open highlighter file for " + version.version);
                    BART.msg("Error: Can't open highlighter file for " + version.version);
                    return;
                }
                version.highlightFile = raf;
            } else { // Check that the open file is still writable
                // This probe rewrites the first byte with its own value to test the open file. Any
                // IOException reopens the file in "rw" mode and copies the old contents across in
                // 1000-byte chunks. readByte throws EOFException, an IOException, on an empty
                // file, so an empty file also takes the reopen path.
                try {
                    version.highlightFile.seek(0);
                    byte dummy = version.highlightFile.readByte();
                    version.highlightFile.seek(0);
                    version.highlightFile.writeByte(dummy);
                } catch (IOException e) { // Reopen the file and copy the old contents into it
                    RandomAccessFile raf = BART.openRandom(BART.root, version.version + "Highlighter", "rw");
                    if (raf == null) {
                        BART.debug("Error: Can't open highlighter file for " + version.version);
                        BART.msg("Error: Can't open highlighter file for " + version.version);
                        return;
                    }
                    byte[] byteBuff = new byte[1000];
                    version.highlightFile.seek(0);
                    raf.seek(0);
                    int count = version.highlightFile.read(byteBuff);
                    while (count > 0) {
                        raf.write(byteBuff, 0, count);
                        count = version.highlightFile.read(byteBuff);
                    }
                    version.highlightFile.close();
                    version.highlightFile = raf;
                }
            }

            // With a selection (selectedWord >= 0), every word between selectedWord and wdInx is
            // written, in either order. For example, selected 5 and tapped 2 writes indexes 2
            // through 5, which is 4 words. Without a selection, only wdInx is written.
            int startVerse = selectedWord >= 0 ? Math.min(wdInx, selectedWord) : wdInx;
            int startWord = selectedWord >= 0 ? Math.max(wdInx, selectedWord) : wdInx;
            int wordCount = startWord - startVerse + 1;
            // The file holds one byte per word, at an offset equal to the word index. The cached
            // Word is updated alongside, so a redraw shows the change without rereading the file.
            version.highlightFile.seek(startVerse);
            for (int i = 0; i < wordCount; i++) {
                version.highlightFile.writeByte(color);
                version.getWordFromCache(startVerse+i, vs).highlight = (byte) color;
            }
            BART.msg("Highlighter " + (color == 0 ? "removed" : "set to " + hilightColorNames[color]));
            // In split layout, the other pane's word cache is flushed when it shows the same
            // version, so it picks up the new bytes.
            if (BART.bSplitLayout){
                // If other window shows the same version, then refresh
                MainView otherMainViewWindow = (bMainWindow ? BART.mainViewLower : BART.mainView);
                if (otherMainViewWindow.version.version.equals(version.version)) {
                    Word.flushWordCache(otherMainViewWindow.version);
                    otherMainViewWindow.reDraw();
                }
            }
        } catch (IOException e) { BART.msg("Failed to save highlight: " + e);
            BART.debug("setHighlight", "IOException: " + e, Level.WARNING); }

        // This is reached after an IOException too, but not after the early returns when the file
        // cannot be opened.
        reDraw();
    }

    public void displayHeaderWord(Canvas c, int vOfst, HeadingWord word) {
        int titleFontSize = (int) textStyle.getTitleFontSize(word.titleType);
        Paint paint = textStyle.getPaint(13 + word.titleType);
        if (version.bDisplayGlyphs) {
            if (word.wordGlyph != null) {
                // Title glyphs scale by the title font size times mScaleFactor over 72.
                float glyphScale = (float)(titleFontSize * mScaleFactor) / 72;
                int startCtrX = version.bRTL ? word.x - word.wordWidth :(int)word.x;
                for (int i = 0; i < word.wordGlyph.length; i++) {
                    if (word.wordGlyph[i] != 3) { // Skip glyph 3 in titles
                        glyphCh[0] = (char) (0xf000 | word.wordGlyph[i]);
                        c.drawText(glyphCh, 0, 1, startCtrX + word.wordGlyphX[i] * glyphScale, word.y + vOfst + word.wordGlyphY[i] * glyphScale, paint);
                    }
                }
                // A gloss under glyph titles is drawn half a title line down, and only when the
                // version is not fully parsed.
                if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss && !version.bFullParsing) {
                    c.drawText(word.gloss, (version.bRTL ? word.x - word.glossWidth : (int)word.x), word.y + vOfst + textStyle.getTitleLineHeight(word.titleType)/2f, textStyle.getPaint(2));
                }
            }
        } else {
            if (word.word != null) {
                c.drawText(word.word, word.x, word.y + vOfst, paint);
            } else {
                // A null heading word draws a placeholder at the left edge.
                c.drawText("null word in heading", 0, vOfst, paint);
            }
            // Versions "GNT" and "HEB" get no gloss under text titles.
            if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss && !("GNT".equals(version.version) || "HEB".equals(version.version))) {
                c.drawText(word.gloss, word.x, word.y + vOfst + textStyle.getTitleLineHeight(word.titleType), textStyle.getPaint(2));
            }
        }
    }

}
