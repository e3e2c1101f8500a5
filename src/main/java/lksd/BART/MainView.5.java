package lksd.BART;
import android.graphics.Color;
import android.view.View;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * View that lays out verse words in pixels. Positions are stored on each Word, and per-verse
 * heights are cached in verseHeight, bookHeight and totalHeight.
 */
public class MainView extends View {
    public int width; // Width of the view in pixels
    public int margin;
    public int vsNbrGap; // Gap between verse number and text in pixels
    public int chNbrGap; // Gap between chapter number and text in pixels
    public int RTLMargin;// right hand margin in pixels
    public int gapBeforeBookTitle;
    /**
     * Sum of all verse heights, kept up to date by change amounts in getVerseWordPosns.
     */
    public int totalHeight;
    public int glossLineHeight;
    public int wordLineHeight;
    /**
     * wordLineHeight plus glossLineHeight. Inside a heading it is just the heading line height,
     * and it is restored at \h*.
     */
    public int totalLineHeight;
    public int interWordSpace;
    /**
     * Indexed by absolute verse number. Null until the layout files are built.
     */
    public int[] verseHeight;
    /**
     * Indexed by Version.absVerseToBook.
     */
    public int[] bookHeight;

    /**
     * Each footnote adds this width plus interWordSpace to its word.
     */
    public int fnMarkerWidth;
    public boolean rebuildingFiles;
    /**
     * Converts unscaled indents and spacing advances into pixels.
     */
    public float mScaleFactor;

    public Version version;
    public InterDisplay interDisplay;
    public TextStyle textStyle;

    /**
     * Matches \in(first, following, right, flags) at the start of a word, e.g. \in(10,5%,0,c).
     * Each number is plain or ends in %. Flags are any of r, l, c, j.
     */
    public static Pattern patternIndent = Pattern.compile("^\\\\in\\(([0-9%]*),?([0-9%]*)?,?([0-9%]*)?,?([rlcj]*)\\)\\s*");
    /**
     * Matches \tc(R,G,B) or \tbc(R,G,B). Group 1 is "b" for a background colour, and groups 2-4
     * are the components.
     */
    public static Pattern patternTextColor = Pattern.compile("^\\\\t(b?)c\\(([0-9%]*),?\\s*([0-9%]*)?,?\\s*([0-9%]*)\\)\\s*");
    /**
     * Matches \img(name, width%, align). Group 2 must end in %.
     */
    public static Pattern patternImage = Pattern.compile("^\\\\img\\(([^,)]*),?\\s*([0-9%]*%),?\\s*([lrc]*)\\)\\s*");

