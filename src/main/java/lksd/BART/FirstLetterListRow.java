package lksd.BART;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * One row of the first-letter list (FirstLetterListView): draws the words of one alphabetic
 * title, read from the version's heading file at the title's heading entry (HeadingVerse.ptr),
 * wrapped over as many lines as needed.
 */
public class FirstLetterListRow extends View {

	MainView mainView;						// mainView or mainViewLower
	Version version;
	Paint firstLetterListRowPaint;

	/** heading entry of the words shown; the adapter compares it to decide on a rebind */
	public int headingPtr = -1;

	/**
	 * These statics are shared by every row; setFirstLetterListRowSizes and onDraw set them for
	 * all rows at once.
	 */
	private static int viewWidth;			// view width in pixels, 0 while not known
	private int viewHeight = 5;				// 5 pixels smallest, so the adapter shows something
	private static float scaleFactor;		// converts raw glyph sizes (1/72 of the font size)
	private static int iws;					// inter-word spacing
	private static int lineHeight;			// gap between base-lines
	private static int verticalOfst;		// -bottom of the font's bounding box
	/** current drawing position */
	private int x, y;
	private LocWord[] word = new LocWord[0];
	/** one-character buffer reused for every glyph drawn */
	private char[] glyphCh = new char[1];

	public FirstLetterListRow(Context ctx, HeadingVerse headingVerse) {
		super(ctx);
		// Same pane as FirstLetterListView.
		mainView = (BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower : BART.mainView;
		version = mainView.version;
		// The verse list paint is shared, as GlossaryListRow does, so the list sizes set in
		// setFirstLetterListRowSizes apply.
		firstLetterListRowPaint = mainView.verseListRowPaint;
		setFirstLetterListWords(headingVerse.ptr);
	}

	/**
	 * Binds the row to the title whose heading entry is ptr.
	 */
	public void setFirstLetterListWords(int ptr) {
		BART.debug("FirstLetterListRow", "setFirstLetterListWords " + ptr, Level.INFO);
		// Before the first layout the height is 5 pixels.
		viewHeight = (getHeight()==0) ? 5 : getHeight();
		headingPtr = ptr;
		ArrayList<Integer> wordInxs = readHeadingWords(ptr);
		word = new LocWord[wordInxs.size()];
		for (int wd = 0; wd < word.length; wd++)
			word[wd] = new LocWord(wordInxs.get(wd));
		setRowHeight();
		invalidate();
	}

	/**
	 * Word indexes of the first heading group at entry ptr of hdrFile, in the layouts Word reads
	 * for a word's headings. New format: at ptr x (gloss?4:2) a short count, short title type,
	 * short flags (bit 0: one extra byte per entry), then entries wordInx (3 bytes for HEB)
	 * [short gloss] [byte]. Old format: at ptr x (gloss && !GNT && !HEB ? 4:2) the count (int,
	 * else short), the title type as first entry, then u16 entries [u16 with gloss]. An entry
	 * 0xFFFF starts another group and ends the title.
	 */
	private ArrayList<Integer> readHeadingWords(int ptr) {
		ArrayList<Integer> wordInxs = new ArrayList<Integer>();
		boolean isHeb = "HEB".equals(version.version);
		try {
			if (version.bNewHeadingFormat) {
				version.hdrFile.seek(ptr * (version.bHasGloss ? 4 : 2));
				int count = version.hdrFile.readShort();
				version.hdrFile.readShort();						// title type
				int hdrFlags = version.hdrFile.readShort();
				boolean bHasExplan = (hdrFlags & 0x0001) == 1;
				for (int i = 0; i < count; i++) {
					int wordInx = (isHeb ? version.hdrFile.readUnsignedByte() << 16 : 0) + version.hdrFile.readUnsignedShort();
					if (wordInx == 0xFFFF)
						break;
					if (version.bHasGloss)
						version.hdrFile.readShort();
					if (bHasExplan)
						version.hdrFile.readByte();
					wordInxs.add(wordInx);
				}
			} else {
				boolean bWide = version.bHasGloss && !"GNT".equals(version.version) && !isHeb;
				version.hdrFile.seek(ptr * (bWide ? 4 : 2));
				int count = bWide ? version.hdrFile.readInt() : version.hdrFile.readShort();
				version.hdrFile.readShort();						// title type
				if (bWide)
					version.hdrFile.readUnsignedShort();
				for (int i = 1; i < count; i++) {
					int wordInx = version.hdrFile.readUnsignedShort();
					if (bWide)
						version.hdrFile.readUnsignedShort();
					if (wordInx == 0xFFFF)
						break;
					wordInxs.add(wordInx);
				}
			}
		} catch (IOException e) {
			BART.debug("FirstLetterListRow", "IOException: reading heading " + ptr + " " + e.getMessage(), Level.WARNING);
		}
		return wordInxs;
	}

	/**
	 * Computes the row height from the wrapped words and resizes the view if it changed. Also
	 * called while a pinch is in progress, after the sizes changed.
	 */
	public void setRowHeight() {
		// Until some row has been drawn the width is 0 and the row is one line high.
		y = lineHeight;
		if (viewWidth != 0)
			layoutWords(null);
		if (viewHeight != y) {
			BART.debug("FirstLetterListRow", "setRowHeight ptr=" + headingPtr + " resizing viewWidth=" + viewWidth + " viewHeight=" + viewHeight + " to " + y, Level.INFO);
			// Setting the layout params again makes the parent lay the row out with its new
			// height.
			setMeasuredDimension(viewWidth, viewHeight=y);
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp != null) {
				this.setLayoutParams(lp);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		BART.debug("FirstLetterListRow", "onDraw ptr=" + headingPtr + " viewWidth=" + viewWidth + " viewHeight=" + viewHeight + " scaleFactor=" + scaleFactor, Level.INFO);
		viewWidth = getWidth();
		if (lineHeight == 0) {
			Paint.FontMetricsInt fm = firstLetterListRowPaint.getFontMetricsInt();
			lineHeight = fm.bottom - fm.top;
		}
		firstLetterListRowPaint.setColor(Theme.colorText);
		layoutWords(canvas);
		// A height found while drawing is applied here as well, so the first draw can resize the
		// row.
		if (viewHeight != y) {
			viewHeight = y;
			setMeasuredDimension(viewWidth, viewHeight);
			ViewGroup.LayoutParams lp = getLayoutParams();
			this.setLayoutParams(lp);
		}
	}

	/**
	 * Places the words from the starting edge (right for RTL versions), wrapping at the view
	 * width; draws them when canvas is not null. Leaves y at the last line's bottom, which is the
	 * row height. Direction marks and formatting words (starting with a backslash) take no space.
	 */
	private void layoutWords(Canvas canvas) {
		y = lineHeight;
		x = version.bRTL ? viewWidth - iws : iws;
		for (int wd = 0; wd < word.length; wd++) {
			if (word[wd].bMarker || word[wd].word.startsWith("\\"))
				continue;
			word[wd].resetWidth();
			int w = word[wd].wordWidth;
			if (version.bRTL) {
				// A word that would cross the left margin starts a new line, unless it is the
				// first on its line.
				if (x - w < iws && x < viewWidth - iws) {
					y += lineHeight;
					x = viewWidth - iws;
				}
				x -= w;
				if (canvas != null)
					displayWord(canvas, wd);
				x -= iws;
			} else {
				if (x + w + iws > viewWidth && x > iws) {
					y += lineHeight;
					x = iws;
				}
				if (canvas != null)
					displayWord(canvas, wd);
				x += w + iws;
			}
		}
	}

	/**
	 * Draws word wd with its left edge at x on the line whose bottom is y.
	 */
	private void displayWord(Canvas canvas, int wd) {
		if (version.bDisplayGlyphs) {
			if (word[wd].wordGlyph == null)
				return;
			for (int g = 0; g < word[wd].wordGlyph.length; g++) {
				// Glyph 3 is the heading glyph mark and is not drawn (as in CustomTextView). The
				// glyph index is drawn as the char glyph|0xF000.
				if (word[wd].wordGlyph[g] == 3)
					continue;
				glyphCh[0] = (char) (word[wd].wordGlyph[g] | 0xf000);
				canvas.drawText(glyphCh, 0, 1, x + word[wd].wordGlyphX[g] * scaleFactor, y + word[wd].wordGlyphY[g] * scaleFactor + verticalOfst, firstLetterListRowPaint);
			}
		} else {
			canvas.drawText(word[wd].word, x, y + verticalOfst, firstLetterListRowPaint);
		}
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		if (getWidth() != 0) {
			viewWidth = getWidth();
		}
		// The height is forced to the value computed from the word layout, whatever the parent
		// offers.
		super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
	}

	/**
	 * Sets the sizes shared by all rows from BART.verseListScaleFactor, as the glossary and verse
	 * lists do; e.g. a scale of 1.2 gives a font size of 30 and a word space of 7. The width
	 * argument is not used (the width is taken from the view when drawing).
	 */
	public static void setFirstLetterListRowSizes(int width) {
		int scaledFontSz = (int) (25 * BART.verseListScaleFactor);
		scaleFactor = 25 * BART.verseListScaleFactor / 72f;
		iws = scaledFontSz / 4;
		MainView mainView = (BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower : BART.mainView;
		mainView.verseListRowPaint.setTextSize(scaledFontSz);
		Paint.FontMetricsInt fm = mainView.verseListRowPaint.getFontMetricsInt();
		// Drawing at y - fm.bottom keeps descenders inside the line whose bottom is y.
		verticalOfst = -fm.bottom;
		lineHeight = fm.bottom - fm.top;
	}

	/**
	 * One word of the title, read from the version's word offset and word files (glyphs or
	 * text); after an IOException it keeps its defaults (empty word, width 0).
	 */
	private class LocWord {
		int wordInx;
		boolean bMarker = false;		// direction mark or dummy word: not drawn
		String word = "";
		short[] wordGlyph = null;		// arrays of glyph, x position, and y position
		short[] wordGlyphX = null;
		short[] wordGlyphY = null;
		int rawWordWidth = 0;			// glyph width at scale factor one
		int wordWidth = 0;				// scaled width

		LocWord(int wdInx) {
			wordInx = wdInx;
			// 0xFFFC dummy word, 0xFFFD..0xFFFF direction marks and separators.
			if (wdInx >= 0xFFFC && wdInx <= 0xFFFF) {
				bMarker = true;
				return;
			}
			// The word's text or glyphs, read as a book name's Reference reads them.
			Reference r = new Reference(wdInx, version);
			if (r.word != null)
				word = r.word;
			rawWordWidth = r.wordWidth;
			wordGlyph = r.wordGlyph;
			wordGlyphX = r.wordGlyphX;
			wordGlyphY = r.wordGlyphY;
		}

		void resetWidth() {
			if (version.bDisplayGlyphs) {
				wordWidth = (int) (rawWordWidth * scaleFactor);
			} else {
				wordWidth = (int) firstLetterListRowPaint.measureText(word);
			}
		}
	}
}
