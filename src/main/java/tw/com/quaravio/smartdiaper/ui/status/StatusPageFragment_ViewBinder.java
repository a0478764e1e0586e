/*
 * Casts the source object to a View and returns a StatusPageFragment_ViewBinding for the page.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import butterknife.Unbinder;
import android.view.View;

public final class StatusPageFragment_ViewBinder {
    public Unbinder bind(StatusPageFragment target,
        Object source) {
      return new StatusPageFragment_ViewBinding<>(target, (View) source);
    }
  }
