/*
 * TextView that ignores its own text and draws a line of words given as indices into the current
 * version's word files, either as positioned glyphs or as stored strings. onDraw walks the indices
 * from the left edge, or for right-to-left versions from the right edge leftward, and stops once x
 * leaves the view. A span opened by a direction mark against the line direction is only measured
 * with getWordWidth at first. reverseHdrWords then draws it back to front from the saved x. Words
 * must be set with setWords before anything is drawn.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.IOException;
import java.util.logging.Level;

public class CustomTextView extends TextView {

	Context ctx;
	MainView mainView;
	Reference book = null;
	/**
	 * Word indices; values from 0xfffd to 0xffff are treated as direction marks rather than words.
	 */
	int[] words = null;
	/**
	 * Per-word advance adjustment, indexed like words; null counts as 0 for every word.
	 */
	char[] advances = null;
	char[] glyphCh = new char[1];

	public CustomTextView(Context context) {
		super(context);
		init(null);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// Uses the lower main view's files and fonts when the split layout is active and the main
		// view was not the last one touched.
		mainView = (BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower : BART.mainView;
		if (getPaint() != null)
			getPaint().setTypeface(mainView.textStyle.mainTypeface); //enforce Font!
		getPaint().setColor(Theme.colorText);
	}

	public void setWords(int[] words, char[] advances) {
		this.words = words;
		this.advances = advances;
	}

	protected void onDraw(Canvas canvas) {
		float multFactor;
		int x=0;
		int vOfst = this.getHeight()*3/4;
		// Glyph offsets are scaled by text size over 72, so a text size of 36 pixels gives 0.5.
		multFactor = getTextSize()/72.0f;
		// The space width is truncated before scaling: 10.7 becomes 10, then 10*2/3 = 6.
		int interWordSpace = (int)getPaint().measureText(" ") * 2/3;	// wag space 1/2, 2/3, 3/4
        boolean bRTL = mainView.version.bRTL;
		if (words == null)
			return;
 		// if we are going RTL and we see a LTRM, then this word and subsequent are LTR
		if (bRTL && (char)-words[0] == Word.LTRM)
			bRTL = false;
		// if we are going LTR and we see a RTLM, then this word and subsequent are RTL
		else if (!bRTL && (char)-words[0] == Word.RTLM)
			bRTL = true;
		if (bRTL)
			x = this.getWidth();
		int wd = 0;
		int xAtChangeInDirection = 0;
		int firstWordToChangeDirection = -1;
		while (wd < words.length) {
			if (words[wd]>=0xfffd && words[wd]<=0xffff) {
				char dir = (char)-words[wd];
				if (!(dir==Word.RTLM || dir==Word.LTRM))
					dir = Word.DUMMY_WORD;
				// A mark against the current direction opens a span. In RTL, its saved x is moved
				// right by the mark's advance value.
				if ((bRTL && dir==Word.LTRM) || (!bRTL && dir==Word.RTLM)) { // save first word to change direction
					firstWordToChangeDirection = wd + 1;
					if (bRTL)
						xAtChangeInDirection = x + ((advances!=null?advances[wd]:0));
					else
						xAtChangeInDirection = x;
				} else {
					// A closing mark with no open span is logged and otherwise ignored.
					if (firstWordToChangeDirection<0)
						BART.debug(BART.class.getName() + " CustomTextView onDraw","***** found " + (dir==Word.RTLM?"RTLM":"LTRM") + " direction mark but LTRM must have been in previous line",Level.INFO);
					else {
						if (BART.bDebugInfo)
							BART.debug(BART.class.getName() + " CustomTextView onDraw","Calling reverse words 1. x="+(bRTL?x+(advances!=null?advances[wd]:0):x)+" xAtChangeInDirection=" + xAtChangeInDirection,Level.INFO);
						reverseHdrWords(canvas,xAtChangeInDirection,vOfst,firstWordToChangeDirection,words,wd,multFactor,bRTL);
						firstWordToChangeDirection = -1;
					}
				}
			} else if (firstWordToChangeDirection >= 0) { // we're changing directions
				if (bRTL)
					x -=  (getWordWidth(words[wd], (advances!=null?advances[wd]:0),multFactor)+interWordSpace);
				else
					x +=  (getWordWidth(words[wd], (advances!=null?advances[wd]:0),multFactor)+interWordSpace);
			} else {
				if (bRTL) {
					x -= (displayWord(canvas,x,vOfst,words[wd],(advances!=null?(int)advances[wd]:0),multFactor,bRTL)+interWordSpace);
					// Drawing stops after the first word whose end passes the view edge, so the
					// rest of the line is clipped.
					if (x<0)
						break;
				} else {
					x += (displayWord(canvas,x,vOfst,words[wd],(advances!=null?(int)advances[wd]:0),multFactor,bRTL)+interWordSpace);
					if (x>this.getWidth())
						break;
				}
			}
			wd++;
		}
		// A span still open at the end of the line is closed at words.length.
		if (firstWordToChangeDirection >= 0) {
			if (BART.bDebugInfo)
				BART.debug(BART.class.getName() + " CustomTextView onDraw","Calling reverse words xAtChangeInDirection=" + xAtChangeInDirection,Level.INFO);
			reverseHdrWords(canvas,xAtChangeInDirection,vOfst,firstWordToChangeDirection,words,words.length,multFactor,bRTL);
		}
	}
	/**
	 * In RTL, draws words wd-1 down to firstWordToChangeDirection, moving left from x, so the span
	 * reads left to right inside the line. In LTR, it only logs and draws nothing.
	 */
	public void reverseHdrWords(Canvas canvas, int x, int vOfst, int firstWordToChangeDirection, int[] words, int wd, float multFactor, boolean bRTL) {
		int interWordSpace = (int)getPaint().measureText(" ") * 2/3;
		if (bRTL) {
			for (int i=wd-1;i>=firstWordToChangeDirection;i--){
				BART.debug(BART.class.getName() + " reverseHdrWords","***** reversing word " + i,Level.INFO);
				x -= (displayWord(canvas,x,vOfst,words[i],(advances!=null?(int)advances[i]:0),multFactor,bRTL)+interWordSpace);
			}
		} else {
			BART.debug(BART.class.getName() + " reverseHdrWords", "RTL stream not handled in LTR",Level.SEVERE);
		}
	}

	public int getWordWidth(int wdInx, char advance, float multFactor) {
		int wordWidth = 0;
		int fileOfst;

		try {
			// Each wordOfstFile entry is a 4-byte offset into wordFile, so word 10 is found at
			// byte 40.
			mainView.version.wordOfstFile.seek(wdInx * 4);
			fileOfst = mainView.version.wordOfstFile.readInt();
			mainView.version.wordFile.seek(fileOfst);
			if (mainView.version.bDisplayGlyphs) {
				short nGlyphs;
				nGlyphs = mainView.version.wordFile.readShort();
				// In glyph mode the first short is the width in glyph units: 200 with advance 5
				// and factor 0.5 gives (200-20)*0.5 = 90. In text mode nothing is read and the
				// width is 0.
				wordWidth = (int) ((nGlyphs-advance * 4) * multFactor);
			}
		} catch (IOException e) {
			BART.debug("IOException: in TitleWord("+wdInx+") "+e.getMessage());
		}
		return wordWidth;
	}
	public int displayWord(Canvas canvas, int x, int vOfst, int wdInx, int advance, float multFactor, boolean bRTL) {
		int wordWidth = 0;
		int fileOfst;

		try {
			short nGlyphs;
			mainView.version.wordOfstFile.seek(wdInx * 4);
			fileOfst = mainView.version.wordOfstFile.readInt();
			mainView.version.wordFile.seek(fileOfst);
			if (mainView.version.bDisplayGlyphs) {
				nGlyphs = mainView.version.wordFile.readShort();
				wordWidth = (int) ((nGlyphs-advance * 4) * multFactor);
				// For RTL the word is shifted left by its own width so that it ends at the
				// incoming x.
				if (bRTL)
					x -= wordWidth;
				// The second short is the glyph count. Each glyph then has a glyph id, an x offset
				// and a y offset.
				nGlyphs = mainView.version.wordFile.readShort();
				short[] glyph = new short[nGlyphs];
				short[] dx = new short[nGlyphs];
				short[] dy = new short[nGlyphs];
				for (int i = 0; i < nGlyphs; i++) {
					glyph[i] = mainView.version.wordFile.readShort();
					dx[i] = mainView.version.wordFile.readShort();
					dy[i] = mainView.version.wordFile.readShort();
				}
				for (int i = 0; i < nGlyphs; i++) {
				    if (glyph[i]!=3) { // hdr glyph mark (3)
                        // Each remaining glyph id is drawn as a single character, OR-ed with
                        // 0xf000, in the typeface set in init.
                        glyphCh[0] = (char)(glyph[i] | 0xf000);
                        canvas.drawText(glyphCh, 0, 1, x + dx[i] * multFactor, vOfst + (dy[i] * multFactor), getPaint());
                    }
				}
			} else {
				String subTitle;
				subTitle = mainView.version.wordFile.readUTF();
                // In text mode the width comes from measuring the string with the view's paint,
                // not from the stored data.
                wordWidth = (int) getPaint().measureText(subTitle); // calc advance based on text display
				if (subTitle!=null)
					canvas.drawText(subTitle, x, vOfst, getPaint());
				else
					canvas.drawText("null word in heading", 0, vOfst, getPaint());
			}
		} catch (IOException e) {
			// On a read failure the error is logged and the width reached so far, possibly 0, is
			// returned.
			BART.debug("IOException: in TitleWord("+wdInx+") "+e.getMessage());
		}
		return wordWidth;
	}
}
