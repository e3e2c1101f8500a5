/*
 * Runs a list of versions in which a touch that starts in the left quarter of the width is handled
 * by this class instead of the normal ListView behaviour. On down, a bitmap of the touched row is
 * placed in a floating window, each move repositions it, and up or cancel removes it. When a drop
 * listener is set and both ends are valid rows, the move is reported to it. Otherwise a hold
 * longer than one second offers to delete the version's files, and a shorter press selects it. Row
 * position p maps to BART.versionName[p - 1], so row 0 is not a version. The drag fields carry
 * state from one touch event to the next.
 */
package lksd.BART;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class DragNDropListView extends ListView {
  /**
   * Only the list-taking constructor sets listView (to this) and listRows. The delete dialog
   * removes the version from listRows and redraws through listView.
   */
  ListView listView;
  ArrayList<String> listRows;

  public DragNDropListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    ctx = context;
  }

  /**
   * Context used to build the remove-version dialog.
   */
  Context ctx;

  public DragNDropListView(Context context, ArrayList<String> lr) {
    super(context);
    ctx = context;
    this.listView = this;
    this.listRows = lr;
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
   * Does nothing when no drag image exists, which lets startDrag call it first. itemnum is a child
   * index relative to the first visible row.
   */
  private void stopDrag(int itemnum) {
    if (mDragView != null) {
      if (mDragListener != null)
        mDragListener.onStopDrag(getChildAt(itemnum));
      mDragView.setVisibility(GONE);
      WindowManager wm = (WindowManager) getContext().getSystemService("window");
      wm.removeView(mDragView);
      mDragView.setImageDrawable(null);
      mDragView = null;
    }
  }

  DragListener mDragListener;
  DropListener mDropListener;
  RemoveListener mRemoveListener;
  /**
   * Holds the touch y minus the row top, less the gap between screen y and view y. For example,
   * y=150, row top 120 and raw y 350 give 30-200 = -170. The window y is then 150+170 = 320, which
   * is the row's top on screen.
   */
  int mDragPointOffset; // Used to adjust drag view location
  ImageView mDragView;
  GestureDetector mGestureDetector;
  boolean mDragMode;
  int mStartPosition;
  int mEndPosition;
  /**
   * When zero or more, touches on row 0 or on any row past this index are ignored. The default of
   * -1 turns that check off.
   */
  public int mLastDragPosition = -1;

  /**
   * Set on a valid down and compared on up to tell a long press from a tap.
   */
  long lStartTime;

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    final int action = ev.getAction();
    final int x = (int) ev.getX();
    final int y = (int) ev.getY();

    // Dragging only starts from the left quarter of the row
    if (action == MotionEvent.ACTION_DOWN && x < this.getWidth() / 4) {
      // Drag mode stays set until up or cancel, so moves that leave the left quarter are still
      // tracked here.
      mDragMode = true;
    }

    if (!mDragMode)
      return super.onTouchEvent(ev);

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        mStartPosition = pointToPosition(x, y);
        if (mLastDragPosition >= 0 && (mStartPosition == 0 || mStartPosition > mLastDragPosition)) { // Top or bottom row
          // An invalid start makes the later up do nothing except clear drag mode.
          mStartPosition = INVALID_POSITION;
        } else {
          lStartTime = System.currentTimeMillis();
          if (mStartPosition != INVALID_POSITION) {
            // Adapter positions are converted to child indexes because getChildAt counts only the
            // attached, visible children.
            int mItemPosition = mStartPosition - getFirstVisiblePosition();
            mDragPointOffset = y - getChildAt(mItemPosition).getTop();
            mDragPointOffset -= ((int) ev.getRawY()) - y;
            startDrag(mItemPosition, y);
            drag(0, y);// replace 0 with x if desired
          }
        }
        break;
      case MotionEvent.ACTION_MOVE:
        drag(0, y);// replace 0 with x if desired
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
      // Any other action, such as a secondary pointer event, also ends the drag.
      default:
        mDragMode = false;
        mEndPosition = pointToPosition(x, y);
        stopDrag(mStartPosition - getFirstVisiblePosition());
        if (mDropListener != null && mStartPosition != INVALID_POSITION && mEndPosition != INVALID_POSITION) {
          mDropListener.onDrop(mStartPosition, mEndPosition);
        } else if (mStartPosition != INVALID_POSITION) {
          long lEndTime = System.currentTimeMillis();
          long lDiffTime = lEndTime - lStartTime;
          // Holding more than 1000 ms opens the remove dialog; a shorter press selects the
          // version.
          if (lDiffTime > 1000) { // milliseconds
            // Show dialog asking if they want to delete the version
            final String versionName = BART.versionName[mStartPosition - 1];
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
            alertDialogBuilder.setTitle("Remove Version" + versionName);
            alertDialogBuilder.setMessage("Are you sure you want to remove version " + versionName);
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // Actually remove the version and handle side effects
                BART.debug("Removing version " + versionName);
                // Scan through the files looking for this version
                File files[] = BART.root.listFiles();
                // Deletes every file in BART.root whose name starts with the version name, except
                // files of a longer version with the same prefix. When removing "KJ" while "KJV"
                // exists, "KJ.dat" goes and "KJV.dat" stays.
                for (int ii = 0; ii < files.length; ii++) {
                  if (files[ii].getName().startsWith(versionName)
                      && !belongsToLongerVersion(files[ii].getName(), versionName)) {
                    files[ii].delete();
                  }
                }
                // Builds an array one entry shorter and copies in every name that does not equal
                // the removed one. The comparison also handles null entries.
                String tempVersions[] = new String[BART.versionName.length - 1];
                int baseLoop = 0;
                for (int i = 0; i < BART.versionName.length; i++) {
                  if (!(BART.versionName[i] == null ? versionName == null : BART.versionName[i]
                      .equals(versionName))) {
                    tempVersions[baseLoop++] = BART.versionName[i];
                  }
                }
                BART.versionName = tempVersions;

                // If the upper view is showing the removed version, it switches to the first
                // remaining version and setVersion reapplies it. The lower pane gets the same
                // check when the layout is split.
                if (BART.mainView.version.version == null ? versionName == null : BART.mainView.version.version
                    .equals(versionName)) {
                  BART.mainView.version.version = BART.versionName[0];
                  BART.mainView.version.setVersion();
                }
                if (BART.bSplitLayout) {
                  if (BART.mainViewLower.version.version == null ? versionName == null
                      : BART.mainViewLower.version.version.equals(versionName)) {
                    BART.mainViewLower.version.version = BART.versionName[0];
                    BART.mainViewLower.version.setVersion();
                  }
                }
                // Removes the row by value from the shared list and redraws the visible rows.
                listRows.remove(versionName);
                listView.invalidateViews();
                dialog.dismiss();
              }
            });
                alertDialogBuilder.setNegativeButton("NO",
                    new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // No need to do anything. Just close the dialog.
                dialog.dismiss();
              }
            });
            // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
            BART.setDialogButtonLayout(alertDialog);
          } else {
            // Select the version
            BART.mainView.version.version = BART.versionName[mStartPosition - 1];
            BART.mainView.version.setVersion();
            BART.mainView.setVerse = true;
            BART.returnToMainView();
          }
        }
        break;
    }
    return true;
  }

  /**
   * Returns true when fileName belongs to a different, longer version that starts with
   * versionName. For example, "KJV1.txt" with versionName "KJ" is claimed by "KJV". Null names are
   * skipped.
   */
  static boolean belongsToLongerVersion(String fileName, String versionName) {
    for (String other : BART.versionName) {
      if (other != null && other.length() > versionName.length() && other.startsWith(versionName)
          && fileName.startsWith(other))
        return true;
    }
    return false;
  }

  /**
   * Subtracting the offset keeps the finger on the same spot of the floating image. The listener
   * is given no view.
   */
  private void drag(int x, int y) {
    if (mDragView != null) {
      WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mDragView.getLayoutParams();
      lp.x = x;
      lp.y = y - mDragPointOffset;
      WindowManager wm = (WindowManager) getContext().getSystemService("window");
      wm.updateViewLayout(mDragView, lp);

      if (mDragListener != null)
        mDragListener.onDrag(x, y, null);
    }
  }

  /**
   * Any earlier image is removed first. If the child is missing, no image is made and later drag
   * calls do nothing.
   */
  private void startDrag(int itemnum, int y) {
    stopDrag(itemnum);

    View item = getChildAt(itemnum);
    if (item == null)
      return;
    item.setDrawingCacheEnabled(true);
    if (mDragListener != null)
      mDragListener.onStartDrag(item);

    Bitmap bm = Bitmap.createBitmap(item.getDrawingCache());

    WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
    mWindowParams.gravity = Gravity.TOP;
    mWindowParams.x = 0;
    mWindowParams.y = y - mDragPointOffset;

    mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    // FLAG_NOT_TOUCHABLE lets touches pass through the overlay to this list, so move and up events
    // keep arriving here. FLAG_LAYOUT_NO_LIMITS lets the image go past the screen edges.
    mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    mWindowParams.format = PixelFormat.TRANSLUCENT;
    mWindowParams.windowAnimations = 0;

    Context context = getContext();
    ImageView v = new ImageView(context);
    v.setImageBitmap(bm);

    WindowManager wm = (WindowManager) context.getSystemService("window");
    wm.addView(v, mWindowParams);
    mDragView = v;
  }

}
