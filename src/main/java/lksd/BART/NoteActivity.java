/*
 * Shows one note as HTML in a WebView inside a small window that closes on a tap. The caller sets
 * the static ref, and htmlText too when ref is empty, before launching it. The window starts
 * hidden and tiny. Once the page has rendered, onPageFinished resizes it to the content height,
 * capped at half the screen, and makes it visible. A tap is a touch that lasts under a second and
 * moves at most 15 dp, and it finishes with RESULT_OK. Otherwise the result stays RESULT_CANCELED.
 */
package lksd.BART;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.logging.Level;

public class NoteActivity extends Activity {
	private final static int margin = 25;
    private static final int MAX_CLICK_DURATION = 1000;
    private static final int MAX_CLICK_DISTANCE = 15;
    private long pressStartTime;
    private float pressedX;
    private float pressedY;
    private boolean stayedWithinClickDistance;

	private static int lineHeight;
	private static int viewWidth = 0;

	private static final boolean bUseHTML = true;
	/**
	 * Read once when the class is initialized, so BART.mainView must exist before this activity is
	 * first loaded.
	 */
	private static final int iws = BART.mainView.interWordSpace;

	private ArrayAdapter<String> mVersionListArrayAdapter;
	MainView mainView;
	private int viewHeight = 0;
	long m_DownTime = 0;
	float minTolerance = 10.0f;

	public static String htmlText;
	public static String ref;

	LinearLayout verticalLayout;
	NoteActivity window;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BART.debug("NoteEditorActivity onCreate");

		// In split layout, the lower view is used only when the main view was not the last one
		// touched.
		if (BART.bSplitLayout == true && !BART.bLastTouchedMain) {
			mainView = BART.mainViewLower;
		} else {
			mainView = BART.mainView;
		}
  		Paint p = mainView.textStyle.getTitlePaint(16);
   		Paint.FontMetricsInt fmi = p.getFontMetricsInt();
   		lineHeight = fmi.bottom - fmi.top;

   		requestWindowFeature(Window.FEATURE_NO_TITLE);  // must be before setContentView!!!

		setupView();
		
		// Stays the result unless dismiss runs and replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}
	
	private void setupView() {
		Display display = getWindowManager().getDefaultDisplay();
		// Available width is the screen width minus a 25-pixel margin on each side. The window is
		// capped at half the screen height.
		viewWidth = display.getWidth() - margin - margin;
		viewHeight = display.getHeight() / 2;

		LinearLayout.LayoutParams verticalLP = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1f);

		verticalLayout = new LinearLayout(this);
        
		// The mask drops the alpha byte so only the RGB value goes into the CSS colour.
		String sColorHeader = 
				colorRGBString(Theme.getColor(6) & 0xffffff);
        String sColorText = 
				colorRGBString(Theme.colorText & 0xffffff);
		// A non-empty ref replaces htmlText with the stored note. An empty ref keeps whatever text
		// the caller set.
		if (!"".equals(ref)) {
			htmlText = Notes.getNote(ref);
		}
		// Text counts as HTML only if it contains both '<' and '>'. Plain text "a\nb" becomes two
		// paragraphs, each with the text colour.
		if (htmlText.contains("<") && htmlText.contains(">")) {
		} else {
			// not HTML format, enclose each paragraph in <p></p>
			htmlText = htmlText.replaceAll("\n", "</p><p style=\"color: " + sColorText + ";\">");
			htmlText = "<p style=\"color: " + sColorText + ";\">" + htmlText;
			htmlText += "</p>"; 
		}
		// Newlines left inside HTML notes become line breaks after the heading and body are
		// wrapped around the text.
		htmlText = "<body><h3 style=\"color: " + sColorHeader + ";\">" + ref + "</h3>" + htmlText + "</body>";
		htmlText = htmlText.replaceAll("\n", "<br/>");
		
