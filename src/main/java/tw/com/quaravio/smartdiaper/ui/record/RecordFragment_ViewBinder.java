package tw.com.quaravio.smartdiaper.ui.record;

import butterknife.Unbinder;
import butterknife.a.b_2;
import butterknife.a.c_2;

public final class RecordFragment_ViewBinder implements c_2<RecordFragment> {
  /**
   * Every call returns a new binding, tied to the given target and source.
   */
  @Override public Unbinder a(b_2 finder, RecordFragment target, Object source) {
    return new RecordFragment_ViewBinding<>(target, finder, source);
  }
}
