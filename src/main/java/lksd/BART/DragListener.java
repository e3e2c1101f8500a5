package lksd.BART;

import android.view.View;
import android.widget.ListView;

/**
 * Told when a list row starts, moves and stops being dragged.
 */
public interface DragListener {

  /**
   * itemView is the row whose image is now being dragged.
   */
  void onStartDrag(View itemView);

  /**
   * itemView is the row whose drag has ended; it may be null if that row is no longer shown.
   */
  void onStopDrag(View itemView);

  /**
   * x and y are the touch position in the list; the list views pass null for listView.
   */
  void onDrag(int x, int y, ListView listView);
}