		WebView webView = new WebView(this);		
		LinearLayout.LayoutParams webLP = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		webLP.setMargins(0, 0, 0, 0);
		webView.setLayoutParams(webLP);
		webView.setBackgroundColor(Theme.colorBackground);
		webView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setSupportZoom(true);
		
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setClickable(true);
		
        webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                pressStartTime = System.currentTimeMillis();
	                pressedX = event.getX();
	                pressedY = event.getY();
	                stayedWithinClickDistance = true;
	                break;
	            case MotionEvent.ACTION_MOVE:
	                // A drift of more than 15 dp ends the chance of a tap. Returning true consumes
	                // each move event before the WebView sees it.
	                if (stayedWithinClickDistance && distance(pressedX, pressedY, event.getX(), event.getY()) > MAX_CLICK_DISTANCE) {
	                    stayedWithinClickDistance = false;
	                }
	                return true;
	            case MotionEvent.ACTION_UP:
	                long pressDuration = System.currentTimeMillis() - pressStartTime;
	                if (pressDuration < MAX_CLICK_DURATION && stayedWithinClickDistance) {
	                    // Click event has occurred
	                	dismiss();
	                }
	                return  v.onTouchEvent(event);
	            }
	            return v.onTouchEvent(event);
			}
    	});

		verticalLayout.addView(webView, webLP);

        webView.setWebViewClient(new WebViewClient() {
        	public void onPageFinished(final WebView view, String url) {
        		super.onPageFinished(view, url);
        		
        		// size the window to the rendered page height
        		final int wvHeight = view.getHeight();
        				// A height of 0 means the page has not been laid out yet. Reloading the
        				// same data triggers this callback again.
        				if (wvHeight==0) {
        					// webView must not be ready, try again
		            		verticalLayout.setMinimumHeight(15);
        					view.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
        				} else {
    		        		verticalLayout.setMinimumHeight(Math.min(wvHeight, viewHeight));
			        		WindowManager.LayoutParams lp = window.getWindow().getAttributes();
			        		Display display = getWindowManager().getDefaultDisplay();
			        		int ht = display.getHeight();
			        		
			        		lp.y = ht;
			        		// Height is the rendered height plus five word spaces, capped at half
			        		// the screen.
			        		lp.height = Math.min(wvHeight + (5*iws), viewHeight);
			        		verticalLayout.setMinimumHeight(Math.min(wvHeight + (5*iws), viewHeight));	
			                lp.verticalWeight = (float) 1;
			                window.getWindow().setAttributes(lp);
			                verticalLayout.requestLayout();
			        		window.setVisible(true);
			        	}
        	}
        });
        
		verticalLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		verticalLayout.setBackgroundColor(Theme.colorBackground);
		verticalLP.setMargins(iws, iws, iws, iws);
		verticalLayout.setLayoutParams(verticalLP);
		verticalLayout.setMinimumHeight(viewHeight);

		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.y = display.getHeight();
		// Starts with just the padding height while the window is invisible, so no empty frame is
		// shown before the page renders.
		lp.height = 5*iws + 10;
        lp.verticalWeight = (float) 1;
        this.getWindow().setAttributes(lp);

		window = this;
		setContentView(verticalLayout);
		setVisible(false); // wait until webView is rendered
	}

    /**
     * Returns the straight-line distance in dp. For example, with density 2.0 a 30-pixel move is
     * 15 dp, which is not above the limit and still counts as a tap.
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return pxToDp(distanceInPx);
    }

    private static float pxToDp(float px) {
        return px / BART.BARTActivity.getResources().getDisplayMetrics().density;
    }

    /**
     * Formats the low 24 bits as CSS, so 0x336699 becomes "rgb(51,102,153)".
     */
    private String colorRGBString(int c) {
        return String.format("rgb(%d,%d,%d)", (c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
	}
    
    /**
     * Finishes with RESULT_OK. It is reached from a tap on the WebView or a click on the
     * surrounding layout.
     */
    void dismiss() {
		BART.debug("NoteActivity", "OnClickListener", Level.INFO);
		Intent i = new Intent();
		setResult(RESULT_OK, i);
		this.finish();    	
    }
}
