package tw.com.quaravio.smartdiaper.ui.record;

import butterknife.Unbinder;
import butterknife.a.b_2;
import butterknife.a.c_2;

public final class RecordActivity_ViewBinder implements c_2<RecordActivity> {
  /**
   * Every call returns a new binding, tied to the given target and source.
   */
  @Override public Unbinder a(b_2 finder, RecordActivity target, Object source) {
    return new RecordActivity_ViewBinding<>(target, finder, source);
  }
}
