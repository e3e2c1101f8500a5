package lksd.BART;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * A view displaying the text of a version.
 */
public class MainView extends View {
	public boolean bMainWindow = true;		// True if upper (primary) window
	public boolean setVerse = true;
	public Version version;
	public boolean rebuildingFiles;
	private int vsPosn;
	public String curBookStr;
	public int curChap;
	public int curVerse;
	public float mScaleFactor;
	public float lastPercentExtraHeight = 0;
	public int margin;						// Left margin of page, for LTR scripts
	/**
	 * Right margin of page, for Right to Left scripts.
	 */
	public int RTLMargin;
	public int marginTopBottom;
	/**
	 * Gap between the verse number and the first word
	 */
	public int vsNbrGap;
	/**
	 * Gap between the chapter number and the first word
	 */
	public int chNbrGap;
	/**
	 * Vertical gap preceding the book title.
	 */
	public int gapBeforeBookTitle;
	/**
	 * Extra offset added above the first displayed verse.
	 */
	public int extraOfst; 

	/**
	 * Total scrollable height of all verses.
	 */
	public int totalHeight; 

	/**
	 * Height of each verse, indexed by verse number.
	 */
	public int[] verseHeight;
	public int[] bookHeight;
	
	public int width;	// Available width
	public int height;	// Available height
	public int totalLineHeight;			// Normal line height
	public int wordLineHeight;
	/**
	 * Set when the font size changes. Indicates that the paints and verse heights have to be recalculated.
	 */
	public boolean changedFontSize;

	/**
	 * The selected word.
	 */
	public int selectedWord;
	/**
	 * A highlighted word is highlighted by Player
	 */
	public int highlightedWord;
	
	/** 
	 * A standard ref string suitable for displaying in the title bar like <code>"Gen 1:1"</code>
	 */
	public String ref;
	public TextStyle textStyle;
	public InterDisplay interDisplay;
	public float percentExtraHeight = 0;
	boolean bCancelDrawing;
	public Matrix translate;

