/*
 * An Activity that lays a translucent full-screen picture over the app's main screen and draws
 * tutorial slides on it. Each slide either points at a control in the title, navigation or player
 * bar, or shows a gesture picture, and it always has a text bubble. onCreate reads shared state
 * from BART, turns on a hidden player or navigation bar (onDestroy turns it back off), shrinks the
 * fonts until a test string fits, and then calls setPanel to draw the slide held in panelNbr. Taps
 * and left flings call nextPanel and right flings call prevPanel; both skip slides that the BART
 * flags rule out. setPanel, drawBubble, drawLines and displayImage all draw onto the shared canvas
 * that setPanel creates anew for each slide.
 */
package lksd.BART;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.logging.Level;

/**
 * Runs as a separate Activity with a transparent theme, so the main screen stays visible under the
 * grey overlay. It receives all touches while it is in front, which is why the intro slide says
 * the app cannot be used until the tutorial is closed.
 */
public class Tutorial extends Activity {

    /**
     * Turns the raw MotionEvents passed in by onTouchEvent into taps and flings, which are handed
     * to gl.
     */
    private GestureDetector gestures;
    /**
     * Kept in a field so the listener object lives as long as the detector that calls it.
     */
    private TutorialGestureListener gl;

    /**
     * Setup must happen in this order: read BART state, fix the text that depends on the book
     * flag, show the bars, size the fonts from the overlay width, and only then draw the first
     * panel. setPanel needs the paints and the line heights to be set, and it reads bar sizes that
     * change once the bars are shown.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registers this instance in the static field so other code can reach the running
        // tutorial; onDestroy clears it only if it still points to this instance.
        Tutorial.TutorialActivity = this;

        // Both the window feature and the theme are set before setContentView further down,
        // because Android only accepts requestWindowFeature before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.Transparent);

        // In split layout, when the last touch was not on the main view, the lower view's version
        // decides the wording. Otherwise the main view does.
        MainView mainViewToUse = BART.bSplitLayout && !BART.bLastTouchedMain ? BART.mainViewLower : BART.mainView;

        // If there is no view or no version, bBook and bInterlinear keep their false defaults. The
        // text then reads as versions and verses, and the three-finger long-click slide is
        // skipped.
        if (mainViewToUse!=null && mainViewToUse.version != null) {
            bBook = mainViewToUse.version.bBook;
            bInterlinear = mainViewToUse.version.bHasGloss;
        }
        // The line arrays are field initializers, so they were built when the object was created,
        // while bBook was still false. Each entry whose text depends on bBook is rebuilt here now
        // that the real value is known.
        linesVersion[0] = "Title Bar - "+(bBook?"Book":"Version")+" List";
        linesVersion[1] = "Clicking allows you to choose a "+(bBook?"book":"version")+".";
        linesMainDragLeftRight[2] = bBook?"books.":"versions.";
        linesMainDoubleClick[1] = "Double-clicking in a "+(bBook?"line":"verse")+" plays";
        linesMainDoubleClick[2] = "the audio starting at that "+(bBook?"line":"verse")+".";
        linesMainTwoFingerClick[2] = "the screen so that two "+(bBook?"books":"versions");

        // The field initializers read the same flags at construction time. They are read again
        // here so that onDestroy restores the state as it was when the tutorial actually started.
        playerBarInitiallyVisible = BART.bPlayerBarIsBeingDisplayed;
        navigationBarInitiallyVisible = BART.bDisplayNavigation;
        // Flips the player flag and rebuilds the main layout so the player bar exists on screen
        // for the player-bar slides to point at. onDestroy makes the same flip under the same
        // recorded condition, which puts the setting back.
        if (!playerBarInitiallyVisible) {
            BART.bDisplayPlayer = !BART.bDisplayPlayer;
            BART.BARTActivity.SetMainViewWithToolBars();
        }
        // Same flip-and-rebuild for the navigation bar, which the navigation-bar slides point at
        // and which setPanel counts in barsHeight.
        if (!navigationBarInitiallyVisible) {
            BART.bDisplayNavigation = !BART.bDisplayNavigation;
            BART.BARTActivity.SetMainViewWithToolBars();
        }



        // A single full-size vertical container whose only child is the image view carrying the
        // overlay bitmap.
        LinearLayout l1 = new LinearLayout(this);
        l1.setBackgroundColor(Color.TRANSPARENT);
        l1.setOrientation(LinearLayout.VERTICAL);

        l1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        l1.setMinimumWidth(BART.viewWidth);

        l1.setMinimumHeight(BART.viewHeight);
        l1.setVerticalGravity(Gravity.CENTER_VERTICAL);

// Padding
        l1.setPadding(0, 0, 0, 0);

        // The ImageView shows the current slide's bitmap, set through setImageDrawable in
        // setPanel.
        imgView = new ImageView(this);

        imgView.setMinimumWidth(BART.viewWidth);
        // The height bounds leave room for a bar of buttonHeight under the image.
        imgView.setMinimumHeight(BART.viewHeight-buttonHeight);
        imgView.setMaxWidth(BART.viewWidth);
        imgView.setMaxHeight(BART.viewHeight-buttonHeight);
        imgView.setBackgroundColor(Color.TRANSPARENT);
        // CENTER_INSIDE only scales the picture down. A bitmap the same size as the overlay area
        // is shown 1:1, so canvas coordinates match the positions of the main screen's views.
        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgView.setPadding(0,0,0,0);


        // The listener reaches nextPanel and prevPanel through the enclosing instance because it
        // is an inner (non-static) class.
        gl = new TutorialGestureListener();
        gestures = new GestureDetector(this, gl);

        // This is the size of the area the overlay covers. It reads 0 if that view has not been
        // laid out yet, so the stored view size is used then, and setPanel reads it again.
        w = BART.mainViewWithNavigation.getWidth();
        h = BART.mainViewWithNavigation.getHeight();
        if (w==0 || h==0) {
            w = BART.viewWidth;
            h = BART.viewHeight;
        }

        // Text sizes are stored in sp and multiplied by scaledDensity, so the same number gives
        // the same physical size on any screen and follows the user's font scale.
        firstLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        firstLinePaint.setColor(Color.WHITE);
        firstLinePaint.setTextSize(firstLineTextSize * getResources().getDisplayMetrics().scaledDensity);

        otherLinesPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        otherLinesPaint.setColor(Color.WHITE);
        otherLinesPaint.setTextSize(otherLinesTextSize * getResources().getDisplayMetrics().scaledDensity);

        // Resize text if necessary so it fits on the screen
        String[] testString = {"Text Window - Three Finger Long Click",
                               "Long clicking with three fingers"};

        // The test pair holds one of the longest title lines and one of the longest body lines.
        // While the wider of the two, measured with its own paint, exceeds the overlay width minus
        // a margin on each side, both sizes shrink.
        float textW = getTextWidth(testString);
        // Caps the loop at eleven shrink steps (counter goes 10 down to -1). This stops the loop
        // on a very narrow overlay where the text would never fit.
        int counter = 10;
        while (textW>(w-(margin*2))) {
            // Integer arithmetic truncates each step: the first-line size goes 20, 17, 14, 12 and
            // the other-line size goes 15, 13, 11, 9. Both paints are updated so that the next
            // getTextWidth call measures at the new size.
            firstLineTextSize = (firstLineTextSize * 7) / 8;      // Reduce size by 1/8
            firstLinePaint.setTextSize(firstLineTextSize* getResources().getDisplayMetrics().scaledDensity);
            otherLinesTextSize = (otherLinesTextSize * 7) / 8;      // Reduce size by 1/8
            otherLinesPaint.setTextSize(otherLinesTextSize* getResources().getDisplayMetrics().scaledDensity);

            textW = getTextWidth(testString);
            counter--;
            if (counter<0)
                break;
        }

        // Line heights are measured only after the final sizes are chosen; drawBubble, drawLines
        // and getHeightOfText all rely on these two values.
        firstLineTextHeight = getTextHeight("Finishing", firstLinePaint);
        otherLinesTextHeight = getTextHeight("Finishing", otherLinesPaint);


        // The bitmap and canvas made here are replaced by setPanel, which creates its own for
        // every slide. A zero or negative w or h makes createBitmap throw.
        try {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            BART.debug("Tutorial", "hasAlpha=" + bitmap.hasAlpha(), Level.INFO);

            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
            canvas = new Canvas(bitmap);
            imgView.setImageDrawable(bd);

        }
        catch (Exception e) {
            BART.debug("BART Tutorial","Exception: "+e.toString(), Level.WARNING);
            // On failure the content view is never set, no panel is drawn and TutorialRunning
            // stays false.
            return;
        }

        l1.addView(imgView);
        setContentView(l1);

        // onCreate does not set panelNbr, so this draws whichever slide the static field already
        // holds.
        setPanel();
        BART.TutorialRunning = true;
    }   // OnCreate

    /**
     * Only single taps and flings cause action; the other callbacks just log.
     */
    class TutorialGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            Log.i("Tutorial Gesture", "onDown");
            return true;
        }
        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Log.i("Tutorial Gesture", "onShowPress");
        }
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Log.i("Tutorial Gesture", "onSingleTapUp");
            nextPanel();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            Log.i("Tutorial Gesture", "onScroll");
            return false;
        }
        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.i("Tutorial Gesture", "onLongPress");
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
            Log.i("Tutorial Gesture", "onFling");
            final float distanceTimeFactor = 0.4f;
            // Both components get the same factor, 0.4 / 2 = 0.2, so the factor cancels out of the
            // comparison and only the ratio of the two velocities matters.
            final float totalDx = (distanceTimeFactor * velocityX/2);
            final float totalDy = (distanceTimeFactor * velocityY/2);
            final float threshH = 2.0F;
            // Example: vx=-1000, vy=300 gives dx=-200 and dy=60; 200 > 60*2 = 120, so the fling
            // counts as horizontal. With vy=600, dy=120 and 200 > 240 fails, so nothing happens.
            if (((totalDx>=0) ? totalDx : -totalDx)>(((totalDy>=0) ? totalDy :-totalDy)*threshH)) {
                // A negative dx is a leftward fling and moves forward. A rightward fling moves
                // back.
                if (totalDx<0) {
                    nextPanel();
                }
                else {
                    prevPanel();
                }
            }
            return false;
        }
    }

    /**
     * Set to this instance in onCreate and reset to null in onDestroy only while it still refers
     * to that instance.
     */
    static Tutorial TutorialActivity;

    /**
     * The index of the current slide. It is static, so it outlives the activity instance, and
     * nextPanel, prevPanel and setPanel all read it.
     */
    public static int panelNbr;

    /**
     * Slide indices in display order. nextPanel and prevPanel walk them one by one, and setPanel
     * switches on them, so a new slide needs a constant here, a case in setPanel, and any skip
     * rule added to both walkers.
     */
    static final int panelIntroToTutorial = 0;
    static final int panelTitleBarHamburger = 1;
    static final int panelTitleBarVersion = 2;
    static final int panelTitleBarSearch = 3;
    static final int panelTitleBarReference = 4;
    static final int panelTitleBarVerseList = 5;
    static final int panelNavigationBarPrevBook = 6;
    static final int panelNavigationBarNextBook = 7;
    static final int panelNavigationBarPrevChap = 8;
    static final int panelNavigationBarNextChap = 9;
    static final int panelNavigationBarPrevList = 10;
    static final int panelNavigationBarNextList = 11;
    static final int panelPlayerBarPreviousSection = 12;
    static final int panelPlayerBarPreviousVerse = 13;
    static final int panelPlayerBarPlayStop = 14;
    static final int panelPlayerBarNextVerse = 15;
    static final int panelPlayerBarNextSection = 16;
    static final int panelPlayerBarSpeed = 17;
    static final int panelPlayerBarBack = 18;
    static final int panelPlayerSetTimings = 19;
    static final int panelPlayerBarForward = 20;
    static final int panelPlayerBarResetTimings = 21;
    static final int panelPlayerBarUploadTimings = 22;
    static final int panelMainClick = 23;
    static final int panelMainLongClick = 24;
    static final int panelMainDragUpDown = 25;
    static final int panelMainDragLeftRight = 26;
    static final int panelMainDoubleClick = 27;
    static final int panelMainPinchZoom = 28;
    static final int panelMainTwoFingerClick = 29;
    static final int panelMainSplitDrag = 30;
    static final int panelMainThreeFingerClick = 31;
    static final int panelMainThreeFingerLongClick = 32;
    static final int panelMainFourFingerClick = 33;
    static final int panelMainFinished = 34;
    /**
     * nextPanel closes the tutorial when stepping past this value, and it never runs the skip
     * filter on this value, so the finished slide is always reachable.
     */
    static final int panelLast = panelMainFinished;

    /**
     * Builds a white-on-black button one third of the overlay width wide and buttonHeight tall.
     * The size is set with setWidth/setHeight because the layout params are WRAP_CONTENT.
     */
    private Button createButton(Context ctx, String t){
        Button b=new Button(ctx);
        b.setHeight(buttonHeight);
        b.setWidth(w/3);
        b.setText(t);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(Color.BLACK);
        b.setPadding(30,10,30,10);
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return b;
    }

    /**
     * Moves forward to the next slide that applies under the current BART flags, or finishes the
     * activity when stepping past the last slide. It works on a local copy and writes the static
     * field only once a target is chosen.
     */
    private void nextPanel() {
        int panelNbr = Tutorial.panelNbr;
        panelNbr++;
        // The loop stops at panelLast without testing it, so the search always ends on a real
        // slide even if every slide in between is skipped.
        while (panelNbr<panelLast) {
            // The eight nested ifs act as one AND: break, and so show the slide, only if every
            // test passes. Player-bar slides 12 to 20 need the player bar shown. When timings are
            // being set, the playback slides are hidden; otherwise the timing slides are hidden.
            // The speed slide needs the speed bar, reduced menus hide the list slides, and split
            // drag, search and three-finger long click need their features. Example with the
            // player bar shown and bSettingPositions true: from 11, slides 12 and 13 are skipped
            // and 14 is shown.
            if (BART.bPlayerBarIsBeingDisplayed || ((panelNbr<panelPlayerBarPreviousSection) || (panelNbr>panelPlayerBarForward)))
            if (!(BART.bSettingPositions && ((panelNbr==panelPlayerBarPreviousSection) || (panelNbr==panelPlayerBarPreviousVerse) || (panelNbr==panelPlayerBarNextVerse) || (panelNbr==panelPlayerBarNextSection) || (panelNbr==panelPlayerBarSpeed))))
            if (!(!BART.bSettingPositions && ((panelNbr==panelPlayerBarBack) || (panelNbr==panelPlayerSetTimings) || (panelNbr==panelPlayerBarForward) || (panelNbr==panelPlayerBarResetTimings) || (panelNbr==panelPlayerBarUploadTimings) || (panelNbr==panelPlayerBarResetTimings))))
            if (BART.bUsePlaybackSpeedBar || (panelNbr!=panelPlayerBarSpeed))
            if (!(BART.bReducedMenu && ((panelNbr==panelTitleBarVerseList) || (panelNbr==panelNavigationBarPrevList) || (panelNbr==panelNavigationBarNextList))))
            if (BART.bSplitLayout || (panelNbr!=panelMainSplitDrag))
            if (!BART.bNoSearch || (panelNbr!=panelTitleBarSearch))
            if (bInterlinear || (panelNbr!=panelMainThreeFingerLongClick))
                break;
            // The candidate failed a test; try the next index. prevPanel holds the same filter, so
            // the two must be changed together.
            panelNbr++;
        }
        // panelNbr can only exceed panelLast when the call started on panelLast (34 becomes 35 and
        // the loop is skipped). So a tap or left fling on the finished slide closes the tutorial.
        if (panelNbr>panelLast)
            finish();
        else {
            Tutorial.panelNbr = panelNbr;
            setPanel();
        }
    }

    /**
     * Steps back to the nearest earlier slide that passes the same filter as nextPanel. Slide 0 is
     * accepted without a test, so the walk always ends on a valid slide.
     */
    private void prevPanel() {
        // On slide 0, i starts at -1, the loop is skipped and the check below fails, so a right
        // fling on the intro does nothing.
        int i=panelNbr-1;
        // Stops at index 0 without testing it, just as nextPanel stops at panelLast.
        while (i>0) {
            if (BART.bPlayerBarIsBeingDisplayed || ((i<panelPlayerBarPreviousSection) || (i>panelPlayerBarForward)))
            if (!(BART.bSettingPositions && ((i==panelPlayerBarPreviousSection) || (i==panelPlayerBarPreviousVerse) || (i==panelPlayerBarNextVerse) || (i==panelPlayerBarNextSection) || (i==panelPlayerBarSpeed))))
            if (!(!BART.bSettingPositions && ((i==panelPlayerBarBack) || (i==panelPlayerSetTimings) || (i==panelPlayerBarForward) || (i==panelPlayerBarResetTimings) || (i==panelPlayerBarUploadTimings) || (i==panelPlayerBarResetTimings))))
            if (BART.bUsePlaybackSpeedBar || (i!=panelPlayerBarSpeed))
            if (!(BART.bReducedMenu && ((i==panelTitleBarVerseList) || (i==panelNavigationBarPrevList) || (i==panelNavigationBarNextList))))
            if (BART.bSplitLayout || (i!=panelMainSplitDrag))
            if (!BART.bNoSearch || (i!=panelTitleBarSearch))
            if (bInterlinear || (i!=panelMainThreeFingerLongClick))
                break;
            i--;
        }
        // Unlike nextPanel, this writes the static panelNbr directly, because no local copy
        // shadows it here.
        if (i>=0) {
            panelNbr = i;
            setPanel();
        }
    }
    
    /**
     * Draws the slide for panelNbr onto a new bitmap the size of the overlay area and hands it to
     * the image view. Most cases place an image by a control's window position and then place a
     * bubble just above or below that image.
     */
    private void setPanel() {
        // Sizes are read again on every slide so the overlay follows layout changes, such as bars
        // appearing after onCreate. The stored view size is the fallback while the view still
        // reads 0.
        w = BART.mainViewWithNavigation.getWidth();
        h = BART.mainViewWithNavigation.getHeight();
        if (w==0 || h==0) {
            w = BART.viewWidth;
            h = BART.viewHeight;
        }
        // A new bitmap for each slide means nothing from the previous slide remains. canvas is
        // replaced as well, so the drawing helpers below draw onto this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
        canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The translucent fill darkens the whole main screen. Everything drawn later is opaque on
        // top of it.
        paint.setColor(getResources().getColor(R.color.translucent_dark_grey_color));
        canvas.drawRect(0F, 0F, (float)w, (float)h, paint);

        // getLocationInWindow fills this array with the view's x and y in the window; only the x
        // is used, and the y comes from bar heights.
        int[] view = new int[2];
        // The bottom edge of the navigation bar when both bars are stacked at the top, used as the
        // anchor for navigation-bar pointers and the split-drag image.
        int barsHeight = BART.titleBar.getHeight() + BART.navigationBar.getHeight();
        // A panelNbr with no case here leaves just the grey overlay.
        switch (panelNbr) {
            case panelIntroToTutorial       : drawBubble(linesIntro, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_CENTER, h/2, Color.WHITE, Color.BLACK);
                                              break;

            // Title-bar slides point up at a button. The pointer's x is the button's center, its
            // anchor is the bottom of the title bar, and the bubble is centered across the screen,
            // one spacer below the pointer image.
            case panelTitleBarHamburger     : {
                                                BART.titleBar.menuButton.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + BART.titleBar.menuButton.getWidth() / 2;
                                                // leftPct 0.25 puts the point one quarter of the way
                                                // across the image on the button center. topPct 0.1
                                                // raises the image by a tenth of its scaled height,
                                                // so it just overlaps the bar.
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer, centerOfMenu, BART.titleBar.getHeight(), 0.25f, 0.1f, 0.5f);
                                                // ALIGN_VERTICALLY_BELOW makes
                                                // menuRect.bottom+spacer the bubble's top, so the
                                                // text starts under the pointer.
                                                drawBubble(linesMenu, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_BELOW, menuRect.bottom+spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelTitleBarVersion       : {
                                                BART.titleBar.titleVersionButton.getLocationInWindow(view);
                                                int centerOfHamburger = view[0] + BART.titleBar.titleVersionButton.getWidth() / 2;
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer, centerOfHamburger, BART.titleBar.getHeight(), 0.25f, 0.1f, 0.5f);
                                                drawBubble(linesVersion, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, menuRect.bottom + spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelTitleBarSearch        : {
                                                BART.titleBar.searchButton.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + BART.titleBar.searchButton.getWidth() / 2;
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer, centerOfMenu, BART.titleBar.getHeight(), 0.25f, 0.1f, 0.5f);
                                                drawBubble(linesSearch, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, menuRect.bottom + spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelTitleBarReference     : {
                                                BART.titleBar.titleRef.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + BART.titleBar.titleRef.getWidth() / 2;
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer, centerOfMenu, BART.titleBar.getHeight(), 0.25f, 0.1f, 0.5f);
                                                drawBubble(bBook ? linesReferenceB : linesReferenceS, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, menuRect.bottom + spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelTitleBarVerseList     : {
                                                BART.titleBar.titleListButton.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + BART.titleBar.titleListButton.getWidth() / 2;
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer, centerOfMenu, BART.titleBar.getHeight(), 0.25f, 0.1f, 0.5f);
                                                drawBubble(bBook ? linesVerseListB : linesVerseListS, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_BELOW, menuRect.bottom+spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            // Navigation buttons are indexed 0 to 5 in the order of the slides that follow. The
            // pointer is anchored at the bottom of the navigation bar (barsHeight) and shifted by
            // 0.35 of its width, not the 0.25 used for title-bar pointers.
            case panelNavigationBarPrevBook : {
                                                BART.navigationBar.btns[0].getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.navigationBar.btns[0].getWidth() / 2);
                                                // This anchor uses the title and navigation bar
                                                // heights, so it is only right while the navigation
                                                // bar is shown, which onCreate ensures.
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer, centerOfMenu, barsHeight, 0.35f, 0.1f, 0.5f);
                                                drawBubble(bBook?linesNavPrevBookB:linesNavPrevBookS, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_BELOW, menuRect.bottom+spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelNavigationBarNextBook : {
                                                BART.navigationBar.btns[1].getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.navigationBar.btns[1].getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer, centerOfMenu, barsHeight, 0.35f, 0.1f, 0.5f);
                                                drawBubble(bBook?linesNavNextBookB:linesNavNextBookS, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_BELOW, menuRect.bottom+spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelNavigationBarPrevChap : {
                                                BART.navigationBar.btns[2].getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.navigationBar.btns[2].getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer, centerOfMenu, barsHeight, 0.35f, 0.1f, 0.5f);
                                                drawBubble(linesNavPrevChap, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_BELOW, menuRect.bottom+spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelNavigationBarNextChap : {
                                                BART.navigationBar.btns[3].getLocationInWindow(view);
                                                int centerOfMenu = view[0] + ((BART.navigationBar.btns[3].getWidth() / 2));
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer, centerOfMenu, barsHeight, 0.35f, 0.1f, 0.5f);
                                                drawBubble(linesNavNextChap, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_BELOW, menuRect.bottom+spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelNavigationBarPrevList : {
                                                BART.navigationBar.btns[4].getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.navigationBar.btns[4].getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer, centerOfMenu, barsHeight, 0.35f, 0.1f, 0.5f);
                                                drawBubble(linesNavPrevList, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_BELOW, menuRect.bottom+spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelNavigationBarNextList : {
                                                BART.navigationBar.btns[5].getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.navigationBar.btns[5].getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer, centerOfMenu, barsHeight, 0.35f, 0.1f, 0.5f);
                                                drawBubble(linesNavNextList, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_BELOW, menuRect.bottom+spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            // Player-bar slides use the downward pointer, anchored at the top of the player bar,
            // which is taken to be at the bottom of the overlay (h minus its height).
            case panelPlayerBarPreviousSection: {
                                                BART.playerBar.prevSectBtn.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + BART.playerBar.prevSectBtn.getWidth()/2;
                                                // topPct 0.9 lifts the image by 90 percent of its
                                                // scaled height, so only its bottom tenth reaches
                                                // below the anchor into the bar.
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer_down, centerOfMenu, h-BART.playerBar.getHeight(), 0.25f, 0.9f, 0.5f);
                                                // ALIGN_VERTICALLY_ABOVE makes menuRect.top-spacer
                                                // the bubble's bottom, so the text sits over the
                                                // pointer.
                                                drawBubble(linesPlayerPrevSection, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_ABOVE, menuRect.top-spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelPlayerBarPreviousVerse : {
                                                BART.playerBar.prevPhraseBtn.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.playerBar.prevPhraseBtn.getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer_down, centerOfMenu, h-BART.playerBar.getHeight(), 0.25f, 0.9f, 0.5f);
                                                drawBubble(bBook ? linesPlayerPrevVerseB : linesPlayerPrevVerseS, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_ABOVE, menuRect.top-spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelPlayerBarPlayStop     : {
                                                BART.playerBar.playBtn.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.playerBar.playBtn.getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer_down, centerOfMenu, h-BART.playerBar.getHeight(), 0.25f, 0.9f, 0.5f);
                                                drawBubble(linesPlayerPlayStop, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_ABOVE, menuRect.top-spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelPlayerBarNextVerse    : {
                                                BART.playerBar.nextPhraseBtn.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.playerBar.nextPhraseBtn.getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer_down, centerOfMenu, h-BART.playerBar.getHeight(), 0.25f, 0.9f, 0.5f);
                                                drawBubble(bBook ? linesPlayerNextVerseB : linesPlayerNextVerseS, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_ABOVE, menuRect.top-spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelPlayerBarNextSection  : {
                                                BART.playerBar.nextSectBtn.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.playerBar.nextSectBtn.getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer_down, centerOfMenu, h-BART.playerBar.getHeight(), 0.25f, 0.9f, 0.5f);
                                                drawBubble(linesPlayerNextSection, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_ABOVE, menuRect.top-spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            // Needs a null check because the speed bar may not exist. Without it the slide shows
            // only the grey overlay.
            case panelPlayerBarSpeed        : {
                                                if (BART.playerBar.speedSeekBar!=null) {
                                                    BART.playerBar.speedSeekBar.getLocationInWindow(view);
                                                    int centerOfMenu = view[0] + (BART.playerBar.speedSeekBar.getWidth() / 2);
                                                    Rect menuRect = displayImage(R.drawable.tutorial_pointer_down, centerOfMenu, h - BART.playerBar.getHeight(), 0.25f, 0.9f, 0.5f);
                                                    drawBubble(linesPlayerSpeed, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_ABOVE, menuRect.top - spacer, Color.WHITE, Color.BLACK);
                                                }
                                              }
                                              break;

            case panelPlayerBarBack         : {
                                                BART.playerBar.backBtn.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.playerBar.backBtn.getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer_down, centerOfMenu, h-BART.playerBar.getHeight(), 0.25f, 0.9f, 0.5f);
                                                drawBubble(linesPlayerBackBtn, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_ABOVE, menuRect.top-spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelPlayerSetTimings      : {
                                                BART.playerBar.setTimingBtn.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.playerBar.setTimingBtn.getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer_down, centerOfMenu, h-BART.playerBar.getHeight(), 0.25f, 0.9f, 0.5f);
                                                drawBubble(linesPlayerSetTimings, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_ABOVE, menuRect.top-spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelPlayerBarForward      : {
                                                BART.playerBar.forwardBtn.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.playerBar.forwardBtn.getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer_down, centerOfMenu, h-BART.playerBar.getHeight(), 0.25f, 0.9f, 0.5f);
                                                drawBubble(linesPlayerForward, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_ABOVE, menuRect.top-spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelPlayerBarResetTimings : {
                                                BART.playerBar.resetTimingBtn.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.playerBar.resetTimingBtn.getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer_down, centerOfMenu, h-BART.playerBar.getHeight(), 0.25f, 0.9f, 0.5f);
                                                drawBubble(linesPlayerResetTimings, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_ABOVE, menuRect.top-spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelPlayerBarUploadTimings: {
                                                BART.playerBar.uploadTimingsBtn.getLocationInWindow(view);
                                                int centerOfMenu = view[0] + (BART.playerBar.uploadTimingsBtn.getWidth() / 2);
                                                Rect menuRect = displayImage(R.drawable.tutorial_pointer_down, centerOfMenu, h-BART.playerBar.getHeight(), 0.25f, 0.9f, 0.5f);
                                                drawBubble(linesPlayerUploadTimings, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_ABOVE, menuRect.top-spacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            // Text-window slides have no control to point at. They stack a gesture picture and its
            // bubble from the bottom of the overlay: dispBottom is where the image top would go so
            // that image, spacer and bubble end flush with h.
            case panelMainClick             : {
                                                float scale = 0.5F;
                                                int pictureID = R.drawable.tutorial_pointer;
                                                Bitmap picture = BitmapFactory.decodeResource(getResources(), pictureID);
                                                // This slide sizes its layout from
                                                // linesMainLongClick, not linesMainClick, so its
                                                // pointer sits at the same height as on the
                                                // long-click slide, at 4/12 of the width instead of
                                                // 8/12.
                                                int totalSpacer = getSpacerToUse(linesMainLongClick, picture, scale);
                                                int imageHeight = (int)((float)picture.getHeight()*scale);
                                                // Example with h=1800, line heights 60 and 45, a 400
                                                // px image at scale 0.5, bars 300 px: text height
                                                // 60+4*45+30+30=300, spacer 70, image 200, so
                                                // dispBottom=1800-300-70-200=1230.
                                                int dispBottom = h - getHeightOfText(linesMainLongClick, picture, scale) - totalSpacer - imageHeight;
                                                // The image top is lifted two more spacers above
                                                // dispBottom. With the numbers above it spans 1090
                                                // to 1290, and the bubble's top goes at
                                                // 1290+70=1360.
                                                Rect pictureDestination = displayImage(picture, w * 4 / 12, dispBottom - spacer - spacer, 0.25f, 0f, 0.5f);
                                                // The bubble is centered across the screen
                                                // regardless of where the pointer sits horizontally.
                                                drawBubble(linesMainClick, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, pictureDestination.bottom + totalSpacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelMainLongClick         : {
                                                float scale = 0.5F;
                                                int pictureID = R.drawable.tutorial_pointer;
                                                Bitmap picture = BitmapFactory.decodeResource(getResources(), pictureID);
                                                int totalSpacer = getSpacerToUse(linesMainLongClick, picture, scale);
                                                int imageHeight = (int)((float)picture.getHeight()*scale);
                                                int dispBottom = h - getHeightOfText(linesMainLongClick, picture, scale) - totalSpacer - imageHeight;
                                                Rect pictureDestination = displayImage(picture, w * 8 / 12, dispBottom - spacer - spacer, 0.25f, 0f, 0.5f);
                                                drawBubble(linesMainLongClick, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, pictureDestination.bottom + totalSpacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            // The image's left edge is one spacer in from the overlay edge, centered on h/2, at
            // scale 0.4.
            case panelMainDragUpDown        : {
                                                Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_drag_up_down);
                                                // leftPct 0 and topPct 0.5 make spacer the image's
                                                // left edge and h/2 its vertical center.
                                                Rect r = displayImage(picture, spacer, h/2, 0f, 0.5f, 0.4f);
                                                // ALIGN_HORIZICALLY_RIGHT starts the bubble at this
                                                // x, so the bubble sits to the right of the picture,
                                                // centered on the same height.
                                                drawBubble(linesMainDrag, ALIGN_HORIZICALLY_RIGHT, r.right+spacer, ALIGN_VERTICALLY_CENTER, h/2, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            // Same bottom-stacked layout as the click slides, with the fling picture centered on
            // w/2.
            case panelMainDragLeftRight     : {
                                                float scale = 0.5F;
                                                int pictureID = R.drawable.tutorial_drag_left_right;
                                                Bitmap picture = BitmapFactory.decodeResource(getResources(), pictureID);
                                                int totalSpacer = getSpacerToUse(linesMainDragLeftRight, picture, scale);
                                                int imageHeight = (int)((float)picture.getHeight()*scale);
                                                int dispBottom = h - getHeightOfText(linesMainDragLeftRight, picture, scale) - totalSpacer - imageHeight;
                                                // leftPct 0.5 centers the image on w*6/12, i.e. the
                                                // middle of the screen. The scale variable is passed
                                                // here, but the literal 0.5 is used in the sibling
                                                // slides.
                                                Rect pictureDestination = displayImage(picture, w * 6 / 12, dispBottom - spacer - spacer, 0.5f, 0f, scale);
                                                drawBubble(linesMainDragLeftRight, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, pictureDestination.bottom + totalSpacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelMainDoubleClick       : {
                                                float scale = 0.5F;
                                                int pictureID = R.drawable.tutorial_pointer;
                                                Bitmap picture = BitmapFactory.decodeResource(getResources(), pictureID);
                                                int totalSpacer = getSpacerToUse(linesMainDoubleClick, picture, scale);
                                                int imageHeight = (int)((float)picture.getHeight()*scale);
                                                int dispBottom = h - getHeightOfText(linesMainDoubleClick, picture, scale) - totalSpacer - imageHeight;
                                                Rect pictureDestination = displayImage(picture, w * 4 / 12, dispBottom - spacer - spacer, 0.25f, 0f, 0.5f);
                                                drawBubble(linesMainDoubleClick, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, pictureDestination.bottom + totalSpacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelMainPinchZoom         : {
                                                float scale = 0.5F;
                                                int pictureID = R.drawable.tutorial_pinch_zoom;
                                                Bitmap picture = BitmapFactory.decodeResource(getResources(), pictureID);
                                                int totalSpacer = getSpacerToUse(linesMainPinchZoom, picture, scale);
                                                int imageHeight = (int)((float)picture.getHeight()*scale);
                                                int dispBottom = h - getHeightOfText(linesMainPinchZoom, picture, scale) - totalSpacer - imageHeight;
                                                Rect pictureDestination = displayImage(picture, w * 6 / 12, dispBottom - spacer - spacer, 0.25f, 0f, 0.5f);
                                                drawBubble(linesMainPinchZoom, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, pictureDestination.bottom + totalSpacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelMainTwoFingerClick    : {
                                                float scale = 0.5F;
                                                int pictureID = R.drawable.tutorial_two_fingers;
                                                Bitmap picture = BitmapFactory.decodeResource(getResources(), pictureID);
                                                int totalSpacer = getSpacerToUse(linesMainTwoFingerClick, picture, scale);
                                                int imageHeight = (int)((float)picture.getHeight()*scale);
                                                int dispBottom = h - getHeightOfText(linesMainTwoFingerClick, picture, scale) - totalSpacer - imageHeight;
                                                Rect pictureDestination = displayImage(picture, w * 6 / 12, dispBottom - spacer - spacer, 0.25f, 0f, 0.5f);
                                                drawBubble(linesMainTwoFingerClick, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, pictureDestination.bottom + totalSpacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            // The pointer follows the splitter. Its position is read from the split layout and is
            // used as an x for a side-by-side split and as a y below the bars otherwise.
            case panelMainSplitDrag         :   {
                                                int splitterPosition = BART.splitLayout.getSplitterPosition();
                                                // Orientation 0: windows side by side
                                                if (BART.splitLayout.getOrientation()==0) {
                                                    float scale = 0.35F;
                                                    int pictureID = R.drawable.tutorial_drag_left_right;
                                                    Bitmap picture = BitmapFactory.decodeResource(getResources(), pictureID);
                                                    int totalSpacer = getSpacerToUse(linesMainSplitDragLR, picture, scale);
                                                    int imageHeight = (int) ((float) picture.getHeight() * scale);
                                                    int dispBottom = h - getHeightOfText(linesMainSplitDragLR, picture, scale) - totalSpacer - imageHeight;
                                                    // For side-by-side windows the left-right picture is
                                                    // shifted by 0.44 of its width so that it sits on
                                                    // the splitter, at the bottom-stacked height.
                                                    Rect pictureDestination = displayImage(picture, splitterPosition, dispBottom - spacer - spacer, 0.44f, 0f, scale);
                                                    drawBubble(linesMainSplitDragLR, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, pictureDestination.bottom + totalSpacer, Color.WHITE, Color.BLACK);
                                                }
                                                else {
                                                    // For stacked windows the up-down picture is placed
                                                    // near the left, centered on w/6.
                                                    Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_drag_up_down);
                                                    // The splitter position is offset by barsHeight.
                                                    // topPct 0.3 lifts the image by 30 percent of its
                                                    // scaled height above that line.
                                                    Rect r = displayImage(picture, w / 6, barsHeight + splitterPosition, 0.5f, 0.3f, 0.35f);
                                                    drawBubble(linesMainSplitDragUD, ALIGN_HORIZICALLY_RIGHT, r.right + spacer, ALIGN_VERTICALLY_CENTER, h / 2, Color.WHITE, Color.BLACK);
                                                }
                                              }
                                              break;

            case panelMainThreeFingerClick  : {
                                                float scale = 0.5F;
                                                int pictureID = R.drawable.tutorial_three_fingers;
                                                Bitmap picture = BitmapFactory.decodeResource(getResources(), pictureID);
                                                int totalSpacer = getSpacerToUse(linesMainThreeFingerClick, picture, scale);
                                                int imageHeight = (int)((float)picture.getHeight()*scale);
                                                int dispBottom = h - getHeightOfText(linesMainThreeFingerClick, picture, scale) - totalSpacer - imageHeight;
                                                Rect pictureDestination = displayImage(picture, w * 6 / 12, dispBottom - spacer - spacer, 0.25f, 0f, 0.5f);
                                                drawBubble(linesMainThreeFingerClick, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, pictureDestination.bottom + totalSpacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelMainThreeFingerLongClick : {
                                                float scale = 0.5F;
                                                int pictureID = R.drawable.tutorial_three_fingers;
                                                Bitmap picture = BitmapFactory.decodeResource(getResources(), pictureID);
                                                int totalSpacer = getSpacerToUse(linesMainThreeFingerLongClick, picture, scale);
                                                int imageHeight = (int)((float)picture.getHeight()*scale);
                                                int dispBottom = h - getHeightOfText(linesMainThreeFingerLongClick, picture, scale) - totalSpacer - imageHeight;
                                                Rect pictureDestination = displayImage(picture, w * 6 / 12, dispBottom - spacer - spacer, 0.25f, 0f, 0.5f);
                                                drawBubble(linesMainThreeFingerLongClick, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, pictureDestination.bottom + totalSpacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            case panelMainFourFingerClick   : {
                                                float scale = 0.5F;
                                                int pictureID = R.drawable.tutorial_four_fingers;
                                                Bitmap picture = BitmapFactory.decodeResource(getResources(), pictureID);
                                                int totalSpacer = getSpacerToUse(linesMainFourFingerClick, picture, scale);
                                                int imageHeight = (int)((float)picture.getHeight()*scale);
                                                int dispBottom = h - getHeightOfText(linesMainFourFingerClick, picture, scale) - totalSpacer - imageHeight;
                                                Rect pictureDestination = displayImage(picture, w * 6 / 12, dispBottom - spacer - spacer, 0.25f, 0f, 0.5f);
                                                drawBubble(linesMainFourFingerClick, ALIGN_HORIZICALLY_CENTER, w / 2, ALIGN_VERTICALLY_BELOW, pictureDestination.bottom + totalSpacer, Color.WHITE, Color.BLACK);
                                              }
                                              break;

            // Tapping or flinging left on this slide closes the activity through nextPanel.
            case panelMainFinished          : drawBubble(linesMainFinished, ALIGN_HORIZICALLY_CENTER, w/2, ALIGN_VERTICALLY_CENTER, h/2, Color.WHITE, Color.BLACK);
                                              break;
        }
        // The drawable wraps the bitmap that was just drawn, so the whole slide appears at once.
        imgView.setImageDrawable(bd);
    }

    /**
     * Tell drawBubble what horizPosition means. LEFT makes it the bubble's right edge, so the
     * bubble lies to its left. RIGHT makes it the bubble's left edge. CENTER makes it the
     * midpoint.
     */
    private static final int ALIGN_HORIZICALLY_LEFT = 0;
    private static final int ALIGN_HORIZICALLY_RIGHT = 1;
    private static final int ALIGN_HORIZICALLY_CENTER = 2;
    /**
     * For vertPosition: BELOW makes it the bubble's top, ABOVE makes it the bubble's bottom, and
     * CENTER makes it the middle.
     */
    private static final int ALIGN_VERTICALLY_BELOW = 0;    // Start of text
    private static final int ALIGN_VERTICALLY_ABOVE = 1;    // End of text
    private static final int ALIGN_VERTICALLY_CENTER = 2;

    /**
     * Draws the bubble text: the first line centered on the given x, and the other lines as a
     * block sharing one left edge. The y is a baseline, as drawText expects, and it moves down by
     * the measured line heights. lines must have at least one entry.
     */
    private void drawLines(String[] lines, int alignHorizontally, int alignVertically) {
        // Center first line
        float widthLine = firstLinePaint.measureText(lines[0]);
        // The first line's baseline sits at the given y, so its glyphs rise above it. drawBubble
        // leaves margin of space for that.
        canvas.drawText(lines[0], alignHorizontally - (widthLine / 2), alignVertically, firstLinePaint);
        alignVertically += firstLineTextHeight;
        // Only lines after the first count here. An empty string measures 0, so blank spacer lines
        // never widen the block.
        float maxWidth = 0;
        for (int i = 1; i < lines.length; i++) {
            widthLine = otherLinesPaint.measureText(lines[i]);
            if (widthLine > maxWidth)
                maxWidth = widthLine;
            if (widthLine > maxWidth)
                maxWidth = widthLine;
        }
        // Other lines share a left edge, centered on the widest of them
        for (int i = 1; i < lines.length; i++) {
            canvas.drawText(lines[i], alignHorizontally-(maxWidth/2), alignVertically, otherLinesPaint);
            alignVertically += otherLinesTextHeight;
        }
    }

    /**
     * Returns the width of the widest line, measuring the first line with the title paint and the
     * rest with the body paint. drawBubble uses it to size bubbles, and onCreate uses it to test
     * whether fonts fit.
     */
    private float getTextWidth(String[] lines) {
        float widthLine = firstLinePaint.measureText(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            float test = otherLinesPaint.measureText(lines[i]);
            if (test>widthLine)
                widthLine = test;
        }
        return widthLine;
    }

    /**
     * Measures the ink height of a sample word and returns 1.5 times it, which is used as the line
     * step. Example: bounds from -30 to 8 give 38 px, so the step is 57 px.
     */
    private int getTextHeight(String text, Paint paint) {
        Rect bounds = new Rect(0,0,0,0);
        paint.getTextBounds(text, 0, text.length(), bounds);
        // getTextBounds reports top as negative above the baseline, so bottom - top is the full
        // height of the word, from ascender to descender.
        return (int)((float)(bounds.bottom - bounds.top)*1.5f);
    }

    /**
     * Sizes a box from the text, places it by the alignment rules, fills it with backColor,
     * outlines it with foreColor, and draws the text inside. Every caller passes white on black.
     */
    private void drawBubble(String[] lines, int horizAlign, int horizPosition, int vertAlign, int vertPosition, int foreColor, int backColor) {

        Paint paint = new Paint();

        // Calculate bubble height
        int bubbleHeight = firstLineTextHeight;
        // Example: three lines with heights 60 and 45 give 60+45+45=150. It matches
        // getHeightOfText without its two margins.
        for (int i=1; i<lines.length; i++)
            bubbleHeight += otherLinesTextHeight;

        // Calculate bubble width
        float bubbleWidth = getTextWidth(lines);

        // Calculate bubble top and bottom
        int bubbleTop = 0, bubbleBottom = 0;
        // Example for ABOVE with vertPosition 900 and height 150: the top is 750 and the bottom is
        // 900. The drawn box extends by a margin past both edges, from 720 to 930.
        switch (vertAlign) {
            case ALIGN_VERTICALLY_CENTER:   bubbleTop = vertPosition - (bubbleHeight/2);
                                            bubbleBottom = bubbleTop + bubbleHeight;
                                            break;
            case ALIGN_VERTICALLY_ABOVE:    bubbleTop = vertPosition - bubbleHeight;
                                            bubbleBottom = vertPosition;
                                            break;
            case ALIGN_VERTICALLY_BELOW:    bubbleTop = vertPosition;
                                            bubbleBottom = bubbleTop + bubbleHeight;
                                            break;
        }

        // Calculate bubble left and right
        float bubbleLeft = 0, bubbleRight = 0;
        // An unknown alignment value leaves both edges at 0, so the box is drawn at the left edge.
        switch (horizAlign) {
            case ALIGN_HORIZICALLY_CENTER:  bubbleLeft = horizPosition - (bubbleWidth / 2);
                                            bubbleRight = bubbleLeft+bubbleWidth;
                                            break;
            case ALIGN_HORIZICALLY_LEFT:    bubbleRight = horizPosition;
                                            bubbleLeft = bubbleRight - bubbleWidth;
                                            break;
            case ALIGN_HORIZICALLY_RIGHT:   bubbleLeft = horizPosition;
                                            bubbleRight = bubbleLeft + bubbleWidth;
                                            break;
        }

        // Draw filled rounded square (initially black)
        // Calculate top left and bottom right
        RectF rect = new RectF(bubbleLeft-margin, bubbleTop-margin, bubbleRight+margin, bubbleBottom+margin);
        paint.setColor(backColor);
        paint.setStyle(Paint.Style.FILL);
        // rounding is the corner radius in pixels, used for both axes.
        canvas.drawRoundRect(rect, rounding, rounding, paint);

        // Draw border of rounded square (initially white)
        paint.setColor(foreColor);
        paint.setStyle(Paint.Style.STROKE);
        // The same rectangle is stroked in the foreground color over the fill. The fill is drawn
        // first so the outline stays visible.
        canvas.drawRoundRect(rect, rounding, rounding, paint);

        // Draw each line of text (initially white)
        drawLines(lines, (int)((bubbleLeft+bubbleRight)/2), bubbleTop+margin);
    }

    /**
     * Decodes a drawable resource and places it through the Bitmap overload.
     */
    private Rect displayImage(int pictureID, int centerHorizontal, int bottom, float leftPct, float topPct, float scale) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), pictureID);
        return displayImage(bitmap, centerHorizontal, bottom, leftPct, topPct, scale);
    }

    /**
     * Scales the bitmap and draws it so that the point leftPct across and topPct down its scaled
     * size lands on (centerHorizontal, bottom), then returns where it was drawn so callers can
     * place a bubble against it. The bottom argument is therefore an anchor, not always the
     * image's bottom edge.
     */
    private Rect displayImage(Bitmap bitmap, int centerHorizontal, int bottom, float leftPct, float topPct, float scale) {
        Paint paint = new Paint();
        Rect src = new Rect(0,0, bitmap.getWidth(), bitmap.getHeight());
        // Example: a 200x300 bitmap at scale 0.5 with leftPct 0.25 and topPct 0.1, placed at (500,
        // 120): shiftLeft is 25, shiftTop is 15, and dest is (475, 105, 575, 255).
        int shiftLeft = (int)((float)bitmap.getWidth()*leftPct*scale);    // Shift percentages of left and top
        int shiftTop = (int)((float)bitmap.getHeight()*topPct*scale);
        // The width and height of dest are the bitmap size times scale, truncated to int. Drawing
        // from the full source rect into this box does the scaling.
        Rect dest = new Rect(centerHorizontal-shiftLeft, bottom-shiftTop,
                             centerHorizontal-shiftLeft+(int)((float)bitmap.getWidth()*scale), bottom-shiftTop+(int)((float)bitmap.getHeight()*scale));
        canvas.drawBitmap(bitmap, src, dest, paint);
        return dest;
    }

    /**
     * Height reserved under the image view and used for button height. It is static, so all
     * instances share it.
     */
    static int buttonHeight;
    /**
     * Created in onCreate. setPanel and ConfigurationChanged give it each new slide bitmap.
     */
    ImageView imgView = null;
    /**
     * The target of every drawing helper. It is valid only after setPanel or onCreate has created
     * it.
     */
    Canvas canvas = null;
    /**
     * The size of the current overlay in pixels, set again by onCreate, setPanel and
     * ConfigurationChanged. Layout math in setPanel and getSpacerToUse reads it.
     */
    int w=0, h=0;

    /**
     * Title lines and body lines each have their own paint, so the two sizes can be shrunk
     * together but stay different.
     */
    Paint firstLinePaint = new Paint();
    Paint otherLinesPaint = new Paint();

    LinearLayout buttons = null;
    Button nextButton = null;
    Button prevButton = null;
    Button exitButton = null;

    /**
     * These initial values come from construction time; onCreate overwrites them before use.
     */
    boolean playerBarInitiallyVisible=BART.bPlayerBarIsBeingDisplayed;
    boolean navigationBarInitiallyVisible=BART.bDisplayNavigation;

    /**
     * Sizes are in sp and are changed in place by the shrink loop in onCreate. The two heights are
     * pixel line steps, 0 until onCreate measures them.
     */
    int firstLineTextSize = 20;
    int otherLinesTextSize = 15;
    int firstLineTextHeight = 0;
    int otherLinesTextHeight = 0;
    /**
     * spacer is the pixel gap between an image and its bubble, margin is the padding around bubble
     * text, and rounding is the bubble corner radius.
     */
    int spacer = 70;
    int margin = 30;
    int rounding = 50;

    /**
     * Set in onCreate from the chosen view's version. bBook switches the wording and picks between
     * the S and B line arrays, and bInterlinear allows the three-finger long-click slide.
     */
    boolean bBook=false, bInterlinear=false;

    /**
     * Undoes onCreate's changes to shared state: bar flags are flipped back and the layout
     * rebuilt, then the running flag and the static instance are cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flip uses the value recorded in onCreate, not the current flag, so it exactly
        // reverses what onCreate did.
        if (!playerBarInitiallyVisible) {
            BART.bDisplayPlayer = !BART.bDisplayPlayer;
            BART.BARTActivity.SetMainViewWithToolBars();
        }
        if (!navigationBarInitiallyVisible) {
            BART.bDisplayNavigation = !BART.bDisplayNavigation;
            BART.BARTActivity.SetMainViewWithToolBars();
        }
        // Set to true in onCreate only after the first panel is drawn, and cleared here.
        BART.TutorialRunning = false;
        // The identity check keeps a Tutorial that registered itself later from being unregistered
        // when this older one is destroyed.
        if (Tutorial.TutorialActivity == this)
            Tutorial.TutorialActivity = null;
    }

    /**
     * Each array is one bubble: the first entry uses the title paint and the rest use the body
     * paint. Empty strings give blank lines that take up height but no width.
     */
    String linesIntro[]             = {"Welcome to the Tutorial",
                                       "This tutorial will show you the",
                                       "various parts of the screen for "+BART.appName+".",
                                       "You will not be able to interact with the",
                                       "app until you exit the tutorial.",
                                       "",
                                       "Swipe left or right to move through",
                                       "the slides of this tutorial.",
                                       "You can also click the middle of the",
                                       "screen for the next slide.",
                                       "",
                                       "Press the back button to exit the tutorial."
                                      };

    String linesMenu[]              = {"Title Bar - Main Menu",
                                       "Clicking this icon or dragging right",
                                       "from the left edge of the screen",
                                       "will open the main menu."
    };

    /**
     * Built while bBook is still false, so onCreate rewrites entries 0 and 1 here once the real
     * value is known.
     */
    String linesVersion[]           = {"Title Bar - "+(bBook?"Book":"Version")+" List",
                                       "Clicking allows you to choose a "+(bBook?"book":"version")+".",
                                       "Long-clicking brings up the outline menu."
    };

    String linesSearch[]            = {"Title Bar - Search",
                                       "Clicking brings up the search dialog.",
                                       "Long-clicking goes to a bookmark."
    };

    String linesReferenceS[]        = {"Title Bar - Reference",
                                       "Clicking brings up the",
                                       "\"go to reference\" dialog.",
                                       "Long-clicking accesses the yearly",
                                       "reading list."
    };

    String linesReferenceB[]        = {"Title Bar - Section Reference",
                                       "Clicking brings up the alphabetical",
                                       "list menu.",
                                       "Long-clicking brings up the",
                                       "\"go to chapter\" dialog."
            };

    String linesVerseListS[]        = {"Title Bar - Verse List",
                                       "Clicking opens Verse List menu.",
                                       "Long-clicking edits current Verse List."
    };

    String linesVerseListB[]        = {"Title Bar - List",
                                       "Clicking opens List menu.",
                                       "Long-clicking edits current List."
    };

    String linesNavPrevBookS[]      = {"Navigation Bar - Previous Book",
                                       "Clicking goes to the previous book."
    };

    String linesNavPrevBookB[]      = {"Navigation Bar - Go to Beginning",
                                       "Clicking goes to the beginning",
                                       "of the book."
    };

    String linesNavNextBookS[]      = {"Navigation Bar - Next Book",
                                       "Clicking goes to the next book."
    };

    String linesNavNextBookB[]      = {"Navigation Bar - Go to Chapter",
                                       "Clicking brings up the",
                                       "\"go to chapter\" dialog."
    };

    String linesNavPrevChap[]       = {"Navigation Bar - Previous Chapter",
                                       "Clicking goes to the previous chapter."
    };

    String linesNavNextChap[]       = {"Navigation Bar - Next Chapter",
                                       "Clicking goes to the next chapter."
    };

    String linesNavPrevList[]       = {"Navigation Bar - Previous in List",
                                       "Clicking goes to the previous",
                                       "entry in current list."
    };

    String linesNavNextList[]       = {"Navigation Bar - Next in List",
                                       "Clicking goes to the next",
                                       "entry in current list."
    };

    String linesPlayerBackBtn[]     = {"Player Bar - Move Timing Back",
                                       "Clicking moves the timing",
                                       "back 1/4 second."
    };

    String linesPlayerSetTimings[]  = {"Player Bar - Set Timings",
                                       "Clicking sets the timing",
                                       "for this verse."
    };

    String linesPlayerResetTimings[]= {"Player Bar - Reset Timings",
                                       "Clicking resets the timing",
                                       "for this verse."
    };

    String linesPlayerUploadTimings[]= {"Player Bar - Upload Timings",
                                       "Clicking uploads the timings",
                                       "for this version."
    };

    String linesPlayerForward[]     = {"Player Bar - Move Timing Forward",
                                       "Clicking moves the timing",
                                       "forward 1/4 second."
    };

    String linesPlayerPrevSection[]  = {"Player Bar - Play Previous Section",
                                        "Clicking plays the audio starting at",
                                        "the previous section."
    };

    String linesPlayerPrevVerseS[]  = {"Player Bar - Play Previous Verse",
                                       "Clicking plays the audio of the",
                                       "previous verse."
    };

    String linesPlayerPrevVerseB[]  = {"Player Bar - Play Previous Sentence",
                                       "Clicking plays the audio of the",
                                       "previous sentence."
    };


    String linesPlayerPlayStop[]    = {"Player Bar - Play / Stop",
                                       "Clicking plays or stops playing",
                                       "the audio."
    };

    String linesPlayerNextVerseS[]  = {"Player Bar - Play next Verse",
                                       "Clicking plays the next verse."
    };

    String linesPlayerNextVerseB[]  = {"Player Bar - Play next Sentence",
                                       "Clicking plays the next sentence."
    };

    String linesPlayerNextSection[] = {"Player Bar - Play Next Section",
                                       "Clicking plays at the beginning of",
                                       "the next section."
    };

    String linesPlayerSpeed[]       = {"Player Bar - Play Speed",
                                       "Dragging left or right changes",
                                       "the speed of playback."
    };

    String linesMainClick[]         = {"Text Window - Click a Word",
                                       "Clicking a word selects it."
    };

    String linesMainLongClick[]     = {"Text Window - Select a Phrase",
                                       "Clicking the first word in a phrase",
                                       "and then long clicking the last word",
                                       "causes a pop-up menu to appear with",
                                       "actions you can do with that phrase."
    };

    String linesMainDrag[]          = {"Text Window - Scroll",
                                       "Dragging up and down",
                                       "will scroll the text."
    };

    /**
     * The third entry depends on bBook, and onCreate sets it again.
     */
    String linesMainDragLeftRight[] = {"Text Window - Fling Left and Right",
                                       "Flinging left and right switches",
                                       bBook?"books.":"versions."
    };

    String linesMainPinchZoom[] = {"Text Window - Pinch Zoom",
                                   "Pinching with two fingers makes",
                                   "the text size larger or smaller."
            };

    /**
     * Entries 1 and 2 depend on bBook and are rebuilt in onCreate.
     */
    String linesMainDoubleClick[]   = {"Text Window - Double-click",
                                       "Double-clicking in a "+(bBook?"line":"verse")+" plays",
                                       "the audio starting at that "+(bBook?"line":"verse")+"."
    };

    String linesMainTwoFingerClick[]= {"Text Window - Two Finger Click",
                                       "Clicking with two fingers splits",
                                       "the screen so that two "+(bBook?"books":"versions"),
                                       "may be viewed at the same time.",
                                       "Clicking with two fingers again",
                                       "switches back to one window."
    };

    String linesMainSplitDragLR[]   = {"Split Window - Separator",
                                       "Dragging the split separator resizes",
                                       "each of the windows."
            };

    String linesMainSplitDragUD[]   = {"Split Window",
                                       "Dragging the split",
                                       "separator resizes",
                                       "each of the windows."
            };


    String linesMainThreeFingerClick[]= {"Text Window - Three Finger Click",
                                       "Clicking with three fingers",
                                       "shows or hides the navigation bar."
            };

    String linesMainThreeFingerLongClick[]= {"Text Window - Three Finger Long Click",
                                       "Long clicking with three fingers",
                                       "shows or hides interlinear display."
            };

    String linesMainFourFingerClick[]= {"Text Window - Four Finger Click",
                                        "Clicking with four fingers",
                                        "shows or hides the player bar."
            };

    /**
     * The last line tells the user to click, which nextPanel handles by finishing the activity.
     */
    String linesMainFinished[]      = {"Finished Tutorial",
                                       "You have finished this tutorial.",
                                       "Choose \"Tutorial\" from the main menu",
                                       "to see this tutorial again.",
                                       "",
                                       "Click to exit."
            };

    /**
     * Returns the full height of a bubble's box: one title step, one body step per remaining line,
     * and the padding above and below. The bitmap and scale parameters do not affect the result.
     */
    int getHeightOfText(String[] displayBuffer, Bitmap bitmap, float scale) {
        int btnHeight = firstLineTextHeight;
        for (int i = 1; i < displayBuffer.length; i++)
            btnHeight += otherLinesTextHeight;
        return btnHeight + margin + margin;
    }

    /**
     * Chooses the gap between picture and bubble for the bottom-stacked slides. It uses the normal
     * spacer, or a quarter of it when the picture, bubble and two spacers would be taller than the
     * overlay minus the top bars.
     */
    int getSpacerToUse(String[] displayBuffer, Bitmap bitmap, float scale) {
        int totalSpacer = spacer;
        int btnTopSpacer = getHeightOfText(displayBuffer, bitmap, scale) + (int)((float)bitmap.getHeight()*scale);
        int btnBottomSpacer = spacer;
        int needHeight = (totalSpacer+btnTopSpacer+btnBottomSpacer);
        int titleBarHeights = BART.titleBar.getHeight() + BART.navigationBar.getHeight();
        int freeHeight = h - titleBarHeights;
        // Example: text 300, image 200, spacer 70 needs 70+500+70=640; with h=600 and bars 150
        // only 450 is free, so the gap becomes 70/4=17 (integer division).
        if (needHeight>freeHeight) {
            Log.i("Problem fitting","needed height="+needHeight+" available="+freeHeight);
            totalSpacer = totalSpacer / 4;
        }
        return totalSpacer;
    }

    /**
     * Touches that reach the activity go straight to the gesture detector, which calls the
     * listener's tap and fling handlers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any exception from the detector or from the slide change it triggers is logged, and the
        // event is reported as consumed.
        try {
            return gestures.onTouchEvent(event);
        }
        catch (Exception e) {
            Log.e("BART Tutorial onTchEvt","Exception: "+e);
            return true;
        }
    }

    /**
     * Creates the bitmap for the new overlay size and redraws the current slide. setPanel creates
     * its own bitmap again, so the one made here is replaced right away.
     */
    public void ConfigurationChanged() {
        // Unlike setPanel there is no fallback to the stored size here. A zero width or height
        // makes createBitmap throw, the exception is logged, and the slide is not redrawn.
        w = BART.mainViewWithNavigation.getWidth();
        h = BART.mainViewWithNavigation.getHeight();
        try {
            // Bitmaps in ARGB_8888 keep an alpha channel, which lets the translucent grey and the
            // main screen show through. The debug line logs it.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            BART.debug("Tutorial", "hasAlpha=" + bitmap.hasAlpha(), Level.INFO);

            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
            canvas = new Canvas(bitmap);
            imgView.setImageDrawable(bd);
            setPanel();
        }
        catch (Exception e) {
            BART.debug("BART Tutorial","Exception: "+e.toString(), Level.WARNING);
            return;
        }
    }
}
