/*
 * Shows the footnote for the word and index stored in GestureListener as a dialog-style window
 * sized to the screen. onCreate picks the active pane, takes its inter-word space and its
 * title-font line height, drops the title bar, builds the view, and presets RESULT_CANCELED so
 * backing out reports a cancel. Tapping the footnote content sets RESULT_OK and finishes.
 * setupView runs again on every configuration change, so the sizes follow the new display.
 */
package lksd.BART;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import java.util.logging.Level;

/**
 * This Activity appears as a dialog showing a footnote. Clicking it finishes the Activity with RESULT_OK.
 */
public class FootnoteActivity extends Activity {
    // Debugging
    private static final boolean D = true;

    private ArrayAdapter<String> mVersionListArrayAdapter;
    
    private int viewHeight = 0;
    /**
     * Pixels kept free on each side of the footnote.
     */
    private static final int	margin = 25;
    private static int viewWidth;
    private static int iws;
    private static int lineHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BART.debug("FootnoteActivity onCreate");

        MainView mainView;
		if ( BART.bSplitLayout && !BART.bLastTouchedMain )
		{
			mainView = BART.mainViewLower;
		} else {
			mainView = BART.mainView;
		}
        
        // Stored in static fields, so every instance sees the values from the most recent
        // onCreate.
        FootnoteActivity.iws = mainView.interWordSpace;

		// Setup the window
        Paint	paint = mainView.textStyle.getTitlePaint(16);
        Paint.FontMetricsInt	fm = paint.getFontMetricsInt();
        // Font metrics top is negative, so bottom minus top is the full line height; for example,
        // top -15 and bottom 4 give 19.
        lineHeight = (int) fm.bottom - (int) fm.top;
        
        // Must be called before setContentView, which setupView calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set result CANCELED in case the user backs out
        setupView(false);
        // Cancel stays the result unless the content click replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        
    }

    private void setupView(boolean switched)
    {
        // determine the layout sizes and position
        Display	disp = (Display) getWindowManager().getDefaultDisplay();      	// deprecated
        // For example, a 480 px wide display leaves 430 px for the footnote.
        viewWidth = disp.getWidth() - margin - margin;		// minus margins
        
        viewHeight = disp.getHeight()/2;

        FootnoteView fv = new FootnoteView(BART.BARTActivity, GestureListener.footnoteWord,
        									GestureListener.footnoteInx, viewWidth, viewHeight);

        // Caps the footnote at half the screen height.
        if ( fv.viewHeight > viewHeight )
        	fv.viewHeight = viewHeight;
        
        fv.setVerticalScrollBarEnabled(true);
        fv.setHorizontalScrollBarEnabled(false);
        fv.setScrollContainer(true);
        
        // Only this first child gets the listener, so a tap elsewhere in the view does not finish
        // the activity.
        View rv = fv.getChildAt(0);
        rv.setOnClickListener(new View.OnClickListener() {  
        	@Override
        	   public void onClick(View v) {  
	    			BlueTooth.debug("FootnoteActivity OnClickListener");

        	        Intent intent = new Intent();

        	        // Set result and finish this Activity
        	        setResult(Activity.RESULT_OK, intent);
        	        finish();
        		}  
        	});
        
	    WindowManager.LayoutParams params = getWindow().getAttributes();
	    params.y = disp.getHeight();
	    getWindow().setAttributes(params);

        setContentView(fv);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
    	BART.debug(BART.class.getName() + " onConfigurationChanged", "FootnoteActivity onDestroy", Level.INFO);
    }
    
	@SuppressWarnings("deprecation")
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);

        BART.debug( BART.class.getName() + " onConfigurationChanged", conf.keyboardHidden + " " + conf.orientation, Level.INFO);

		// Rebuilds the view so its width and height cap follow the new display size.
		setupView(true);
    }
}
