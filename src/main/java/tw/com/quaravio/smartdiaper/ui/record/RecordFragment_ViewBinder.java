package tw.com.quaravio.smartdiaper.ui.record;

import butterknife.Unbinder;

public final class RecordFragment_ViewBinder {
  /**
   * Binds nothing: there is no RecordFragment_ViewBinding in this package.
   */
  public Unbinder bind(RecordFragment target, Object source) {
    return Unbinder.EMPTY;
  }
}
