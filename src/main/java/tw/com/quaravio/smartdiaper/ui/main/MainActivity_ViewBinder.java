package tw.com.quaravio.smartdiaper.ui.main;

import butterknife.Unbinder;
import butterknife.a.b_2;
import butterknife.a.c_2;

public final class MainActivity_ViewBinder implements c_2<MainActivity> {
  @Override public Unbinder a(b_2 finder, MainActivity target, Object source) {
    // Every call returns a new binding, tied to the given target and source.
    return new MainActivity_ViewBinding<>(target, finder, source);
  }
}
