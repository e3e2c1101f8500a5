/*
 * Lays out and paints the text of one loaded version (a translation or a book) into an off-screen
 * bitmap, and turns touches on the view into scrolling, zooming and option toggles. reDraw queues
 * doDraw. doDraw finds the top verse through the translate matrix, whose Y translation is minus
 * the scroll offset in pixels. It then steps back to any partly visible verse and paints verses
 * down to the bottom edge through displayWord and displayHeaderWord. Word and heading positions
 * come from getVerseWordPosns, handleHeading and setHdrPositions, which store x and y on each
 * Word, keep per-verse heights in verseHeight, bookHeight and totalHeight, and align lines with
 * justify and reverseWords. setVerseHeights must run, through doDraw whenever changedFontSize is
 * set, before getPosnOfVerse and getVsAtPosn can convert verse numbers to pixel offsets and back;
 * the upper and lower instances share static state in BART and can be kept on the same reference.
 */
package lksd.BART;

import static java.util.logging.Level.INFO;
import static java.util.logging.Level.WARNING;
import static lksd.BART.BART.*;
import static lksd.BART.TitleBar.titleRef;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 *   main view:
 *   coords   x
 *        +------->
 *        |
 *      y |
 *        |
 *        \/
 *   matrix:  0, [5]:left,top = (top negative)
 */

/**
 * A view displaying the text of a version.
 * View that lays out verse words in pixels. Positions are stored on each Word, and per-verse
 * heights are cached in verseHeight, bookHeight and totalHeight.
 */
public class MainView extends View 
{   
    /**
     * Each pattern is anchored with ^, so it only matches at the start of the text still to be
     * parsed, and it also consumes the whitespace after the closing parenthesis. This one reads up
     * to three numeric or percent arguments, then alignment letters from r, l, c or j.
     * Matches \in(first, following, right, flags) at the start of a word, e.g. \in(10,5%,0,c).
     * Each number is plain or ends in %. Flags are any of r, l, c, j.
     */
    public static Pattern patternIndent = Pattern.compile("^\\\\in\\(([0-9%]*),?([0-9%]*)?,?([0-9%]*)?,?([rlcj]*)\\)\\s*");
    /**
     * Group 1 captures an optional "b" after "\t". The three arguments may be numbers or percents.
     * Matches \tc(R,G,B) or \tbc(R,G,B). Group 1 is "b" for a background colour, and groups 2-4
     * are the components.
     */
    public static Pattern patternTextColor = Pattern.compile("^\\\\t(b?)c\\(([0-9%]*),?\\s*([0-9%]*)?,?\\s*([0-9%]*)\\)\\s*");
    /**
     * The second argument must end in "%", so a bare number does not match.
     * Matches \img(name, width%, align). Group 2 must end in %.
     */
    public static Pattern patternImage = Pattern.compile("^\\\\img\\(([^,)]*),?\\s*([0-9%]*%),?\\s*([lrc]*)\\)\\s*");

    /**
     * When false, reDraw posts doDraw to the UI thread with post(); when true it starts a
     * background thread instead. Because the field is static, one setting applies to the upper and
     * lower views alike.
     */
    static boolean bUsingSeparateThread = false;

    /**
     * Index 0 is the transparent value 0, meaning no highlight. Indexes line up with
     * hilightColorNames.
     * Index 0 is colour 0, which means unhighlighted; indexes 1 to 6 match the stored highlight
     * bytes.
     */
    static int[] hilightColors = {0, Color.YELLOW, Color.GREEN, Color.rgb(179, 224, 255), Color.rgb(255, 204, 255),
            Color.rgb(255, 191, 128), Color.rgb(204, 153, 255)};
    /**
     * getHighlight uses this table instead of hilightColors when Theme.colorTheme is "Black". It
     * holds the same seven entries, indexed the same way by a word's stored highlight byte.
     */
    static int[] hilightColorsBlack = {0, Color.YELLOW, Color.GREEN, Color.rgb(179, 224, 255), Color.rgb(255, 204, 255),
            Color.rgb(255, 191, 128), Color.rgb(204, 153, 255)};

    /**
     * closeLowerWindow swaps this flag between the two views. doDraw, touch handling and the
     * window highlight compare it with BART.bLastTouchedMain to decide which view drives the title
     * bar and window sync.
     */
    public boolean bMainWindow = true; // true for main View, false for lower view
    /**
     * When true, the next doDraw scrolls so that the verse named by curBookStr, curChap and
     * curVerse sits at the top, then clears the flag. tryGoToRef, setBMP, the interlinear toggle
     * and scaling set it; a later reDraw is still needed before it takes effect.
     */
    public boolean setVerse = true;

	/**
	 * The Version is built with a back reference to this view. closeLowerWindow trades Version
	 * objects between the upper and lower views and re-points each one's mainView.
	 */
	public Version version = new Version(this);

    /**
     * While true, onDraw only calls the superclass and doDraw returns at once, so nothing is
     * painted. doDraw, onMove, getVerseWordPosns and the font loaders set it when the height
     * arrays or a needed font are not available.
     */
    public boolean rebuildingFiles = false;
    
	/**
	 * Start and end of the running scroll animation in wall-clock milliseconds. onAnimateStep
	 * divides elapsed time by their difference to get the fraction done.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Final Y translation of the animation, set by onAnimateMove as the current Y translation plus
	 * dy.
	 */
	float endValue;
	/**
	 * The task that startScrollIndicatorFade schedules on timer to fade the scroll indicator.
	 */
	CustomTimerTask fadeScrollIndicator;
	/**
	 * setHdrPositions sets and reads this across calls. When a direction change is still open at
	 * the end of one heading line, it is left at lastWord+1 so the next line knows a run is
	 * pending. handleHeading resets it to -1 for each heading.
	 */
	int firstWordToChangeDirection; // word number where to change if direction change on this line, -1 if none
	
	/**
	 * Off-screen ARGB_8888 bitmap the size of the view; doDraw paints into it and onDraw copies it
	 * to the screen. It stays null until setBMP sees a size from 1 to maxHeight-1 in both
	 * directions, and reDraw does nothing while it is null.
	 */
	private Bitmap bmp;
	
	/**
	 * Reference of the verse at the top of the view. Every doDraw rewrites it from the top verse,
	 * and tryGoToRef sets it for a jump. The scale listener saves and restores it so that zooming
	 * returns to the same verse.
	 */
	public String curBookStr = "";
	public int curChap = 0;
	public int curVerse = 0;

    /**
     * Zoom factor from pinch gestures, kept between BART.minScaleFactor and BART.maxScaleFactor by
     * onScale. Margins, gaps, indents, word spacing and glyph scale are all multiplied by it.
     */
    public float   mScaleFactor = 1f;
    /**
     * Each doDraw writes this fraction: curPosn divided by the height of the first drawn verse, or
     * 0 when that height is 0. It is copied into percentExtraHeight after a split toggle and
     * during a pinch, so the next layout keeps the same part of the verse in view.
     */
    public float   lastPercentExtraHeight = 0;
    public float   percentExtraHeightAtStartOfScale;

	/**
	 * setGaps replaces this starting value with 5*mScaleFactor plus a tenth of the base line
	 * height, and copies the result into RTLMargin and marginTopBottom.
	 */
	public int     margin      = (int)(1f*5); // Left margin of page, for LTR scripts
	/**
	 * Right margin of page, for Right to Left scripts.
	 */
	public int     RTLMargin  = (int)(1f*5); // right hand margin in pixels
	/**
	 * getPosnOfVerse adds this to every verse position and getVsAtPosn subtracts it first, so the
	 * two agree on where the text begins.
	 */
	public int     marginTopBottom = (int)(5 * 1f); // top and bottom margin, in pixels
	/**
	 * Gap between the verse number and the first word
	 */
	public int     vsNbrGap    = (int)(1f*2);    // 2
	/**
	 * Gap between the chapter number and the first word
	 */
	public int     chNbrGap    = (int)(1f*2);    // 2 
	/**
	 * Vertical gap preceding the book title.
	 */
	public int     gapBeforeBookTitle  = 10;
	/**
	 * Extra offset added above the first displayed verse.
	 */
	public int     extraOfst   = 0;
	/**
	 * Total scrollable height of all verses.
	 * Sum of all verse heights, kept up to date by change amounts in getVerseWordPosns.
	 */
	public int     totalHeight = 0; // total height of all verses

	/**
	 * Pixels between words. This initial value uses the version's iwsFactor at a scale of 1;
	 * setGaps recomputes it from the current mScaleFactor.
	 */
	public int     interWordSpace    = (int)(version.iwsFactor * mScaleFactor);  
	/**
	 * Width of "*" in paint 6, measured by setGaps. Footnote and note markers are spaced by this
	 * width plus interWordSpace.
	 */
	public int     fnMarkerWidth = 0;
	/**
	 * Set when the font size changes. Indicates that the paints and verse heights have to be recalculated.
	 */
	public boolean changedFontSize = true;
	/**
	 * The selected word.
	 */
	public int 		selectedWord = -1;		// the clicked word (-1 if none)
	/**
	 * Verse of selectedWord; selectUnselectWord resets both to -1 together.
	 */
	public int 		selectedVerse = -1;		// the verse containing the clicked word (-1 if none)
	/**
	 * A highlighted word is highlighted by Player
	 */
	public int	   highlightedWord = -1;
    
    /**
     * Sentinel for mActivePointerId. onScaleEnd saves the zoom only while the id differs from it.
     */
    private static final int INVALID_POINTER_ID = -1;
    
    // The ‘active pointer’ is the one currently moving our object.
    private int mActivePointerId = INVALID_POINTER_ID;
    
	/**
	 * Running pixel total used only inside getPosnOfVerse and getVsAtPosn. Both reset it to 0 on
	 * entry, so its value between calls has no meaning.
	 */
	private int vsPosn = 0;

	/**
	 * One entry per book index, holding the sum of that book's verseHeight entries, so
	 * getPosnOfVerse and getVsAtPosn can skip whole books at once. getVerseWordPosns keeps each
	 * entry in step whenever a verse height changes.
	 */
	public int[] bookHeight; // heights of each book
	/**
	 * Height of each verse, indexed by verse number.
	 * Indexed by absolute verse number. Null until the layout files are built.
	 */
	public int[] verseHeight; // array of heights of each verse (just for that verse).
	
	/**
	 * Copy of translate taken when an animation starts. Each step restarts from it, so rounding in
	 * earlier steps does not build up.
	 */
	private Matrix animateStart;
	/**
	 * Created on first use and then reused for every animation.
	 */
	private Interpolator animateInterpolator = null;
	/**
	 * Total shift requested by onAnimateMove; each step applies the interpolated share of it.
	 */
	private float totalAnimDx;
	private float totalAnimDy;

	/**
	 * A standard ref string suitable for displaying in the title bar like <code>"Gen 1:1"</code>
	 */
	public String ref;

	/**
	 * View size in pixels, stored by onSizeChanged and refreshed by onDraw. getVerseWordPosns,
	 * handleHeading and setHdrPositions lay text out against width.
	 */
	public int width, height;

	/**
	 * Display options of the current version, fetched again by each doDraw. Its flags decide which
	 * interlinear rows, introductions, paragraphs and justification apply.
	 */
	public InterDisplay interDisplay;
	
	/**
	 * setVerseHeights fills these line heights. A row that is not shown gets 0, so totalLineHeight
	 * sums only the rows being drawn. Inside a heading, getVerseWordPosns swaps wordLineHeight,
	 * glossLineHeight and totalLineHeight for the title sizes and restores them at the heading's
	 * end.
	 */
	public int wordLineHeight;     // height of each vertical line
	public int totalLineHeight;     // total height of each vertical line
	public int translitLineHeight;  // height of each translit line
	public int strongsLineHeight;  // height of each strong's line
	public int glossLineHeight;	     // height of each gloss line
	public int wordRootLineHeight;  // height of each line for word root
	public int parseLineHeight;  // height of each parsed line

	public Paint verseListRowRefPaint = new Paint(); 
	public Paint verseListRowPaint = new Paint(); 
	public Paint srchHighlightPaint = new Paint(); 
    /**
     * displayScrollIndicatorAndWindowHighlight uses scrollIndicatorPaint, backgroundPaint and
     * windowHighlightPaint, and sets their alpha or colour before each use.
     */
    public Paint scrollIndicatorPaint = new Paint();
	public Paint backgroundPaint = new Paint();
    public Paint windowHighlightPaint = new Paint();

    /**
     * The indicator starts at alpha 200 on touch down. Every fadeScrollInterval (50 ms) the timer
     * task subtracts scrollIndicatorFadeAmount (20), so alpha reaches 0 after ten ticks, about
     * half a second, and the eleventh tick cancels the timer.
     */
    public int scrollIndicatorInitialAlpha = 200;
    public int scrollIndicatorAlpha = 0;

    long fadeScrollInterval = 50;
    int scrollIndicatorFadeAmount = 20;
        
    
    /**
     * setBMP gives no bitmap to views of maxHeight pixels or more in either direction. doDraw uses
     * its own bound of 10000.
     */
    final int maxHeight = 5000;
    
    /**
     * Non-null only while a fade runs. startScrollIndicatorFade creates it and the task itself
     * cancels it, both under the view's lock.
     */
    Timer timer = null;
    
	/**
	 * Holds paints and sizes by index. initialize() is called in the constructor before any
	 * drawing.
	 */
	public TextStyle textStyle = new TextStyle();


	/**
	 * Fraction of the first verse's height by which the next doDraw pushes the text down. doDraw
	 * applies it once and resets it to 0.
	 */
	public float percentExtraHeight = 0;
	  
    /**
     * True from ACTION_DOWN until a finger lifts. While it is true, onDraw keeps drawing the
     * scroll indicator even at alpha 0.
     */
    boolean bTouching = false;

    /**
     * Highest pointer count seen in the current gesture. It is raised after every event and only
     * reset by the assignment on ACTION_DOWN, so a two-finger pinch that grows to three fingers no
     * longer counts as a two-finger tap. A long three-finger press sets it to 5.
     */
    int nbrFingers = 0;
    /**
     * Zoom at touch down. It is compared with mScaleFactor when a finger lifts, to tell a tap from
     * a pinch.
     */
    float scaleFactorBeforeTouch = 0f;
    
    /**
     * bDrawing is raised while a doDraw pass runs. If reDraw arrives meanwhile it sets
     * bCancelDrawing; doDraw then returns at its next check and the loop around it starts a fresh
     * pass.
     */
    boolean bDrawing = false;
    boolean bCancelDrawing = false;
    
    Thread drawingThread = null;

    /**
     * One-character buffer reused for every glyph drawn, so drawText gets a char array without an
     * allocation per glyph.
     */
    char[] glyphCh = new char[1];
    /**
     * Names shown in the highlight message, aligned by index with hilightColors.
     */
    String[] hilightColorNames = {"None", "Yellow", "Green", "Blue", "Pink", "Orange", "Purple"};

    /**
     * Only the Y translation (index 5, Matrix.MTRANS_Y) is read back. It is minus the pixel offset
     * of the screen top within the whole text: 0 at the start, and more negative further down.
     */
    public Matrix translate;
    private final GestureDetector gestures;
    private final ScaleGestureDetector mScaleDetector;
    
