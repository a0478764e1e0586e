package tw.com.quaravio.smartdiaper.ui.splash;

import butterknife.Unbinder;
import butterknife.a.b_2;
import butterknife.a.c_2;

/**
 * Creates the binding for a SplashActivity. The returned Unbinder undoes it.
 */
public final class SplashActivity_ViewBinder implements c_2<SplashActivity> {
  @Override public Unbinder a(final b_2 finder, final SplashActivity target,
      Object source) {
    return new SplashActivity_ViewBinding<>(target, finder, source);
  }
}
