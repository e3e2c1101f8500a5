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
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class MainView extends View 
{   
    /**
     * Each pattern is anchored with ^, so it only matches at the start of the text still to be
     * parsed, and it also consumes the whitespace after the closing parenthesis. This one reads up
     * to three numeric or percent arguments, then alignment letters from r, l, c or j.
     */
    public static Pattern patternIndent = Pattern.compile("^\\\\in\\(([0-9%]*),?([0-9%]*)?,?([0-9%]*)?,?([rlcj]*)\\)\\s*");
    /**
     * Group 1 captures an optional "b" after "\t". The three arguments may be numbers or percents.
     */
    public static Pattern patternTextColor = Pattern.compile("^\\\\t(b?)c\\(([0-9%]*),?\\s*([0-9%]*)?,?\\s*([0-9%]*)\\)\\s*");
    /**
     * The second argument must end in "%", so a bare number does not match.
     */
    public static Pattern patternImage = Pattern.compile("^\\\\img\\(([^,)]*),?\\s*([0-9%]*%),?\\s*([lrc]*)\\)\\s*");

    static boolean bUsingSeparateThread = false;

    /**
     * Index 0 is the transparent value 0, meaning no highlight. Indexes line up with
     * hilightColorNames.
     */
    static int[] hilightColors = {0, Color.YELLOW, Color.GREEN, Color.rgb(179, 224, 255), Color.rgb(255, 204, 255),
            Color.rgb(255, 191, 128), Color.rgb(204, 153, 255)};
    static int[] hilightColorsBlack = {0, Color.YELLOW, Color.GREEN, Color.rgb(179, 224, 255), Color.rgb(255, 204, 255),
            Color.rgb(255, 191, 128), Color.rgb(204, 153, 255)};

    public boolean bMainWindow = true; // true for main View, false for lower view
    public boolean setVerse = true;

	public Version version = new Version(this);

    public boolean rebuildingFiles = false;
    
	private long startTime;
	private long endTime;
	float endValue;
	CustomTimerTask fadeScrollIndicator;
	int firstWordToChangeDirection;
	
	private Bitmap bmp;
	
	public String curBookStr = "";
	public int curChap = 0;
	public int curVerse = 0;

    public float   mScaleFactor = 1f;
    public float   lastPercentExtraHeight = 0;
    public float   percentExtraHeightAtStartOfScale;

	public int     margin      = (int)(1f*5);
	public int     RTLMargin  = (int)(1f*5);
	public int     marginTopBottom = (int)(5 * 1f);
	public int     vsNbrGap    = (int)(1f*2);    // 2
	public int     chNbrGap    = (int)(1f*2);    // 2 
	public int     gapBeforeBookTitle  = 10;
	public int     extraOfst   = 0;
	public int     totalHeight = 0;

	/**
	 * This depends on version being initialised above it, because field initialisers run in order.
	 * It is computed once, with a scale factor of 1.
	 */
	public int     interWordSpace    = (int)(version.iwsFactor * mScaleFactor);  
	public int     fnMarkerWidth = 0;
	public boolean changedFontSize = true;
	public int 		selectedWord = -1;		// the clicked word (-1 if none)
	public int 		selectedVerse = -1;		// the verse containing the clicked word (-1 if none)
	public int	   highlightedWord = -1;
    
    private static final int INVALID_POINTER_ID = -1;
    
    // The ‘active pointer’ is the one currently moving our object.
    private int mActivePointerId = INVALID_POINTER_ID;
    
	private int vsPosn = 0;

	public int[] bookHeight;
	public int[] verseHeight;
	
	private Matrix animateStart;
	private Interpolator animateInterpolator = null;
	private float totalAnimDx;
	private float totalAnimDy;

	public String ref;

	public int width, height;

	public InterDisplay interDisplay;
	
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
    public Paint scrollIndicatorPaint = new Paint();
	public Paint backgroundPaint = new Paint();
    public Paint windowHighlightPaint = new Paint();

    public int scrollIndicatorInitialAlpha = 200;
    public int scrollIndicatorAlpha = 0;

    /**
     * At 50 ms per tick and 20 alpha per tick, the initial alpha of 200 fades to 0 in 10 ticks,
     * which is about half a second.
     */
    long fadeScrollInterval = 50;
    int scrollIndicatorFadeAmount = 20;
        
    
    /**
     * This limit is applied to width as well as height.
     */
    final int maxHeight = 5000;
    
    Timer timer = null;
    
	public TextStyle textStyle = new TextStyle();


	public float percentExtraHeight = 0;
	  
    boolean bTouching = false;

    int nbrFingers = 0;
    float scaleFactorBeforeTouch = 0f;
    
    boolean bDrawing = false;
    boolean bCancelDrawing = false;
    
    Thread drawingThread = null;

    char[] glyphCh = new char[1];
    String[] hilightColorNames = {"None", "Yellow", "Green", "Blue", "Pink", "Orange", "Purple"};

    public Matrix translate;
    private final GestureDetector gestures;
    private final ScaleGestureDetector mScaleDetector;
    
    public MainView(Context context)
    {
        super(context);

        setFocusable(true);

        textStyle.initialize();

        scrollIndicatorPaint.setColor(Color.BLACK);
        backgroundPaint.setColor(Theme.colorBackground);
        windowHighlightPaint.setColor(Color.YELLOW);
        
        translate = new Matrix();

        GestureListener listener = new GestureListener(this);
        
        gestures = new GestureDetector(BARTActivity, listener);
        
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    
	class CustomTimerTask extends TimerTask 
	{
		public CustomTimerTask()
		{
		}

		@Override
		public void run() 
		{
			// The tick runs off the UI thread, so repainting has to go through postInvalidate.
			new Thread(() -> 
			{
				// The timer is cancelled only on the tick after alpha reaches 0 or below, and
				// onDraw stops drawing the indicator at that point.
				if (scrollIndicatorAlpha > 0) scrollIndicatorAlpha -= scrollIndicatorFadeAmount;
				else
				{
					if (timer != null)
					{
						timer.cancel();
						timer = null;
					}
				}

				if (bDebugInfo) debug(BART.class.getName() + " customTimerTask", "postInvalidate for " + version.version, INFO);
				postInvalidate();
			}).start();
		}
	}
	
	@SuppressLint("Recycle")
    @Override
	public boolean onTouchEvent(MotionEvent me)
    {
    	int action = me.getActionMasked();
    	
        switch (action) 
        {
        	case MotionEvent.ACTION_DOWN:
            {
            	mActivePointerId = me.getPointerId(0);
         		// nbrFingers is reset here and only grows during a gesture, so it holds the most
         		// fingers seen since the first touch.
         		nbrFingers = me.getPointerCount();
            	
	    		if (bDebugInfo) debug("onTouchEvent", "ontouch: DOWN " + me.getPointerCount(), INFO);
            	bTouching = true;
            	scrollIndicatorAlpha = scrollIndicatorInitialAlpha;
            	titleBar.setVersionSelector(version.version);
            	titleRef.setText("");
            	navigationBar.setIcons(version.bBook);
            	bLastTouchedMain = bMainWindow;
            	// This is a snapshot used at pointer-up to tell a tap from a pinch.
            	scaleFactorBeforeTouch = mScaleFactor;
            	
                break;
            }
    
            case MotionEvent.ACTION_UP:

	    		if (bDebugInfo) debug("onTouchEvent", "ontouch: UP " + me.getPointerCount(), INFO);
	    		startScrollIndicatorFade();
	    		bTouching = false;
	    		
	    		break;

	    	
            case MotionEvent.ACTION_POINTER_UP:
            {
    			if (bDebugInfo) debug("onTouchEvent", "ontouch: POINTER_UP " + me.getPointerCount(), INFO);
         		
               	bTouching = false;

           		// The nbrFingers guard stops a two-finger tap from firing when fingers are lifted
           		// from a gesture that once had three or more.
           		if (me.getPointerCount() == 2 && nbrFingers <= 2)
           		{
               		nbrFingers = 2;
	
               		// This ratio is always 1 or more whichever way the pinch went. For example,
               		// 2.0 before and 1.6 now gives 1.25, and anything under 1.05 counts as no
               		// scaling.
               		float scaleFactor = (scaleFactorBeforeTouch > mScaleFactor? scaleFactorBeforeTouch/mScaleFactor : mScaleFactor/scaleFactorBeforeTouch);

               		// a short two-finger tap without scaling toggles the split layout
               		if (me.getEventTime() - me.getDownTime() < ViewConfiguration.getLongPressTimeout() && 
               				scaleFactor  < 1.05)
           			{
        			  	bSplitLayout = !bSplitLayout;
        			  	
        			  	// Indicators are hidden on both panes after the layout toggle.
        			  	mainView.scrollIndicatorAlpha = mainViewLower.scrollIndicatorAlpha = 0;
        			  	percentExtraHeight = lastPercentExtraHeight;
        			  	
        			  	if (bSplitLayout) 
            			{
        			  		mainViewLower.version.setVersion();
                			titleRef.setButtonText(mainView.ref, mainView.version);
                			titleRef.setText("");
        			  		
        			  		mainViewLower.percentExtraHeight = lastPercentExtraHeight;
            			}
            			else
            			{
            				// When the split is closed from the lower pane, the versions are
            				// swapped so the lower pane's content moves to the upper one.
            				if (!bMainWindow) closeLowerWindow(); 
            			}
        			
        			  	BARTActivity.SetMainViewWithToolBars();
            			
        			  	// A repaint is scheduled 200 ms later, after the layout has been rebuilt.
        			  	this.postDelayed(() -> 
        			  			{
        			  				if (bDebugInfo) debug(BART.class.getName() + " onTouchEvent", "postInvalidate for " + version.version, INFO);
        			  				invalidate();
        			  			}, 200);
        			  	
          			  	WriteOptions();
          			  	
        			  	
    					// Returning here means the scale and gesture detectors never see this
    					// event, and mActivePointerId is not reset.
    					return true;
    				}
               	}
          		else if (me.getPointerCount() == 3 && nbrFingers <= 3)
           		{
               		nbrFingers = 3;

               		// a short three-finger tap toggles the navigation bar
               		if (me.getEventTime() - me.getDownTime() <= ViewConfiguration.getLongPressTimeout())
           			{
        			  	bDisplayNavigation = !bDisplayNavigation;
        			
        			  	BARTActivity.SetMainViewWithToolBars();
        			  	
        			  	WriteOptions();
           			}
          			
               		startScrollIndicatorFade();
           		}
             	else if (me.getPointerCount() == 4)
           		{
               		nbrFingers = 4;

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
           		if (me.getPointerCount() == 3 && nbrFingers <= 3)
           		{
           			// a long three-finger press toggles the interlinear display
               		if (me.getEventTime() - me.getDownTime() > ViewConfiguration.getLongPressTimeout())
               		{
               			// Setting 5 puts nbrFingers past every threshold, so later move events
               			// don't toggle again and the pointer-up tap branches are skipped.
               			nbrFingers = 5;
               			if (version.bHasGloss)
               			{
               				// XOR flips the flag, but only when the version has a gloss. setGaps
               				// and the redraw then pick up the new line layout.
               				InterDisplay.ensureValidInterDisplay(version).bDisplayInterlinear ^= true; // set or reset
               				changedFontSize = true;
               				setVerse = true;
               				setGaps();
               				reDraw();
               			}	
               		}
               		
             	   	// This runs on every qualifying three-finger move, even before the long-press
             	   	// time has passed.
             	   	WriteOptions();
           		}
              
                break;
           }
        }
        
        // The scale detector gets every event, including those handled above.
        nbrFingers = Math.max(me.getPointerCount(), nbrFingers);
         	
		if (bDebugInfo) debug("onTouchEvent", "ontouch: passing on to scale - " + me.getPointerCount(), INFO);
		
    	mScaleDetector.onTouchEvent(me);

        switch (me.getActionMasked()) 
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                mActivePointerId = INVALID_POINTER_ID;
                
                break;
            }
        }
             
        // Don't pass events to the gesture detector while scaling.
        if (mScaleDetector.isInProgress()) 
        {
        	if (bDebugInfo) debug("onTouchEvent", "ontouch: not passing on scale to gestures - " + me.getPointerCount(), INFO);
        	return true;
        }
           
		nbrFingers = Math.max(me.getPointerCount(), nbrFingers);
	
		if (bDebugInfo) debug("onTouchEvent", "ontouch: passing on to gestures - " + me.getPointerCount(), INFO);
		
		// Exceptions from gesture handling are logged and dropped, and the event is still
		// consumed.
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


    void closeLowerWindow()
    {								
    	if (Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying()) Player.stopVerse();
    	
		Log.i("closeLowerWindow", "closing " + mainView.version);
		// The versions of the upper view and this view are swapped. Each version's mainView
		// back-reference must then be pointed at its new owner.
		Version versionSaved = mainView.version;
		mainView.version = version;
		version = versionSaved;
		mainView.version.mainView = mainView; 
		version.mainView = mainViewLower;
		mainView.bMainWindow = true; 
		mainViewLower.bMainWindow = false; 
		bLastTouchedMain = true;
		titleRef.setButtonText("", mainView.version);
		titleRef.setText("");
		if (bDebugInfo) debug(BART.class.getName(), "Switching upper version " + mainView.curBookStr + " " + mainView.curChap + ":" + mainView.curVerse, INFO);
		mActivePointerId = INVALID_POINTER_ID;
		
		mainView.version.setVersion();
		
		navigationBar.setIcons(mainView.version.bBook);
		
		// Player state is cleared because its version may now belong to the other pane.
		Player.version = null; Player.playingVerse = -1;
		
		BARTActivity.SetMainViewWithToolBars();
    }

	@Override
	public void onSizeChanged(int xNew, int yNew, int xOld, int yOld)
	{
		trace("MainView onSizeChanged", "width=" + width);
		
		if (bDebugInfo) debug("BART MainView", "MainView " + version.version + " onSizeChanged width=" + xNew + " height=" + yNew, INFO);
		
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		
		width = xNew;
		height = yNew;
		
	    setBMP();
	}
    
    void selectUnselectWord(int wd, int vs)
    {
    	if (this.selectedWord == wd)
    	{
    		this.selectedWord = -1;
    		this.selectedVerse = -1;
    		if (bDebugInfo) debug(BART.class.getName() + " selectUnselectWord", "Calling redraw", INFO);
        	reDraw();
    	}
    	else
    	{
    		this.selectedWord = wd;
    		this.selectedVerse = vs;
        	reDraw();
    		if (bDebugInfo) debug(BART.class.getName() + " selectUnselectWord", "Calling redraw", INFO);
    	}
    }
    
   	public void setBMP()
   	{
   		trace("setBMP", "width=" + width);
   		
   		// A bitmap is only made for sizes strictly between 0 and 5000. Otherwise bmp keeps its
   		// previous value, which may be null.
   		if (height > 0 && height < maxHeight && width > 0 && width < maxHeight)
   		{
			if (bmp == null || width != bmp.getWidth() || height != bmp.getHeight())
	    	{
	    		Bitmap.Config conf= Bitmap.Config.ARGB_8888 ;
	    		try
	    		{
	    			// ARGB_8888 uses 4 bytes per pixel, so 1080×1920 is about 8.3 MB. If creation
	    			// throws, the old bitmap is kept.
	    			bmp = Bitmap.createBitmap(width, height, conf); // this creates a MUTABLE bitmap
	    		}
	    		catch (Exception e) 
	    		{
	    			if (bDebugInfo) debug(BART.class.getName() + " setBMP", "Exception: " + e, WARNING);
	    		}
	    	}
   		}
    	
    	// These flags force a full relayout even when the size did not change.
    	changedFontSize = true;
    	setVerse = true;
    	reDraw();
   		if (bDebugInfo) debug(BART.class.getName() + " setBMP", "Called redraw", INFO);
    }
    
   	public void reDraw()
   	{
  		trace("reDraw", "reDraw");
	
   		// Nothing can be drawn until setBMP has produced a bitmap.
   		if (bmp == null) return;
   		
   		if (bUsingSeparateThread && drawingThread == null)
   		{
   			drawingThread = new Thread() 
   				{
   				    @Override
   				    public void run() 
   				    {
   				    	Canvas canvas = new Canvas(bmp); 
   				    	
   			   		    if (bDebugInfo) debug(BART.class.getName() + " reDraw", "Setting bDrawing = true", INFO);
   			    		bDrawing = true;
   			    		bCancelDrawing = true;
   			    		while (bCancelDrawing)
   			    		{
   			        		bCancelDrawing = false;
   			        		
   							if (bDebugInfo) debug(BART.class.getName() + " reDraw", "Calling doDraw", INFO);
   			    		    doDraw(canvas);
   							if (bDebugInfo) debug(BART.class.getName() + " reDraw", "Returning from doDraw", INFO);
   			    		}
   			    		
   			    		bDrawing = false;
   			   		    if (bDebugInfo) debug(BART.class.getName() + " reDraw", "Setting bDrawing = false", INFO);

   			    		postInvalidate();
   				    }
   			  	};
   			drawingThread.start();
   			}
   			
    		// While a draw is running, only the cancel flag is set. The running loop then draws
    		// again with the current state.
    		if (bDrawing)
       		{
       		    if (bDebugInfo) debug(BART.class.getName() + " reDraw", "Cancelling current draw", INFO);
       		    bCancelDrawing = true;
       		}
       		else
       		{
       			if (bUsingSeparateThread)
       			{
       				if (drawingThread.isAlive()) 
       				{
       					if (bDebugInfo) debug(BART.class.getName() + " reDraw", "Running thread", INFO);
       					drawingThread.start();
       				}
       				else
       				{
       					msg("Thread not alive");
       				}
       			}
       			else
       			{
       	       		// Drawing is posted to the UI thread, so it happens after this call returns.
       	       		// postInvalidate then shows the result.
       	       		this.post(() ->
       				{
	   	   		    	Canvas canvas = new Canvas(bmp); 
	   		    		
	   		    		bDrawing = true;
	   		    		
	   		    		// doDraw is repeated while a new redraw request cancels the current one
	   		    		bCancelDrawing = true;
	   		    		while (bCancelDrawing)
	   		    		{
	   		        		bCancelDrawing = false;
	   		    		    if (bDebugInfo) debug(BART.class.getName() + " reDraw", "calling doDraw for " + version.version, INFO);
	   		    		    doDraw(canvas);
	   		    		}
	   		    			    		
	   		    		bDrawing = false;
	
	   		    	    if (bDebugInfo) debug(BART.class.getName() + " reDraw", "postInvalidate for " + version.version, INFO);
	   		    	
	   		    		postInvalidate();
       				});
       			}
       		}
   	}
   	

    @Override
    protected void onDraw(Canvas canvas)
    {
   		trace("onDraw", "onDraw");
	
        // No content is drawn while files are being rebuilt.
        if (rebuildingFiles)
        {
            super.onDraw(canvas);
            return;
        }

        if (bDebugInfo) debug(BART.class.getName() + " onDraw", "Entering onDraw for " + (bMainWindow? "upper" : "lower") + " " + version.version + " w=" + getWidth() + " h=" + getHeight() + " a=" + scrollIndicatorAlpha, INFO);
       	
       	width = getWidth();
        height = getHeight();
        
        // Sizes outside the bitmap limits draw nothing.
        if (height <= 0 || height > maxHeight || width <= 0 || width > maxHeight) return;
        
        // The first frame only sets up and requests rendering. The posted draw repaints once the
        // bitmap is filled.
        if (bmp == null)  // not yet set up
        {
        	setBMP();
        	if (bDebugInfo) debug(BART.class.getName() + " onDraw", "Calling redraw", INFO);
       		reDraw();
       		return;
        }
            	
		// The bitmap holds the rendered text. The scroll indicator is painted over it each frame,
		// so fading it does not need doDraw.
		canvas.drawBitmap(bmp, 0, 0, null);

    	if (bTouching || scrollIndicatorAlpha > 0)
		{
			displayScrollIndicatorAndWindowHighlight(canvas);
		}
    	
		super.onDraw(canvas);

        if (bDebugInfo) debug(BART.class.getName() + " onDraw", "Exiting onDraw", INFO);
    }
}