    /**
     * Lays out the words of verse vs and returns its height in pixels. In paragraph mode it may
     * first lay out earlier verses recursively, with nesting counting the depth. It also updates
     * the cached verse, book and total heights.
     */
    int getVerseWordPosns(int vs, int nesting) {
        int x, y;
        // Heights are not allocated yet. The rebuild is flagged and zero height returned.
        if (bookHeight == null || verseHeight == null) {
            rebuildingFiles = true;
            return 0;
        }

        // Width to lay the verse out in
        int width = this.width;

        Verse theVerse = version.getVerseFromCache(vs);
        int bk = theVerse.bk;
        if (bk < 1) {
            if (BART.bDebugInfo) BART.debug(BART.class.getName() + " getVerseWordPosns",
                    "Verse " + vs + " has book of " + bk, Level.INFO);
        }
        // Deep recursion comes from paragraph mode laying out earlier verses. Past 50 levels, one
        // line height is returned instead of a real layout.
        if (nesting > 50) {
            if (BART.bDebugInfo) BART.debug(BART.class.getName() + " getVerseWordPosns",
                    "getVerseWordPosns - nesting too deep", Level.SEVERE);
            return totalLineHeight;
        }

        // A cached layout is trusted only if every word in the verse has a non-zero x. An x of 0
        // means the verse was not fully positioned, so it is laid out again.
        boolean bDone = theVerse.calculatedWordPositions;
        if (bDone) {
            // Hidden introduction verses are never positioned (see the break in the word loop), so
            // their zero x values must not force a relayout.
            boolean bNoPositions = !interDisplay.bDisplayIntroductions && !version.bBook && theVerse.ch == 0 && theVerse.vs == 0;
            if (!bNoPositions) {
                for (int wd = theVerse.firstWd; wd < theVerse.lastWd; wd++) {
                    Word word = version.getWordFromCache(wd, vs);
                    if (word.x == 0) {
                        bDone = false;
                        if (BART.bDebugInfo) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "***** Error: getVerseWordPosns word " + wd + " has zero x value", Level.INFO);
                        }
                        break;
                    }
                }
            }
        }
        if (bDone) {
            y = verseHeight[vs]; // Just return the height, no need to recalculate
            return y;
        }

        BART.trace("getVerseWordPosns", "vs=" + vs + " nesting=" + nesting + " canvasWidth=" + width + " calc=" + theVerse.calculatedWordPositions);
        if (BART.bDebugInfo) {
            // bk is 1-based here.
            BART.debug(BART.class.getName() + " getVerseWordPosns",
                    "Calculating verse word positions for vs " + vs + " " + version.book[bk - 1] + " " + (int) theVerse.ch + ":" + (int) theVerse.vs + " nesting " + nesting + " cwp " + theVerse.calculatedWordPositions, Level.INFO);
        }

        if (theVerse.firstWd != theVerse.lastWd) {
            y = 0; // Work out Y position at the start of this verse
            // A book's first verse carries the gap before the title, plus a title line when
            // English names are shown.
            if (theVerse.firstInBook) {
                y = y + gapBeforeBookTitle;
                if (BART.bDisplayEnglishBookNames) {
                    y = y + textStyle.getLineHeight(4);
                }
            }

            Word theWord = version.getWordFromCache(theVerse.firstWd, vs);

            int vsNbrWidth = 0;
            int chNbrWidth = 0;
            String scVsNbr;

            // Format the verse number and get its width so it can be included
            // on the first word of the line
            scVsNbr = getCVNumber(theVerse.vs, theVerse.range);
            // Numbers are measured only for numbered verses. Their width is added to the verse's
            // first word only.
            if (theVerse.vs != 0 && (version.bIncludeChapterNumbers || version.bIncludeVerseNumbers)) {
                if (version.bIncludeVerseNumbers) {
                    vsNbrWidth = (int) textStyle.getPaint(6).measureText(scVsNbr, 0, scVsNbr.length()) + vsNbrGap;
                }

                if (version.bIncludeChapterNumbers && theVerse.firstInChap) {
                    String scChNbr = getCVNumber(theVerse.ch, 0);
                    chNbrWidth = (int) textStyle.getPaint(5).measureText(scChNbr, 0, scChNbr.length()) + chNbrGap;
                }
            }

            // X at the start of the verse, also restored at the end of a heading
            int savedX;
            // In RTL, x starts at the right edge and decreases as words are placed.
            if (version.bRTL) {
                savedX = width - RTLMargin - TextStyle.getIndent(version, theWord.format, true, mScaleFactor);
            } else {
                savedX = margin + TextStyle.getIndent(version, theWord.format, true, mScaleFactor);
            }

            int endNextIndent;
            int endJustification;
            // A first word with format <= 0 does not start a paragraph. In paragraph mode the
            // verse then carries on from where the previous verse ended, using its endX,
            // endNextIndent and endJustification.
            if (theWord.format <= 0) {
                if (interDisplay.bDisplayParagraphs && vs > 0) {
                    // Paragraph mode. Make sure previous verse is calculated, then
                    // get indentation info from it
                    int prevVsNbr = vs - 1;
                    Verse prevVerse = version.getVerseFromCache(prevVsNbr);
                    if (BART.bDebugInfo) {
                        BART.debug(BART.class.getName() + " getVerseWordPosns",
                                "Verse " + vs + " nesting=" + nesting + " prev verse " + prevVsNbr + " calculatedWordPositions=" + prevVerse.calculatedWordPositions, Level.INFO);
                    }
                    if (!prevVerse.calculatedWordPositions) {
                        if (BART.bDebugInfo && nesting > 0) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "***** Error: nesting problem for vs " + vs, Level.SEVERE);
                        }
                        // A verse that ends a range holds a negative range, so this lands on the
                        // verse before the range's first member. Example: vs 10 with range -2
                        // starts at 7. With range 0 it is simply vs - 1.
                        int prevVs = vs + theVerse.range - 1;
                        Verse prevVers = version.getVerseFromCache(prevVs);
                        if (BART.bDebugInfo) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "Searching backwards for formatting vs " + prevVs + " " + version.getRefFromVerse(prevVs), Level.INFO);
                        }
                        // Go back to an anchor: a verse that starts a paragraph, one already laid
                        // out, or verse 0.
                        while (prevVs > 0) {
                            Word startWord = version.getWordFromCache(prevVers.firstWd, prevVs);
                            if (startWord.format > 0) break;
                            if (prevVers.calculatedWordPositions) break;
                            if (prevVers.range != 0) {
                                prevVs = prevVs + prevVers.range - 1;
                            } else {
                                prevVs = prevVs - 1;
                            }
                            if (BART.bDebugInfo) {
                                BART.debug(BART.class.getName() + " getVerseWordPosns",
                                        "Searching backwards for formatting vs " + prevVs + " " + version.getRefFromVerse(prevVs), Level.INFO);
                            }
                            prevVers = version.getVerseFromCache(prevVs);
                        }

                        if (BART.bDebugInfo) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "Calculating verse posns from " + prevVs + " to " + prevVsNbr, Level.INFO);
                        }
                        // Lay out from the anchor forward, in order, so each verse's end position
                        // is ready for the next. nesting + 1 lets the depth guard stop runaway
                        // recursion. Positive ranges are skipped over.
                        while (prevVs < vs) {
                            if (BART.bDebugInfo) {
                                BART.debug(BART.class.getName() + " getVerseWordPosns",
                                        "Calculating formatting for vs " + prevVs + " " + version.getRefFromVerse(prevVs), Level.INFO);
                            }
                            getVerseWordPosns(prevVs, nesting + 1);
                            prevVs = prevVs + 1;
                            prevVers = version.getVerseFromCache(prevVs);
                            if (prevVers.range > 0) prevVs = prevVs + prevVers.range;
                        }
                        // Re-read the verse the backward search began at, now that the forward
                        // layout has set its end values.
                        prevVerse = version.getVerseFromCache(prevVsNbr + theVerse.range);
                    }
                    savedX = prevVerse.endX;
                    endNextIndent = prevVerse.endNextIndent;
                    endJustification = prevVerse.endJustification;
                } else {
                    // Not paragraph mode: following lines use the first-line x, with justification
                    // 1.
                    endNextIndent = savedX;
                    endJustification = 1;
                }
            } else {
                if (version.bRTL) {
                    savedX = width - RTLMargin - TextStyle.getIndent(version, theWord.format, true, mScaleFactor);
                    endNextIndent = width - RTLMargin - TextStyle.getIndent(version, theWord.format, false, mScaleFactor);
                } else {
                    savedX = margin + TextStyle.getIndent(version, theWord.format, true, mScaleFactor);
                    endNextIndent = margin + TextStyle.getIndent(version, theWord.format, false, mScaleFactor);
                }
                endJustification = TextStyle.getJustification(version, theWord.format);
            }

            boolean bDisplayJustify = interDisplay.bDisplayJustify;
            int colorText = Theme.colorText;
            // Line heights restored at the end of a heading
            int savedWordLineHeight = wordLineHeight;
            int savedGlossLineHeight = glossLineHeight;
            int savedTotalLineHeight = totalLineHeight;

            int rightIndent; // Space kept clear at the end of the line
            boolean bInTable;
            int tableRowY;
            int nextLineX;
            // verseStartsInTable was set while an earlier verse scanned its table. Search back for
            // the cell this verse's text sits in. A row or table start reached first means no
            // cell, and the verse starts normally.
            if (theVerse.verseStartsInTable) {
                // Verse continues a table, so find the cell it starts in
                int cellWd = theVerse.firstWd - 1;
                Word cellWord = null;
                boolean bFoundCell = false;
                while (cellWd > 0) {
                    cellWord = version.getWordFromCache(cellWd, vs);
                    if (cellWord.word.startsWith("\\stbl") || cellWord.word.startsWith("\\tr")) {
                        break;
                    }
                    if (cellWord.word.startsWith("\\th") || cellWord.word.matches("\\\\tc\\d")) {
                        bFoundCell = true;
                        break;
                    }
                    cellWd--;
                }
                if (bFoundCell) {
                    // Text goes one margin inside the cell. rightIndent stops it at the cell's far
                    // edge. y is counted from this verse's own top.
                    x = cellWord.x + (version.bRTL ? -margin : margin);
                    BART.debug(BART.class.getName() + " getVerseWordPosns",
                            "get word[" + theVerse.firstWd + "]=" + cellWord.word + " x=" + (int) cellWord.x + " y=" + cellWord.y + " width=" + (int) cellWord.fullWidth, Level.INFO);
                    rightIndent = version.bRTL ? cellWord.x + cellWord.fullWidth : width - cellWord.x - cellWord.fullWidth;
                    tableRowY = -margin;
                    nextLineX = x;
                    y = 0;
                } else {
                    nextLineX = endNextIndent;
                    rightIndent = 0;
                    tableRowY = 0;
                    x = savedX;
                }
                bInTable = true;
            } else {
                x = savedX;
                nextLineX = endNextIndent;
                bInTable = false;
                rightIndent = 0;
                tableRowY = 0;
            }
            if (BART.bDebugInfo) {
                BART.debug(BART.class.getName() + " getVerseWordPosns",
                        "working through words x=" + x + ", y=" + y + ", verse=" + vs + " ref=" + version.getRefFromVerse(vs) + " word " + theVerse.firstWd + " to " + theVerse.lastWd, Level.INFO);
            }

            int wd = theVerse.firstWd;
            int xAtChangeInDirection = x;
            int textColor = colorText;
            int savedTextColor = textColor;
            int justification = endJustification;
            int wdForRtChange = -1;
            float fontScaler = 1.0f;
            boolean bTableStart = false; // Table has just started and no row has been laid out yet
            boolean bInHeading = false;
            boolean bFirstWord = true; // startX of the verse still to be set
            int tableColMaxY = 0;

            boolean bBold, bItalic, bUnderline, bSmallCaps;
            bBold = bItalic = bUnderline = bSmallCaps = false;

            int textBGColor = 0;
            int paintInx = 0;
            int savedPaintInx = 0;
            int savedChNbrWidth = chNbrWidth;
            float savedFontScaler = 1.0f;
            int savedVsNbrWidth = vsNbrWidth;
            while (wd < theVerse.lastWd) {
                String imgName = "";
                theWord = version.getWordFromCache(wd, vs);
                // A word with format > 0 after the first starts a new paragraph within the verse.
                // Finish the previous line, take the new indents and justification, then move down
                // a line.
                if ((interDisplay.bDisplayIntroductions || version.bBook || theVerse.ch != 0 && theVerse.vs != 0)
                        && (wd != theVerse.firstWd && (theWord.format > 0))) {
                    // Only these codes are justified at a paragraph end. Plain 1 is justified only
                    // at overflow, and only when full justification is on.
                    if (justification == 10 || justification == 11 || justification >= 19 && justification <= 21) {
                        if (BART.bDebugInfo) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns", "Calling justify 1", Level.INFO);
                        }
                        if (version.bRTL) {
                            justify(wd - 1, vs, theVerse.firstWd, x - (margin + rightIndent), justification);
                        } else {
                            justify(wd - 1, vs, theVerse.firstWd, width - x - (margin + rightIndent), justification);
                        }
                    }
                    if (version.bRTL) {
                        x = width - RTLMargin - TextStyle.getIndent(version, theWord.format, true, mScaleFactor);
                    } else {
                        x = margin + TextStyle.getIndent(version, theWord.format, true, mScaleFactor);
                    }
                    if (version.bRTL) {
                        nextLineX = width - RTLMargin - TextStyle.getIndent(version, theWord.format, false, mScaleFactor);
                    } else {
                        nextLineX = margin + TextStyle.getIndent(version, theWord.format, false, mScaleFactor);
                    }
                    justification = TextStyle.getJustification(version, theWord.format);
                    if (wd != theVerse.firstWd) y = y + totalLineHeight;
                }

                // A run in the opposite direction to the book is laid out in the main direction,
                // then reversed in place when the main direction resumes. wdForRtChange is -1 when
                // no such run is open.
                if (theWord.directionMark == Word.RTLM || theWord.directionMark == Word.LTRM) {
                    if (BART.bDebugInfo) {
                        BART.debug(BART.class.getName() + " getVerseWordPosns",
                                "found " + ((theWord.directionMark == Word.RTLM) ? "RTLM" : "LTRM") + " direction mark, verse=" + vs + " ref=" + version.getRefFromVerse(vs) + " word " + wd, Level.INFO);
                    }
                    if (version.bRTL && theWord.directionMark == Word.LTRM ||
                            !version.bRTL && theWord.directionMark == Word.RTLM) {
                        // Change to the opposite text direction. Remember the start
                        // of the change using wdForRtChange and xAtChangeInDirection
                        wdForRtChange = wd;
                        xAtChangeInDirection = x;
                    } else if (wdForRtChange < 0) {
                        if (BART.bDebugInfo) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "***** found " + ((theWord.directionMark == Word.RTLM) ? "RTLM" : "LTRM") +
                                            " direction mark but LTRM must have been in previous verse, verse=" + vs + " ref=" + version.getRefFromVerse(vs) + " word " + wd, Level.INFO);
                        }
                    } else {
                        // Back to the main text direction, so reverse the words in between
                        if (BART.bDebugInfo) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "Calling reverse words 1. x=" + x + " xAtChangeInDirection=" + xAtChangeInDirection, Level.INFO);
                        }
                        reverseWords(wdForRtChange, xAtChangeInDirection, wd, vs);
                        wdForRtChange = -1;
                    }
                }

                if (theWord.hdrWords != null && theWord.hdrWords.length != 0) {
                    // word is really a heading or end of paragraph indicator
                    y = handleHeading(theWord, y);
                }
                // Hidden introductions stop after any heading handling, leaving their words
                // unpositioned.
                if (!interDisplay.bDisplayIntroductions && !version.bBook && (theVerse.ch == 0 || theVerse.vs == 0)) {
                    break;
                }
                // fontScaler scales measured widths while inside a heading. Outside a heading it
                // is 1.
                short wordWidth = (short) (int) (theWord.wordWidth * fontScaler);

                boolean bFormat;
                if (theWord.word != null && theWord.word.startsWith("\\")) {
                    // This is a formatting spec
                    if (theWord.x == 0) {
                        // Formatting words get x set too, so the zero-x check on cached verses
                        // does not treat them as unpositioned.
                        theWord.x = (short) margin; // Force margin if word x value is not set
                    }
                    // Only an alert: layout carries on.
                    if (y > Short.MAX_VALUE) {
                        BART.alert("getVerseWordPosns", "Overflowed y position for short");
                    }
                    theWord.y = y; // Where the word starts
                    // A tab is laid out as an ordinary word of format-0 indent width, so it can
                    // wrap and moves x.
                    if ("\\t".equals(theWord.word)) {
                        // Tab is laid out like a word of indent width
                        wordWidth = (short) TextStyle.getIndent(version, 0, true, mScaleFactor);
                        bFormat = false;
                    } else if (theWord.word.startsWith("\\in")) {
                        Matcher m = patternIndent.matcher(theWord.word);
                        if (m.find()) {
                            int lindent;
                            if (m.group(1) != null && !m.group(1).isEmpty()) {
                                if (m.group(1).endsWith("%")) {
                                    int percent = Integer.parseInt(m.group(1).replaceAll("%$", ""));
                                    // Percent indents are a share of the width between the
                                    // margins, divided by mScaleFactor so that the later multiply
                                    // restores pixels. Example: width 1080, margins 20 and 20,
                                    // 10%, scale 2 gives 1040 * 10 / 100 / 2 = 52, and 52 * 2 =
                                    // 104 pixels. Plain numbers are unscaled units.
                                    lindent = (int) ((width - margin - RTLMargin) * percent / 100 / mScaleFactor);
                                } else {
                                    lindent = Integer.parseInt(m.group(1));
                                }
                            } else {
                                lindent = 0;
                            }

                            int rIndent;
                            if (m.group(2) != null && !m.group(2).isEmpty()) {
                                if (m.group(2).endsWith("%")) {
                                    int percent = Integer.parseInt(m.group(2).replaceAll("%$", ""));
                                    rIndent = (int) ((width - margin - RTLMargin) * percent / 100 / mScaleFactor);
                                } else {
                                    rIndent = Integer.parseInt(m.group(2));
                                }
                            } else {
                                // With no second value, following lines use the first-line indent.
                                rIndent = lindent;
                            }

                            if (m.group(3) != null && !m.group(3).isEmpty()) {
                                if (m.group(3).endsWith("%")) {
                                    int percent = Integer.parseInt(m.group(3).replaceAll("%$", ""));
                                    // Unlike the first two values, the right indent is held in
                                    // pixels. A percent is used as is, and a plain number is
                                    // scaled now.
                                    rightIndent = (width - margin - RTLMargin) * percent / 100;
                                } else {
                                    rightIndent = (int) (Integer.parseInt(m.group(3)) * mScaleFactor);
                                }
                            } else {
                                rightIndent = 0;
                            }

                            if (m.group(4) != null && !m.group(4).isEmpty()) {
                                String indentInfo = m.group(4);
                                // Flag letters: l gives 19, otherwise 1. r overrides to 21, and c
                                // overrides both to 20, since it is checked last. j turns on full
                                // justification for the rest of this verse only.
                                justification = indentInfo.contains("l") ? 19 : 1;
                                if (indentInfo.contains("r")) {
                                    justification = 21;
                                }
                                if (indentInfo.contains("c")) {
                                    justification = 20;
                                }
                                if (indentInfo.contains("j")) {
                                    bDisplayJustify = true;
                                }
                            }
                            if (version.bRTL) {
                                x = width - RTLMargin - (int) (lindent * mScaleFactor);
                                nextLineX = width - RTLMargin - (int) (rIndent * mScaleFactor);
                            } else {
                                x = margin + (int) (lindent * mScaleFactor);
                                nextLineX = margin + (int) (rIndent * mScaleFactor);
                            }
                        } else {
                            if (BART.bDebugInfo) {
                                BART.debug("getVerseWordPosns", "Unknown indent " + theWord.word + "\n", Level.WARNING);
                            }
                        }
                        // Indent and image markers take no horizontal space.
                        wordWidth = 0;
                        bFormat = true;
                    } else if (theWord.word.startsWith("\\img")) {
                        Matcher m = patternImage.matcher(theWord.word);
                        if (m.find()) {
                            if (m.group(1) != null && !m.group(1).isEmpty()) {
                                imgName = m.group(1);
                            }
                            int imgWidth;
                            if (m.group(2) != null && !m.group(2).isEmpty()) {
                                String imgWidthStr = m.group(2);
                                if (imgWidthStr.endsWith("%")) {
                                    // Percent of the whole view width. Example: 50% of 1080 gives
                                    // an image 540 pixels wide.
                                    imgWidth = Integer.parseInt(imgWidthStr.substring(0, imgWidthStr.length() - 1)) * this.width / 100;
                                } else {
                                    imgWidth = Integer.parseInt(imgWidthStr);
                                }
                            } else {
                                imgWidth = 100;
                            }
                            theWord.bitMap = BARTImage.getBitmap(version.version + "Sound/" + imgName, imgWidth);
                        } else {
                            if (BART.bDebugInfo) {
                                BART.debug("getVerseWordPosns", "Unknown indent " + theWord.word + "\n", Level.WARNING);
                            }
                        }
                        wordWidth = 0;
                        bFormat = true;
                    } else {
                        theWord.x = (short) x;
                        theWord.fullWidth = 0;
                        theWord.wordWidth = 0;
                        // The \h* end marker must be tested before \h, because it also starts with
                        // \h.
                        if (theWord.word.startsWith("\\h*")) {
                            // End of heading: restore the text settings
                            if (BART.bDebugInfo) {
                                BART.debug(BART.class.getName() + " getVerseWordPosns",
                                        "Calling justify 2. x=" + x, Level.INFO);
                            }
                            // Justify the heading line, start a new line below it, then restore
                            // the settings saved when the heading began.
                            if (version.bRTL) {
                                justify(wd - 1, vs, theVerse.firstWd, x - (margin + rightIndent), justification);
                            } else {
                                justify(wd - 1, vs, theVerse.firstWd, this.width - x - (margin + rightIndent), justification);
                            }
                            y = y + totalLineHeight;
                            wordLineHeight = savedWordLineHeight;
                            glossLineHeight = savedGlossLineHeight;
                            totalLineHeight = savedTotalLineHeight;
                            nextLineX = endNextIndent;
                            justification = endJustification;
                            vsNbrWidth = savedVsNbrWidth;
                            fontScaler = savedFontScaler;
                            chNbrWidth = savedChNbrWidth;
                            x = savedX;
                            paintInx = savedPaintInx;
                            textColor = savedTextColor;
                            bInHeading = false;
                        } else if (theWord.word.startsWith("\\h")) {
                            // Start of heading: save the text settings and use the title style
                            int hNbr = Integer.parseInt(theWord.word.substring(2));
                            savedWordLineHeight = wordLineHeight;
                            savedGlossLineHeight = glossLineHeight;
                            savedTotalLineHeight = totalLineHeight;
                            int xBefore = x;
                            if (version.bRTL) {
                                x = width - RTLMargin - TextStyle.getIndent(version, hNbr + 13, true, mScaleFactor);
                            } else {
                                x = margin + TextStyle.getIndent(version, hNbr + 13, false, mScaleFactor);
                            }
                            int headingNextLineX;
                            if (version.bRTL) {
                                headingNextLineX = width - RTLMargin - TextStyle.getIndent(version, hNbr + 13, false, mScaleFactor);
                            } else {
                                headingNextLineX = margin + TextStyle.getIndent(version, hNbr + 13, false, mScaleFactor);
                            }
                            int headingColor = textStyle.getTitlePaint(hNbr).getColor();
                            int headingPaintInx = hNbr + 13;
                            // Word widths inside the heading are scaled by the title size over the
                            // body size. Example: 36 / 24 gives 1.5.
                            float headingScaler = textStyle.getTitlePaint(hNbr).getTextSize() / textStyle.getPaint(0).getTextSize();
                            wordLineHeight = textStyle.getLineHeight(headingPaintInx);
                            glossLineHeight = 0;
                            totalLineHeight = wordLineHeight + 0;
                            // Saved so \h* can restore the justification and continuation indent
                            // in force before the heading.
                            endJustification = justification;
                            savedFontScaler = fontScaler;
                            savedVsNbrWidth = vsNbrWidth;
                            savedChNbrWidth = chNbrWidth;
                            savedPaintInx = paintInx;
                            savedTextColor = textColor;
                            // Headings are centred, the same code the c flag of \in gives.
                            justification = 20;
                            // No verse or chapter number is shown on heading words. The saved
                            // widths come back at \h*.
                            vsNbrWidth = 0;
                            chNbrWidth = 0;
                            bInHeading = true;
                            fontScaler = headingScaler;
                            paintInx = headingPaintInx;
                            endNextIndent = nextLineX;
                            savedX = xBefore;
                            nextLineX = headingNextLineX;
                            textColor = headingColor;
                        } else if (theWord.word.startsWith("\\b")) {
                            bBold = !theWord.word.endsWith("*");
                        } else if (theWord.word.startsWith("\\i")) {
                            bItalic = !theWord.word.endsWith("*");
                        } else if (theWord.word.startsWith("\\u")) {
                            bUnderline = !theWord.word.endsWith("*");
                        } else if (theWord.word.startsWith("\\f2")) {
                            // Footnote marker, takes no space
                        } else if (theWord.word.startsWith("\\f3")) {
                            // Footnote marker, takes no space
                        } else if (theWord.word.startsWith("\\wj")) {
                            // \wj* returns to the theme text colour, not to whatever colour was in
                            // force before \wj.
                            if (!theWord.word.endsWith("*")) {
                                textColor = Color.RED;
                            } else {
                                textColor = colorText;
                            }
                        } else if (theWord.word.startsWith("\\sc")) {
                            bSmallCaps = !theWord.word.endsWith("*");
                        } else if (theWord.word.startsWith("\\stbl")) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "start table at " + version.book[bk - 1] + " " + (int) theVerse.ch + ":" + (int) theVerse.vs, Level.INFO);

                            // Iterate through the following to figure out column widths...
                            int[] colWidths = new int[10];
                            int[] colMinWidths = new int[10];
                            int colX = margin + margin;
                            int idx = wd + 1;
                            int colVs = vs;
                            Word tableStartWord = theWord;
                            int scanWd = idx;
                            int maxCol = 0;
                            int col = 0;
                            Verse colVerse = theVerse;
                            // The loop tests theWord, which is reassigned at the bottom of each
                            // pass. A table with no \etbl keeps scanning into later words.
                            while (!theWord.word.startsWith("\\etbl")) {
                                int chNbrColWidth;
                                int vsNbrColWidth;
                                // The scan can run past the end of this verse. Each verse it
                                // enters is flagged verseStartsInTable, so that verse's own layout
                                // looks back for its cell. The verse and chapter number widths of
                                // that verse are added to its first word's measured width.
                                if (scanWd == colVerse.lastWd) {
                                    colVs = colVs + 1;
                                    colVerse = version.getVerseFromCache(colVs);
                                    colVerse.verseStartsInTable = true;
                                    if (colVerse.range > 0) {
                                        colVs = colVs + colVerse.range;
                                        colVerse = version.getVerseFromCache(colVs);
                                        colVerse.verseStartsInTable = true;
                                    }
                                    String colVsNbr = getCVNumber(colVerse.vs, colVerse.range);
                                    if (colVerse.vs != 0 && (version.bIncludeChapterNumbers || version.bIncludeVerseNumbers)) {
                                        if (version.bIncludeVerseNumbers) {
                                            vsNbrColWidth = (int) textStyle.getPaint(6)
                                                    .measureText(colVsNbr, 0, colVsNbr.length()) + vsNbrGap;
                                        } else {
                                            vsNbrColWidth = 0;
                                        }
                                        if (version.bIncludeChapterNumbers && theVerse.firstInChap) {
                                            String chNbr = getCVNumber(colVerse.ch, 0);
                                            chNbrColWidth = (int) textStyle.getPaint(5)
                                                    .measureText(chNbr, 0, chNbr.length()) + chNbrGap;
                                        } else {
                                            chNbrColWidth = 0;
                                        }
                                    } else {
                                        vsNbrColWidth = 0;
                                        chNbrColWidth = 0;
                                    }
                                } else {
                                    vsNbrColWidth = 0;
                                    chNbrColWidth = 0;
                                }

                                theWord = version.getWordFromCache(scanWd, colVs);
                                if (theWord.word.startsWith("\\tr")) {
                                    // A column's width is only committed when the next row or cell
                                    // marker arrives. Text before the first cell falls into column
                                    // 0, which is never summed.
                                    colWidths[col] = Math.max(colX, colWidths[col]);
                                    colX = margin + margin;
                                    col = 0;
                                } else if (theWord.word.startsWith("\\th")) {
                                    colWidths[col] = Math.max(colX, colWidths[col]);
                                    col = Integer.parseInt(theWord.word.substring(3));
                                    maxCol = Math.max(col, maxCol);
                                    colX = margin + margin;
                                } else if (theWord.word.matches("\\\\tc\\d")) {
                                    colWidths[col] = Math.max(colX, colWidths[col]);
                                    col = Integer.parseInt(theWord.word.substring(3));
                                    maxCol = Math.max(col, maxCol);
                                    colX = margin + margin;
                                } else {
                                    colX = (int) (colX + (theWord.wordWidth * fontScaler + interWordSpace
                                            - theWord.advance * mScaleFactor + vsNbrColWidth + chNbrColWidth));
                                    int minWidth = (int) (theWord.wordWidth * fontScaler);
                                    colMinWidths[col] = Math.max(minWidth + margin + margin, colMinWidths[col]);
                                }
                                scanWd++;
                            }

                            int totalColWidth = 0;
                            int totalMinColWidth = 0;
                            // Only columns 1..maxCol count toward the table width.
                            for (int c = 1; c <= maxCol; c++) {
                                totalColWidth = totalColWidth + colWidths[c];
                                totalMinColWidth = totalMinColWidth + colMinWidths[c];
                            }

                            // columnX[c] is the starting edge of column c: its left edge in LTR,
                            // its right edge in RTL, where the offsets are negated. columnX[maxCol
                            // + 1] is the far edge of the table, hence maxCol + 2 entries with
                            // index 0 unused.
                            int[] columnX = new int[maxCol + 2];
                            if (version.bRTL) {
                                x = width - RTLMargin;
                            } else {
                                x = margin;
                            }
                            columnX[1] = x;

                            int tableWidth = this.width;
                            // Three width cases follow. If even the widest words do not fit, each
                            // column gets its minimum and the table runs past the edge. If the
                            // minimums fit but the natural widths do not, spare space is shared
                            // out. Otherwise every column gets its natural width.
                            if (totalColWidth > tableWidth - margin - margin) {
                                if (totalMinColWidth > tableWidth - margin - margin) {
                                    // Not even the minimum widths fit
                                    for (int c = 1; c <= maxCol; c++) {
                                        columnX[c + 1] = columnX[c] + (version.bRTL ? -colMinWidths[c] : colMinWidths[c]);
                                    }
                                    totalColWidth = totalMinColWidth;
                                } else {
                                    // Share out the spare space in proportion to what each column wants
                                    int extra = tableWidth - totalMinColWidth - margin - margin;
                                    int diff = totalColWidth - totalMinColWidth;
                                    for (int c = 1; c <= maxCol; c++) {
                                        int slotWidth = colMinWidths[c] + (colMinWidths[c] == colWidths[c] ? 0
                                                : (colWidths[c] - colMinWidths[c]) * extra / diff);
                                        if (version.bRTL) {
                                            slotWidth = -slotWidth;
                                        }
                                        columnX[c + 1] = columnX[c] + slotWidth;
                                    }
                                    totalColWidth = this.width - margin - margin;
                                }
                            } else {
                                for (int c = 1; c <= maxCol; c++) {
                                    columnX[c + 1] = columnX[c] + (version.bRTL ? -colWidths[c] : colWidths[c]);
                                }
                            }

                            // Set the positions of the rows and cells
                            int cellVs = vs;
                            Word cellWord = version.getWordFromCache(wd, vs);
                            Verse cellVerse = theVerse;
                            while (!cellWord.word.startsWith("\\etbl")) {
                                if (idx == cellVerse.lastWd) {
                                    cellVs = cellVs + 1;
                                    cellVerse = version.getVerseFromCache(cellVs - 1 + cellVerse.range);
                                    cellVerse.verseStartsInTable = true;
                                }

                                cellWord = version.getWordFromCache(idx, cellVs);

                                if (cellWord.word.startsWith("\\tr")) {
                                    cellWord.fullWidth = (short) totalColWidth;
                                    // When no cell markers were seen, columnX has only two
                                    // entries, and the row x is left as it was.
                                    if (2 >= columnX.length) {
                                        BART.debug(BART.class.getName() + " getVerseWordPosns",
                                                "y=" + y + " tableColMaxY=" + tableColMaxY, Level.INFO);
                                    } else {
                                        cellWord.x = (short) columnX[1];
                                    }
                                    cellWord.textColor = Color.BLACK;
                                } else if (cellWord.word.startsWith("\\th") ||
                                        cellWord.word.matches("\\\\tc\\d")) {
                                    int cellCol = Integer.parseInt(cellWord.word.substring(3));
                                    cellWord.x = (short) columnX[cellCol];
                                    cellWord.fullWidth = (short) (columnX[cellCol + 1] - columnX[cellCol]);
                                    BART.debug(BART.class.getName() + " getVerseWordPosns",
                                            "set word[" + idx + "]=" + (int) cellWord.x + " " + cellWord.word + " width=" + (int) cellWord.fullWidth, Level.INFO);
                                    cellWord.textColor = Color.BLACK;
                                }
                                idx++;
                            }
                            cellWord.fullWidth = (short) totalColWidth;
                            if (2 >= columnX.length) {
                                BART.debug(BART.class.getName() + " getVerseWordPosns",
                                        "y=" + y + " tableColMaxY=" + tableColMaxY, Level.INFO);
                            } else {
                                cellWord.x = (short) columnX[1];
                            }

                            // tableColMaxY is the lowest y reached by any cell in the current row.
                            // It starts one line plus a margin below the table top.
                            tableColMaxY = y + margin + totalLineHeight;
                            // The scan reassigned theWord, so point it back at the \stbl word. Its
                            // x and y were already set above.
                            theWord = tableStartWord;
                            bInTable = true;
                            bTableStart = true;
                        } else if (theWord.word.startsWith("\\tr") ||
                                theWord.word.startsWith("\\etbl")) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "table row at " + version.book[bk - 1] + " " + (int) theVerse.ch + ":" + (int) theVerse.vs, Level.INFO);
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "y=" + y + " tableColMaxY=" + tableColMaxY, Level.INFO);

                            if (theWord.word.startsWith("\\etbl")) {
                                theWord.textColor = Color.BLACK;
                                bInTable = false;
                            }
                            // A row starts below the tallest cell of the previous row. At the
                            // first row, y always moves to tableColMaxY. Later, a y already past
                            // it is kept.
                            if (!bTableStart && y > tableColMaxY) {
                                BART.debug(BART.class.getName() + " getVerseWordPosns",
                                        "tableColMaxY bumped to " + y, Level.INFO);
                            } else {
                                y = tableColMaxY; // Start row after the maximum for the previous row
                            }

                            // Give the cells of the previous row the height of the row
                            int rowVerseNbr = vs;
                            Verse rowVerse = theVerse;
                            // Walk back through the previous row, crossing into earlier verses if
                            // needed. Its row and cell markers get the row height (y - tableRowY)
                            // stored in wordWidth. The walk stops at the row start or the table
                            // start.
                            for (int rowWd = wd - 1; rowWd > 0; rowWd--) {
                                // Stepped back past this verse's first word: move to the verse
                                // before, skipping over range members.
                                if (rowWd < rowVerse.firstWd) {
                                    if (rowVerse.range > 0) {
                                        rowVerseNbr = rowVerseNbr + rowVerse.range;
                                        rowVerse = version.getVerseFromCache(rowVerseNbr);
                                    }
                                    if (rowVerse.range < 0) {
                                        rowVerseNbr = rowVerseNbr + rowVerse.range;
                                    }
                                    rowVerseNbr = rowVerseNbr - 1;
                                    rowVerse = version.getVerseFromCache(rowVerseNbr);
                                }

                                Word rowWord = version.getWordFromCache(rowWd, rowVerseNbr);
                                if (rowWord.word.startsWith("\\tr") ||
                                        rowWord.word.startsWith("\\th") ||
                                        rowWord.word.matches("\\\\tc\\d")) {
                                    rowWord.wordWidth = (short) (y - tableRowY);
                                }
                                if (rowWord.word.startsWith("\\stbl") ||
                                        rowWord.word.startsWith("\\tr")) {
                                    break;
                                }
                            }
                            theWord.y = y - wordLineHeight * 2 / 3; // Amount needed to position text (lower) in tall boxes
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "set word[" + wd + "] " + theWord.word + " y=" + theWord.y, Level.INFO);
                            tableColMaxY = totalLineHeight + y;
                            tableRowY = y;
                            bTableStart = false;
                        } else if (theWord.word.startsWith("\\th") ||
                                theWord.word.matches("\\\\tc\\d")) {
                            int col = Integer.parseInt(theWord.word.substring(3));
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "table " + (theWord.word.startsWith("\\th") ? "header" : "column") + " " + col + " at " + version.book[bk - 1] + " " + theVerse.ch + ":" + theVerse.vs, Level.INFO);
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "y=" + y + " tableColMaxY=" + tableColMaxY, Level.INFO);
                            if (!bInTable) {
                                BART.debug(BART.class.getName() + " getVerseWordPosns",
                                        "Encountered " + (theWord.word.startsWith("\\th") ? "header" : "column") +
                                                " at " + version.book[bk - 1] + " " + theVerse.ch + ":" + theVerse.vs + " while not in table", Level.INFO);
                            }
                            // Leaving one cell for the next: record how far down this cell went
                            // before y goes back to the row top.
                            if (y + totalLineHeight > tableColMaxY) {
                                tableColMaxY = totalLineHeight + y;
                                BART.debug(BART.class.getName() + " getVerseWordPosns",
                                        "tableColMaxY bumped to " + tableColMaxY, Level.INFO);
                            }
                            // Every cell of a row starts at the row top plus a margin.
                            y = tableRowY + margin;
                            theWord.y = tableRowY - wordLineHeight * 2 / 3; // Amount needed to position text (lower) in tall boxes
                            x = theWord.x + (version.bRTL ? -margin : margin);
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "get word[" + wd + "]=" + theWord.word + " x=" + (int) theWord.x + " y=" + theWord.y + " width=" + (int) theWord.fullWidth, Level.INFO);
                            // rightIndent keeps wrapping inside the cell. Example: LTR, width
                            // 1080, cell at x 300 with width 200, margin 20 gives rightIndent 580.
                            // A word then wraps once its right edge passes 1080 - (20 + 580) =
                            // 480.
                            rightIndent = version.bRTL ? theWord.x + theWord.fullWidth
                                    : width - theWord.x - theWord.fullWidth;
                            nextLineX = x;
                        } else if (theWord.word.startsWith("\\add")) {
                            if (!theWord.word.endsWith("*")) {
                                textColor = Theme.getAddColor(textColor);
                            } else {
                                textColor = colorText;
                            }
                        } else if (!theWord.word.startsWith("\\tc") &&
                                !theWord.word.startsWith("\\tbc")) {
                            BART.msg("Unknown formatting " + theWord.word);
                        } else if (!theWord.word.endsWith("*")) {
                            // Text colour (\tc) or background colour (\tbc)
                            if (!theWord.word.startsWith("\\tc(") && !theWord.word.startsWith("\\tbc(")) {
                                int color;
                                if (theWord.word.endsWith("r")) {
                                    color = Color.RED;
                                } else if (theWord.word.endsWith("b")) {
                                    color = Color.BLUE;
                                } else if (theWord.word.endsWith("g")) {
                                    color = Color.rgb(0, 192, 0);
                                } else if (theWord.word.endsWith("c")) {
                                    color = Color.CYAN;
                                } else if (theWord.word.endsWith("m")) {
                                    color = Color.MAGENTA;
                                } else if (theWord.word.endsWith("d")) {
                                    color = Color.DKGRAY;
                                } else if (theWord.word.endsWith("w")) {
                                    color = Color.WHITE;
                                } else if (theWord.word.endsWith("y")) {
                                    color = Color.YELLOW;
                                } else {
                                    color = colorText;
                                }
                                if (theWord.word.startsWith("\\tc")) {
                                    textColor = color;
                                } else {
                                    textBGColor = color;
                                }
                            } else {
                                // RGB form: missing components are 0. Example: \tc(255,128) gives
                                // rgb(255,128,0). If the pattern does not match, colours are left
                                // unchanged.
                                Matcher m = patternTextColor.matcher(theWord.word);
                                if (m.find()) {
                                    int R;
                                    if (m.group(2) != null && !m.group(2).isEmpty()) {
                                        R = Integer.parseInt(m.group(2));
                                    } else {
                                        R = 0;
                                    }
                                    int G;
                                    if (m.group(3) != null && !m.group(3).isEmpty()) {
                                        G = Integer.parseInt(m.group(3));
                                    } else {
                                        G = 0;
                                    }
                                    int B;
                                    if (m.group(4) != null && !m.group(4).isEmpty()) {
                                        B = Integer.parseInt(m.group(4));
                                    } else {
                                        B = 0;
                                    }
                                    if (theWord.word.startsWith("\\tc")) {
                                        textColor = Color.rgb(R, G, B);
                                    } else {
                                        textBGColor = Color.rgb(R, G, B);
                                    }
                                }
                            }
                        } else if (!theWord.word.startsWith("\\tc")) {
                            textBGColor = 0;
                        } else {
                            textColor = colorText;
                        }
                        wordWidth = 0;
                        bFormat = true;
                    }
                } else {
                    if (bInTable) {
                        BART.debug(BART.class.getName() + " getVerseWordPosns",
                                "word=" + theWord.word + " y=" + y + " tableColMaxY=" + tableColMaxY, Level.INFO);
                    }
                    // Ordinary words take the style in force at this point in the verse.
                    theWord.bold = bBold;
                    theWord.italics = bItalic;
                    theWord.underline = bUnderline;
                    theWord.smallcaps = bSmallCaps;
                    theWord.textColor = textColor;
                    theWord.textBGColor = textBGColor;
                    theWord.paintInx = (char) paintInx;
                    bFormat = false;
                }

                if (!bFormat) {
                    int wordWidthPlusGloss;
                    if (version.bHasGloss && interDisplay.bDisplayInterlinear) {
                        if (interDisplay.bDisplayGloss) {
                            wordWidthPlusGloss = 0;
                            // Gloss words are the words that directly follow, with glossInx
                            // between -35 and 0 exclusive. The first word outside that band ends
                            // the group.
                            for (int glossWd = wd + 1; glossWd < theVerse.lastWd; glossWd++) {
                                Word glossWord = version.getWordFromCache(glossWd, vs);
                                if (glossWord.glossInx >= 0 || glossWord.glossInx <= -35) {
                                    break;
                                }
                                wordWidth = (short) (int) (wordWidth + (glossWord.wordWidth * fontScaler + interWordSpace - glossWord.advance * mScaleFactor +
                                        ((!version.bBook && BART.bNotes && glossWd == theVerse.lastWd - 1 &&
                                                Notes.hasNote(version.getRefFromVerse(vs))) ? (fnMarkerWidth + interWordSpace) : 0)));
                                wordWidthPlusGloss = (int) (theWord.wordWidth * fontScaler) + chNbrWidth + vsNbrWidth +
                                        (fnMarkerWidth + interWordSpace) * theWord.nbrFootnotes;
                            }
                        } else {
                            wordWidthPlusGloss = 0;
                        }

                        // In interlinear display, the column is as wide as the widest line shown
                        // under the word.
                        if (interDisplay.bDisplayGloss && wordWidth < theWord.glossWidth) {
                            wordWidth = theWord.glossWidth;
                        }
                        if (version.bFullParsing) {
                            if (interDisplay.bDisplayTranslit && wordWidth < theWord.translitWidth) {
                                wordWidth = theWord.translitWidth;
                            }
                        }
                        if (version.bFullParsing) {
                            if (interDisplay.bDisplayStrongs && wordWidth < theWord.strongsWidth) {
                                wordWidth = theWord.strongsWidth;
                            }
                        }
                        if (version.bFullParsing) {
                            if (interDisplay.bDisplayParse && wordWidth < theWord.parseWidth) {
                                wordWidth = theWord.parseWidth;
                            }
                        }
                        if (version.bFullParsing) {
                            if (interDisplay.bDisplayWordRoot && wordWidth < theWord.wordRootWidth) {
                                wordWidth = theWord.wordRootWidth;
                            }
                        }
                    } else {
                        wordWidthPlusGloss = 0;
                    }
                    // fullWidth on the word excludes the numbers and markers that are added below.
                    theWord.fullWidth = wordWidth;

                    // Space taken on the line: the word, plus chapter and verse numbers, plus one
                    // marker and one space per footnote, plus a note marker on the verse's last
                    // word. Example: 80 + 25 + 2 * (10 + 6) = 137.
                    short fullWidth = (short) (wordWidth +
                            (chNbrWidth + vsNbrWidth + (fnMarkerWidth + interWordSpace) * theWord.nbrFootnotes +
                                    (!version.bBook && BART.bNotes && wd == theVerse.lastWd - 1 &&
                                            Notes.hasNote(version.getRefFromVerse(vs)) ? (fnMarkerWidth + interWordSpace) : 0)));

                    // Words carrying a direction mark are placed without a wrap check.
                    if (theWord.directionMark != '\0') {
                        if (bFirstWord && !bInHeading && !bFormat) {
                            theVerse.startX = (short) x;
                            bFirstWord = false;
                        }
                        if (version.bRTL) {
                            theWord.x = (short) (x - chNbrWidth - vsNbrWidth + fnMarkerWidth);
                            x = x - fullWidth;
                        } else {
                            theWord.x = (short) (x + chNbrWidth + vsNbrWidth - fnMarkerWidth);
                            x = x + fullWidth;
                        }
                    } else {
                        // Normal
                        if (version.bRTL) {
                            int spaceSize;
                            // No extra space in interlinear gloss display, or without a word
                            // spacing file.
                            if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss
                                    || version.wordSpacingFile == null) {
                                spaceSize = 0;
                            } else {
                                spaceSize = (int) (theWord.advance * mScaleFactor);
                            }
                            // In RTL, x is the right edge and moves left. Wrap when the word would
                            // cross the left margin plus rightIndent.
                            if (x - fullWidth < margin + rightIndent) {
                                // RTL that has overflowed the screen
                                if (wdForRtChange != -1) {
                                    // Was in LTR section (between LTRM and RTLM marks)
                                    if (BART.bDebugInfo) {
                                        BART.debug(BART.class.getName() + " getVerseWordPosns",
                                                "Calling reverse words 2. x=" + x + " xAtChangeInDirection=" + xAtChangeInDirection, Level.INFO);
                                    }
                                    // Reverse the part of an open run that is on this line, then
                                    // restart the run at this word on the next line.
                                    reverseWords(wdForRtChange, xAtChangeInDirection, wd, vs);
                                    wdForRtChange = wd; // LTR run to RTL run return position
                                    xAtChangeInDirection = nextLineX;
                                }
                                // && binds tighter than ||, so code 1 is justified only with full
                                // justification on, while the other codes always are.
                                if (bDisplayJustify && justification == 1 || justification == 10 || justification == 11
                                        || justification >= 19 && justification <= 21) {
                                    if (BART.bDebugInfo) {
                                        BART.debug(BART.class.getName() + " getVerseWordPosns",
                                                "Calling justify 2. x=" + x, Level.INFO);
                                    }
                                    justify(wd - 1, vs, theVerse.firstWd, x - (margin + rightIndent), justification);
                                }
                                y = y + totalLineHeight;
                                x = nextLineX;
                                spaceSize = 0;
                            }
                            // The first real word of a verse sits at the line start with no
                            // leading space.
                            if (bFirstWord && !bInHeading && !bFormat) {
                                theVerse.startX = (short) x;
                                spaceSize = 0;
                                bFirstWord = false;
                            }
                            x += spaceSize; // Put in the space
                            theWord.x = (short) (x - chNbrWidth - vsNbrWidth);
                            // Gloss words are placed here beside their word. wd then skips past
                            // them, and x moves past the whole group.
                            if (wordWidthPlusGloss != 0) {
                                // There are gloss words which must be aligned
                                int glossSpaceSize = interWordSpace;
                                int txtModX = x - fullWidth - glossSpaceSize;
                                int glossX = x - (wordWidthPlusGloss + glossSpaceSize);
                                int gw = wd + 1;
                                theWord.y = y;
                                while (gw < theVerse.lastWd) {
                                    theWord = version.getWordFromCache(gw, vs);
                                    if (theWord.glossInx >= 0 || theWord.glossInx <= -35 || theWord.directionMark != '\0') {
                                        break;
                                    }
                                    glossX += (int) (theWord.advance * mScaleFactor);
                                    theWord.x = (short) glossX;
                                    theWord.y = y;
                                    theWord.textColor = textColor;
                                    theWord.textBGColor = textBGColor;
                                    glossX = (int) (glossX - (theWord.wordWidth * fontScaler + (fnMarkerWidth + interWordSpace) * theWord.nbrFootnotes
                                            + interWordSpace + ((!version.bBook && BART.bNotes && gw == theVerse.lastWd - 1 &&
                                            Notes.hasNote(version.getRefFromVerse(vs))) ? (fnMarkerWidth + interWordSpace) : 0)));
                                    gw++;
                                }
                                wd = gw - 1;
                                x = txtModX;
                            } else {
                                if (!bFormat) {
                                    x = x - (fullWidth + interWordSpace);
                                }
                            }
                        } else {
                            if (x + fullWidth > width - (margin + rightIndent)) {
                                // Overflowed the screen
                                if (wdForRtChange != -1) {
                                    // was in RTL section (between RTLM and LTRM marks)
                                    if (BART.bDebugInfo) {
                                        BART.debug(BART.class.getName() + " getVerseWordPosns",
                                                "Calling reverse words 3. x=" + x + " xAtChangeInDirection=" + xAtChangeInDirection, Level.INFO);
                                    }
                                    reverseWords(wdForRtChange, xAtChangeInDirection, wd, vs);
                                    wdForRtChange = wd;
                                    xAtChangeInDirection = nextLineX;
                                }
                                if (bDisplayJustify && justification == 1 || justification == 10 || justification == 11
                                        || justification >= 19 && justification <= 21) {
                                    if (BART.bDebugInfo) {
                                        BART.debug(BART.class.getName() + " getVerseWordPosns", "Calling justify 3", Level.INFO);
                                    }
                                    justify(wd - 1, vs, theVerse.firstWd, width - x - margin, justification);
                                }
                                y += totalLineHeight;
                                if (BART.bDebugInfo && bInTable) {
                                    BART.debug(BART.class.getName() + " getVerseWordPosns",
                                            "y bumped to " + y + " " + theWord.word, Level.INFO);
                                }
                                x = nextLineX;
                            }
                            if (bFirstWord && !bInHeading && !bFormat) {
                                theVerse.startX = (short) x;
                                bFirstWord = false;
                            }
                            // Numbers occupy the space before the word's text.
                            theWord.x = (short) (x + chNbrWidth + vsNbrWidth);
                            if (!bFormat) {
                                if (wordWidthPlusGloss == 0) {
                                    wordWidthPlusGloss = fullWidth;
                                }
                                x += wordWidthPlusGloss + interWordSpace;
                            }
                        }
                    }
                    theWord.y = y;
                    // Numbers are drawn once, on the verse's first laid-out word.
                    vsNbrWidth = 0;
                    chNbrWidth = 0;
                }
                wd++;
            }

            // Saved for the next verse, which in paragraph mode continues from here.
            theVerse.endX = (short) x;
            short verseEndNextIndent = theVerse.endNextIndent = (short) nextLineX;
            short verseEndJustification = theVerse.endJustification = (short) justification;
            theVerse.calculatedWordPositions = true;
            if (BART.bDebugInfo) {
                BART.debug(BART.class.getName() + " getVerseWordPosns",
                        "Verse " + vs + " calculatedWordPositions set to true", Level.INFO);
            }
            // Plain code 1 is not justified here. In paragraph mode the line may go on with the
            // next verse, and it is justified below if that verse starts a new line.
            if (justification == 10 || justification == 11 || justification >= 19 && justification <= 21) {
                if (BART.bDebugInfo) {
                    BART.debug(BART.class.getName() + " getVerseWordPosns", "Calling justify 4 vs=" + vs, Level.INFO);
                }
                if (version.bRTL) {
                    justify(theVerse.lastWd - 1, vs, theVerse.firstWd, x - (margin + rightIndent), justification);
                } else {
                    justify(theVerse.lastWd - 1, vs, theVerse.firstWd, width - x - (margin + rightIndent), justification);
                }
            }
            // Close the verse's last line, unless in paragraph mode the next verse fits on it.
            if (interDisplay.bDisplayIntroductions || version.bBook || (theVerse.ch != 0 && theVerse.vs != 0)) {
                if (!interDisplay.bDisplayParagraphs || vs >= version.nbrVerses - 1) {
                    y = y + totalLineHeight;
                } else {
                    int nextVerseNbr = vs + 1;
                    if (nextVerseNbr >= version.nbrVerses) {
                        if (BART.bDebugInfo) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns", "Error: Trying to layout verses beyond the last verse", Level.SEVERE);
                        }
                        return y;
                    }

                    Verse nextVerse = version.getVerseFromCache(nextVerseNbr);
                    if (nextVerse.range > 0) {
                        nextVerseNbr = nextVerseNbr + nextVerse.range;
                        if (nextVerseNbr < version.nbrVerses) {
                            nextVerse = version.getVerseFromCache(nextVerseNbr);
                        }
                    }

                    // Find the next verse with words and see whether it continues this line
                    while (nextVerseNbr < version.nbrVerses && nextVerseNbr < vs + 100) {
                        if (nextVerse.firstWd != nextVerse.lastWd) {
                            Word firstWord = version.getWordFromCache(nextVerse.firstWd, nextVerseNbr);

                            // The next verse starts a paragraph, so this verse's line is complete.
                            if (firstWord.format > 0) {
                                y = y + totalLineHeight;
                                break;
                            }
                            if (BART.bDebugInfo) {
                                BART.debug(BART.class.getName() + " getVerseWordPosns", "Paragraph mode and next vs doesn't start with formatting", Level.INFO);
                            }

                            // A range end verse shows its full span, e.g. vs 5 with range -2 gives
                            // "3-5".
                            String vsStr = "" + (nextVerse.range < 0 ? nextVerse.vs + nextVerse.range + "-" : "") + nextVerse.vs;
                            int vsNbrWd = (int) textStyle.getPaint(6).measureText(vsStr, 0, vsStr.length()) + vsNbrGap;

                            int chNbrWd;
                            if (nextVerse.firstInChap) {
                                String chStr = "" + (int) nextVerse.ch;
                                chNbrWd = (int) textStyle.getPaint(5).measureText(chStr, 0, chStr.length()) + chNbrGap;
                            } else {
                                chNbrWd = 0;
                            }

                            short nextWordWidth;
                            if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss
                                    && firstWord.glossWidth > firstWord.wordWidth * fontScaler) {
                                nextWordWidth = firstWord.glossWidth;
                            } else {
                                nextWordWidth = firstWord.wordWidth;
                            }

                            boolean bLayRight;
                            if (version.bRTL) {
                                // Would the next verse's first word, with its numbers, still fit
                                // on this line?
                                bLayRight = x - nextWordWidth - vsNbrWd - chNbrWd < margin;
                            } else {
                                bLayRight = nextWordWidth + x + vsNbrWd + chNbrWd > width - margin;
                            }
                            // Next verse starts on a new line
                            if (bLayRight) {
                                if (bDisplayJustify && justification == 1 || justification == 10 || justification == 11
                                        || justification >= 19 && justification <= 21) {
                                    if (BART.bDebugInfo) {
                                        BART.debug(BART.class.getName() + " getVerseWordPosns", "Calling justify 5", Level.INFO);
                                    }
                                    if (version.bRTL) {
                                        justify(theVerse.lastWd - 1, vs, theVerse.firstWd, x - margin, justification);
                                    } else {
                                        justify(theVerse.lastWd - 1, vs, theVerse.firstWd, width - x - margin, justification);
                                    }
                                }
                                y = y + totalLineHeight;
                                if (version.bRTL) {
                                    theVerse.endX = (short) (width - margin);
                                } else {
                                    theVerse.endX = (short) margin;
                                }
                                theVerse.endNextIndent = verseEndNextIndent;
                                theVerse.endJustification = verseEndJustification;
                            }
                            break;
                        }
                        nextVerseNbr = nextVerseNbr + 1;
                        if (nextVerseNbr < version.nbrVerses) {
                            nextVerse = version.getVerseFromCache(nextVerseNbr);
                            if (nextVerse.range > 0) {
                                nextVerseNbr = nextVerseNbr + nextVerse.range;
                            }
                        }
                    }
                }
            }
        } else {
            // Verse has no words
            theVerse.calculatedWordPositions = true;
            y = 0; // Nothing to display and therefore no height
        }
        // Applying only the change keeps book and total heights equal to their sums without a
        // recount. Example: a verse going from 120 to 150 adds 30 to both.
        if (verseHeight[vs] != y) {
            bookHeight[version.absVerseToBook(vs)] += (y - verseHeight[vs]);
            totalHeight += (y - verseHeight[vs]);
            verseHeight[vs] = y; // Save height of verse
        }
        if (BART.bDebugInfo) {
            BART.debug(BART.class.getName() + " getVerseWordPosns",
                    "Height of verse " + vs + " y=" + y +
                            " ref " + version.book[bk - 1] + " " + (int) theVerse.ch + ":" + (int) theVerse.vs, Level.INFO);
        }
        return y;
    }
}
