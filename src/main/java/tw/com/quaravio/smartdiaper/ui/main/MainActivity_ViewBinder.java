/*
 * Hands back a new MainActivity_ViewBinding, which binds the activity's views and serves as their
 * Unbinder.
 */
package tw.com.quaravio.smartdiaper.ui.main;

import butterknife.Unbinder;
import android.view.View;

public final class MainActivity_ViewBinder {
  public Unbinder bind(MainActivity target, View source) {
    return new MainActivity_ViewBinding<>(target, source);
  }
}