    /**
     * Gestures go to a GestureListener bound to this view and pinches go to ScaleListener. The
     * gesture detector is built on the activity held in BART, while the scale detector uses the
     * given context.
     */
    public MainView(Context context)
    {
        super(context);

        setFocusable(true);

        textStyle.initialize();

        scrollIndicatorPaint.setColor(Color.BLACK);
        // The background follows the theme at construction.
        // displayScrollIndicatorAndWindowHighlight refreshes it from Theme before each use.
        backgroundPaint.setColor(Theme.colorBackground);
        windowHighlightPaint.setColor(Color.YELLOW);
        
        translate = new Matrix();

        GestureListener listener = new GestureListener(this);
        
        gestures = new GestureDetector(BARTActivity, listener);
        
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    
	/**
	 * Timer task that fades the scroll indicator. Each tick starts a short thread that lowers
	 * scrollIndicatorAlpha under the view's lock, or cancels and clears timer once alpha is 0 or
	 * below. It then asks for a repaint.
	 */
	class CustomTimerTask extends TimerTask 
	{
		public CustomTimerTask()
		{
		}

		@Override
		public void run() 
		{
			new Thread(() -> 
			{
				synchronized (MainView.this)
				{
					// The same lock guards the alpha reset on ACTION_DOWN and the timer creation
					// in startScrollIndicatorFade.
					if (scrollIndicatorAlpha > 0) scrollIndicatorAlpha -= scrollIndicatorFadeAmount;
					else
					{
						if (timer != null)
						{
							timer.cancel();
							timer = null;
						}
					}
				}

				if (bDebugInfo) BART.debug(BART.class.getName() + " customTimerTask", "postInvalidate for " + version.version, INFO);
				// postInvalidate may be called from a non-UI thread. onDraw then repaints the
				// indicator at the new alpha without a new doDraw.
				postInvalidate();
			}).start();
		}
	}
	
	@SuppressLint("Recycle")
    @Override
	public boolean onTouchEvent(MotionEvent me)
    {
    	// Finger-count shortcuts are decided first. The event then goes to the scale detector and,
    	// unless a pinch is in progress, to the gesture detector for scrolls and taps. A quick
    	// two-finger tap toggles the split layout, a quick three-finger tap the navigation bar, a
    	// four-finger lift the player, and a long three-finger press the interlinear display.
    	int action = me.getActionMasked();
    	
        switch (action) 
        {
        	case MotionEvent.ACTION_DOWN:
            {
            	// Recorded so onScaleEnd can tell that a pointer is still active. The lift
            	// handling clears it only after the scale detector has seen the event.
            	mActivePointerId = me.getPointerId(0);
         		// The pointer count at touch down resets the gesture's highest count.
         		nbrFingers = me.getPointerCount();
            	
	    		if (bDebugInfo) BART.debug("onTouchEvent", "ontouch: DOWN " + me.getPointerCount(), INFO);
            	bTouching = true;
            	// The fade timer thread also changes the alpha, so the reset is done under the
            	// view's lock.
            	synchronized (this) { scrollIndicatorAlpha = scrollIndicatorInitialAlpha; }
            	titleBar.setVersionSelector(version.version);
            	titleRef.setText("");
            	navigationBar.setIcons(version.bBook);
            	// Touching a view makes it the one that drives the title bar, the outline and
            	// window sync in doDraw.
            	bLastTouchedMain = bMainWindow;
            	scaleFactorBeforeTouch = mScaleFactor;
            	
                break;
            }
    
            case MotionEvent.ACTION_UP:

	    		if (bDebugInfo) BART.debug("onTouchEvent", "ontouch: UP " + me.getPointerCount(), INFO);
	    		// Lifting the last finger lets the indicator start fading.
	    		startScrollIndicatorFade();
	    		bTouching = false;
	    		
	    		break;

	    	
            case MotionEvent.ACTION_POINTER_UP:
            {
    			if (bDebugInfo) BART.debug("onTouchEvent", "ontouch: POINTER_UP " + me.getPointerCount(), INFO);
         		
               	// Lifting any finger ends the touching state, so onDraw draws the indicator only
               	// while alpha is above 0.
               	bTouching = false;

           		// On ACTION_POINTER_UP the count still includes the finger being lifted, so 2
           		// means the first of two fingers is leaving. The check nbrFingers <= 2 rules out a
           		// gesture that ever had three.
           		if (me.getPointerCount() == 2 && nbrFingers <= 2)
           		{
               		nbrFingers = 2;
	
               		// Ratio of the larger zoom to the smaller, so growing and shrinking both give
               		// a value of at least 1. Example: 1.2 before and 1.0 now gives 1.2, which is a
               		// pinch; 1.0 before and 1.02 now gives 1.02, under the 1.05 limit, so a quick
               		// lift counts as a tap.
               		float scaleFactor = (scaleFactorBeforeTouch > mScaleFactor? scaleFactorBeforeTouch/mScaleFactor : mScaleFactor/scaleFactorBeforeTouch);

               		// a short two-finger tap without scaling toggles the split layout
               		if (me.getEventTime() - me.getDownTime() < ViewConfiguration.getLongPressTimeout() && 
               				scaleFactor  < 1.05)
           			{
        			  	// bSplitLayout is shared by both views, so either one can turn the split
        			  	// on or off.
        			  	bSplitLayout = !bSplitLayout;
        			  	
        			  	// Both indicators are hidden at once, so neither keeps fading over the new
        			  	// layout.
        			  	mainView.scrollIndicatorAlpha = mainViewLower.scrollIndicatorAlpha = 0;
        			  	// The top-verse fraction saved by the last doDraw is reused, so the text
        			  	// stays on the same line after the layout change.
        			  	percentExtraHeight = lastPercentExtraHeight;
        			  	
        			  	if (bSplitLayout) 
            			{
        			  		// The lower view loads its version and gets the same fraction. The
        			  		// title bar's button then names the upper view's reference.
        			  		mainViewLower.version.setVersion();
                			titleRef.setButtonText(mainView.ref, mainView.version);
                			titleRef.setText("");
        			  		
        			  		mainViewLower.percentExtraHeight = lastPercentExtraHeight;
            			}
            			else
            			{
            				// Closing from the lower view first swaps the two versions, so the
            				// version that was shown below moves to the single remaining window.
            				if (!bMainWindow) closeLowerWindow(); 
            			}
        			
        			  	// Rearranges the views and toolbars for the new layout.
        			  	BARTActivity.SetMainViewWithToolBars();
            			
        			  	// A second repaint is posted 200 ms later, after SetMainViewWithToolBars
        			  	// has rearranged the views.
        			  	this.postDelayed(() -> 
        			  			{
        			  				if (bDebugInfo) BART.debug(BART.class.getName() + " onTouchEvent", "postInvalidate for " + version.version, INFO);
        			  				invalidate();
        			  			}, 200);
        			  	
          			  	// The new layout is saved with the options.
          			  	WriteOptions();
          			  	
        			  	
    					// Returning here skips the scale and gesture detectors for this event, and
    					// mActivePointerId keeps its value.
    					return true;
    				}
               	}
          		else if (me.getPointerCount() == 3 && nbrFingers <= 3)
           		{
               		nbrFingers = 3;

               		// a short three-finger tap toggles the navigation bar
               		if (me.getEventTime() - me.getDownTime() <= ViewConfiguration.getLongPressTimeout())
           			{
        			  	// Navigation bar visibility is global and is saved with the options.
        			  	bDisplayNavigation = !bDisplayNavigation;
        			
        			  	BARTActivity.SetMainViewWithToolBars();
        			  	
        			  	WriteOptions();
           			}
          			
               		startScrollIndicatorFade();
           		}
             	else if (me.getPointerCount() == 4)
           		{
               		nbrFingers = 4;

           			// Any lift with four fingers down toggles the player, whatever the duration.
           			bDisplayPlayer = !bDisplayPlayer;
    			  	WriteOptions();

          			startScrollIndicatorFade();
          			
          			BARTActivity.SetMainViewWithToolBars();
           		}
                
                break;
            }
            
            case MotionEvent.ACTION_CANCEL: 
            {
            	break;
            }
            
            case MotionEvent.ACTION_MOVE:
            {
           		// A three-finger press still moving after the long-press timeout toggles the
           		// interlinear display.
           		if (me.getPointerCount() == 3 && nbrFingers <= 3)
           		{
           			// a long three-finger press toggles the interlinear display
               		if (me.getEventTime() - me.getDownTime() > ViewConfiguration.getLongPressTimeout())
               		{
               			// 5 is above every finger count tested here. For the rest of this gesture
               			// the three-finger tap on lift, repeat toggles on later move events and
               			// two-finger scaling are all skipped.
               			nbrFingers = 5;
               			// Only versions with glosses have interlinear rows; for others the display
               			// is left as it is.
               			if (version.bHasGloss)
               			{
               				// Flipping the flag changes line heights, so the paints, gaps and
               				// verse heights are rebuilt on the next doDraw and the view returns to
               				// the current verse.
               				InterDisplay.ensureValidInterDisplay(version).bDisplayInterlinear ^= true; // set or reset
               				changedFontSize = true;
               				setVerse = true;
               				setGaps();
               				reDraw();
               			}	
               		}
               		
             	   	// Options are written on each qualifying move event, whether or not the flag
             	   	// changed.
             	   	WriteOptions();
           		}
              
                break;
           }
        }
        
        // Keeps the highest pointer count seen since ACTION_DOWN.
        nbrFingers = Math.max(me.getPointerCount(), nbrFingers);
         	
		if (bDebugInfo) BART.debug("onTouchEvent", "ontouch: passing on to scale - " + me.getPointerCount(), INFO);
		
    	// The scale detector sees the event before mActivePointerId is cleared below. If
    	// onScaleEnd fires during this event, it still finds a valid id and saves the zoom.
    	mScaleDetector.onTouchEvent(me);

        switch (me.getActionMasked()) 
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                // The pointer id is cleared only after the scale detector has had its turn.
                mActivePointerId = INVALID_POINTER_ID;
                
                break;
            }
        }
             
        // Don't pass events to the gesture detector while scaling.
        if (mScaleDetector.isInProgress()) 
        {
        	if (bDebugInfo) BART.debug("onTouchEvent", "ontouch: not passing on scale to gestures - " + me.getPointerCount(), INFO);
        	// While a pinch is in progress, scroll and fling gestures do not move the text.
        	return true;
        }
           
		nbrFingers = Math.max(me.getPointerCount(), nbrFingers);
	
		if (bDebugInfo) BART.debug("onTouchEvent", "ontouch: passing on to gestures - " + me.getPointerCount(), INFO);
		
		// Exceptions from the gesture listener are logged, and the event is still reported as
		// handled.
		try 
		{
			return gestures.onTouchEvent(me); 
		}
		catch (Exception e) 
		{
			Log.e("BART MainView onTchEvt", "Exception: " + e);
		}
		
