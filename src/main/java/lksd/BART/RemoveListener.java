package lksd.BART;

/**
 * Told when a list row is to be removed.
 */
public interface RemoveListener {

  /**
   * which is the list position of the row to remove.
   */
  void onRemove(int which);
}