	/** 
	 * Draws the visible verses of the current version onto the canvas.
	 * @param canvas Surface to be drawn upon
	 */
	private void doDraw(Canvas canvas) {
		BART.trace("doDraw", "doDraw");
		// The counters are reset so the exit log reports this draw only.
		version.wordCacheMisses = 0;
		version.wordCacheHits = 0;
		version.verseCacheMisses = 0;
		version.verseCacheHits = 0;
		long msStart = System.currentTimeMillis();

		if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Entering doDraw for " + (bMainWindow?"upper":"lower") + " version " + version.version, Level.INFO);
		
		if (rebuildingFiles || version.verseFile == null) {
			BART.trace("doDraw", "rebuilding files; exiting doDraw");
			return;
		}
		
		// Prevent drawing with invalid dimensions
		int height = getHeight();
		int width = getWidth();
		// Zero or very large dimensions occur before layout completes, and nothing is drawn then.
		if (height <= 0 || height > 10000 || width <= 0 || width > 10000) {
			return;
		}
		
		canvas.drawColor(Theme.colorBackground);

		interDisplay = InterDisplay.getInterDisplay(version.version);

		// Paint sizes, gaps and verse heights are recalculated together when the font size changes
		// or the heights are missing.
		if (changedFontSize || bookHeight == null || verseHeight == null) {
			textStyle.setPaintSizes(this);
			setGaps();

			setVerseHeights();
		}
		// If the sizes still can't be computed, rebuildingFiles is set so later draws return early
		// above.
		if (bookHeight == null || verseHeight == null) {
			BART.msg("Not able to load fonts");
			rebuildingFiles = true;
			return;
		}
		
		float[] values;

		Verse verse;
		int ofst;
		int vs, curPosn;
		// Only the first 9 entries are used by Matrix. Index 5 is the vertical translation, which
		// holds the negative scroll position.
		values = new float[12];
		translate.getValues(values);

		if (setVerse) {
			// User has selected a new verse. Set screen up to see this verse.
			vs = version.getVerseFromRef();
			if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "setVerse vs " + vs + " of " + version.nbrVerses + " " + curBookStr + " " + curChap + ":" + curVerse, Level.INFO);
			// When audio is stopped, the player's verse follows the newly selected verse.
			if (Player.myMediaPlayer != null && !Player.myMediaPlayer.isPlaying()) {
				Player.playingVerse = vs;
			}
			// An unknown reference falls back to the first verse.
			if (vs < 0) {
				BART.msg(Strings.getString("missing_ref", curBookStr, "" + curChap, "" + curVerse));
				vs = 0;
			}
			verse = version.getVerseFromCache(vs);
			BART.currRefArray.put(version.version, version.book[verse.bk-1] + " " + (int) verse.ch + ":" + (int) verse.vs);
			if (BART.bDebugInfo) {
				String verseRefStr = version.book[verse.bk-1] + " " + getCVNumber(verse.ch, 0) + ":" + getCVNumber(verse.vs, verse.range);
				String titleRefStr = curBookStr + " " + curChap + ":" + curVerse;
				if (!verseRefStr.equals(titleRefStr)) {
					BART.debug(BART.class.getName() + " doDraw", "setVerse vs " + vs + " " + verseRefStr + " does not match " + titleRefStr, Level.WARNING);
				}
			}
			// For a verse that carries a range, the verse range entries later is shown.
			if (verse.range > 0) {
				vs += verse.range;
				verse = version.getVerseFromCache(vs);
			}
			if (!verse.calculatedWordPositions) {
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "setVerse needs to calculate positions for vs " + vs + " " + version.book[verse.bk-1] + " " + (int) verse.ch + ":" + (int) verse.vs, Level.INFO);
				getVerseWordPosns(vs, 0); // Word positions for this verse have not been calculated yet
			}
			ofst = getPosnOfVerse(vs);
			if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "setVerse " + curBookStr + " " + curChap + ":" + curVerse + " vs=" + vs + " curPosn=" + ofst + " vsPosn=" + vsPosn, Level.INFO);
			values[5] = -ofst;
			// This clamps the scroll so the end of the text can't move above the bottom margin.
			// For example, totalHeight 5000, view height 1000 and marginTopBottom 20 give a limit
			// of -5000+1000-10-40 = -4050.
			if (values[5] < -totalHeight+getHeight()-10-(2*marginTopBottom)) {
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Move past end, resetting", Level.INFO);
				values[5] = -totalHeight+getHeight()-10-(2*marginTopBottom);
			}
			translate.setValues(values);
			// Once the chosen verse is positioned, later draws follow the scroll position.
			setVerse = false;
		} else {
			// Not moving to a different verse; find the verse at the current scroll position
			ofst = (int)-values[5];
			vs = getVsAtPosn(ofst);
			verse = version.getVerseFromCache(vs);
			BART.currRefArray.put(version.version, version.book[verse.bk-1] + " " + (int) verse.ch + ":" + (int) verse.vs);
			if (!verse.calculatedWordPositions) {
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Need to calculate positions for vs " + vs + " " + version.book[verse.bk-1] + " " + (int) verse.ch + ":" + (int) verse.vs + " at curPosn=" + ofst, Level.INFO);
				// Calculating word positions can change this verse's height and position. The
				// offset into the verse is saved so the same text stays at the top afterwards.
				int vsOfst = ofst - getPosnOfVerse(vs); // Keep the same part of the verse onscreen during recalc
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "vsOfst=" + vsOfst, Level.INFO);
				getVerseWordPosns(vs, 0);
				ofst = getPosnOfVerse(vs) + vsOfst; 
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "new vsOfst=" + vsOfst, Level.INFO);
				values[5] = -ofst;
				translate.setValues(values);
			}
		}
		
		if (BART.bDebugInfo) {
			String refStr1 = version.book[verse.bk-1] + " " + (int) verse.ch + ":" + (int) verse.vs;
			BART.debug(BART.class.getName() + " doDraw", refStr1 + " vs=" + vs + " vsOfst=" + getPosnOfVerse(vs) + " curPosn=" + (int)-values[5], Level.INFO);
		}
		if (version.bBook || version.bNoRefs) {
			// Only the window touched last updates the outline section and the reference.
			if (bMainWindow == BART.bLastTouchedMain) {
				if (version.outline == null) {
					version.outline = new Outline();
				}
				ref = version.version + " " + getCVNumber(verse.ch, 0);
				version.outline.setSection(vs);
			}
		} else {
			if (BART.bDisplayEnglishBookNames) {
				ref = version.book[verse.bk - 1] + " " + getCVNumber(verse.ch, 0) + ":" + getCVNumber(verse.vs, verse.range);
			} else if (version.bRTL && version.refBook.get(version.book[verse.bk-1].toUpperCase()) != null) {
				if (verse.ch == 0) {
					ref = "Intro " + version.book[verse.bk-1];
				} else if (verse.vs == 0) {
					ref = "Intro " + getCVNumber(verse.ch, 0) + " " + version.book[verse.bk - 1];
				} else {
					ref = getCVNumber(verse.vs, verse.range) + ":" + getCVNumber(verse.ch, 0) + " " + version.book[verse.bk - 1];
				}
			} else {
				if (verse.ch == 0) {
					ref = version.book[verse.bk-1] + " Intro";
				} else if (verse.vs == 0) {
					ref = version.book[verse.bk - 1] + " " + getCVNumber(verse.ch, 0) + " Intro";
				} else {
					ref = version.book[verse.bk - 1] + " " + getCVNumber(verse.ch, 0) + ":" + getCVNumber(verse.vs, verse.range);
				}
			}
		}

		// Only the window touched last drives the title bar.
		if (bMainWindow == BART.bLastTouchedMain && !ref.contentEquals(TitleBar.titleRef.getText())) {
			String titleRef = ref;
			// The lambda needs an unchanging local. The ref field can be reassigned later in this
			// draw.
			BART.BARTActivity.runOnUiThread(() -> TitleBar.setTitleRef(titleRef, version));
		}

		curBookStr = version.book[verse.bk-1];
		curChap = verse.ch;
		curVerse = verse.vs;
		
		// Move the first verse down by percentExtraHeight of its height
		float topOfVerse = getPosnOfVerse(vs) + (int) values[5];
		curPosn = (int)(topOfVerse + verseHeight[vs] * percentExtraHeight);

		// The shift is a fraction of the top verse's height. For example, percentExtraHeight 0.25
		// on a 200-pixel verse moves the text down 50 pixels.
		values[5] += percentExtraHeight * verseHeight[vs];
		translate.setValues(values);

		// While playing, the window showing the player's version leads. Otherwise the window
		// touched last leads.
		if (BART.bSplitLayout && BART.bSyncWindows
			&& ((Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying() && this.version.equals(Player.version))
				|| ((Player.myMediaPlayer == null || !Player.myMediaPlayer.isPlaying()) && bMainWindow == BART.bLastTouchedMain))) {
			// We are running split screens with synchronize on; move the other window to the same reference
			MainView mainView = (bMainWindow) ? BART.mainViewLower : BART.mainView;
			// Windows with the same version are not resynchronised.
			if (!version.version.equals(mainView.version.version)) {
				if (mainView.tryGoToRef(curBookStr, curChap, curVerse)) {
					// The other window gets the same position as a fraction of this verse's
					// height, so it lines up even when verse heights differ.
					mainView.percentExtraHeight = (float)curPosn / verseHeight[vs];
					mainView.reDraw();
				}
			}
		}
		
		lastPercentExtraHeight = (float)curPosn / verseHeight[vs];
		// The extra shift is applied once. It is cleared so later draws don't keep moving the
		// text.
		percentExtraHeight = 0;
		// Move back to the first verse that is partly visible at the top of the window
		while (vs > 0 && totalLineHeight + curPosn + extraOfst + marginTopBottom >= 0) {
			if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Displaying partial verse " + (vs-1), Level.INFO);
			int prevVs = vs - 1;
			Verse prevVerse = version.getVerseFromCache(prevVs);
			int posn = (int)-values[5];
			if (!prevVerse.calculatedWordPositions) {
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Need to calculate positions for vs " + prevVs + " " + version.book[prevVerse.bk-1] + " " + (int) prevVerse.ch + ":" + (int) prevVerse.vs + " at curPosn=" + posn, Level.INFO);
				// The offset is taken against vs, not prevVs. Recalculating the previous verse
				// moves every later verse, so anchoring to vs keeps the visible text still.
				int vsOfst = posn - getPosnOfVerse(vs); // Keep the same part of the screen onscreen during recalc
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "vsOfst=" + vsOfst, Level.INFO);
				getVerseWordPosns(prevVs, 0);
				ofst = getPosnOfVerse(vs) + vsOfst;
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "new vsOfst=" + vsOfst, Level.INFO);
				values[5] = -ofst;
				translate.setValues(values);
			}
			vs--;
			curPosn -= verseHeight[vs];
		}

		int y = curPosn + (extraOfst + marginTopBottom);

		// Now display the whole verses
		if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Displaying full verses starting at " + vs, Level.INFO);

		// Display until we run off the bottom of the screen
		while (vs < version.nbrVerses && y < height + wordLineHeight) {
			// Cancellation is checked per verse and per word so a newer draw can take over
			// quickly.
			if (bCancelDrawing) {
				// return immediately, so a new doDraw can run
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Cancelling at verse " + vs + " " + (System.currentTimeMillis() - msStart), Level.INFO);
				return;
			}

			verse = version.getVerseFromCache(vs);	// Get the verse we are displaying here

			// Paint the player highlight under the text
			if ("verse".equals(BART.playerHighlightMode)
					&& highlightedWord >= verse.firstWd && highlightedWord < verse.lastWd) {
				int color = Theme.colorPlayerHighlight;
				Paint highlightPaint = new Paint();
				highlightPaint.setColor(color);
				Word hdrWord = version.getWordFromCache(verse.firstWd, vs);
				int firstX = verse.startX;
				// Word y is the text baseline used by drawText. Subtracting three quarters of a
				// line gives the top of the line. For example, a 40-pixel wordLineHeight gives 30
				// pixels above the baseline.
				int firstY = hdrWord.y + y - wordLineHeight * 3 / 4;
				if (!Player.bSkipHeadingsInHighlight && hdrWord.hdrWords != null && hdrWord.hdrWords.length != 0) {
					if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Highlighting header", Level.INFO);
					// Highlight the heading above the first line
					canvas.drawRect(
						new Rect(				// Left	top	right	bottom
							0,
							firstY - hdrWord.y,
							width,
							firstY),
						highlightPaint);
				}
				hdrWord = version.getWordFromCache(verse.lastWd-1, vs);
				// Right-to-left words run leftwards from x, so the end of the last word is x minus
				// its width.
				int lastX = hdrWord.x + (version.bRTL?-hdrWord.fullWidth:(int)hdrWord.fullWidth);
				int lastY = hdrWord.y + y - wordLineHeight * 3 / 4;
				Rect fillRect;
				// A verse on one line needs one rectangle. Otherwise the first line is filled from
				// firstX to the edge, the lines between are filled full width, and the last line
				// is filled up to lastX.
				if (firstY == lastY) {
					fillRect = new Rect(firstX, firstY, lastX, lastY + totalLineHeight);
				} else {
					// Highlight is multiple lines: the rest of the first line,
					// the full lines in between, then the start of the last line
					canvas.drawRect(
						new Rect(				// Left	top	right	bottom
							version.bRTL?0:firstX, 
							firstY, 
							version.bRTL?firstX:width, 
							firstY + totalLineHeight),
						highlightPaint);
					canvas.drawRect(
						new Rect(				// Left	top	right	bottom
							0, 
							firstY + totalLineHeight, 
							width, 
							lastY),
						highlightPaint);
					fillRect = new Rect(				// Left	top	right	bottom
							version.bRTL?lastX:0, 
							lastY, 
							version.bRTL?width:lastX, 
							lastY + totalLineHeight); 
				}
				canvas.drawRect(fillRect, highlightPaint);
			}

			// A verse with no words is skipped without advancing y, so it takes no vertical space.
			if (verse.firstWd != verse.lastWd) { // Skip verses without words
				int verseLineHeight = getVerseWordPosns(vs, 0);
				int wdPosn = verse.startX;
				Word hdrWord = version.getWordFromCache(verse.firstWd, vs);
				if (hdrWord.format > 0) {
					if (version.bRTL) {
						wdPosn = width - RTLMargin - TextStyle.getIndent(version, hdrWord.format, true, mScaleFactor);
					} else {
						wdPosn = margin + TextStyle.getIndent(version, hdrWord.format, true, mScaleFactor);
					}
				}
				
				if (verse.firstInBook) {
					int titleY = gapBeforeBookTitle + 0;
					if (!version.bBook && !BART.bReducedMenu && BART.bDisplayEnglishBookNames) {
						if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "longBookName[" + (verse.bk-1) + "]", Level.INFO);
						String longBookName = BARTData.getLongBookName(version.book[verse.bk-1]);
						// Book title, centered
						canvas.drawText(longBookName,
							(width - textStyle.getPaint(4)
								.measureText(longBookName, 0, longBookName.length())) / 2.0F,
							titleY + y,
							textStyle.getPaint(4));
						// If the title alone reaches below the window, nothing more of this or
						// later verses is drawn.
						if (y > height + wordLineHeight) {
							break; // out of the verse loop
						}
					}
				}

				boolean hiliteSearch;		// Search results are highlighted in this verse
				boolean displayListMarker;	// Display colored verse number. 
				/**
				 * Number of words left to be highlighted.
				 */
				int wordsToHilite;
				if (BART.currentList != null && BART.tagList.containsKey(BART.currentList)) {
					@SuppressWarnings("unchecked")
					ArrayList<String> currentList = BART.tagList.get(BART.currentList);
					// List entries are keyed as book, chapter and verse. This assignment also
					// overwrites ref after the title has been sent.
					if (currentList.contains(ref = version.book[verse.bk-1] + " " + (int) verse.ch + ":" + (int) verse.vs)) {
						hiliteSearch = "Search".equals(BART.currentList) && BART.lastSearchVersion.equals(version.version);
						displayListMarker = true;
					} else {
						hiliteSearch = false;
						displayListMarker = false;
					}
					if (BART.bAllowSearchSelectionOverVerseBoundary && vs > 1 && "Search".equals(BART.currentList) && BART.lastSearchVersion.equals(version.version)) {
						// Check whether a search phrase continues from the previous verse
						int prevVs = vs - 1;
						Verse prevVerse = version.getVerseFromCache(prevVs);
						String prevRefStr = version.book[prevVerse.bk - 1] + " " + (int) prevVerse.ch + ":" + (int) prevVerse.vs;
						if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Check whether highlight continues from " + prevRefStr, Level.INFO);
						if (currentList.contains(prevRefStr)) {
							int nbrPrevWds = prevVerse.lastWd - prevVerse.firstWd;
							int wd2;
							wordsToHilite = 0;
							// Find the last search match in the previous verse
							for (wd2 = nbrPrevWds; wd2 >= 0; wd2--) {
								// Search matches are keyed by verse index shifted left 8 bits,
								// with the word offset in the low 8 bits. For example, verse 3,
								// word 5 gives 768 | 5 = 773. Offsets stay distinct only below
								// 256.
								if (BART.wordHiliteMap.containsKey((prevVs << 8) | wd2)) {
									wordsToHilite = BART.searchNbrWordsInPhrase;
									break;
								}
							}
							// Count the words of the phrase already shown in the previous verse
							for (; wd2 < nbrPrevWds && wordsToHilite > 0; wd2++) {
								if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Check highlight of word " + wd2 + " from " + prevRefStr, Level.INFO);
								Word prevWord = version.getWordFromCache(prevVerse.firstWd + wd2, prevVs);
								if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Word " + prevWord.word, Level.INFO);
								if (!prevWord.word.startsWith("\\")) {		// Ignore formatting markers
									wordsToHilite--;
								}
							}
							hiliteSearch = true;
						} else {
							wordsToHilite = 0;
						}
					} else {
						wordsToHilite = 0;
					}
				} else {
					wordsToHilite = 0;
					hiliteSearch = false;
					displayListMarker = false;
				}

				boolean inHeader = false;	// Set by \h, reset by \h*
				boolean bVsNbrDisplayed = false;
				Word curWord;

				for (int wd = verse.firstWd; wd < verse.lastWd; wd++) {
					if (bCancelDrawing) {
						// return immediately, so a new doDraw can run
						if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Cancelling at verse " + vs + " word " + wd + " " + (System.currentTimeMillis() - msStart), Level.INFO);
						return;
					}

					curWord = version.getWordFromCache(wd, vs);

					if (curWord.word != null && curWord.word.startsWith("\\")) {
						// Formatting marker
						if (curWord.word.startsWith("\\h")) {
							// startsWith("\\h") also matches "\\h*", so the end marker must be
							// checked here.
							inHeader = !curWord.word.startsWith("\\h*");
						} else if (curWord.word.startsWith("\\tr") || curWord.word.startsWith("\\etbl")) {
							// Draw a horizontal line for the table row
							Paint paint = new Paint();
							paint.setColor(curWord.textColor);
							paint.setStrokeWidth(5f);
							canvas.drawLine(
								curWord.x, curWord.y + y, 
								curWord.x + (version.bRTL ? -curWord.fullWidth : (int)curWord.fullWidth), curWord.y + y, paint);
							if (curWord.word.startsWith("\\tr")) {
								// A row marker also gets a vertical line at its far end. Its
								// wordWidth is used as the line length.
								canvas.drawLine(
									curWord.x + (version.bRTL ? -curWord.fullWidth : (int)curWord.fullWidth), curWord.y + y, 
									curWord.x + (version.bRTL ? -curWord.fullWidth : (int)curWord.fullWidth), curWord.y + y + curWord.wordWidth, paint);
							}
						} else if (curWord.word.startsWith("\\th") || curWord.word.matches("\\\\tc\\d")) {
							// Draw a vertical line for the table cell
							Paint paint = new Paint();
							paint.setColor(curWord.textColor);
							paint.setStrokeWidth(5f);
							canvas.drawLine(curWord.x, curWord.y + y, curWord.x, curWord.y + y + curWord.wordWidth, paint);
						}
					} else if (!bVsNbrDisplayed && !inHeader) {
						// First word of the verse: display chapter and verse numbers
						String chNumStr;
						// The chapter number goes only on the first verse of a chapter, never on
						// chapter 0.
						if (verse.firstInChap && verse.ch != 0 && version.bIncludeChapterNumbers) {
							chNumStr = "" + getCVNumber(verse.ch, 0);
						} else {
							chNumStr = "";
						}
						if (!"".equals(chNumStr)) {
							float charWidth = textStyle.getPaint(5).measureText(chNumStr, 0, chNumStr.length());
							float x = wdPosn;
							canvas.drawText(
									chNumStr, x - (version.bRTL ? charWidth : 0.0F), curWord.y + y, 
									textStyle.getPaint(5));
							// Advance past the number and its gap. For right-to-left text this
							// moves leftwards.
							wdPosn = (int) (x + (version.bRTL ? -charWidth - chNbrGap : chNbrGap + charWidth));
						}

						String verseNumStr;
						if (verse.vs != 0) {
							verseNumStr = getCVNumber(verse.vs, verse.range);
						} else {
							verseNumStr = "";
						}
						float charWidth = textStyle.getPaint(6).measureText(verseNumStr, 0, verseNumStr.length());
						if (verse.firstWd != verse.lastWd
							&& verse.vs != 0
							&& version.bIncludeVerseNumbers) {
							Paint paint = textStyle.getPaint(6);
							if (displayListMarker) {
								paint = textStyle.getPaint(7);
							} else if (verse.mp3Posn != 0 && BART.bSettingPositions) {
								paint = textStyle.getPaint(8);
							}
							float x = wdPosn;
							canvas.drawText(
								verseNumStr, x - (version.bRTL ? charWidth : 0.0F),
								curWord.y + y - mScaleFactor * 7.0F, paint);
							wdPosn = (int) (x + (version.bRTL ? -charWidth - vsNbrGap : vsNbrGap + charWidth));
						}
						bVsNbrDisplayed = true;
					}
					
					if (curWord.hdrWords != null && curWord.hdrWords.length != 0) {
						// This word has headings to display
						if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Displaying header", Level.INFO);
						for (HeadingWord word : curWord.hdrWords) {
							if (word != null
								&& word.titleType != 16
								&& word.titleType != 17
								&& word.titleType != 39
								&& (interDisplay.bDisplayIntroductions
									|| !TextStyle.isIntroHeader(word.titleType))) {
								if (BART.bDebugWords) BART.debug(BART.class.getName() + " doDraw", "Displaying header word " + word.word + " titleType=" + (int) word.titleType + " x=" + (int) word.x + " y=" + word.y, Level.INFO);
								displayHeaderWord(canvas, y, word);
							}
						}
					}

					if ((interDisplay.bDisplayIntroductions || verse.vs != 0) && curWord.word != null && !curWord.word.startsWith("\\")) {
						boolean hiliteWord;
						if (hiliteSearch) {
							if (BART.wordHiliteMap.containsKey(
									(vs << 8) | (wd - verse.firstWd))) {
								// A new match restarts the count for the whole phrase.
								wordsToHilite = BART.searchNbrWordsInPhrase;			// First word in phrase, so set up to hilite the entire phrase
							}
							hiliteWord = wordsToHilite > 0;
							wordsToHilite--;
						} else {
							hiliteWord = false;
						}

						if (BART.bDebugWords) BART.debug(BART.class.getName() + " doDraw", "Displaying word " + curWord.word + " x=" + (int) curWord.x + " y=" + curWord.y, Level.INFO);
						// A true result ends only this verse's words. y still advances, and the
						// loop condition stops later verses.
						if (displayWord(canvas, vs, wd, y, height, hiliteWord, wd == selectedWord, verse.lastWd)) {
							break; // Too far down on the screen
						}
					}
				}

				// The height comes from getVerseWordPosns.
				y += verseLineHeight;		// Move down for the next verse
			}

			vs++;
		}
		
		if (BART.bDebugInfo) {
			BART.debug(BART.class.getName() + " doDraw", "Exiting doDraw " + (System.currentTimeMillis() - msStart) 
				+ "ms word hits=" + version.wordCacheHits + " word misses=" + version.wordCacheMisses
				+ " verse hits=" + version.verseCacheHits + " verse misses=" + version.verseCacheMisses, Level.INFO);
		}
	}
}
