/*
 * Returns a new RecordActivity_ViewBinding, which binds the activity's views and acts as their
 * Unbinder.
 */
package tw.com.quaravio.smartdiaper.ui.record;

import butterknife.Unbinder;
import android.view.View;

public final class RecordActivity_ViewBinder {
  public Unbinder bind(RecordActivity target, View source) {
    return new RecordActivity_ViewBinding<>(target, source);
  }
}
