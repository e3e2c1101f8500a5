/*
 * Activity that shows a definition popup in the lower part of the screen, built from a DefnView
 * over GestureListener.strongsDefn. setupView sizes the view from the display and caps it at half
 * the display height, so taps outside it can dismiss it. The view is rebuilt on configuration
 * changes. The result stays RESULT_CANCELED unless the content is tapped, which sets RESULT_OK and
 * finishes.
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

public class DefnActivity extends Activity {
    // Debugging
    private static final boolean D = true;

    // Member fields
    private ArrayAdapter<String> mVersionListArrayAdapter;
    private int viewHeight = 0;

    private static int viewWidth = 0;
    private static int lineHeight;
    private final static int margin = 25;
	/**
	 * Set once when the class is initialized, so it keeps the mainView spacing present at that
	 * moment, or 0 if mainView was null then.
	 */
	private final static int iws = BART.mainView!=null?BART.mainView.interWordSpace:0;	// wag space 1/2, 2/3, 3/4

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BART.debug("DefnActivity onCreate");
		// With no mainView nothing is laid out, and the activity shows no content.
		if (BART.mainView != null) {
			int largeTextSize = 16;
			Paint fontText = BART.mainView.textStyle.getTitlePaint(largeTextSize);
			Paint.FontMetricsInt fmInt = fontText.getFontMetricsInt();
			// The line height is the full font extent at size 16; a top of -15 and a bottom of 4
			// give 19.
			lineHeight = fmInt.bottom - fmInt.top;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setupView(false);
		}
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
    }

	private void setupView(boolean bConfigChange) {
		Display display = getWindowManager().getDefaultDisplay();
		// Leaves a 25 pixel margin on each side, so a display 1080 wide gives 1030.
		viewWidth = display.getWidth() - margin - margin;
		viewHeight = display.getHeight()/2;	// allow some room to click elsewhere (outside activity) to dismiss
		DefnView child = new DefnView(BART.BARTActivity, GestureListener.strongsDefn, viewWidth, viewHeight);
		// setting view height to shorten activity popup to enable outside click to dismiss
		if (child.viewHeight > viewHeight)
			child.viewHeight = viewHeight;
		child.setVerticalScrollBarEnabled(true);
		child.setHorizontalScrollBarEnabled(false);
		child.setScrollContainer(true);
		// Only DefnView's first child gets the listener. Tapping it ends the activity with
		// RESULT_OK and an empty intent.
		child.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BART.debug(BART.class.getName() + " setupView","OnClickListener getChildAt",Level.INFO);
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// place activity at bottom of screen
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.y = display.getHeight();
		this.getWindow().setAttributes(params);
		this.setContentView(child);
	}
        
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        BART.debug(BART.class.getName() + " onConfigurationChanged",
                configuration.keyboardHidden + " " + configuration.orientation,
                Level.INFO);
        // Passes D, which is true, as bConfigChange; setupView recomputes width and height from
        // the new display.
        if (BART.mainView != null)
            setupView(D);
        
    }
    
}
