/*
 * Casts the source object to a View and returns a StatusFragment_ViewBinding that binds its
 * fields.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import butterknife.Unbinder;
import android.view.View;

public final class StatusFragment_ViewBinder {
    public Unbinder bind(StatusFragment target,
        Object source) {
      return new StatusFragment_ViewBinding<>(target, (View) source);
    }
  }
