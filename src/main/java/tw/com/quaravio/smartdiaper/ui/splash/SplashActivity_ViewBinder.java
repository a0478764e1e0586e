/*
 * Casts the source to a View and returns a SplashActivity_ViewBinding that ties it to the target.
 */
package tw.com.quaravio.smartdiaper.ui.splash;

import butterknife.Unbinder;
import android.view.View;

public final class SplashActivity_ViewBinder {
  public Unbinder bind(final SplashActivity target,
      Object source) {
    return new SplashActivity_ViewBinding<>(target, (View) source);
  }
}
