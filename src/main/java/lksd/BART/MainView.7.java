package lksd.BART;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public class MainView extends View {

	public int[] bookHeight;
	CustomTimerTask fadeScrollIndicator;
	public float percentExtraHeightAtStartOfScale;
	public int[] verseHeight;
	public boolean bMainWindow = true;
	public boolean setVerse = true;
	public Version version;
	private int vsPosn;
	public String curBookStr;
	public int curChap;
	public int curVerse;
	public float mScaleFactor;
	public float lastPercentExtraHeight;
	public int margin;
	public int RTLMargin;
	public int marginTopBottom;
	public int vsNbrGap;
	public int chNbrGap;
	public int extraOfst;
	public int totalHeight;
	public int interWordSpace;
	public int fnMarkerWidth;
	public boolean changedFontSize;
	private int mActivePointerId;
	public Paint scrollIndicatorPaint;
	public Paint backgroundPaint;
	public Paint windowHighlightPaint;
	public int scrollIndicatorAlpha;
	long fadeScrollInterval;
	int scrollIndicatorFadeAmount;
	Timer timer;
	public TextStyle textStyle;
	public float percentExtraHeight;
	boolean bTouching;
	int nbrFingers;
	boolean bDrawing;
	public Matrix translate;

	/**
	 * Get the position at which a verse starts
	 *
	 * @param verse The verse whose start position is wanted
	 * @return The y value that is the top of the verse
	 */
	public int getPosnOfVerse( int verse ) {
		// vsPosn is a field used as the running total, so it is reset on every call before
		// anything is added.
		vsPosn = 0;

		// If any layout table is missing, the user is told and the top (0) is returned rather than
		// failing.
		if( verseHeight == null || bookHeight == null || version.chapToVerse == null || version.bookToChap == null ) {
			BART.msg( "Not able to load " + ( version.bBook ? "book" : "translation" ) + " or font" );
			BART.debug( BART.class.getName() + " getPosnOfVerse", "Failed getPosnOfVerse verse=" + verse + ", " + ( verseHeight == null ? "verseHeight==null" : "" )
							+ ( bookHeight == null ? "bookHeight==null" : "" ) + ( version.chapToVerse == null ? "chapToVerse==null" : "" )
							+ ( version.bookToChap == null ? "bookToChap==null" : "" ), Level.SEVERE );
			return 0;
		}

		// A verse past the end of verseHeight is pulled back to the last index so the loops below
		// stay inside the arrays.
		if( verse > verseHeight.length ) {
			BART.msg( Strings.getString( "serious_error", "6" ) );
			BART.debug( BART.class.getName() + " getPosnOfVerse", "Failed getPosnOfVerse verse=" + verse + ", verseHeight.length=" + verseHeight.length, Level.SEVERE );
			verse = verseHeight.length - 1;
		}

		// find the proper book[i]
		int book;
		// Whole books are skipped by adding their heights until the verse falls before the first
		// verse of the next book; bookToChap needs nbrBooks + 1 entries for this.
		for( book = 0; book < version.nbrBooks; book++ ) {
			if( verse <= version.chapToVerse[version.bookToChap[book + 1]] ) break;
			vsPosn += bookHeight[book];
		}

		// Index of the first verse of the book found above, where summing of single verse heights
		// starts.
		int chapter = version.chapToVerse[version.bookToChap[book]];

		// find the proper verse[j] in book[i]
		int vs;
		for( vs = chapter; vs < verse; vs++ ) {
			vsPosn += verseHeight[vs];
		}

		// The top margin is added so the result is in the same coordinates as the drawn text.
		return vsPosn + marginTopBottom;
	}

	int getVsAtPosn( int posn ) {
		vsPosn = 0;

		// Positions above the content map to verse 0; this check comes before the margin is taken
		// off.
		if( posn < 0 ) return 0;

		if( verseHeight == null || bookHeight == null || version.chapToVerse == null || version.bookToChap == null ) {
			BART.msg( "Not able to load " + ( version.bBook ? "book" : "translation" ) + " or font" );
			BART.debug( BART.class.getName() + " getVsAtPosn", "Failed getVsAtPosn posn=" + posn + ", " + ( verseHeight == null ? "verseHeight==null" : "" )
							+ ( bookHeight == null ? "bookHeight==null" : "" ) + ( version.chapToVerse == null ? "chapToVerse==null" : "" )
							+ ( version.bookToChap == null ? "bookToChap==null" : "" ), Level.SEVERE );
			return 0;
		}

		// Remove top and bottom margins
		posn -= marginTopBottom;

		// find the proper book[i]
		int book;
		for( book = 0; book < version.nbrBooks; book++ ) {
			if( posn < vsPosn + bookHeight[book] ) break;
			vsPosn += bookHeight[book];
		}

		// A position beyond all books falls back to the last verse.
		if( book >= version.nbrBooks ) {
			BART.msg( Strings.getString( "serious_error", "8" ) );
			BART.debug( BART.class.getName() + " getVsAtPosn", "Error: getVsAtPosn posn " + posn + " is past end of last book " + vsPosn, Level.SEVERE );
			return version.nbrVerses - 1;
		}

		int chap = version.chapToVerse[version.bookToChap[book]];

		// find the proper verse[j] in book[i]
		int vs;
		for( vs = chap; vs < version.nbrVerses; vs++ ) {
			if( posn < vsPosn + verseHeight[vs] ) return vs;
			vsPosn += verseHeight[vs];
		}

		return version.nbrVerses - 1;
	}

	/**
	 * Set sizes of the gaps between verses, chapter, etc.
	 * and margin sizes.
	 */
	public void setGaps() {
		// Example: line height 40 and mScaleFactor 2 give extraOfst 30 and margin (int)(10 + 4) =
		// 14.
		extraOfst = 3 * textStyle.getLineHeight( 0 ) / 4;
		vsNbrGap = (int) ( 2 * mScaleFactor );
		chNbrGap = (int) ( 2 * mScaleFactor );
		interWordSpace = (int) ( version.iwsFactor * mScaleFactor );
		margin = (int) ( 5 * mScaleFactor + textStyle.getLineHeight( 0 ) * 0.1 );
		RTLMargin = margin;
		marginTopBottom = margin;
		fnMarkerWidth = (int) textStyle.getPaint( 6 ).measureText( "*" );
	}

	/** Start fading out the scroll indicator */
	public void startScrollIndicatorFade() {

		// A null timer means no fade is running, so at most one timer exists; nothing starts when
		// the indicator is already hidden.
		if( timer == null && scrollIndicatorAlpha > 0 ) {
			timer = new Timer();
			fadeScrollIndicator = new CustomTimerTask();
			timer.scheduleAtFixedRate( fadeScrollIndicator, fadeScrollInterval, fadeScrollInterval );
		}
	}

	class CustomTimerTask extends TimerTask {
		@Override
		public void run() {
			// Each tick lowers the alpha by scrollIndicatorFadeAmount. Once it is 0 or less, the
			// next tick cancels the timer and clears it so a later fade can start again.
			new Thread( () -> {
				if( scrollIndicatorAlpha > 0 ) {
					scrollIndicatorAlpha -= scrollIndicatorFadeAmount;
				} else {
					if( timer != null ) {
						timer.cancel();
						timer = null;
					}
				}
				if( BART.bDebugInfo ) BART.debug( BART.class.getName() + " customTimerTask", "postInvalidate for " + version.version, Level.INFO );
				// postInvalidate is used because this runs off the UI thread.
				postInvalidate();
			} ).start();
		}
	}

	void displayScrollIndicatorAndWindowHighlight( Canvas canvas ) {
		backgroundPaint.setColor( Theme.colorBackground );

		bDrawing = true;

		int indicatorWidth = getWidth() / 100;
		Rect scrollIndicatorRect;
		if( BART.bSplitLayout && BART.bSyncWindows && ( bTouching || scrollIndicatorAlpha > 0 ) && !( Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying() )
						&& bMainWindow == BART.bLastTouchedMain ) {
			int edgeWidth = getWidth() / 100;

			windowHighlightPaint.setAlpha( scrollIndicatorAlpha );

			scrollIndicatorRect = new Rect( 0, 0, edgeWidth, this.getHeight() - 1 );
			// The background is painted first so the translucent highlight does not build up over
			// what was drawn in the previous frame.
			canvas.drawRect( scrollIndicatorRect, backgroundPaint );
			canvas.drawRect( scrollIndicatorRect, windowHighlightPaint );

			scrollIndicatorRect = new Rect( this.getWidth() - 1 - edgeWidth, 0, this.getWidth() - 1, this.getHeight() - 1 );
			canvas.drawRect( scrollIndicatorRect, backgroundPaint );
			canvas.drawRect( scrollIndicatorRect, windowHighlightPaint );

			scrollIndicatorRect = new Rect( 0, 0, this.getWidth() - 1, edgeWidth );
			canvas.drawRect( scrollIndicatorRect, backgroundPaint );
			canvas.drawRect( scrollIndicatorRect, windowHighlightPaint );

			scrollIndicatorRect = new Rect( 0, this.getHeight() - 1 - edgeWidth, this.getWidth() - 1, this.getHeight() - 1 );
			canvas.drawRect( scrollIndicatorRect, backgroundPaint );
			canvas.drawRect( scrollIndicatorRect, windowHighlightPaint );

		}

		// Get current position info.
		float matVals[] = new float[12];
		translate.getValues( matVals );
		// Invert the translate value (total y pixels scrolled vertically) as we want to know how far we have scrolled down.
		int scrollPosn = -(int) matVals[Matrix.MTRANS_Y];

		// The thumb height is the visible fraction of the content, with a minimum of 1/20 of the
		// view. Example: a 1000 px view over 5000 px of content gives 200.
		int scrollIndicatorHeight = (int) ( getHeight() / (float) totalHeight * getHeight() );
		if( scrollIndicatorHeight < getHeight() / 20 ) scrollIndicatorHeight = getHeight() / 20;

		// Continuing the example, scrolling 2500 px places the thumb at 2500 / 5000 * (1000 - 200)
		// = 400.
		int scrollIndicatorPosn = (int) ( scrollPosn / (float) totalHeight * ( getHeight() - scrollIndicatorHeight ) );

		scrollIndicatorRect = new Rect( getWidth() - indicatorWidth - 1, scrollIndicatorPosn, getWidth() - 1, scrollIndicatorPosn + scrollIndicatorHeight );

		scrollIndicatorPaint.setAlpha( scrollIndicatorAlpha );
		canvas.drawRect( scrollIndicatorRect, backgroundPaint );
		canvas.drawRect( scrollIndicatorRect, scrollIndicatorPaint );

		bDrawing = false;
	}

	/** The following code is for pinch zoom processing */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		String bkAtStart;
		int chAtStart, vsAtStart;

		@Override
		public boolean onScaleBegin( ScaleGestureDetector detector ) {
			// The verse shown when the pinch starts is saved, and every onScale step restores it
			// so the text stays anchored there while it is resized.
			bkAtStart = curBookStr;
			chAtStart = curChap;
			vsAtStart = curVerse;
			percentExtraHeightAtStartOfScale = lastPercentExtraHeight;

			return true;
		}

		@Override
		public void onScaleEnd( ScaleGestureDetector detector ) {
			if( BART.bDebugInfo ) BART.debug( BART.class.getName() + " onScaleEnd", "nbrFingers=" + nbrFingers, Level.INFO );
			Log.i( "MainView onScaleEnd", "mActivePointerId=" + mActivePointerId );
			// The new scale is saved to the options only when mActivePointerId is not -1.
			if( mActivePointerId != -1 ) {
				BART.mScaleFactorArray.put( version.version, mScaleFactor );
				BART.WriteOptions();
			}
		}

		@Override
		public boolean onScale( ScaleGestureDetector detector ) {
			// Scaling is applied only when two or fewer fingers are down.
			if( nbrFingers <= 2 ) {
				mScaleFactor *= detector.getScaleFactor();

				// Don't let the object get too small or too large.
				mScaleFactor = Math.max( BART.minScaleFactor, Math.min( mScaleFactor, BART.maxScaleFactor ) );

				setVerse = true;
				curBookStr = bkAtStart;
				curChap = chAtStart;
				curVerse = vsAtStart;

				percentExtraHeight = percentExtraHeightAtStartOfScale;
				changedFontSize = true;

				if( BART.bDebugInfo ) BART.debug( BART.class.getName() + " scaleListener", "onScale calling reDraw with verse%=" + percentExtraHeight, Level.INFO );

				reDraw();
			}

			return true;
		}
	}

}