		return true;
    }


    /**
     * Called on the lower view when the split closes. It stops any playing verse, exchanges the
     * Version objects of the upper view and this view and updates their back references. It then
     * marks the upper view as the driving window, reloads its version and clears Player.version
     * and Player.playingVerse.
     */
    void closeLowerWindow()
    {								
    	if (Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying()) Player.stopVerse();
    	
		Log.i("closeLowerWindow", "closing " + mainView.version);
		// After the swap the upper view shows the version that was open here, and this view keeps
		// the old upper one.
		Version versionSaved = mainView.version;
		mainView.version = version;
		version = versionSaved;
		// Each Version holds a reference to its view, so both references must be updated after the
		// exchange.
		mainView.version.mainView = mainView; 
		version.mainView = mainViewLower;
		mainView.bMainWindow = true; 
		mainViewLower.bMainWindow = false; 
		bLastTouchedMain = true;
		titleRef.setButtonText("", mainView.version);
		titleRef.setText("");
		if (bDebugInfo) BART.debug(BART.class.getName(), "Switching upper version " + mainView.curBookStr + " " + mainView.curChap + ":" + mainView.curVerse, INFO);
		mActivePointerId = INVALID_POINTER_ID;
		
		// setVersion reloads the version now attached to the upper view.
		mainView.version.setVersion();
		
		navigationBar.setIcons(mainView.version.bBook);
		
		Player.version = null; Player.playingVerse = -1;
		
		BARTActivity.SetMainViewWithToolBars();
    }

	@Override
	public void onSizeChanged(int xNew, int yNew, int xOld, int yOld)
	{
		trace("MainView onSizeChanged", "width=" + width);
		
		if (bDebugInfo) BART.debug("BART MainView", "MainView " + version.version + " onSizeChanged width=" + xNew + " height=" + yNew, INFO);
		
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		
		// getVerseWordPosns lays out against the stored size, and setBMP uses it to size the
		// bitmap.
		width = xNew;
		height = yNew;
		
	    // setBMP reallocates the bitmap if needed and always forces a full relayout back to the
	    // current verse.
	    setBMP();
	}
    
    /**
     * Clicking the selected word again clears the selection; any other word becomes selected along
     * with its verse. Either way the view is redrawn, so doDraw paints the selection colour.
     */
    void selectUnselectWord(int wd, int vs)
    {
    	if (this.selectedWord == wd)
    	{
    		this.selectedWord = -1;
    		this.selectedVerse = -1;
    		if (bDebugInfo) BART.debug(BART.class.getName() + " selectUnselectWord", "Calling redraw", INFO);
        	reDraw();
    	}
    	else
    	{
    		this.selectedWord = wd;
    		this.selectedVerse = vs;
        	reDraw();
    		if (bDebugInfo) BART.debug(BART.class.getName() + " selectUnselectWord", "Calling redraw", INFO);
    	}
    }
    
   	public void setBMP()
   	{
   		trace("setBMP", "width=" + width);
   		
   		// Sizes of 0, or of maxHeight and above, are refused, and the old bitmap (or none) is
   		// kept.
   		if (height > 0 && height < maxHeight && width > 0 && width < maxHeight)
   		{
			// A new bitmap is made only when the size changed, so a repeat call with the same size
			// reuses the old one.
			if (bmp == null || width != bmp.getWidth() || height != bmp.getHeight())
	    	{
	    		Bitmap.Config conf= Bitmap.Config.ARGB_8888 ;
	    		try
	    		{
	    			// If allocation fails, the exception is only logged and bmp keeps its previous
	    			// value.
	    			bmp = Bitmap.createBitmap(width, height, conf); // this creates a MUTABLE bitmap
	    		}
	    		catch (Exception e) 
	    		{
	    			if (bDebugInfo) BART.debug(BART.class.getName() + " setBMP", "Exception: " + e, WARNING);
	    		}
	    	}
   		}
    	
    	// These run even when the bitmap was kept. The next doDraw rebuilds paints and verse
    	// heights for the new width and scrolls back to curBookStr, curChap and curVerse.
    	changedFontSize = true;
    	setVerse = true;
    	reDraw();
   		if (bDebugInfo) BART.debug(BART.class.getName() + " setBMP", "Called redraw", INFO);
    }
    
   	/**
   	 * Requests a repaint of the bitmap without painting directly. If a pass is running, it sets
   	 * bCancelDrawing so that pass stops and restarts with the current state. Otherwise it posts a
   	 * runnable that runs doDraw on the UI thread, looping while cancel requests keep arriving,
   	 * then calls postInvalidate so onDraw copies the bitmap out.
   	 */
   	public void reDraw()
   	{
  		trace("reDraw", "reDraw");
	
   		// No bitmap yet; setBMP calls reDraw again once the size is known.
   		if (bmp == null) return;
   		
   		if (bUsingSeparateThread && drawingThread == null)
   		{
   			// Background variant: repeats doDraw until a full pass completes without a cancel
   			// request, then asks for onDraw.
   			drawingThread = new Thread() 
   				{
   				    @Override
   				    public void run() 
   				    {
   				    	Canvas canvas = new Canvas(bmp); 
   				    	
   			   		    if (bDebugInfo) BART.debug(BART.class.getName() + " reDraw", "Setting bDrawing = true", INFO);
   			    		bDrawing = true;
   			    		// Set before the loop so it runs at least once.
   			    		bCancelDrawing = true;
   			    		while (bCancelDrawing)
   			    		{
   			        		bCancelDrawing = false;
   			        		
   							if (bDebugInfo) BART.debug(BART.class.getName() + " reDraw", "Calling doDraw", INFO);
   			    		    doDraw(canvas);
   							if (bDebugInfo) BART.debug(BART.class.getName() + " reDraw", "Returning from doDraw", INFO);
   			    		}
   			    		
   			    		bDrawing = false;
   			   		    if (bDebugInfo) BART.debug(BART.class.getName() + " reDraw", "Setting bDrawing = false", INFO);

   			    		postInvalidate();
   				    }
   			  	};
   			drawingThread.start();
   			}
   			
    		if (bDrawing)
       		{
       		    if (bDebugInfo) BART.debug(BART.class.getName() + " reDraw", "Cancelling current draw", INFO);
       		    // doDraw checks this flag before each verse and each word and returns early, so
       		    // the loop in the running pass starts over.
       		    bCancelDrawing = true;
       		}
       		else
       		{
       			if (bUsingSeparateThread)
       			{
       				if (drawingThread.isAlive()) 
       				{
       					if (bDebugInfo) BART.debug(BART.class.getName() + " reDraw", "Running thread", INFO);
       					drawingThread.start();
       				}
       				else
       				{
       					msg("Thread not alive");
       				}
       			}
       			else
       			{
       	       		this.post(() ->
       				{
	   	   		    	// A Canvas is wrapped around the bitmap for each request; doDraw paints
	   	   		    	// there, not on the screen.
	   	   		    	Canvas canvas = new Canvas(bmp); 
	   		    		
	   		    		bDrawing = true;
	   		    		
	   		    		// doDraw is repeated while a new redraw request cancels the current one
	   		    		bCancelDrawing = true;
	   		    		while (bCancelDrawing)
	   		    		{
	   		        		bCancelDrawing = false;
	   		    		    if (bDebugInfo) BART.debug(BART.class.getName() + " reDraw", "calling doDraw for " + version.version, INFO);
	   		    		    doDraw(canvas);
	   		    		}
	   		    			    		
	   		    		bDrawing = false;
	
	   		    	    if (bDebugInfo) BART.debug(BART.class.getName() + " reDraw", "postInvalidate for " + version.version, INFO);
	   		    	
	   		    		// Called from inside the posted runnable, so the screen copy happens in a
	   		    		// later frame.
	   		    		postInvalidate();
       				});
       			}
       		}
   	}
   	

    /**
     * Copies the finished bitmap to the screen and overlays the scroll indicator. Text is never
     * painted here, only by doDraw into the bitmap.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
   		trace("onDraw", "onDraw");
	
        if (rebuildingFiles)
        {
            super.onDraw(canvas);
            return;
        }

        if (bDebugInfo) BART.debug(BART.class.getName() + " onDraw", "Entering onDraw for " + (bMainWindow? "upper" : "lower") + " " + version.version + " w=" + getWidth() + " h=" + getHeight() + " a=" + scrollIndicatorAlpha, INFO);
       	
       	// The size is refreshed from the view each frame, so width stays current even before
       	// onSizeChanged runs.
       	width = getWidth();
        height = getHeight();
        
        if (height <= 0 || height > maxHeight || width <= 0 || width > maxHeight) return;
        
        // First frame with a valid size and no bitmap: allocate one and request an off-screen
        // draw. This frame shows nothing; the postInvalidate at the end of that draw shows the
        // result.
        if (bmp == null)  // not yet set up
        {
        	setBMP();
        	if (bDebugInfo) BART.debug(BART.class.getName() + " onDraw", "Calling redraw", INFO);
       		reDraw();
       		return;
        }
            	
		canvas.drawBitmap(bmp, 0, 0, null);

    	// The indicator is drawn over the copied bitmap, so fading it needs only onDraw, not a new
    	// doDraw.
    	if (bTouching || scrollIndicatorAlpha > 0)
		{
			displayScrollIndicatorAndWindowHighlight(canvas);
		}
    	
		super.onDraw(canvas);

        if (bDebugInfo) BART.debug(BART.class.getName() + " onDraw", "Exiting onDraw", INFO);
    }

	/** 
	 * Draws the visible verses of the current version onto the canvas.
	 * @param canvas Surface to be drawn upon
	 */
	private void doDraw(Canvas canvas) {
		BART.trace("doDraw", "doDraw");
		// Cache counters are reset so the summary at the end covers this pass only.
		version.wordCacheMisses = 0;
		version.wordCacheHits = 0;
		version.verseCacheMisses = 0;
		version.verseCacheHits = 0;
		long msStart = System.currentTimeMillis();

		if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Entering doDraw for " + (bMainWindow?"upper":"lower") + " version " + version.version, Level.INFO);
		
		// With no text file loaded, or files being rebuilt, the bitmap keeps its previous content.
		if (rebuildingFiles || version.verseFile == null) {
			BART.trace("doDraw", "rebuilding files; exiting doDraw");
			return;
		}
		
		// Prevent drawing with invalid dimensions
		int height = getHeight();
		int width = getWidth();
		if (height <= 0 || height > 10000 || width <= 0 || width > 10000) {
			return;
		}
		
		// The whole bitmap is cleared first, since each pass repaints every visible verse.
		canvas.drawColor(Theme.colorBackground);

		interDisplay = InterDisplay.getInterDisplay(version.version);

		// Order matters here. setPaintSizes fixes the text sizes, setGaps measures margins and
		// markers with them, and setVerseHeights uses those line heights and the interDisplay
		// fetched above to give every verse a fresh estimated height.
		if (changedFontSize || bookHeight == null || verseHeight == null) {
			textStyle.setPaintSizes(this);
			setGaps();

			setVerseHeights();
		}
		// If the height arrays are still missing after the rebuild, fonts could not load;
		// rebuildingFiles stops later passes from drawing.
		if (bookHeight == null || verseHeight == null) {
			BART.msg("Not able to load fonts");
			rebuildingFiles = true;
			return;
		}
		
		float[] values;

		Verse verse;
		int ofst;
		int vs, curPosn;
		// Matrix.getValues needs at least 9 entries. Index 5 is the Y translation, which is minus
		// the scroll offset.
		values = new float[12];
		translate.getValues(values);

		if (setVerse) {
			// User has selected a new verse. Set screen up to see this verse.
			vs = version.getVerseFromRef();
			if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "setVerse vs " + vs + " of " + version.nbrVerses + " " + curBookStr + " " + curChap + ":" + curVerse, Level.INFO);
			// While nothing is playing, the player's current verse follows the jump so playback
			// starts here.
			if (Player.myMediaPlayer != null && !Player.myMediaPlayer.isPlaying()) {
				Player.playingVerse = vs;
			}
			// A reference the version lacks gives a negative index. A message is shown and the
			// view goes to verse 0.
			if (vs < 0) {
				BART.msg(Strings.getString("missing_ref", curBookStr, "" + curChap, "" + curVerse));
				vs = 0;
			}
			verse = version.getVerseFromCache(vs);
			// The reference is recorded per version name, with chapter and verse as plain numbers.
			BART.currRefArray.put(version.version, version.book[verse.bk-1] + " " + (int) verse.ch + ":" + (int) verse.vs);
			if (BART.bDebugInfo) {
				String verseRefStr = version.book[verse.bk-1] + " " + getCVNumber(verse.ch, 0) + ":" + getCVNumber(verse.vs, verse.range);
				String titleRefStr = curBookStr + " " + curChap + ":" + curVerse;
				if (!verseRefStr.equals(titleRefStr)) {
					BART.debug(BART.class.getName() + " doDraw", "setVerse vs " + vs + " " + verseRefStr + " does not match " + titleRefStr, Level.WARNING);
				}
			}
			// A positive range means this entry forwards to the entry range places later, and that
			// later entry is the one laid out and measured.
			if (verse.range > 0) {
				vs += verse.range;
				verse = version.getVerseFromCache(vs);
			}
			// Layout must run before getPosnOfVerse. In paragraph mode it can also lay out earlier
			// verses and change the heights that the position is summed from.
			if (!verse.calculatedWordPositions) {
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "setVerse needs to calculate positions for vs " + vs + " " + version.book[verse.bk-1] + " " + (int) verse.ch + ":" + (int) verse.vs, Level.INFO);
				getVerseWordPosns(vs, 0); // Word positions for this verse have not been calculated yet
			}
			ofst = getPosnOfVerse(vs);
			if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "setVerse " + curBookStr + " " + curChap + ":" + curVerse + " vs=" + vs + " curPosn=" + ofst + " vsPosn=" + vsPosn, Level.INFO);
			// Setting the Y translation to minus the verse's offset puts its top at the top of the
			// view.
			values[5] = -ofst;
			// The translation may not go below -totalHeight + view height - 10 -
			// 2*marginTopBottom. Example: totalHeight 100000, view height 1500 and margin 8 give a
			// floor of -98526, so a target of -99000 is raised to -98526 and the end of the text
			// stays on screen.
			if (values[5] < -totalHeight+getHeight()-10-(2*marginTopBottom)) {
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Move past end, resetting", Level.INFO);
				values[5] = -totalHeight+getHeight()-10-(2*marginTopBottom);
			}
			translate.setValues(values);
			setVerse = false;
		} else {
			// Not moving to a different verse; find the verse at the current scroll position
			ofst = (int)-values[5];
			// Without a jump, the verse under the current scroll offset becomes the top verse.
			vs = getVsAtPosn(ofst);
			verse = version.getVerseFromCache(vs);
			BART.currRefArray.put(version.version, version.book[verse.bk-1] + " " + (int) verse.ch + ":" + (int) verse.vs);
			if (!verse.calculatedWordPositions) {
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Need to calculate positions for vs " + vs + " " + version.book[verse.bk-1] + " " + (int) verse.ch + ":" + (int) verse.vs + " at curPosn=" + ofst, Level.INFO);
				// In paragraph mode getVerseWordPosns may lay out earlier verses too, which moves
				// where this verse starts. The offset into the verse is therefore measured before
				// layout and reapplied after it, so the view does not jump.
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
		// Books and versions without references show the version name and chapter instead. Only
		// the driving window moves the outline to the current section.
		if (version.bBook || version.bNoRefs) {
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
				// For right-to-left versions whose book name is in refBook, numbers come before
				// the book name, verse before chapter. In both branches, chapter 0 and verse 0 are
				// shown as introductions.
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

		// Only the driving window updates the title, and only when the text changed. The update is
		// posted to the UI thread because doDraw can run on another thread.
		if (bMainWindow == BART.bLastTouchedMain && !ref.contentEquals(TitleBar.titleRef.getText())) {
			// An effectively final copy for the lambda; it also shadows the statically imported
			// titleRef.
			String titleRef = ref;
			BART.BARTActivity.runOnUiThread(() -> TitleBar.setTitleRef(titleRef, version));
		}

		// The current reference follows the top verse, so later zooms and window sync start from
		// it.
		curBookStr = version.book[verse.bk-1];
		curChap = verse.ch;
		curVerse = verse.vs;
		
		// Move the first verse down by percentExtraHeight of its height
		float topOfVerse = getPosnOfVerse(vs) + (int) values[5];
		// Example: the verse starts 3000 px into the text and the Y translation is -3040, so
		// topOfVerse is -40. With verseHeight 200 and percentExtraHeight 0.25, curPosn becomes 10
		// and the translation -2990, showing the verse 50 px lower.
		curPosn = (int)(topOfVerse + verseHeight[vs] * percentExtraHeight);

		values[5] += percentExtraHeight * verseHeight[vs];
		translate.setValues(values);

		// Sync applies in split layout with sync on. It is driven from the view showing the
		// playing version while audio plays, and from the driving window otherwise.
		if (BART.bSplitLayout && BART.bSyncWindows
			&& ((Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying() && this.version.equals(Player.version))
				|| ((Player.myMediaPlayer == null || !Player.myMediaPlayer.isPlaying()) && bMainWindow == BART.bLastTouchedMain))) {
			// We are running split screens with synchronize on; move the other window to the same reference
			MainView mainView = (bMainWindow) ? BART.mainViewLower : BART.mainView;
			// Only a view showing a different version is moved. If tryGoToRef cannot reach the
			// reference there, the other view is left alone.
			if (!version.version.equals(mainView.version.version)) {
				if (mainView.tryGoToRef(curBookStr, curChap, curVerse)) {
					// The other view gets this view's top offset as a fraction of the top verse's
					// height, guarded against a zero height.
					mainView.percentExtraHeight = verseHeight[vs] == 0 ? 0 : (float)curPosn / verseHeight[vs];
					mainView.reDraw();
				}
			}
		}
		
		// Saved for the next split toggle or pinch. It is 0 when the verse has no height, which
		// avoids a division by zero.
		lastPercentExtraHeight = verseHeight[vs] == 0 ? 0 : (float)curPosn / verseHeight[vs];
		percentExtraHeight = 0;
		// Move back to the first verse that is partly visible at the top of the window
		while (vs > 0 && totalLineHeight + curPosn + extraOfst + marginTopBottom >= 0) {
			if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Displaying partial verse " + (vs-1), Level.INFO);
			// The loop keeps stepping back while the top of the current verse, plus one line,
			// extraOfst and the margin, is still at or below the screen top, since an earlier
			// verse may still show its last line there.
			int prevVs = vs - 1;
			Verse prevVerse = version.getVerseFromCache(prevVs);
			int posn = (int)-values[5];
			// Earlier verses may not be laid out yet. Laying them out can change heights, so the
			// scroll offset is re-based on the current verse, as above.
			if (!prevVerse.calculatedWordPositions) {
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Need to calculate positions for vs " + prevVs + " " + version.book[prevVerse.bk-1] + " " + (int) prevVerse.ch + ":" + (int) prevVerse.vs + " at curPosn=" + posn, Level.INFO);
				int vsOfst = posn - getPosnOfVerse(vs); // Keep the same part of the screen onscreen during recalc
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "vsOfst=" + vsOfst, Level.INFO);
				getVerseWordPosns(prevVs, 0);
				ofst = getPosnOfVerse(vs) + vsOfst;
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "new vsOfst=" + vsOfst, Level.INFO);
				values[5] = -ofst;
				translate.setValues(values);
			}
			vs--;
			// curPosn now points at the top of the earlier verse, using its freshly calculated
			// height.
			curPosn -= verseHeight[vs];
		}

		// Screen offset for the first drawn verse: its top plus extraOfst and the top margin. Word
		// y values inside the verse are added to it.
		int y = curPosn + (extraOfst + marginTopBottom);

		// Now display the whole verses
		if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Displaying full verses starting at " + vs, Level.INFO);

		// Display until we run off the bottom of the screen
		while (vs < version.nbrVerses && y < height + wordLineHeight) {
			// A newer reDraw request wins. Returning leaves the bitmap half painted, and the loop
			// in reDraw runs doDraw again.
			if (bCancelDrawing) {
				// return immediately, so a new doDraw can run
				if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Cancelling at verse " + vs + " " + (System.currentTimeMillis() - msStart), Level.INFO);
				return;
			}

			verse = version.getVerseFromCache(vs);	// Get the verse we are displaying here

			// Paint the player highlight under the text
			if ("verse".equals(BART.playerHighlightMode)
					&& highlightedWord >= verse.firstWd && highlightedWord < verse.lastWd) {
				// In "verse" mode the player highlight is a background painted under every word of
				// the verse holding highlightedWord, before the text is drawn over it.
				int color = Theme.colorPlayerHighlight;
				Paint highlightPaint = new Paint();
				highlightPaint.setColor(color);
				Word hdrWord = version.getWordFromCache(verse.firstWd, vs);
				int firstX = verse.startX;
				// Word y is a baseline, and the top of its line sits three quarters of
				// wordLineHeight above it: 30 px above for a 40 px line.
				int firstY = hdrWord.y + y - wordLineHeight * 3 / 4;
				// Unless headings are skipped, a band from the verse top down to the first line
				// also covers any headings on the first word.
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
				// The last word's right edge, or its left edge in right-to-left text, ends the
				// highlight.
				int lastX = hdrWord.x + (version.bRTL?-hdrWord.fullWidth:(int)hdrWord.fullWidth);
				int lastY = hdrWord.y + y - wordLineHeight * 3 / 4;
				Rect fillRect;
				// On one line a single box from first to last word is enough. Otherwise three
				// boxes cover the tail of the first line, the full lines between and the head of
				// the last line.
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

			if (verse.firstWd != verse.lastWd) { // Skip verses without words
				// Lays the verse out if needed and returns its height, which moves y to the next
				// verse below.
				int verseLineHeight = getVerseWordPosns(vs, 0);
				int wdPosn = verse.startX;
				Word hdrWord = version.getWordFromCache(verse.firstWd, vs);
				// A verse that starts a formatted paragraph begins at that format's first-line
				// indent instead of the stored startX.
				if (hdrWord.format > 0) {
					if (version.bRTL) {
						wdPosn = width - RTLMargin - TextStyle.getIndent(version, hdrWord.format, true, mScaleFactor);
					} else {
						wdPosn = margin + TextStyle.getIndent(version, hdrWord.format, true, mScaleFactor);
					}
				}
				
				// The book title is drawn centred above the first verse of a book,
				// gapBeforeBookTitle below its top. It appears only for non-book versions with
				// English book names and the full menu.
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
						// Leaves the verse loop if the title was already below the bottom edge.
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
				// If a tag list is active, verses on it get a coloured number. For the "Search"
				// list in the searched version, matched words are highlighted as well.
				if (BART.currentList != null && BART.tagList.containsKey(BART.currentList)) {
					@SuppressWarnings("unchecked")
					ArrayList<String> currentList = BART.tagList.get(BART.currentList);
					// The lookup key is the plain "Book ch:vs" form, and ref is overwritten with
					// it.
					if (currentList.contains(ref = version.book[verse.bk-1] + " " + (int) verse.ch + ":" + (int) verse.vs)) {
						hiliteSearch = "Search".equals(BART.currentList) && BART.lastSearchVersion.equals(version.version);
						displayListMarker = true;
					} else {
						hiliteSearch = false;
						displayListMarker = false;
					}
					// A search phrase may start in the previous verse and run into this one.
					// wordsToHilite counts how many of its words are still to be marked here.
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
								// Match keys pack the verse in the upper bits and the word offset
								// in the low 8 bits; verse 10, word 3 gives (10 << 8) | 3 = 2563.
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
								// Words of the phrase after the last match in the previous verse
								// are counted off, skipping formatting markers; what remains is
								// highlighted at the start of this verse. Example: a 4-word phrase
								// matched at the second-to-last word of a 10-word verse leaves 2
								// words to mark here.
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

				// Words are drawn in index order, each at the x and y that layout stored on it.
				for (int wd = verse.firstWd; wd < verse.lastWd; wd++) {
					if (bCancelDrawing) {
						// return immediately, so a new doDraw can run
						if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Cancelling at verse " + vs + " word " + wd + " " + (System.currentTimeMillis() - msStart), Level.INFO);
						return;
					}

					curWord = version.getWordFromCache(wd, vs);

					// Markers beginning with a backslash are never drawn as text; some of them
					// draw table rules.
					if (curWord.word != null && curWord.word.startsWith("\\")) {
						// Formatting marker
						if (curWord.word.startsWith("\\h")) {
							inHeader = !curWord.word.startsWith("\\h*");
						} else if (curWord.word.startsWith("\\tr") || curWord.word.startsWith("\\etbl")) {
							// Draw a horizontal line for the table row
							Paint paint = new Paint();
							// Row and table-end markers draw a horizontal rule across the table
							// width stored in fullWidth. A row marker also draws a vertical rule
							// whose length is the row height that layout stored in wordWidth.
							paint.setColor(curWord.textColor);
							paint.setStrokeWidth(5f);
							canvas.drawLine(
								curWord.x, curWord.y + y, 
								curWord.x + (version.bRTL ? -curWord.fullWidth : (int)curWord.fullWidth), curWord.y + y, paint);
							if (curWord.word.startsWith("\\tr")) {
								canvas.drawLine(
									curWord.x + (version.bRTL ? -curWord.fullWidth : (int)curWord.fullWidth), curWord.y + y, 
									curWord.x + (version.bRTL ? -curWord.fullWidth : (int)curWord.fullWidth), curWord.y + y + curWord.wordWidth, paint);
							}
						} else if (curWord.word.startsWith("\\th") || curWord.word.matches("\\\\tc\\d")) {
							// Draw a vertical line for the table cell
							Paint paint = new Paint();
							paint.setColor(curWord.textColor);
							paint.setStrokeWidth(5f);
							// Cell markers draw the cell's left rule, again using wordWidth as the
							// row height.
							canvas.drawLine(curWord.x, curWord.y + y, curWord.x, curWord.y + y + curWord.wordWidth, paint);
						}
					} else if (!bVsNbrDisplayed && !inHeader) {
						// First word of the verse: display chapter and verse numbers
						String chNumStr;
						// Chapter and verse numbers go before the first real word outside a
						// heading. Each one advances wdPosn by its width plus its gap, leftwards
						// in right-to-left text.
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
							// Paint 7 marks verses on the current list, and paint 8 marks verses
							// with an audio position while positions are being set; all others use
							// paint 6.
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
						// Numbers are drawn only once per verse.
						bVsNbrDisplayed = true;
					}
					
					if (curWord.hdrWords != null && curWord.hdrWords.length != 0) {
						// This word has headings to display
						if (BART.bDebugInfo) BART.debug(BART.class.getName() + " doDraw", "Displaying header", Level.INFO);
						// Title types 16, 17 and 39 are never drawn, and introduction headings
						// appear only when introductions are shown.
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
							// The first word of a match resets the count to the phrase length, so
							// that word and the ones after it are highlighted until the count runs
							// out.
							if (BART.wordHiliteMap.containsKey(
									(vs << 8) | (wd - verse.firstWd))) {
								wordsToHilite = BART.searchNbrWordsInPhrase;			// First word in phrase, so set up to hilite the entire phrase
							}
							hiliteWord = wordsToHilite > 0;
							wordsToHilite--;
						} else {
							hiliteWord = false;
						}

						if (BART.bDebugWords) BART.debug(BART.class.getName() + " doDraw", "Displaying word " + curWord.word + " x=" + (int) curWord.x + " y=" + curWord.y, Level.INFO);
						// displayWord returns true once a word's baseline is below the bottom
						// edge. The rest of the verse is then skipped, and the outer loop stops.
						if (displayWord(canvas, vs, wd, y, height, hiliteWord, wd == selectedWord, verse.lastWd)) {
							break; // Too far down on the screen
						}
					}
				}

				// y moves down by the laid-out height, so the next verse starts under this one.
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


    public boolean displayWord(Canvas canvas, int vs, int wd, int y, int mainViewHeight, boolean bSrchHilited, boolean bHilited, int lastWordInVerse){
        // Draws one laid-out word with its highlights, style, footnote and note markers and
        // interlinear rows, offset by y, the verse's screen offset. Returns true only when the
        // word lies below the bottom edge; words above the top and words missing glyph data both
        // return false.
        Word myWord = version.getWordFromCache(wd, vs);
        if(y + myWord.y > mainViewHeight + wordLineHeight) return true;
        // Skipped when the whole line, including interlinear rows, is above the top edge.
        if(y + (myWord.y + totalLineHeight) < 0) return false;

        // Display word
        int markerLeftOffset = 0;
        if (myWord.nbrFootnotes > 0) {
                if (BART.bFootnoteMarkerBefore) {
                        // Markers drawn before the word shift it right (left in right-to-left
                        // text) by one marker plus a space per footnote.
                        markerLeftOffset = (fnMarkerWidth + interWordSpace) * myWord.nbrFootnotes;
                }
        }

        // Direction marks only steer layout; nothing is painted for them.
        if (myWord.directionMark != 0 && myWord.directionMark != Word.DUMMY_WORD){// Direction marks are not drawn
        }
        else{

        if (BART.bDrawBoxesAroundWords) {
        Paint drawPaint = new Paint();
        Rect lineRect;
        int curLineTop = y + myWord.y - wordLineHeight * 3 / 4;
        	if (version.bRTL) { //RTL
		        lineRect = new Rect(myWord.x - markerLeftOffset - myWord.fullWidth, curLineTop, myWord.x - markerLeftOffset, curLineTop + totalLineHeight);
        	} else
        	{
        		lineRect = new Rect(myWord.x + markerLeftOffset, curLineTop, myWord.x + markerLeftOffset + myWord.fullWidth, curLineTop + totalLineHeight);		
        	}

        drawPaint.setColor(Color.BLACK);
        	canvas.drawRect(lineRect, drawPaint);
        	Rect lineRect2 = new Rect(lineRect.left + 1, lineRect.top + 1, lineRect.right - 1, lineRect.bottom - 1);
        drawPaint.setColor(Color.WHITE);
        	canvas.drawRect(lineRect2, drawPaint);
        }
            // 0 means no user highlight; other values come from the word's stored highlight byte.
            int hiliteColor=getHighlight(wd, vs);

        if (hiliteColor != 0) {
            Paint drawPaint = new Paint();
            Rect lineRect;
            int curLineTop = y + myWord.y - wordLineHeight * 3 / 4;
            short hiliteWidth;
            // fullWidth includes gloss rows when they are wider; words without it fall back to
            // wordWidth.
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

            if (wd + 1 < lastWordInVerse) {
                Word nxtWord = version.getWordFromCache(wd + 1, vs);
                // When the next word on the same line has the same highlight or background colour,
                // the box is widened by one word space toward it so the two boxes join. Example: a
                // word at x 100, 60 wide, with a 6 px space gives a box from 100 to 166 instead of
                // 160.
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
            // A background colour set by a \tbc marker is painted the same way, after the user
            // highlight.
            if (myWord.textBGColor != 0) {
                int virtualStartX;
                int virtualStopX;
                int slop = 0;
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

                if (wd + 1 < lastWordInVerse) {
                    Word nxtWord = version.getWordFromCache(wd + 1, vs);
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
        // Paints come from textStyle and are shared by all words. Bold, skew, underline and colour
        // are set for each word, and the colour is restored afterwards.
        Paint curPaint = textStyle.getPaint(myWord.paintInx);
            if (bHilited) BART.debug("", "", Level.INFO);
        curPaint.setFakeBoldText(myWord.bold);
            // Italic is faked with a skew of -0.25, mirrored to +0.25 for right-to-left text.
            float SKEW = myWord.italics ? (version.bRTL ? 0.25f : -0.25f) : 0.0f;
        curPaint.setTextSkewX(SKEW);
            curPaint.setUnderlineText(myWord.underline);

            // Font feature settings need API 21, so older devices skip them.
            if (myWord.smallcaps && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                curPaint.setFontFeatureSettings("smcp");
            }

            int saveColor = curPaint.getColor();
            // Colour priority: the selected word first, then a search match, then black for white
            // text on a user highlight, and finally the word's own colour.
            curPaint.setColor(bHilited ? Theme.colorTextSelected :
                    bSrchHilited ? Theme.colorSearchTarget :
                            ((hiliteColor != 0 && (myWord.textColor == Color.WHITE)) ? Color.BLACK : myWord.textColor));
            if (myWord.directionMark == 0 && !myWord.word.startsWith("\\")) {
            	// Render the word via glyphs
            	if (version.bDisplayGlyphs) {
            		// Glyph offsets are scaled by textSize/72, and the start x by the ratio to the
            		// base verse size. Example: at text size 36, an offset of 100 becomes 50 px.
            		float glyphScale = curPaint.getTextSize() / 72.0f;
            		float baseVerseFontSize = textStyle.getPaint(0).getTextSize();
            		float baseSizeRatio = curPaint.getTextSize() / baseVerseFontSize; 
            		float glyphAdjPt;

            		int startCtrX = version.bRTL ? myWord.x - (int) (myWord.wordWidth * baseSizeRatio) - markerLeftOffset : myWord.x + markerLeftOffset;
        			// Versions drawn by glyphs must carry glyph data for each word. Without it, an
        			// alert asks the user to download the version again.
        			if (myWord.wordGlyph == null) {
        				BART.alert(BART.appName, "Encountered problem with version " + version + " displaying word " + wd + ". Please download a new copy.");
        				return false;
        			}
            		
	            	for (int i = 0; i < myWord.wordGlyph.length; i++) {
	            		glyphCh[0] = (char)(myWord.wordGlyph[i] | 0xf000);
	            		    glyphAdjPt = myWord.wordGlyphX[i];
	            			canvas.drawText(glyphCh, 0, 1, startCtrX + glyphAdjPt*glyphScale, y + myWord.y + myWord.wordGlyphY[i]*glyphScale, curPaint);
	            	}
            	} else {
                    float oldFontSize = curPaint.getTextSize();
                    // Small caps are drawn at 80 % size with lower-case letters upper-cased, and
                    // the size is restored afterwards.
                    if (myWord.smallcaps) {
                        curPaint.setTextSize(oldFontSize * 0.8f);
                    }
	            	canvas.drawText(myWord.smallcaps ? getSmallCapsString(myWord.word).toString() : myWord.word, version.bRTL ? myWord.x - myWord.wordWidth - markerLeftOffset : myWord.x + markerLeftOffset, y + myWord.y , curPaint);
                        if (myWord.smallcaps) {
                            curPaint.setTextSize(oldFontSize);
                        }
            	}
            }
            // Restored because the paint is shared with later words.
            curPaint.setColor(saveColor);

            if (myWord.nbrFootnotes > 0) {
                // Footnote markers go either before the word, in the space reserved by
                // markerLeftOffset, or after it. There is one marker per footnote, raised by
                // footnoteRaiseAmt times the zoom.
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

            // The note marker goes after the last word of a verse that has a note, beyond any
            // footnote markers. Book versions and the reduced menu show none.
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
                // Interlinear rows stack below the word, starting three quarters of a line under
                // its baseline: transliteration, gloss, Strong's number, parse and root. Each row
                // moves down by its own line height.
                int myY = myWord.y + wordLineHeight * 3 / 4;
                // One specific font file gets its rows raised by a third of paint 2's text size.
                myY -= (int) ("NooriAndroid.ttf".equals(version.fontFileName) ? textStyle.getPaint(2).getTextSize()/3 : 0);
                if(version.bFullParsing && interDisplay.bDisplayTranslit){
                    canvas.drawText(myWord.translit, (version.bRTL ? myWord.x - myWord.translitWidth : (int)myWord.x), y + myY, textStyle.getPaint(9));
                    myY += translitLineHeight;
                }
                if (interDisplay.bDisplayGloss) {
                    int glossXPos = (version.bRTL ? myWord.x - myWord.glossWidth : (int)myWord.x);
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

    /**
     * Maps the word's highlight byte (0 to 6) to a colour, using the black-theme table when that
     * theme is active.
     */
    public int getHighlight(int wordInx, int vs){
        Word word = version.getWordFromCache(wordInx, vs);
       return Theme.colorTheme.equals("Black") ? hilightColorsBlack[word.highlight] : hilightColors[word.highlight];
    }

    public void setHighlight(int wdInx, int vs, int color){
        // Stores a highlight colour index in the version's highlighter file, one byte per word
        // index, and mirrors it into the cached words. The range runs from wdInx to selectedWord
        // when a word is selected. The file is opened lazily; an already open file is probed by
        // reading and rewriting its first byte, and if that fails the file is reopened and the old
        // content copied into the new handle.
        try {
            if (version.highlightFile == null) {
                RandomAccessFile raf = BART.openRandom(BART.root, version.version + "Highlighter", "rw");
                if (raf == null) {
                    BART.debug("Error: Can't open highlighter file for " + version.version);
                    BART.msg("Error: Can't open highlighter file for " + version.version);
                    return;
                }
                version.highlightFile = raf;
            } else { // Check that the open file is still writable
                // An empty file also throws here, at readByte, and so takes the reopen path.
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
                    // Copies in 1000-byte chunks until read reports no more data.
                    byte[] byteBuff = new byte[1000];
                    try {
                        version.highlightFile.seek(0);
                        raf.seek(0);
                        int count = version.highlightFile.read(byteBuff);
                        while (count > 0) {
                            raf.write(byteBuff, 0, count);
                            count = version.highlightFile.read(byteBuff);
                        }
                        version.highlightFile.close();
                    } catch (IOException copyError) {
                        // If copying fails, the new handle is closed and the error goes to the
                        // outer catch; version.highlightFile is not replaced.
                        raf.close();
                        throw copyError;
                    }
                    version.highlightFile = raf;
                }
            }

            // startVerse takes the lower of the two word indexes and startWord the higher.
            // Example: selectedWord 120 and wdInx 117 write color to file offsets 117 to 120, four
            // bytes.
            int startVerse = selectedWord >= 0 ? Math.min(wdInx, selectedWord) : wdInx;
            int startWord = selectedWord >= 0 ? Math.max(wdInx, selectedWord) : wdInx;
            int wordCount = startWord - startVerse + 1;
            version.highlightFile.seek(startVerse);
            for (int i = 0; i < wordCount; i++) {
                version.highlightFile.writeByte(color);
                // Every word in the range is looked up with the same verse number vs.
                version.getWordFromCache(startVerse+i, vs).highlight = (byte) color;
            }
            BART.msg("Highlighter " + (color == 0 ? "removed" : "set to " + hilightColorNames[color]));
            if (BART.bSplitLayout){
                // If other window shows the same version, then refresh
                MainView otherMainViewWindow = (bMainWindow ? BART.mainViewLower : BART.mainView);
                if (otherMainViewWindow.version.version.equals(version.version)) {
                    // The other view caches its own Word objects, so they are flushed to pick up
                    // the new bytes when it redraws.
                    Word.flushWordCache(otherMainViewWindow.version);
                    otherMainViewWindow.reDraw();
                }
            }
        } catch (IOException e) { BART.msg("Failed to save highlight: " + e);
            BART.debug("setHighlight", "IOException: " + e, Level.WARNING); }

        // This view is redrawn whether or not the write succeeded.
        reDraw();
    }

    public void displayHeaderWord(Canvas c, int vOfst, HeadingWord word) {
        // Draws one positioned heading word with the title paint at index 13 plus its title type,
        // either glyph by glyph or as text. Its gloss is drawn below when interlinear glosses are
        // shown.
        int titleFontSize = (int) textStyle.getTitleFontSize(word.titleType);
        Paint paint = textStyle.getPaint(13 + word.titleType);
        if (version.bDisplayGlyphs) {
            if (word.wordGlyph != null) {
                // Glyph offsets scale with the title font size times the zoom, divided by 72, as
                // in displayWord.
                float glyphScale = (float)(titleFontSize * mScaleFactor) / 72;
                int startCtrX = version.bRTL ? word.x - word.wordWidth :(int)word.x;
                for (int i = 0; i < word.wordGlyph.length; i++) {
                    if (word.wordGlyph[i] != 3) { // Skip glyph 3 in titles
                        glyphCh[0] = (char) (0xf000 | word.wordGlyph[i]);
                        c.drawText(glyphCh, 0, 1, startCtrX + word.wordGlyphX[i] * glyphScale, word.y + vOfst + word.wordGlyphY[i] * glyphScale, paint);
                    }
                }
                // In glyph mode the gloss goes half a title line below. Text mode puts it a full
                // title line below and leaves it out for the HEB and GNT versions.
                if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss && !version.bFullParsing) {
                    c.drawText(word.gloss, (version.bRTL ? word.x - word.glossWidth : (int)word.x), word.y + vOfst + textStyle.getTitleLineHeight(word.titleType)/2f, textStyle.getPaint(2));
                }
            }
        } else {
            if (word.word != null) {
                c.drawText(word.word, version.bRTL ? word.x - word.wordWidth : word.x, word.y + vOfst, paint);
            } else {
                // A heading word with no text is flagged visibly at the left edge.
                c.drawText("null word in heading", 0, vOfst, paint);
            }
            if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss && !("GNT".equals(version.version) || "HEB".equals(version.version))) {
                c.drawText(word.gloss, version.bRTL ? word.x - word.glossWidth : word.x, word.y + vOfst + textStyle.getTitleLineHeight(word.titleType), textStyle.getPaint(2));
            }
        }
    }
	
	
    // animate a shift of the view by (dx, dy) over duration milliseconds
    public void onAnimateMove(float dx, float dy, long duration) {
        // Starts a smooth scroll by dx, dy over duration ms. The start matrix, end time and
        // distance are saved, and onAnimateStep is posted to the UI thread.
        animateStart = new Matrix(translate);
        // set up for final target location
        float[] values = new float[12]; // getValues needs at least 9 entries
		translate.getValues(values);
        endValue = values[Matrix.MTRANS_Y] += dy;
        if (animateInterpolator == null) {
			// accelerate into movement, and decelerate at end.
            animateInterpolator = new AccelerateDecelerateInterpolator();
        }
        startTime = System.currentTimeMillis();
        endTime = startTime + duration;
        totalAnimDx = dx;
        totalAnimDy = dy;
        // Any pending shift into the top verse is dropped, so the animation starts from the exact
        // scroll position.
        percentExtraHeight = 0.0f;
        // kick it off.
        post(this::onAnimateStep);
    }
    // move a content step if not done, but if done, just do final position.
    // Each step starts again from the pre-animation transform and moves the
    // interpolated share of the total distance.
    private void onAnimateStep() {
        long curTime = System.currentTimeMillis();
        // Example: 150 ms into a 300 ms animation, percentTime is 0.5. The accelerate-decelerate
        // curve gives 0.5 at the midpoint, so half of dy is applied.
        float percentTime = (float) (curTime - startTime) / (endTime - startTime);
        float percentDistance = animateInterpolator.getInterpolation(percentTime);
        float curDx = totalAnimDx * percentDistance;
        float curDy = totalAnimDy * percentDistance;
if (BART.bDebugInfo)
		BART.debug(BART.class.getName() + " onAnimateStep", "version=" +
				version.version + " percentTime=" + percentTime +
				" percentDistance=" + percentDistance, Level.INFO);
        // Each step resets to the starting matrix and moves by the interpolated share, so onMove
        // sees one total shift rather than many small ones; onMove also redraws.
        if (percentTime < 1.0f) {
            // Post back for another step.
            // Set transform content back to previous (pre-animation) state.
            // Then post onMove the additional amount.
            translate.set(animateStart);
            onMove(curDx, curDy);
            post(this::onAnimateStep);
        } else {
            // Animation is done, so set the scroll position back to final and do final render
            curDy = totalAnimDy;
            // reset transforms back to beginning state
            translate.set(animateStart);
            // The last step applies the full dy, landing exactly on the target.
            onMove(curDx, curDy);
        }
    }

	
	// shift the view and keep the scroll position within the text
	public void onMove(float dx, float dy) {
		// Shifts the view by dx, dy, then keeps it within the text and calls reDraw at the end.
		translate.postTranslate (dx, dy);
		// If verse heights haven't been built, just flag a rebuild
		if (bookHeight == null || verseHeight == null) {
			rebuildingFiles = true;
			return;
		}
		float[] values = new float[12];
		translate.getValues(values);
		// Moving toward the start (dy > 0) reveals earlier verses that may not be laid out, and
		// their real heights can differ from the estimates. The view is therefore pinned to the
		// same offset into the top verse rather than to a raw pixel position.
		if (dy > 0) {
			// Shifts over 2000 px return at once, before clamping and without a redraw.
			if (dy > 2000) {
				if (BART.bDebugInfo)
					BART.debug(BART.class.getName() + " onMove", "***** Error: onMove dy > 2000",
							Level.SEVERE);
				return;
			}
			// keep the same offset into the verse at the top of the screen
			int vsTopOfScreen = -1;
			int top = -(int)values[Matrix.MTRANS_Y]; // screenTop
			int loopVs = getVsAtPosn(top);
			int heightLevel = 0;
	        vsTopOfScreen = loopVs;
	        // vstop is how far the screen top lies into its verse.
	        int vstop = top - getPosnOfVerse(loopVs);
			// dy minus the translation is the old screen top, so layout starts at the verse that
			// was at the top before the move.
			int vsBottomOfScreen = getVsAtPosn((int)(dy - values[Matrix.MTRANS_Y]));
			// Lays out verses from there backward until the revealed distance dy is covered,
			// subtracting each verse's height.
			for (loopVs = vsBottomOfScreen; loopVs >= 0 && dy > 0;
				 dy -= (float)getVerseWordPosns(loopVs, heightLevel), loopVs--);
			// The translation is rebuilt from the possibly changed verse start, keeping the same
			// offset. Example: the top verse started at 5000 with vstop 30; after layout it starts
			// at 5060, so the translation becomes -5090.
			values[Matrix.MTRANS_Y] = -getPosnOfVerse(vsTopOfScreen) - vstop;
			
			// set top to be top of top verse now
			if (values[Matrix.MTRANS_Y] > 0) {
				if (BART.bDebugInfo)
					BART.debug(BART.class.getName() + " onMove", "Move past beginning, resetting", Level.INFO);
				// Above the start of the text, the translation is clamped to 0.
				values[Matrix.MTRANS_Y] = 0;
			}
        }
		else if (values[Matrix.MTRANS_Y] < -totalHeight + getHeight() -
				10 - marginTopBottom * 2) {
			if (BART.bDebugInfo)
				BART.debug(BART.class.getName() + " onMove", "Move past end, resetting", Level.INFO);
			// Moving toward the end is clamped with the same floor as in doDraw.
			values[Matrix.MTRANS_Y] = -totalHeight + getHeight() - 10 - marginTopBottom * 2;
		}
		translate.setValues(values);
if (BART.bDebugInfo) BART.debug(BART.class.getName() + " onMove", "Calling redraw", Level.INFO);
		reDraw(); // go redraw
	}

	// change versions
	public void changeVersion(boolean previous) {
		// find version in version list
		int i = 0;
		// Finds the current version's index in BART.versionName. If the name is missing, the index
		// ends at the array length.
		for (; i < BART.versionName.length && !BART.versionName[i].equals(version.version); i++);
		// previous true steps to the next index and false to the one before, both wrapping. With
		// three versions, previous true from index 2 gives 0, and false from a missing name gives
		// 2.
		if (previous) {
			i = i >= BART.versionName.length - 1 ? 0 : i + 1;
		} else {
			i = i <= 0 ? BART.versionName.length - 1 : i - 1;
		}
		BART.debug(BART.class.getName() + " changeVersion", "version=" + version.version + " going to version=" +
				BART.versionName[i], Level.INFO);
		// The position is saved before the name changes, so it is stored under the old version.
		BART.saveCurrentPosn();
		// The same Version object is reused: only its name changes, and setVersion reloads it.
		version.version = BART.versionName[i];
		version.setVersion();
		BART.navigationBar.setIcons(version.bBook);
        // Selection indexes belong to the old text, so the selection is cleared.
        selectedWord = -1;

		BART.WriteOptions();
		TitleBar.titleRef.setText("");
		
	}

	public void downloadFont(String fontFileName) {
		if (fontFileName == null)
			return;
		// check in fontDownloadQueue. If not there, add it and start download.
		String font;
		// Strips "Android.ttf" (11 characters), or else any 4-character extension, to get the
		// font's base name. The archive fetched is that base name plus "Android.zip".
		if (fontFileName.endsWith("Android.ttf"))
			font = fontFileName.substring(0, fontFileName.length() - 11);
		else
			font = fontFileName.substring(0, fontFileName.length() - 4);
		// Drawing stops from now on, even when the font is already queued.
		rebuildingFiles = true;
		boolean fontFound = false;
		for (int i = 0; i < BART.fontDownloadQueue.size(); i++)
			if (font.equals(BART.fontDownloadQueue.get(i))) {
				fontFound = true;
				break;
			}
		if (!fontFound) {
			BART.debug(BART.class.getName() + " downloadFont", "Font " + font + " not in download queue. Adding...",
					Level.INFO);
			BART.fontDownloadQueue.add(font);
			// Only one download runs at a time; a queued font waits while downloadingFont is true.
			if (!BART.downloadingFont) {
				BART.debug(BART.class.getName() + " downloadFont", "Downloading font " + font, Level.INFO);
				BART.downloadingFont = true;
				// The URL is the app's base URL followed by the archive name.
				String url = BART.BARTActivity.appUrl + font + "Android.zip";
				DownloadFile unzipFileInSd;
				unzipFileInSd = new DownloadFile();
				unzipFileInSd.versionName = version.version;
				unzipFileInSd.versionRoot = version.versionRoot;
				unzipFileInSd.execute(url, font + "Android.zip", font + " font", "font");
			}
		} else
			BART.debug(BART.class.getName() + " downloadFont", "Font " + font + " is already in download queue",
					Level.INFO);
	}

	// return: true if the interface font was not found and a download was started,
	// false if no font loading was needed or the font was found
	public boolean loadInterfaceFont() {
		// Returns false at once when the font file is already known or no interface font file is
		// named.
		if (version.interfaceFont != null || "".equals(version.interfaceFontFileName))
			return false;

		// load the font into interfaceFont.
		boolean bFoundFont = false;
		// Every storage root is checked, and when several hold the file the last one found is
		// kept.
		for (String secondaryStorage : BART.secStgeAryList) {
			try {
				File fontFile = new File(secondaryStorage, version.interfaceFontFileName);
				if (fontFile.exists()) {
					if (BART.bDebugInfo)
						BART.debug("Found " + version.interfaceFontFileName + " font");
					version.interfaceFont = fontFile;
					bFoundFont = true;
				}
			} catch (Exception e) {
				BART.msg("Exception loading interface font");
				BART.debug(BART.class.getName() + " loadInterfaceFont", "Exception: Loading font " +
						version.interfaceFontFileName + ". Accessing " + secondaryStorage + " : " + e, Level.WARNING);
			}
		}
		if (!bFoundFont) {
			BART.debug(BART.class.getName() + " loadInterfaceFont", "Can't load font " + version.interfaceFontFileName +
					". Trying download.", Level.WARNING);
			// A missing font starts a download and stops drawing.
			downloadFont(version.interfaceFontFileName);
			rebuildingFiles = true;
			return true;
		}
		return false;
	}

	void setVerseHeights() {
if (BART.bDebugInfo) BART.debug(BART.class.getName() + " setVerseHeights", "Resetting verse heights",
		Level.INFO);

		// Starts every verse at one totalLineHeight as an estimate and sums books and the total
		// from it. getVerseWordPosns later replaces each estimate with the real height and adjusts
		// the sums by the difference.
		bookHeight = new int[version.nbrBooks + 1];
		// indexed by verse, value is its full height including gloss and parsing
		verseHeight = new int[version.nbrVerses + 1];
		// wordLineHeight comes from paint 0; one font file gets three quarters of it when glosses
		// are shown.
		wordLineHeight = textStyle.getLineHeight(0);
		if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss && "NooriAndroid.ttf".equals(version
				.fontFileName)) {
			wordLineHeight = wordLineHeight * 3 / 4;
		}
		// Each interlinear row gets its paint's line height only when that row is shown, and 0
		// otherwise.
		glossLineHeight = version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss
				? textStyle.getLineHeight(2) : 0;
		translitLineHeight = version.bFullParsing && interDisplay.bDisplayInterlinear
				&& interDisplay.bDisplayTranslit ? textStyle.getLineHeight(9) : 0;
		strongsLineHeight = version.bFullParsing && interDisplay.bDisplayInterlinear
				&& interDisplay.bDisplayStrongs ? textStyle.getLineHeight(10) : 0;
		parseLineHeight = version.bFullParsing && interDisplay.bDisplayInterlinear
				&& interDisplay.bDisplayParse ? textStyle.getLineHeight(11) :
                0;
		wordRootLineHeight = version.bFullParsing && interDisplay.bDisplayInterlinear
				&& interDisplay.bDisplayWordRoot ? textStyle.getLineHeight(12) : 0;
		totalLineHeight = wordLineHeight + glossLineHeight + translitLineHeight +
				strongsLineHeight + parseLineHeight + wordRootLineHeight;

		int bk = 0;
		totalHeight = 0;

		// every verse gets the same height
		for (int vs = 0; vs < version.nbrVerses; vs++) {
			verseHeight[vs] = totalLineHeight;

			// Get this verse's book
			while (vs >= version.chapToVerse[version.bookToChap[bk + 1]]) {
				// bk moves forward while the verse is at or past the first verse of the next book,
				// chapToVerse[bookToChap[bk + 1]]. Example: if book 1 begins at verse 1200, verses
				// 0 to 1199 are added to bookHeight[0].
				bk++;
				if (bk >= version.bookToChap.length) {
					if (BART.bDebugInfo)
						BART.debug(BART.class.getName() + " setVerseHeights", "Calculating verse heights exceeded " +
								"number of books", Level.INFO);
					BART.alert(BART.appName, Strings.getString("serious_error", "1"));
					// Running past the book table is treated as fatal: an alert is shown and the
					// process exits.
					System.exit(1);
				}
			}

			// At this point, bk is correct book this verse is in
			bookHeight[bk] += totalLineHeight;
			totalHeight += totalLineHeight;
		}
		// Word and verse caches are flushed after the heights are reset.
		version.flushWordCache();
		version.flushVerseCache();
		// Cleared so that doDraw does not rebuild again until the font size changes.
		changedFontSize = false;
    }

    public String getCVNumber(int vsOrChapter, int maxVsToShow) {
        // A negative maxVsToShow marks a range ending at vsOrChapter. Left-to-right text shows
        // start-end and right-to-left text shows end-start. Example: 5 with -2 gives "3-5" or
        // "5-3"; with 0 only the number is shown.
        return "" + (version.bRTL ? nbrToCorrectFormat(vsOrChapter, version) +  (maxVsToShow < 0 ?
                "-" + nbrToCorrectFormat(vsOrChapter + maxVsToShow, version): "") :
                (maxVsToShow < 0 ? nbrToCorrectFormat(vsOrChapter + maxVsToShow, version) + "-" : "") +
                        nbrToCorrectFormat(vsOrChapter, version));
    }

	// Utility functions

	// return a string of a number in the version's digit format
	public static String nbrToCorrectFormat(int nbr, Version versn) {
		// With English book names, numbers stay in ASCII for every version.
		if (BART.bDisplayEnglishBookNames)
			return "" + nbr;

		// Each named numbering style has its own ten-character table indexed by digit value.
		// Digits are taken from the least significant end, each inserted at the front. Example:
		// 305 gives table[3], table[0], table[5]; 0 gives table[0] alone.
		if ("Perso-Arabic".equals(versn.verseNumbering)) {
			int remainder = nbr % 10;
			StringBuilder result = new StringBuilder(
					"\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9".charAt(remainder));
			nbr /= 10;
			while (nbr > 0) {
				remainder = nbr % 10;
				result.insert(0, "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9".charAt(remainder));
				nbr /= 10;
			}
			return result.toString();
		}
		
		if ("Eastern-Arabic".equals(versn.verseNumbering)) {
			int remainder = nbr % 10;
			StringBuilder result = new StringBuilder(
					"\u06f0\u06f1\u06f2\u06f3\u0664\u0665\u0666\u06f7\u06f8\u06f9".charAt(remainder));
			nbr /= 10;
			while (nbr > 0) {
				remainder = nbr % 10;
				result.insert(0, "\u06f0\u06f1\u06f2\u06f3\u0664\u0665\u0666\u06f7\u06f8\u06f9".charAt(remainder));
				nbr /= 10;
			}
			return result.toString();
		}
		
		if ("Pakistani".equals(versn.verseNumbering)) {

			int remainder = nbr % 10;
			StringBuilder result = new StringBuilder(
					"\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u0666\u06f7\u06f8\u06f9".charAt(remainder));
			nbr /= 10;
			while (nbr > 0) {
				remainder = nbr % 10;
				result
						.insert(0,
								"\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u0666\u06f7\u06f8\u06f9"
										.charAt(remainder));
				nbr /= 10;
			}
			return result.toString();
		}

        // Any other numbering style keeps ASCII digits.
        return "" + nbr;
    }
	
	// return true if worked, so can go to this ref
	public boolean tryGoToRef(String bk, int ch, int vs) {
		// Returns true and sets up a jump when the version has the reference. A missing reference
		// fails, except that HEB and GNT switch to each other for a Bible book when the other one
		// is installed. Success only sets setVerse and the reference; the caller must call reDraw.
		if (version.getVerseFromRef(bk, ch, vs) < 0) {
			// not in this bible. Only HEB and GNT can switch to each other.
			if (!version.version.equals("HEB") && !version.version.equals("GNT") || !BARTData.isBibleBookAbbreviation(bk))
				return false;
			// Try the other bible
			if (version.version.equals("HEB")) {
				if (!BART.versionExists("GNT"))
					return false;
				version.closeVersion();
				version.version = "GNT";
			} else {
				if (!BART.versionExists("HEB"))
					return false;
				version.closeVersion();
				version.version = "HEB";
			}
			// setVersion loads the switched version into the same Version object.
			version.setVersion();
		}
		curBookStr = bk;
		curChap = ch;
		curVerse = vs;
		// The jump starts at the top of the verse, with no extra shift.
		setVerse = true;
		percentExtraHeight = 0.0f;
		
		return true;
	}

    int getVerseWordPosns(int vs, int nesting) {
        // Lays out one verse and returns its height in pixels. Every word gets an x and a y
        // (relative to the verse top) plus bold, colour and paint state from the markers before
        // it. Lines wrap at the margins, justify aligns them, and reverseWords reverses
        // opposite-direction runs. The height is written into verseHeight, bookHeight and
        // totalHeight as a difference; nesting counts the recursive calls that lay out earlier
        // verses in paragraph mode.
        int x, y;
        // Without height arrays there is nowhere to record results, so 0 is returned and drawing
        // stops.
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
        // Beyond 50 nested calls, one line's height is returned without any layout.
        if (nesting > 50) {
            if (BART.bDebugInfo) BART.debug(BART.class.getName() + " getVerseWordPosns",
                    "getVerseWordPosns - nesting too deep", Level.SEVERE);
            return totalLineHeight;
        }

        // A verse marked done is laid out again if any of its words still has x 0, which stands
        // for unset. Hidden introduction verses skip this check.
        boolean bDone = theVerse.calculatedWordPositions;
        if (bDone) {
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
            // A verse that is up to date just returns its stored height.
            y = verseHeight[vs]; // Just return the height, no need to recalculate
            return y;
        }

        BART.trace("getVerseWordPosns", "vs=" + vs + " nesting=" + nesting + " canvasWidth=" + width + " calc=" + theVerse.calculatedWordPositions);
        if (BART.bDebugInfo) {
            BART.debug(BART.class.getName() + " getVerseWordPosns",
                    "Calculating verse word positions for vs " + vs + " " + version.book[bk - 1] + " " + (int) theVerse.ch + ":" + (int) theVerse.vs + " nesting " + nesting + " cwp " + theVerse.calculatedWordPositions, Level.INFO);
        }

        if (theVerse.firstWd != theVerse.lastWd) {
            // y starts at the verse top. The first verse of a book leaves room for the gap and,
            // with English book names, for the title line.
            y = 0; // Work out Y position at the start of this verse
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
            // Number widths are reserved on the first word only, and only when the verse number is
            // not 0.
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
            if (version.bRTL) {
                savedX = width - RTLMargin - TextStyle.getIndent(version, theWord.format, true, mScaleFactor);
            } else {
                savedX = margin + TextStyle.getIndent(version, theWord.format, true, mScaleFactor);
            }

            int endNextIndent;
            int endJustification;
            // A first word without its own format continues the previous verse's paragraph. In
            // paragraph mode this verse starts where the previous one ended, taking its endX,
            // next-line indent and alignment, so the previous verse must be laid out first.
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
                        // prevVs starts one before this verse, stepping back past a negative
                        // range. Example: vs 50 with range -2 starts the search at 47.
                        int prevVs = vs + theVerse.range - 1;
                        Verse prevVers = version.getVerseFromCache(prevVs);
                        if (BART.bDebugInfo) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "Searching backwards for formatting vs " + prevVs + " " + version.getRefFromVerse(prevVs), Level.INFO);
                        }
                        // Steps back to a verse whose first word has its own format, or which is
                        // already laid out.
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
                        // Then lays out forward from there up to the verse before this one, each
                        // call one nesting level deeper; positive ranges skip forwarded entries.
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
                        prevVerse = version.getVerseFromCache(prevVsNbr + theVerse.range);
                    }
                    // This verse picks up on the same line where the previous one stopped.
                    savedX = prevVerse.endX;
                    endNextIndent = prevVerse.endNextIndent;
                    endJustification = prevVerse.endJustification;
                } else {
                    // Outside paragraph mode, wrapped lines return to the first-line position and
                    // use alignment 1.
                    endNextIndent = savedX;
                    endJustification = 1;
                }
            } else {
                // A formatted first word takes its first-line indent, later-line indent and
                // alignment from its format.
                if (version.bRTL) {
                    savedX = width - RTLMargin - TextStyle.getIndent(version, theWord.format, true, mScaleFactor);
                    endNextIndent = width - RTLMargin - TextStyle.getIndent(version, theWord.format, false, mScaleFactor);
                } else {
                    savedX = margin + TextStyle.getIndent(version, theWord.format, true, mScaleFactor);
                    endNextIndent = margin + TextStyle.getIndent(version, theWord.format, false, mScaleFactor);
                }
                endJustification = TextStyle.getJustification(version, theWord.format);
            }

            // A \in marker with j can switch justification on for this verse only.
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
            // A verse that starts inside a table continues in the cell opened before it. The
            // backward search stops at the table start or at a row marker, and succeeds at a
            // header or column marker.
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
                    // Text goes one margin inside the cell. rightIndent keeps wrapping inside the
                    // cell's right edge, and y restarts at 0.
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
            // -1 means no opposite-direction run is open.
            int wdForRtChange = -1;
            // Word widths are multiplied by this. Inside headings it is the title-to-base size
            // ratio; elsewhere it is 1.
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
                // A word with its own format after the first word starts a new paragraph inside
                // the verse. The current line is aligned if its alignment asks for it, indents and
                // alignment switch to the new format, and y moves down a line.
                if ((interDisplay.bDisplayIntroductions || version.bBook || theVerse.ch != 0 && theVerse.vs != 0)
                        && (wd != theVerse.firstWd && (theWord.format > 0))) {
                    // Alignments 10, 11 and 19 to 21 always reposition a finished line. Alignment
                    // 1 (full justification) does so only at wraps with bDisplayJustify on, never
                    // for a paragraph's last line as here.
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

                // Direction marks open or close a run that goes against the version's direction.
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
                        // Closing the run repositions its words from right to left, starting where
                        // the run opened.
                        reverseWords(wdForRtChange, xAtChangeInDirection, wd, vs);
                        wdForRtChange = -1;
                    }
                }

                if (theWord.hdrWords != null && theWord.hdrWords.length != 0) {
                    // word is really a heading or end of paragraph indicator
                    y = handleHeading(theWord, y);
                }
                // For hidden introductions only the heading layout runs; the verse's own words are
                // not placed.
                if (!interDisplay.bDisplayIntroductions && !version.bBook && (theVerse.ch == 0 || theVerse.vs == 0)) {
                    break;
                }
                // Heading text is wider by fontScaler, and that is taken into account here.
                short wordWidth = (short) (int) (theWord.wordWidth * fontScaler);

                boolean bFormat;
                if (theWord.word != null && theWord.word.startsWith("\\")) {
                    // This is a formatting spec
                    if (theWord.x == 0) {
                        // x 0 marks an unlaid word in the done check above, so markers get at
                        // least the margin.
                        theWord.x = (short) margin; // Force margin if word x value is not set
                    }
                    // Positions are stored in shorts, and an alert is shown when y passes
                    // Short.MAX_VALUE.
                    if (y > Short.MAX_VALUE) {
                        BART.alert("getVerseWordPosns", "Overflowed y position for short");
                    }
                    theWord.y = y; // Where the word starts
                    // A tab takes the width of the format-0 first-line indent and is placed like a
                    // word.
                    if ("\\t".equals(theWord.word)) {
                        // Tab is laid out like a word of indent width
                        wordWidth = (short) TextStyle.getIndent(version, 0, true, mScaleFactor);
                        bFormat = false;
                    } else if (theWord.word.startsWith("\\in")) {
                        // Example: \in(10,5%,0,c) at width 1080, margins 10 and zoom 2. The first
                        // line starts at x = 10 + 20 = 30. 5% gives (1060*5/100)/2 = 26.5,
                        // truncated to 26, so later lines start at 10 + 52 = 62. The right indent
                        // is 0, and "c" sets alignment 20.
                        Matcher m = patternIndent.matcher(theWord.word);
                        if (m.find()) {
                            int lindent;
                            if (m.group(1) != null && !m.group(1).isEmpty()) {
                                if (m.group(1).endsWith("%")) {
                                    int percent = Integer.parseInt(m.group(1).replaceAll("%$", ""));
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
                                // A missing second value makes later lines match the first.
                                rIndent = lindent;
                            }

                            if (m.group(3) != null && !m.group(3).isEmpty()) {
                                if (m.group(3).endsWith("%")) {
                                    int percent = Integer.parseInt(m.group(3).replaceAll("%$", ""));
                                    // The right indent is kept in screen pixels: a percent of the
                                    // text width, or the number times the zoom.
                                    rightIndent = (width - margin - RTLMargin) * percent / 100;
                                } else {
                                    rightIndent = (int) (Integer.parseInt(m.group(3)) * mScaleFactor);
                                }
                            } else {
                                rightIndent = 0;
                            }

                            if (m.group(4) != null && !m.group(4).isEmpty()) {
                                String indentInfo = m.group(4);
                                // Later tests win: c beats r and r beats l. Without l, r or c the
                                // alignment is 1.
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
                        // Indent markers take no width.
                        wordWidth = 0;
                        bFormat = true;
                    } else if (theWord.word.startsWith("\\img")) {
                        // \img(name, width%, align): the width is that percent of the view width
                        // (50% of 1080 gives 540 px). The bitmap is loaded from the version's
                        // "Sound/" folder and kept on the word.
                        Matcher m = patternImage.matcher(theWord.word);
                        if (m.find()) {
                            if (m.group(1) != null && !m.group(1).isEmpty()) {
                                imgName = m.group(1);
                            }
                            int imgWidth;
                            if (m.group(2) != null && !m.group(2).isEmpty()) {
                                String imgWidthStr = m.group(2);
                                if (imgWidthStr.endsWith("%")) {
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
                        // Other markers sit at the current x with zero width.
                        theWord.x = (short) x;
                        theWord.fullWidth = 0;
                        theWord.wordWidth = 0;
                        // End of heading: the last heading line is aligned and y moves past it.
                        // Every setting saved at the heading start is then put back, including x
                        // and the next-line indent.
                        if (theWord.word.startsWith("\\h*")) {
                            // End of heading: restore the text settings
                            if (BART.bDebugInfo) {
                                BART.debug(BART.class.getName() + " getVerseWordPosns",
                                        "Calling justify 2. x=" + x, Level.INFO);
                            }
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
                            // Start of heading \h<n>: the current line heights, number widths,
                            // paint, colour, scale and alignment are saved. The heading then uses
                            // title paint n+13 with its indent and colour, centred alignment and
                            // no interlinear row.
                            savedWordLineHeight = wordLineHeight;
                            savedGlossLineHeight = glossLineHeight;
                            savedTotalLineHeight = totalLineHeight;
                            int xBefore = x;
                            if (version.bRTL) {
                                x = width - RTLMargin - TextStyle.getIndent(version, hNbr + 13, true, mScaleFactor);
                            } else {
                                x = margin + TextStyle.getIndent(version, hNbr + 13, true, mScaleFactor);
                            }
                            int headingNextLineX;
                            if (version.bRTL) {
                                headingNextLineX = width - RTLMargin - TextStyle.getIndent(version, hNbr + 13, false, mScaleFactor);
                            } else {
                                headingNextLineX = margin + TextStyle.getIndent(version, hNbr + 13, false, mScaleFactor);
                            }
                            int headingColor = textStyle.getTitlePaint(hNbr).getColor();
                            int headingPaintInx = hNbr + 13;
                            // Heading words are scaled by title size over base size; a 30 px title
                            // over 20 px text gives 1.5.
                            float headingScaler = textStyle.getTitlePaint(hNbr).getTextSize() / textStyle.getPaint(0).getTextSize();
                            wordLineHeight = textStyle.getLineHeight(headingPaintInx);
                            glossLineHeight = 0;
                            totalLineHeight = wordLineHeight + 0;
                            // endJustification and endNextIndent are overwritten so that \h*
                            // restores the alignment and indent in effect here.
                            endJustification = justification;
                            savedFontScaler = fontScaler;
                            savedVsNbrWidth = vsNbrWidth;
                            savedChNbrWidth = chNbrWidth;
                            savedPaintInx = paintInx;
                            savedTextColor = textColor;
                            justification = 20;
                            vsNbrWidth = 0;
                            chNbrWidth = 0;
                            bInHeading = true;
                            fontScaler = headingScaler;
                            paintInx = headingPaintInx;
                            endNextIndent = nextLineX;
                            // savedX takes the x before the heading, so text resumes where it left
                            // off.
                            savedX = xBefore;
                            nextLineX = headingNextLineX;
                            textColor = headingColor;
                        } else if (theWord.word.startsWith("\\b")) {
                            // Style markers switch on, and a trailing * ends them. \in and \img
                            // were tested earlier, so \i here only means italics.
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
                            // \wj switches text to red until its closing marker restores the theme
                            // text colour.
                            if (!theWord.word.endsWith("*")) {
                                textColor = Color.RED;
                            } else {
                                textColor = colorText;
                            }
                        } else if (theWord.word.startsWith("\\sc")) {
                            bSmallCaps = !theWord.word.endsWith("*");
                        } else if (theWord.word.startsWith("\\stbl")) {
                            // Table start. A first pass scans to \etbl, across verse boundaries,
                            // to find each column's preferred and minimum width. A second pass
                            // places the row and cell markers, and layout then continues with the
                            // rows.
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "start table at " + version.book[bk - 1] + " " + (int) theVerse.ch + ":" + (int) theVerse.vs, Level.INFO);

                            // Iterate through the following to figure out column widths...
                            int[] colWidths = new int[10];
                            // Column numbers are parsed from the text after \th or the digit after
                            // \tc, and index arrays of 10 slots.
                            int[] colMinWidths = new int[10];
                            int colX = margin + margin;
                            int idx = wd + 1;
                            int colVs = vs;
                            Word tableStartWord = theWord;
                            int scanWd = idx;
                            int maxCol = 0;
                            int col = 0;
                            Verse colVerse = theVerse;
                            while (!theWord.word.startsWith("\\etbl")) {
                                int chNbrColWidth;
                                int vsNbrColWidth;
                                if (scanWd == colVerse.lastWd) {
                                    colVs = colVs + 1;
                                    colVerse = version.getVerseFromCache(colVs);
                                    // Verses reached from inside the table are marked, so their
                                    // own layout starts in the right cell.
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
                                        if (version.bIncludeChapterNumbers && colVerse.firstInChap) {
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
                                    // A row or cell marker closes the previous column's measure,
                                    // keeping the widest value seen for that column.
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
                                    // The preferred width grows with each word plus a space, minus
                                    // its advance, plus the numbers of a verse reached during the
                                    // scan. The minimum is the widest single word plus two
                                    // margins.
                                    colX = (int) (colX + (theWord.wordWidth * fontScaler + interWordSpace
                                            - theWord.advance * mScaleFactor + vsNbrColWidth + chNbrColWidth));
                                    int minWidth = (int) (theWord.wordWidth * fontScaler);
                                    colMinWidths[col] = Math.max(minWidth + margin + margin, colMinWidths[col]);
                                }
                                scanWd++;
                            }

                            // Totals start at column 1; slot 0 collects text before the first cell
                            // marker and is not counted.
                            int totalColWidth = 0;
                            int totalMinColWidth = 0;
                            for (int c = 1; c <= maxCol; c++) {
                                totalColWidth = totalColWidth + colWidths[c];
                                totalMinColWidth = totalMinColWidth + colMinWidths[c];
                            }

                            int[] columnX = new int[maxCol + 2];
                            if (version.bRTL) {
                                x = width - RTLMargin;
                            } else {
                                x = margin;
                            }
                            // columnX[c] is the start of column c and columnX[c+1] its end, moving
                            // left in right-to-left text.
                            columnX[1] = x;

                            int tableWidth = this.width;
                            // There are three cases: the preferred widths fit, only the minimum
                            // widths fit, or neither fits and the minimum widths overflow.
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
                                    // Spare room above the minimums is shared out by how much more
                                    // each column wants. Example: 1000 px available, minimums
                                    // totalling 600 and preferences 1400 give extra 400 and diff
                                    // 800; a column with minimum 200 and preference 600 gets 200 +
                                    // 400*400/800 = 400.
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
                            // Second pass: rows and the table end get the full table width,
                            // starting at the first column, and each cell gets its column's start
                            // and width. All are set to black for drawing their rules.
                            while (!cellWord.word.startsWith("\\etbl")) {
                                if (idx == cellVerse.lastWd) {
                                    cellVs = cellVs + 1;
                                    cellVerse = version.getVerseFromCache(cellVs);
                                    cellVerse.verseStartsInTable = true;
                                    if (cellVerse.range > 0) {
                                        cellVs = cellVs + cellVerse.range;
                                        cellVerse = version.getVerseFromCache(cellVs);
                                        cellVerse.verseStartsInTable = true;
                                    }
                                }

                                cellWord = version.getWordFromCache(idx, cellVs);

                                if (cellWord.word.startsWith("\\tr")) {
                                    cellWord.fullWidth = (short) totalColWidth;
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

                            // The first row starts one line and a margin below here.
                            tableColMaxY = y + margin + totalLineHeight;
                            // theWord is set back to the \stbl word, so its y is stored below.
                            theWord = tableStartWord;
                            bInTable = true;
                            bTableStart = true;
                        } else if (theWord.word.startsWith("\\tr") ||
                                theWord.word.startsWith("\\etbl")) {
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "table row at " + version.book[bk - 1] + " " + (int) theVerse.ch + ":" + (int) theVerse.vs, Level.INFO);
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "y=" + y + " tableColMaxY=" + tableColMaxY, Level.INFO);

                            // \etbl also closes the table for the words that follow.
                            if (theWord.word.startsWith("\\etbl")) {
                                theWord.textColor = Color.BLACK;
                                bInTable = false;
                            }
                            // At the first row, or when text has not gone below the tallest cell,
                            // y moves to tableColMaxY, the bottom of the tallest cell so far.
                            if (!bTableStart && y > tableColMaxY) {
                                BART.debug(BART.class.getName() + " getVerseWordPosns",
                                        "tableColMaxY bumped to " + y, Level.INFO);
                            } else {
                                y = tableColMaxY; // Start row after the maximum for the previous row
                            }

                            // Give the cells of the previous row the height of the row
                            int rowVerseNbr = vs;
                            Verse rowVerse = theVerse;
                            // Scans back to the previous row or table start, giving each row and
                            // cell marker the row height in wordWidth; doDraw uses it as the rule
                            // length. Verse boundaries are crossed by stepping the verse back,
                            // adjusting for range entries.
                            for (int rowWd = wd - 1; rowWd > 0; rowWd--) {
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
                            // Rule markers sit two thirds of a line above the row's baseline.
                            theWord.y = y - wordLineHeight * 2 / 3; // Amount needed to position text (lower) in tall boxes
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "set word[" + wd + "] " + theWord.word + " y=" + theWord.y, Level.INFO);
                            tableColMaxY = totalLineHeight + y;
                            tableRowY = y;
                            bTableStart = false;
                        } else if (theWord.word.startsWith("\\th") ||
                                theWord.word.matches("\\\\tc\\d")) {
                            // Cell start: text restarts at the row top plus a margin, one margin
                            // inside the cell, and wraps within the cell. First, tableColMaxY
                            // grows to the bottom of the text of the cell just finished.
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
                            if (y + totalLineHeight > tableColMaxY) {
                                tableColMaxY = totalLineHeight + y;
                                BART.debug(BART.class.getName() + " getVerseWordPosns",
                                        "tableColMaxY bumped to " + tableColMaxY, Level.INFO);
                            }
                            y = tableRowY + margin;
                            theWord.y = tableRowY - wordLineHeight * 2 / 3; // Amount needed to position text (lower) in tall boxes
                            x = theWord.x + (version.bRTL ? -margin : margin);
                            BART.debug(BART.class.getName() + " getVerseWordPosns",
                                    "get word[" + wd + "]=" + theWord.word + " x=" + (int) theWord.x + " y=" + theWord.y + " width=" + (int) theWord.fullWidth, Level.INFO);
                            rightIndent = version.bRTL ? theWord.x + theWord.fullWidth
                                    : width - theWord.x - theWord.fullWidth;
                            nextLineX = x;
                        } else if (theWord.word.startsWith("\\add")) {
                            // \add switches to Theme's add colour, derived from the current
                            // colour; its end restores the theme text colour.
                            if (!theWord.word.endsWith("*")) {
                                textColor = Theme.getAddColor(textColor);
                            } else {
                                textColor = colorText;
                            }
                        } else if (!theWord.word.startsWith("\\tc") &&
                                !theWord.word.startsWith("\\tbc")) {
                            // Markers not recognised above, other than colour markers, are
                            // reported to the user.
                            BART.msg("Unknown formatting " + theWord.word);
                        } else if (!theWord.word.endsWith("*")) {
                            // Text colour (\tc) or background colour (\tbc)
                            if (!theWord.word.startsWith("\\tc(") && !theWord.word.startsWith("\\tbc(")) {
                                // Named colours are chosen by the last letter of the marker, and
                                // an unknown letter falls back to the theme text colour. \tc sets
                                // the text colour and \tbc the background.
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
                                // rgb(255,128,0), and \tc(80%) gives rgb(204,0,0). If the pattern
                                // does not match, colours are left unchanged.
                                Matcher m = patternTextColor.matcher(theWord.word);
                                // Components are parsed by GlossaryListRow.colorPart; missing ones
                                // stay 0.
                                if (m.find()) {
                                    int R;
                                    if (m.group(2) != null && !m.group(2).isEmpty()) {
                                        R = GlossaryListRow.colorPart(m.group(2));
                                    } else {
                                        R = 0;
                                    }
                                    int G;
                                    if (m.group(3) != null && !m.group(3).isEmpty()) {
                                        G = GlossaryListRow.colorPart(m.group(3));
                                    } else {
                                        G = 0;
                                    }
                                    int B;
                                    if (m.group(4) != null && !m.group(4).isEmpty()) {
                                        B = GlossaryListRow.colorPart(m.group(4));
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
                            // A closing \tbc clears the background, and a closing \tc restores the
                            // theme text colour.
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
                    // A plain word takes the style state built up by the markers before it;
                    // displayWord reads these fields.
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
                    // Interlinear: a word's width grows over the following words that share its
                    // gloss (glossInx from -34 to -1), then up to the widest row shown.
                    if (version.bHasGloss && interDisplay.bDisplayInterlinear) {
                        if (interDisplay.bDisplayGloss) {
                            wordWidthPlusGloss = 0;
                            for (int glossWd = wd + 1; glossWd < theVerse.lastWd; glossWd++) {
                                Word glossWord = version.getWordFromCache(glossWd, vs);
                                if (glossWord.glossInx >= 0 || glossWord.glossInx <= -35) {
                                    break;
                                }
                                wordWidth = (short) (int) (wordWidth + (glossWord.wordWidth * fontScaler + interWordSpace - glossWord.advance * mScaleFactor +
                                        ((!version.bBook && BART.bNotes && glossWd == theVerse.lastWd - 1 &&
                                                Notes.hasNote(version.getRefFromVerse(vs))) ? (fnMarkerWidth + interWordSpace) : 0)));
                                // A non-zero wordWidthPlusGloss marks the start of a gloss group.
                                // It holds the first word's own width plus numbers and footnotes,
                                // and is used to place the group's words.
                                wordWidthPlusGloss = (int) (theWord.wordWidth * fontScaler) + chNbrWidth + vsNbrWidth +
                                        (fnMarkerWidth + interWordSpace) * theWord.nbrFootnotes;
                            }
                        } else {
                            wordWidthPlusGloss = 0;
                        }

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
                    theWord.fullWidth = wordWidth;

                    // fullWidth adds chapter and verse number widths, one marker plus a space per
                    // footnote, and a note marker after the verse's last word.
                    short fullWidth = (short) (wordWidth +
                            (chNbrWidth + vsNbrWidth + (fnMarkerWidth + interWordSpace) * theWord.nbrFootnotes +
                                    (!version.bBook && BART.bNotes && wd == theVerse.lastWd - 1 &&
                                            Notes.hasNote(version.getRefFromVerse(vs)) ? (fnMarkerWidth + interWordSpace) : 0)));

                    // Words carrying a direction mark are placed without wrap checks, and set
                    // startX if they come first.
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
                            // Right-to-left spacing comes from each word's advance times the zoom.
                            // It is 0 with glosses shown or with no word spacing file.
                            if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss
                                    || version.wordSpacingFile == null) {
                                spaceSize = 0;
                            } else {
                                spaceSize = (int) (theWord.advance * mScaleFactor);
                            }
                            // Wraps when the word would pass the left margin plus rightIndent.
                            if (x - fullWidth < margin + rightIndent) {
                                // RTL that has overflowed the screen
                                if (wdForRtChange != -1) {
                                    // Was in LTR section (between LTRM and RTLM marks)
                                    if (BART.bDebugInfo) {
                                        BART.debug(BART.class.getName() + " getVerseWordPosns",
                                                "Calling reverse words 2. x=" + x + " xAtChangeInDirection=" + xAtChangeInDirection, Level.INFO);
                                    }
                                    reverseWords(wdForRtChange, xAtChangeInDirection, wd, vs);
                                    // An open left-to-right run is closed at the wrap and reopened
                                    // at nextLineX on the new line.
                                    wdForRtChange = wd; // LTR run to RTL run return position
                                    xAtChangeInDirection = nextLineX;
                                }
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
                                // No leading space is added at the start of a line.
                                spaceSize = 0;
                            }
                            if (bFirstWord && !bInHeading && !bFormat) {
                                theVerse.startX = (short) x;
                                spaceSize = 0;
                                bFirstWord = false;
                            }
                            x += spaceSize; // Put in the space
                            theWord.x = (short) (x - chNbrWidth - vsNbrWidth);
                            // A gloss group in right-to-left text: the group's following words are
                            // placed one after another to the left, starting from glossX, under
                            // the shared gloss. wd then jumps to the group's last word, and x
                            // moves left past the whole group.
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
                            // Left-to-right wrap: the line is aligned if needed, y moves down one
                            // line and x returns to nextLineX.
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
                            // x advances by the word, its numbers and markers, plus a space.
                            // Example: x 100, a verse number 22 wide and a word 80 wide: the word
                            // sits at 122, and x becomes 100 + 102 + 6 = 208 with a 6 px space.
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
                    // Chapter and verse numbers belong only to the first placed word.
                    vsNbrWidth = 0;
                    chNbrWidth = 0;
                }
                wd++;
            }

            // The end state is kept on the verse, so a following verse in paragraph mode continues
            // from it.
            theVerse.endX = (short) x;
            short verseEndNextIndent = theVerse.endNextIndent = (short) nextLineX;
            short verseEndJustification = theVerse.endJustification = (short) justification;
            theVerse.calculatedWordPositions = true;
            if (BART.bDebugInfo) {
                BART.debug(BART.class.getName() + " getVerseWordPosns",
                        "Verse " + vs + " calculatedWordPositions set to true", Level.INFO);
            }
            // The verse's last line gets its alignment; full justification is not applied to it.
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
            if (interDisplay.bDisplayIntroductions || version.bBook || (theVerse.ch != 0 && theVerse.vs != 0)) {
                // Outside paragraph mode, or on the last verse, the height includes the last line.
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
                        // In paragraph mode the next verse with words, up to 100 verses ahead,
                        // decides the height. If it starts a new format, the last line is counted
                        // here; otherwise its first word, with verse and chapter number, is tested
                        // against the room left on the line.
                        if (nextVerse.firstWd != nextVerse.lastWd) {
                            Word firstWord = version.getWordFromCache(nextVerse.firstWd, nextVerseNbr);

                            if (firstWord.format > 0) {
                                y = y + totalLineHeight;
                                break;
                            }
                            if (BART.bDebugInfo) {
                                BART.debug(BART.class.getName() + " getVerseWordPosns", "Paragraph mode and next vs doesn't start with formatting", Level.INFO);
                            }

                            // The fit test measures the numbers in ASCII digits, and counts the
                            // chapter only when the verse starts a chapter.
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
                                bLayRight = x - nextWordWidth - vsNbrWd - chNbrWd < margin;
                            } else {
                                bLayRight = nextWordWidth + x + vsNbrWd + chNbrWd > width - margin;
                            }
                            // Next verse starts on a new line
                            if (bLayRight) {
                                // If the word does not fit, this verse's last line is aligned and
                                // counted, and endX moves to the line start so the next verse
                                // begins on a fresh line. If it fits, the shared line is not
                                // counted here, and the next verse continues on it.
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
            // A verse without words is marked laid out, with height 0.
            y = 0; // Nothing to display and therefore no height
        }
        // Only the difference is applied. Example: a verse estimated at 40 px that measures 120 px
        // adds 80 to its book and to totalHeight.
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
    

	public SpannableString getSmallCapsString(String str) {
		
    	// Upper-cases a to z and marks each run of letters that were lower-case with a 0.8
    	// relative-size span. Example: "Lord" becomes "LORD" with one span over indexes 1 to 4.
    	char buf[] = str.toCharArray();
    	
    	int strt[] = new int[buf.length];
    	int end[] = new int[buf.length];
    	int i, j;
    	boolean capsWord = false;
    	// j counts the runs, and strt and end record each run's bounds; a string of n characters
    	// has room for up to n runs.
    	for (i=0, j=0; i<buf.length;++i) {
    		if (buf[i]>='a' && buf[i]<='z') {
    			if (!capsWord)
    				strt[j] = i;
    			buf[i] += 'A'-'a';
    			capsWord = true;
    		}
    		else if (capsWord) {
    			end[j++] = i;
    			capsWord = false;
    		}
    	}
    	if (capsWord)
    		end[j++] = buf.length;  // needed if lower case letters run to the end of the string
    	
    	SpannableString ss1 = new SpannableString(String.valueOf(buf));
    	
    	for (i=0; i<j; ++i)
    		ss1.setSpan(new RelativeSizeSpan(0.8f), strt[i], end[i], Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
    	return ss1;
    	
	}
	
	public void reverseWords(int firstWordToChangeDirection, int xAtChangeInDirection, int wd, int vs) {
		// from wd-1 down to firstWordToChangeDirection, reverse the justified words
		// except if the word starts with \ then don't change (font change character)
		
		if (version.bRTL) {
			// Only right-to-left versions reverse. Walking from wd-1 back to the run start, each
			// word gets xAtChangeInDirection, and the position moves left by its width plus a
			// space. Example: start 900, word wd-1 60 wide, space 6: that word goes to 900 and the
			// one before it to 834. Markers keep their x.
			for (int i=wd-1; i>=firstWordToChangeDirection; --i) {
				Word word = version.getWordFromCache(i, vs);
				if(word.word.startsWith("\\")) continue;
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseWords", "***** reversing word "+i+" \""+word.word+"\"", Level.INFO);
				short xWas = word.x;
				word.x = (short) xAtChangeInDirection;
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseWords", "x was "+(int)xWas+" now "+xAtChangeInDirection, Level.INFO);
				xAtChangeInDirection-= word.fullWidth+interWordSpace;
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseWords", "width "+word.fullWidth+" x now "+xAtChangeInDirection, Level.INFO);
			}
		}
		else {
			// reversal of an RTL stream is only done when the language is RTL
			
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseWords", "RTL stream not handled in LTR at verse "+vs, Level.SEVERE);
		}
		
	}
	
	
	private int handleHeading(Word word, int y) {
		
		// Breaks the heading words stored on word into lines that fit the width, calls
		// setHdrPositions for each line, and returns y below the heading.
		int lineWidth = 0;  // total width of words on this line
		int lineStart=0;  // first word on this line
		int advance = 0;  // indent of the current line
		int wordAdvance;  // advance of the current word
		int wordWidth;
		short title = 0; 
		int lineSpace;
		int lineY = y;
                int width = this.width;
		
		if (word.hdrWords[0]==null) {
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" getVerseWordPosns", "word.hdrWords[0] == null", Level.SEVERE);
			return 0;  // an error
		}
		
		// The first word's title type sets style and indent until a new line changes it.
		title = word.hdrWords[0].titleType;
		
		if (TextStyle.isIntroParagraph(title))
			advance = TextStyle.getIndent(version, title, true, mScaleFactor) + margin;
		
		lineSpace = (int) (version.iwsFactor*mScaleFactor);
		
		// Title types up to 15 begin a quarter of their scaled font size lower.
		if (title <= 15)
			lineY += (int)(textStyle.getTitleFontSize(title)*mScaleFactor / 4.f);
				
		// No direction change is open at the start of a heading.
		firstWordToChangeDirection = -1;   // Flag indicating no direction change in line yet
		
		for (int wd=0; wd<word.hdrWords.length; ++wd) {
			if (word.hdrWords[wd] != null) {
			
				// First, is this word a new line
				if (wd != 0 && word.hdrWords[wd].bNewLine) {
					// graphically start a new line
					
					if (!interDisplay.bDisplayIntroductions && TextStyle.isIntroHeader(title)) {
						// suppressed introduction heading: nothing to position
						title = word.hdrWords[wd].titleType;  // title was for previous line
					}
					else {						
						// A forced new line places the words so far and moves down by that line's
						// height; a hidden introduction line is skipped without moving.
						lineY += setHdrPositions(word, lineWidth, title, lineStart, wd-1, lineY, lineSpace, advance);
						title = word.hdrWords[wd].titleType;
						if (TextStyle.isIntroParagraph(title)) advance = TextStyle.getIndent(version, title, true, mScaleFactor) + margin;
						else advance=0;
					}
					
					lineSpace = (int) (version.iwsFactor*mScaleFactor);
					lineStart = wd;
					lineWidth = 0;
				}
				
				wordAdvance = 0;
				// The advance of every word except a line's first, scaled by the title font size
				// times the zoom, divided by 18.
				if (wd!=0 && !word.hdrWords[wd].bNewLine)
					wordAdvance = (int)(word.hdrWords[wd].advance * (textStyle.getTitleFontSize(title)*mScaleFactor/18.f));
				
				// Hidden or suppressed words are not laid out
				if ((interDisplay.bDisplayIntroductions || !TextStyle.isIntroHeader(title)) && title!=16 && title!=17 && title!=39) {

					// Hidden title types and hidden introductions add nothing to the line.
					wordWidth = word.hdrWords[wd].wordWidth;
					int jj=0;
									
					// Get the width needed for this word including any interlinear glosses
					
					if(interDisplay.bDisplayInterlinear && version.bHasGloss && interDisplay.bDisplayGloss && !"HEB".equals(version.version) && !"GNT".equals(version.version)) {
						// wordWidth is set to max of original word(s) and the associated gloss
						for(int j=wd+1; j<word.hdrWords.length; ++j, ++jj) {
							// a following word overlapping the same gloss has glossInx between -35 and 0
							if(word.hdrWords[j].glossInx<0 && word.hdrWords[j].glossInx>-35) {
								// Following words that share the gloss add to this word's width,
								// and jj counts them so the loop skips them afterwards.
								wordWidth += word.hdrWords[j].wordWidth + interWordSpace;
							}
							else break;
						}
						if (word.hdrWords[wd].glossWidth>wordWidth) wordWidth = word.hdrWords[wd].glossWidth;
					}
					else
						wordWidth -= wordAdvance;
									
					// If adding wd will not fit in the width, then output what we have so far and start a new line
					
					if ((lineWidth+wordWidth + (lineWidth>0 ? lineSpace : 0)) >
							width-margin-(TextStyle.isIntroParagraph(title)?0:margin)-advance) {
						
						// If the word would pass the available width, the line so far is placed
						// and this word opens the next line. Later lines of an introduction
						// paragraph use the following-line indent.
						lineY += setHdrPositions(word, lineWidth, title, lineStart, wd-1, lineY, lineSpace, advance);

						if (TextStyle.isIntroParagraph(title)) advance = TextStyle.getIndent(version, title, false, mScaleFactor) + margin;
						else advance=0;
						
						if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss)
							lineWidth = wordWidth;
						else
							lineWidth = word.hdrWords[wd].wordWidth;

						lineStart = wd;
					}
					else
						lineWidth += wordWidth + (lineWidth>0 ? lineSpace : 0);
					
					wd+=jj;  // add on any number of overlapping following words
				}
			}
			else {
				BART.msg("Heading word = null");
			}
		}  // end analysing loop
								
		// The last line is placed unless it is a hidden introduction.
		if((interDisplay.bDisplayIntroductions || !TextStyle.isIntroHeader(title))) {
			lineY += setHdrPositions(word, lineWidth, title, lineStart, word.hdrWords.length - 1, lineY, lineSpace, advance);
		}
	
		return lineY;
	}
	
	// ======= Set coords of heading words and account for Interlinear display
	
	// lineWidth is used for centering; returns the height of the line
	private int setHdrPositions(Word word, int lineWidth, int title, int lineStart, int lastWord, int draw_line, int lineSpacing, int indent) {
		
		// Places heading words lineStart to lastWord on one line at y draw_line, and returns the
		// line's height, including a gloss row when shown. Lines are centred on lineWidth, or
		// indented for introduction paragraphs.
		int wd;
		int x;  // x of the current word
		int xAtChangeInDirection;
		int advance;
		int nbrOverlapping;
		
		if (title==16 || title==17 || title==39) return 0;  // these heading types are not displayed

		int width = this.width;
		
		// Centring example: width 1080 and a 480 px line give a start of 300, or a right edge at
		// 780 in right-to-left text.
		if (version.bRTL) 
			xAtChangeInDirection = width - (width-lineWidth)/2;
		else
			xAtChangeInDirection = (width-lineWidth)/2;  // centred
		
		if (TextStyle.isIntroParagraph(title)) {  // intro: indent
			xAtChangeInDirection = version.bRTL ? width - TextStyle.getIndent(version, 1, true, mScaleFactor) - indent
					: TextStyle.getIndent(version, 1, true, mScaleFactor) + indent + margin;
		}
		
		x = xAtChangeInDirection;
		
		for (wd=lineStart; wd<=lastWord; ++wd) {
	    			
			if (wd!=lineStart)
				advance = (int)(word.hdrWords[wd].advance * (textStyle.getTitleFontSize(title)*mScaleFactor/18.f));  
			else
				advance = 0;
			
			nbrOverlapping = 0;
			
			// With glosses, the words sharing this word's gloss are counted and advance is not
			// used.
			if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss && !"HEB".equals(version.version) && !"GNT".equals(version.version)) {
				// count the following words overlapping the same gloss
				for(int j=wd+1; j<word.hdrWords.length; ++j) {
					if(word.hdrWords[j].glossInx<0 && word.hdrWords[j].glossInx>-35 && word.hdrWords[j].directionMark == 0) ++nbrOverlapping;
					else break;
				}
				advance = 0;
			} 
			
			if (word.hdrWords[wd].directionMark!=0) {
				
				// Consider reverse words options
				
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" setHdrPositions", "found "+(word.hdrWords[wd].directionMark==Word.RTLM?"RTLM":"LTRM")+" direction mark at word "+wd+" of heading", Level.INFO);
					
				// A mark against the language direction opens a run; the matching mark closes it
				// and reverses the words between.
				if ( (version.bRTL && word.hdrWords[wd].directionMark == Word.LTRM) || (!version.bRTL && word.hdrWords[wd].directionMark == Word.RTLM)) {
					firstWordToChangeDirection = wd;   // direction changes against the language here
					xAtChangeInDirection = version.bRTL ? advance + x : x;
				}
				else {   // else finished a direction change, so reverse
					if (firstWordToChangeDirection < 0) {
						if (BART.bDebugInfo) BART.debug(BART.class.getName()+" setHdrPositions", "***** found "+(word.hdrWords[wd].directionMark==Word.RTLM?"RTLM":"LTRM")+" direction mark but LTRM must have been in previous line", Level.INFO);
					}
					else {
						if (BART.bDebugInfo) BART.debug(BART.class.getName()+" setHdrPositions", "Calling reverse words 1. x="+(version.bRTL ? advance+x : x)+" xAtChangeInDirection="+xAtChangeInDirection, Level.INFO);
						reverseHdrWords(firstWordToChangeDirection, xAtChangeInDirection, word, wd);
						firstWordToChangeDirection = -1;  // no longer waiting for a direction change to reverse
					}
				}
			}
			else {
			
				word.hdrWords[wd].x = (short) (version.bRTL ? x+advance:x);  
				word.hdrWords[wd].y = draw_line;
	    		
				// position the following words overlapping the same gloss
				for(; nbrOverlapping>0; --nbrOverlapping) {
					// Words sharing the gloss follow at their own width plus the line spacing.
					x += version.bRTL ? -word.hdrWords[wd].wordWidth - lineSpacing + advance : word.hdrWords[wd].wordWidth + lineSpacing;
					++wd;
					advance = (int)(word.hdrWords[wd].advance * (textStyle.getTitleFontSize(title)*mScaleFactor/18.f));
					word.hdrWords[wd].x = (short) (version.bRTL ? x+advance:x);
					word.hdrWords[wd].y = draw_line;
				}
				
				// The next word starts after this word's maxWidth plus the spacing.
				x += version.bRTL ? -word.hdrWords[wd].maxWidth-lineSpacing+advance: word.hdrWords[wd].maxWidth+lineSpacing;
			}
		}  // end of for loop going through words

		// if a direction change is unresolved, do the reversal up to the end of the line
		
		if ( firstWordToChangeDirection >= 0) {
			// An open run at the line end is reversed up to the last word. The flag is left at
			// lastWord+1, so it stays non-negative for the next line.
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" setHdrPositions", "Calling reverse words xAtChangeInDirection="+xAtChangeInDirection, Level.INFO);
			reverseHdrWords(firstWordToChangeDirection, xAtChangeInDirection, word, lastWord+1);
			firstWordToChangeDirection = lastWord+1;
		}
		
		int height = textStyle.getTitleLineHeight(title);
		// The gloss row adds paint 2's line height, except for the HEB and GNT versions.
		if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss && !"HEB".equals(version.version) && !"GNT".equals(version.version)) {
			height += textStyle.getLineHeight(2);
		}
		return height;
	}

	
	public void reverseHdrWords(int firstWordToChangeDirection, int xAtChangeInDirection, Word word, int wd) {
		// from wd-1 down to firstWordToChangeDirection, reverse the heading words
		
		if (version.bRTL) {
			// Works like reverseWords, but for heading words, stepping by maxWidth plus a space.
			for (int i=wd-1; i>=firstWordToChangeDirection; --i) {
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseHdrWords", "***** reversing word "+i+" \""+word.hdrWords[i].word+"\"", Level.INFO);
				short xWas = word.hdrWords[i].x;
				word.hdrWords[i].x = (short) xAtChangeInDirection;
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseHdrWords", "x was "+(int)xWas+" now "+xAtChangeInDirection, Level.INFO);
				xAtChangeInDirection -= word.hdrWords[i].maxWidth+interWordSpace;
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseHdrWords", "width "+word.hdrWords[i].maxWidth+" x now "+xAtChangeInDirection, Level.INFO);
			}
		}
		else {
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseHdrWords", "RTL stream not handled in LTR", Level.SEVERE);
		}
		
	}
	
	void justify(int last_wd, int vs, int firstWd, int extra, int alignmt) {
		
		// alignmt: 1 = justify, 10 or 20 = centre, 11 or 21 = right, 19 = left
		// extra is the number of spare pixels at end of this line,
		// last_wd is the index of the last word on the line
		// and vs = verse number of that last word

		int n;
		// Moves the words of the line ending at last_wd to use up extra spare pixels. The line's
		// first word is found by walking back until a word's y differs. Alignment 1 spreads the
		// pixels between words, and the other alignments shift the whole line.
		int m;
		int xB = 0;  // amount to shift words
		int y;
		Word word;

		// A line can end in an earlier verse than vs, so vs steps back to the verse holding
		// last_wd.
		if (last_wd < firstWd) {
			vs--;
			Verse verse = version.getVerseFromCache(vs);
			while (vs>0 && last_wd < verse.firstWd) {
				// go back until we get to the verse holding last_wd
				vs--;
				verse = version.getVerseFromCache(vs);
			}
		}
		
		Verse verse = version.getVerseFromCache(vs);
		Word lastWd = version.getWordFromCache( last_wd, vs);

		
		// A mismatch between the word's own verse and vs is reported as a serious error.
		if (lastWd.verse != vs) {
			BART.msg(Strings.getString("serious_error","2"));
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify verse "+vs+" wd="+last_wd+" "+ lastWd.word+" doesn't match verse "+lastWd.verse, Level.INFO);
		}
		
		   if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify verse "+vs+" last wd="+last_wd+" \""+lastWd.word+"\" space="+extra+" justification="+alignmt, Level.INFO);
		
		// first find the leftmost word on the line (to get start x to shift)
		
		y = lastWd.y;
		
		// Going back to the left, a word whose y differs from
		// that of the last word on this line belongs to the line above.
		for (n=last_wd-1; n>=0; --n) {
			// Word y is relative to its verse top, so when the walk crosses into the previous
			// verse, that verse's height is added to y to compare the same line.
			while( n>0 && (n<verse.firstWd) && (vs > 0)) {
				--vs;
				verse = version.getVerseFromCache(vs);
				y += verseHeight[vs];
			}
			word = version.getWordFromCache( n, vs);

			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify searching for first wd on line vs="+vs+" wd="+n+" "+word.word+" vs="+word.verse+(word.directionMark!=(char)0?" dir mark":"")+" word.y="+word.y+" y="+y, Level.INFO);
			
			
			if (vs!=word.verse && BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "***** Error: verse mismatch in justify vs="+vs+" wd="+last_wd+" "+ word.word+" word.verse="+word.verse, Level.SEVERE);
			
			// Direction marks and markers never end the backward search.
			if (word.directionMark==(char)0 && !word.word.startsWith("\\") && word.y != y)  // don't treat language font change marker \ as a gap
				break;
			
		}

		// m is the first word on the line
		m = n + 1;
		
		word = version.getWordFromCache( m, vs);

		   if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify found first wd on line vs="+vs+" wd="+m+" "+word.word+" vs="+word.verse+(word.directionMark!=(char)0?" dir mark":"")+" word.y="+word.y+" y="+y, Level.INFO);


		if (alignmt == 1) {
			// to justify, spread the spare pixels (extra) between the words
			
			n = m + 1;
			// Example: extra 30 and words m to m+4. The three middle words get 30/4 = 7 each
			// cumulatively, moving by 7, 14 and 21, and the last word takes the remaining 9,
			// moving by 30. The first word stays.
			if (last_wd - n > 0) {
				int space = extra / (last_wd - n + 1);  // px spacing added between words
				for (; n<last_wd; ++n) {
					
					word = version.getWordFromCache( n, vs);
					
					xB += space;
					extra -= space;

					word.x += version.bRTL ? -xB : xB;

					// if we moved a verse start, adjust its start x
					Verse wdVerse = version.getVerseFromCache(word.verse);
					// Moving a verse's first word also moves that verse's startX, where doDraw
					// draws numbers and highlights.
					if(n == wdVerse.firstWd) {
						wdVerse.startX += version.bRTL ? -xB : xB;
						if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify shifting verse "+word.verse+" start by "+xB+" to "+wdVerse.startX, Level.INFO);
					}
				}
			}
			// the last word takes all the remaining space
			word = version.getWordFromCache( last_wd, vs);
			xB += extra;
			Verse wdVerse = version.getVerseFromCache(word.verse);
			
			// if we moved a verse start, adjust its start x
			if(last_wd == wdVerse.firstWd)
				wdVerse.startX += version.bRTL ? -xB : xB;
			word.x += version.bRTL ? -xB : xB;
			
			// Full justification ends here.
			return;   // all done
		}
			
		// else need to centre, right or left justify 
		
		if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify "+((alignmt==19) ? "left" : 
				(alignmt==20) ? "center" : (alignmt==21) ? "right" : "none")+". First word "+m+" "+word.word+" nbr words="+(last_wd-m+1), Level.INFO);
				
		switch (alignmt) {
		case 10:
		case 20: 
			// Centre shifts by half of extra plus a space, right by all of it, and left
			// (right-to-left only) by all of it leftwards. Example: extra 100 with a 6 px space
			// centres by 53.
			xB = (version.bRTL ? -extra - interWordSpace : extra + interWordSpace) / 2; 
			break;
		case 11:
		case 21: 
			xB = version.bRTL ? 0 : extra + interWordSpace; 
			break;
		case 19: 
			xB = version.bRTL ? -extra - interWordSpace : 0; 
			break;
		}  
		
		for(n=m; n<=last_wd; ++n) {
			word = version.getWordFromCache( n, vs);
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify shifting word "+n+" \""+word.word+"\" by "+xB+" from "+word.x+" to "+(word.x+xB), Level.INFO);
			// Every word from the first one to last_wd moves by the same amount.
			word.x += xB;

			// if we moved a verse start, adjust its start x
			Verse wdVerse = version.getVerseFromCache(word.verse);
			if(n == wdVerse.firstWd)
				wdVerse.startX += xB;
		}
				
	}

	/**
	 * Get the position at which a verse starts
	 *
	 * @param verse The verse whose start position is wanted
	 * @return The y value that is the top of the verse
	 */
	public int getPosnOfVerse( int verse ) {
		vsPosn = 0;

		// If any table is missing, the position is 0 after a message.
		if( verseHeight == null || bookHeight == null || version.chapToVerse == null || version.bookToChap == null ) {
			BART.msg( "Not able to load " + ( version.bBook ? "book" : "translation" ) + " or font" );
			BART.debug( BART.class.getName() + " getPosnOfVerse", "Failed getPosnOfVerse verse=" + verse + ", " + ( verseHeight == null ? "verseHeight==null" : "" )
							+ ( bookHeight == null ? "bookHeight==null" : "" ) + ( version.chapToVerse == null ? "chapToVerse==null" : "" )
							+ ( version.bookToChap == null ? "bookToChap==null" : "" ), Level.SEVERE );
			return 0;
		}

		// An index past the table is clamped to its last entry.
		if( verse > verseHeight.length ) {
			BART.msg( Strings.getString( "serious_error", "6" ) );
			BART.debug( BART.class.getName() + " getPosnOfVerse", "Failed getPosnOfVerse verse=" + verse + ", verseHeight.length=" + verseHeight.length, Level.SEVERE );
			verse = verseHeight.length - 1;
		}

		// find the proper book[i]
		int book;
		// Whole books before the verse's book are added one step each.
		for( book = 0; book < version.nbrBooks; book++ ) {
			if( verse <= version.chapToVerse[version.bookToChap[book + 1]] ) break;
			vsPosn += bookHeight[book];
		}

		int chapter = version.chapToVerse[version.bookToChap[book]];

		// find the proper verse[j] in book[i]
		int vs;
		// Then the verses of its own book that come before it are added.
		for( vs = chapter; vs < verse; vs++ ) {
			vsPosn += verseHeight[vs];
		}

		// Example: bookHeight[0] is 50000 and book 1 starts at verse 1200. Verse 1203 is at 50000
		// + verseHeight[1200..1202] + margin.
		return vsPosn + marginTopBottom;
	}

	int getVsAtPosn( int posn ) {
		// Inverse of getPosnOfVerse: returns the verse covering pixel posn, 0 for negative
		// positions and the last verse past the end.
		vsPosn = 0;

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
		// Whole books are skipped while posn lies beyond them.
		for( book = 0; book < version.nbrBooks; book++ ) {
			if( posn < vsPosn + bookHeight[book] ) break;
			vsPosn += bookHeight[book];
		}

		if( book >= version.nbrBooks ) {
			BART.msg( Strings.getString( "serious_error", "8" ) );
			BART.debug( BART.class.getName() + " getVsAtPosn", "Error: getVsAtPosn posn " + posn + " is past end of last book " + vsPosn, Level.SEVERE );
			return version.nbrVerses - 1;
		}

		int chap = version.chapToVerse[version.bookToChap[book]];

		// find the proper verse[j] in book[i]
		int vs;
		for( vs = chap; vs < version.nbrVerses; vs++ ) {
			// Verses of the found book are summed until one covers posn.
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
		// Example: zoom 2 and a base line height of 50 give extraOfst 37, gaps of 4 and a margin
		// of 10 + 5 = 15, which is also used for the right-to-left and top and bottom margins.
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

		synchronized( this ) {
			// A fade starts only when none is running and the indicator is visible. The task then
			// runs every fadeScrollInterval ms.
			if( timer == null && scrollIndicatorAlpha > 0 ) {
				timer = new Timer();
				fadeScrollIndicator = new CustomTimerTask();
				timer.scheduleAtFixedRate( fadeScrollIndicator, fadeScrollInterval, fadeScrollInterval );
			}
		}
	}

	void displayScrollIndicatorAndWindowHighlight( Canvas canvas ) {
		backgroundPaint.setColor( Theme.colorBackground );

		// bDrawing is raised while the overlay is drawn; it is the same flag reDraw checks.
		bDrawing = true;

		int indicatorWidth = getWidth() / 100;
		Rect scrollIndicatorRect;
		// The driving window in a synchronised split view gets a frame on all four edges, one
		// hundredth of the width thick, that fades with the indicator. It is not drawn while audio
		// plays.
		if( BART.bSplitLayout && BART.bSyncWindows && ( bTouching || scrollIndicatorAlpha > 0 ) && !( Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying() )
						&& bMainWindow == BART.bLastTouchedMain ) {
			int edgeWidth = getWidth() / 100;

			windowHighlightPaint.setAlpha( scrollIndicatorAlpha );

			scrollIndicatorRect = new Rect( 0, 0, edgeWidth, this.getHeight() - 1 );
			// Each band is painted with the background first, so the translucent colour does not
			// blend with the text beneath.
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

		// The indicator's height is the view's share of totalHeight, but at least a twentieth of
		// the view. Example: view 2000 and total 400000 give 10 px, raised to 100; at scroll
		// 200000 it sits at 0.5 * 1900 = 950.
		int scrollIndicatorHeight = (int) ( getHeight() / (float) totalHeight * getHeight() );
		if( scrollIndicatorHeight < getHeight() / 20 ) scrollIndicatorHeight = getHeight() / 20;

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
			// Saves the reference and top-verse fraction when the pinch begins, so every step can
			// lay out again from the same place.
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
			// The zoom is saved per version only while a pointer id is still set, as arranged in
			// onTouchEvent.
			if( mActivePointerId != -1 ) {
				BART.mScaleFactorArray.put( version.version, mScaleFactor );
				BART.WriteOptions();
			}
		}

		@Override
		public boolean onScale( ScaleGestureDetector detector ) {
			// Scaling applies only while no more than two fingers took part; a three-finger or
			// long-press gesture leaves the zoom alone.
			if( nbrFingers <= 2 ) {
				mScaleFactor *= detector.getScaleFactor();

				// Don't let the object get too small or too large.
				mScaleFactor = Math.max( BART.minScaleFactor, Math.min( mScaleFactor, BART.maxScaleFactor ) );

				// Each step triggers a full relayout at the new size, scrolled back to the verse
				// and fraction saved at the start.
				setVerse = true;
				curBookStr = bkAtStart;
				curChap = chAtStart;
				curVerse = vsAtStart;

				percentExtraHeight = percentExtraHeightAtStartOfScale;
				changedFontSize = true;

				if( BART.bDebugInfo ) BART.debug( BART.class.getName() + " scaleListener", "onScale calling reDraw with verse%=" + percentExtraHeight, Level.INFO );

				// A step that arrives while a pass is running cancels that pass and restarts it.
				reDraw();
			}

			return true;
		}
	}
}
