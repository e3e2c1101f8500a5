package lksd.BART;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Single-finger gestures on a pane. A drag or fling scrolls the text, a sideways fling changes the
 * version, a tap selects a word or opens the footnote, note or definition under it, a long press
 * on the last word of a phrase offers the phrase actions, and a double tap plays from that word.
 * MainView passes only one-finger events that are not part of a pinch.
 */
public class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/**
	 * The word whose footnote FootnoteActivity shows, and which of its footnotes (counted from 0
	 * in the order the markers are drawn).
	 */
	public static Word footnoteWord = null;
	public static int footnoteInx = 0;
	/**
	 * What DefnActivity shows, one line each: Strong's number, original word, part of speech,
	 * transliteration, phonetic spelling, short definition, definition. An empty line hides its
	 * row.
	 */
	public static String strongsDefn = "";

	// Request codes of the popups; BART does not use their results.
	static final int FOOTNOTE_REQUEST = 3;
	static final int DEFINITION_REQUEST = 4;
	static final int NOTE_REQUEST = 5;

	// What a touch lies on (hitTest)
	static final int HIT_NONE = 0;
	static final int HIT_WORD = 1;
	static final int HIT_FOOTNOTE = 2;
	static final int HIT_NOTE = 3;
	static final int HIT_STRONGS = 4;
	static final int HIT_ROOT = 5;

	MainView mv;
	int hitVs;			// verse under the last tested touch, -1 if no text is shown
	int hitWd;			// word under it, -1 if none
	int hitFootnote;	// footnote marker under it, for HIT_FOOTNOTE

	public GestureListener(MainView mv) {
		this.mv = mv;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps are handled in onSingleTapConfirmed, so the first tap of a double tap does nothing.
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Dragging up moves the text up, so the translation goes the opposite way to the distance.
		mv.onMove(0, -distanceY);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The fling runs on for 0.4 s at half its starting speed on average.
		final float distanceTimeFactor = 0.4f;
		float totalDx = distanceTimeFactor * velocityX / 2;
		float totalDy = distanceTimeFactor * velocityY / 2;
		if (Math.abs(totalDx) > Math.abs(totalDy) * 2) {
			// Sideways: a fast enough fling to the left goes to the next version, to the right to
			// the previous one.
			if (Math.abs(velocityX) > BART.flingVersionChangeSpeed) {
				mv.changeVersion(velocityX < 0);
				BART.titleBar.setVersionSelector(mv.version.version);
			}
		} else {
			// onMove refuses to move the text down by more than 2000 pixels at once.
			if (totalDy > 2000) totalDy = 2000;
			mv.onAnimateMove(0, totalDy, (long) (distanceTimeFactor * 1000));
		}
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		switch (hitTest(e)) {
			case HIT_WORD:
				mv.selectUnselectWord(hitWd, hitVs);
				break;
			case HIT_FOOTNOTE:
				// A word of its own, so the cache cannot reload it while the popup reads it.
				footnoteWord = new Word(mv.version, hitWd, hitVs);
				footnoteInx = hitFootnote;
				BART.BARTActivity.startActivityForResult(new Intent(BART.BARTActivity, FootnoteActivity.class), FOOTNOTE_REQUEST);
				break;
			case HIT_NOTE:
				NoteActivity.ref = mv.version.getRefFromVerse(hitVs);
				NoteActivity.htmlText = "";
				BART.BARTActivity.startActivityForResult(new Intent(BART.BARTActivity, NoteActivity.class), NOTE_REQUEST);
				break;
			case HIT_STRONGS: {
				// There is no definitions file, so the definition is made from the word's own
				// interlinear lines; the parsing stands for the part of speech and the gloss for the
				// short definition.
				Word w = mv.version.getWordFromCache(hitWd, hitVs);
				strongsDefn = w.strongs + "\n" + w.word + "\n" + w.parse + "\n" + w.translit + "\n\n" + w.gloss + "\n";
				BART.BARTActivity.startActivityForResult(new Intent(BART.BARTActivity, DefnActivity.class), DEFINITION_REQUEST);
				break;
			}
			case HIT_ROOT: {
				// Search every word with the same root, that is the same Strong's number.
				String nbr = mv.version.getWordFromCache(hitWd, hitVs).strongs.replaceAll("[^0-9]", "");
				if ("".equals(nbr)) break;
				SearchView.glossInx = Integer.parseInt(nbr);
				// the search screen's read-only field shows, and searches for, the tapped root
				BART.lastSearchArg = mv.version.getWordFromCache(hitWd, hitVs).wordRoot;
				if (SearchView.concordanceExists(mv.version)) {
					mv.loadInterfaceFont();
					BART.BARTActivity.currView = new SearchView(BART.BARTActivity, true, SearchView.SEARCH_ROOT);
					BART.BARTActivity.currentView = 4;
				} else {
					SearchView.downloadConcordance(BART.BARTActivity, mv.version);
				}
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Plays from the word tapped, or from the start of the verse when no word was hit.
		hitTest(e);
		if (hitVs < 0) return true;
		int wd = hitWd >= 0 ? hitWd : mv.version.getVerseFromCache(hitVs).firstWd;
		Player.startPlayingVerse(mv.version, hitVs, wd);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		int hit = hitTest(e);
		if (hit != HIT_WORD && hit != HIT_STRONGS && hit != HIT_ROOT) return;
		showPhraseMenu(hitWd, hitVs);
	}

	/**
	 * The phrase runs from the selected word (the word tapped first) to wd, the word long-pressed;
	 * with no selection it is wd alone. vs is the verse of wd.
	 */
	void showPhraseMenu(final int wd, final int vs) {
		final int fw = mv.selectedWord >= 0 ? Math.min(mv.selectedWord, wd) : wd;
		final int lw = mv.selectedWord >= 0 ? Math.max(mv.selectedWord, wd) : wd;
		Verse v = mv.version.getVerseFromCache(vs);
		// "Bk ch:vs" as verse lists and bookmarks hold it; notes use the version's own form.
		final String ref = mv.version.book[v.bk - 1] + " " + (int) v.ch + ":" + (int) v.vs;
		final String versionRef = mv.version.getRefFromVerse(vs);
		// Comparing and notes need a scripture verse, not an introduction.
		boolean bVerse = !mv.version.bBook && v.ch > 0 && v.vs > 0;

		final ArrayList<String> items = new ArrayList<>();
		items.add("Highlight");
		if (BART.bEnableCompareView && bVerse) items.add("Compare Versions");
		if (BART.bEnablePictureSharing) items.add("Share Image");
		if (BART.bNotes && !BART.bReducedMenu && bVerse) items.add("Note");
		items.add("Bookmark");

		AlertDialog.Builder builder = new AlertDialog.Builder(mv.getContext());
		builder.setTitle(ref);
		builder.setItems(items.toArray(new String[0]), (di, which) -> {
			String item = items.get(which);
			if (item.startsWith("Highlight")) {
				AlertDialog.Builder colors = new AlertDialog.Builder(mv.getContext());
				colors.setTitle("Highlight");
				colors.setItems(mv.hilightColorNames, (di1, color) -> {
					// setHighlight covers the words from the selected word to wd.
					mv.setHighlight(wd, vs, color);
					clearSelection();
				});
				colors.show();
			} else if (item.startsWith("Compare")) {
				clearSelection();
				BART.BARTActivity.currView = new VerseCompareView(BART.BARTActivity, ref);
				BART.BARTActivity.currentView = 14;
			} else if (item.startsWith("Share")) {
				clearSelection();
				BART.BARTActivity.currView = new ShareImageView(BART.BARTActivity, mv.version, versionRef, fw, lw);
				BART.BARTActivity.currentView = 20;
			} else if (item.startsWith("Note")) {
				clearSelection();
				BART.BARTActivity.currView = new NoteEditorView(BART.BARTActivity, versionRef);
				BART.BARTActivity.currentView = 13;
			} else if (item.startsWith("Bookmark")) {
				// The same nine slots that chooseBookmark offers
				String[] slots = new String[9];
				for (int i = 0; i < 9; i++)
					slots[i] = "Bookmark " + (i + 1) + " - " + BART.bookmarkBook[i] + " " + BART.bookmarkChap[i] + ":" + BART.bookmarkVerse[i];
				AlertDialog.Builder bookmarks = new AlertDialog.Builder(mv.getContext());
				bookmarks.setTitle("Set bookmark");
				bookmarks.setItems(slots, (di1, slot) -> {
					BART.BARTActivity.setBookmark(slot, ref);
					clearSelection();
				});
				bookmarks.show();
			}
		});
		builder.show();
	}

	/**
	 * Ends the phrase once an action has been chosen, so the next phrase starts afresh.
	 */
	void clearSelection() {
		mv.selectedWord = -1;
		mv.selectedVerse = -1;
		mv.reDraw();
	}

	/**
	 * Finds what the touch lies on in this pane: sets hitVs, hitWd and hitFootnote and returns one
	 * of the HIT_ values. The places match what doDraw and displayWord draw: a word's y is its
	 * baseline below the top of its verse, which is drawn at getPosnOfVerse + extraOfst +
	 * marginTopBottom; its x is where the word starts, its right edge in right-to-left versions.
	 * The word line is wordLineHeight high, starting three quarters of it above the baseline, and
	 * the interlinear lines follow below it.
	 */
	int hitTest(MotionEvent e) {
		hitVs = -1;
		hitWd = -1;
		hitFootnote = 0;
		if (mv.rebuildingFiles || mv.version.verseFile == null || mv.verseHeight == null || mv.interDisplay == null)
			return HIT_NONE;
		float[] values = new float[9];
		mv.translate.getValues(values);
		int posn = (int) (e.getY() - values[Matrix.MTRANS_Y]);
		return hitTest(e, posn, mv.getVsAtPosn(posn - mv.marginTopBottom));
	}

	/**
	 * Tests the words of verse vs, then those of the verses ending on its first line, which the
	 * verse shares with them.
	 */
	int hitTest(MotionEvent e, int posn, int vs) {
		hitVs = vs;
		Verse verse = mv.version.getVerseFromCache(hitVs);
		// Hidden introductions are laid out but not drawn.
		if (!verse.calculatedWordPositions || (!mv.interDisplay.bDisplayIntroductions && verse.vs == 0))
			return HIT_NONE;
		int x = (int) e.getX();
		int y = posn - mv.getPosnOfVerse(hitVs) - mv.extraOfst - mv.marginTopBottom;
		boolean bRTL = mv.version.bRTL;
		int fnW = mv.fnMarkerWidth;
		int iws = mv.interWordSpace;
		for (int wd = verse.firstWd; wd < verse.lastWd; wd++) {
			Word w = mv.version.getWordFromCache(wd, hitVs);
			// Formatting markers and direction marks are not drawn.
			if (w.word == null || w.word.startsWith("\\") || w.directionMark != 0) continue;
			int top = w.y - mv.wordLineHeight * 3 / 4;
			if (y < top || y >= top + mv.totalLineHeight) continue;
			int width = w.fullWidth != 0 ? w.fullWidth : w.wordWidth;
			// Markers drawn before the word push the word along.
			int markers = BART.bFootnoteMarkerBefore ? (fnW + iws) * w.nbrFootnotes : 0;
			int left = bRTL ? w.x - markers - width : w.x + markers;
			if (y < top + mv.wordLineHeight) {
				// The footnote markers and the note marker sit on the word line; half a space
				// either side of them counts too.
				for (int i = 0; i < w.nbrFootnotes; i++) {
					int fnX;
					if (BART.bFootnoteMarkerBefore)
						fnX = bRTL ? w.x - fnW - (fnW + iws) * i : w.x + (fnW + iws) * i;
					else
						fnX = bRTL ? w.x - w.fullWidth - fnW - iws - (fnW + iws) * i : w.x + w.fullWidth + iws + (fnW + iws) * i;
					if (x >= fnX - iws / 2 && x < fnX + fnW + iws / 2) {
						hitWd = wd;
						hitFootnote = i;
						return HIT_FOOTNOTE;
					}
				}
				if (!mv.version.bBook && !BART.bReducedMenu && BART.bNotes && wd == verse.lastWd - 1
						&& Notes.hasNote(mv.version.getRefFromVerse(hitVs))) {
					int noteX = bRTL ? w.x - w.wordWidth - fnW - iws / 2 - iws - (fnW + iws) * w.nbrFootnotes
							: w.x + w.wordWidth + iws / 2 + (fnW + iws) * w.nbrFootnotes;
					int noteW = (int) mv.textStyle.getPaint(6).measureText("\u06de");
					if (x >= noteX - iws / 2 && x < noteX + noteW + iws / 2) {
						hitWd = wd;
						return HIT_NOTE;
					}
				}
			}
			if (x < left || x >= left + width) continue;
			hitWd = wd;
			// Interlinear lines in order: transliteration, gloss, Strong's number, parsing, root.
			// A line not shown has height 0.
			int lineTop = top + mv.wordLineHeight + mv.translitLineHeight + mv.glossLineHeight;
			if (y >= lineTop && y < lineTop + mv.strongsLineHeight) return HIT_STRONGS;
			lineTop += mv.strongsLineHeight + mv.parseLineHeight;
			if (y >= lineTop && y < lineTop + mv.wordRootLineHeight) return HIT_ROOT;
			return HIT_WORD;
		}
		if (hitVs > 0 && (verse.firstWd == verse.lastWd
				|| y < mv.version.getWordFromCache(verse.firstWd, vs).y - mv.wordLineHeight * 3 / 4 + mv.totalLineHeight)) {
			int hit = hitTest(e, posn, vs - 1);
			if (hit != HIT_NONE) return hit;
			hitVs = vs;
		}
		return HIT_NONE;
	}
}
