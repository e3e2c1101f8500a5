package lksd.BART;

/**
 * Told when a dragged list row is released over another row.
 */
public interface DropListener {

  /**
   * from and to are the list positions of the dragged row and of the row it was released on.
   */
  void onDrop(int from, int to);
}
