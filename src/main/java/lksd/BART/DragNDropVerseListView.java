/*
 * Reorders list rows by drag and drop. A press inside the left-hand handle strip starts a drag,
 * and a picture of the pressed row floats above the screen in its own window. That picture follows
 * the finger vertically. Lifting the finger reports the start and end row positions to the drop
 * listener. onTouchEvent drives the steps, calling startDrag on press, drag on each move and
 * stopDrag on release or cancel. The overlay view mDragView is the state these share, and drag and
 * stopDrag act only while it is set.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.logging.Level;

public class DragNDropVerseListView extends ListView {
    Context ctx;

    /**
     * Used when the view is inflated from layout XML; listRows is left null on this path.
     */
    public DragNDropVerseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        listView = this;
    }
    boolean mDragMode;

    int mStartPosition;
    int mEndPosition;
    int mDragPointOffset;		//Used to adjust drag view location
    long lStartTime;

    ImageView mDragView;
    GestureDetector mGestureDetector;
    DropListener mDropListener;
    RemoveListener mRemoveListener;
    DragListener mDragListener;
    ArrayList<String> listRows;
    ListView listView;

    /**
     * Builds the view in code with the list's row strings.
     */
    public DragNDropVerseListView(Context context, ArrayList<String>listRows) {
        super(context);
        this.ctx =context;
        this.listView = this;
        this.listRows = listRows;
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }


    /**
     * Touches outside the handle strip go straight to ListView unless a drag is already running.
     * The strip is twice the adapter's icon width when the drag icon is shown and zero wide
     * otherwise, so in that case only x <= 0 can start a drag. Once drag mode is on, every event
     * is consumed by returning true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        if(!mDragMode && x > (DragNDropVerseListAdapter.displayDragIcon ? DragNDropVerseListAdapter.iconWidth*2 : 0 )) {
            return super.onTouchEvent(ev);
        }

        if (action == MotionEvent.ACTION_DOWN) {
            mDragMode = true;
        }

        if (!mDragMode) {
            return super.onTouchEvent(ev);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartPosition = pointToPosition(x, y);
                lStartTime = System.currentTimeMillis();
                if (mStartPosition !=  AdapterView.INVALID_POSITION) {
                    // pointToPosition gives an adapter position, but getChildAt needs an index
                    // among the visible children, hence the subtraction.
                    int mItemPosition = mStartPosition - getFirstVisiblePosition();
                    mDragPointOffset = y - getChildAt(mItemPosition).getTop();
                    // The offset becomes the touch point's depth into the row minus the list's
                    // screen offset (rawY - y), so y - offset is the row top in screen
                    // coordinates. Example: y 100, row top 80 and rawY 300 give an offset of 20 -
                    // 200 = -180, and the overlay goes to 100 + 180 = 280, which is 80 + 200.
                    mDragPointOffset -= ((int)ev.getRawY()) - y;
                    startDrag(mItemPosition,y);
                    drag(0,y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag(0,y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Up, cancel and any other action end the drag. The drop listener fires only when both
            // the start and the end fall on real rows, so a release below the last row reports
            // nothing.
            default:
                mDragMode = false;
                mEndPosition = pointToPosition(x,y);
                // stopDrag gets the same visible-child index of the start row that startDrag used.
                stopDrag(mStartPosition - getFirstVisiblePosition());
                if (mDropListener != null && mStartPosition != AdapterView.INVALID_POSITION && mEndPosition != AdapterView.INVALID_POSITION)
                    mDropListener.onDrop(mStartPosition, mEndPosition);
                break;
        }
        return true;
    }

    // move the drag view
    private void drag(int x, int y) {
        if (mDragView != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)mDragView.getLayoutParams();
            // onTouchEvent always passes x as 0, so the overlay slides only vertically. The same
            // offset as in startDrag keeps the grip point under the finger.
            layoutParams.x = x;
            layoutParams.y = y - mDragPointOffset;
            WindowManager mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.updateViewLayout(mDragView, layoutParams);
            if (mDragListener != null)
                mDragListener.onDrag(x, y, null);
        }
    }

    // enable the drag view for dragging
    private void startDrag(int itemIndex, int y) {
        BART.debug("DragNDropVerseListView startDrag","Drag index "+itemIndex, Level.INFO);
        // Removes any overlay left from an earlier drag before adding a new one, so at most one
        // overlay window exists.
        stopDrag(itemIndex);
        View item = getChildAt(itemIndex);
        if (item == null)
            return;
        // The drawing cache supplies the row's rendered pixels for the overlay bitmap; stopDrag
        // turns it off again.
        item.setDrawingCacheEnabled(true);
        if (mDragListener != null)
            mDragListener.onStartDrag(item);
        Bitmap bitmap = null;
        if (item.getDrawingCache() != null)
            bitmap = Bitmap.createBitmap(item.getDrawingCache());
        WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
        mWindowParams.gravity = Gravity.TOP;
        mWindowParams.x = 0;
        mWindowParams.y = y - mDragPointOffset;
        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so the overlay never takes the touch stream away from
        // the list. The layout flags let the window be placed in whole-screen coordinates and
        // extend past the screen edges.
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                |WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                |WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        mWindowParams.format = PixelFormat.TRANSLUCENT;
        mWindowParams.windowAnimations = 0;
        Context context = getContext();
        ImageView v = new ImageView(context);
        // With no cached bitmap the overlay is an empty ImageView, but the drag still goes ahead.
        if (bitmap != null)
            v.setImageBitmap(bitmap);
        WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(v, mWindowParams);
        mDragView = v;
    }

    // destroy drag view
    private void stopDrag(int itemIndex)
    {
        if (mDragView != null)  {
            if (mDragListener != null)
                mDragListener.onStopDrag(getChildAt(itemIndex));
            // The overlay is hidden, detached and emptied before the field is cleared, so a second
            // stopDrag call does nothing.
            mDragView.setVisibility(GONE);
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mDragView);
            mDragView.setImageDrawable(null);
            mDragView = null;
            getChildAt(itemIndex).setDrawingCacheEnabled(false);
            listView.invalidateViews();
        }
    }
}
