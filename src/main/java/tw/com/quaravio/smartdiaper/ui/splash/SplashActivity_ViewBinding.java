package tw.com.quaravio.smartdiaper.ui.splash;

import android.view.View;

import butterknife.Unbinder;
import butterknife.a.a_2;
import butterknife.a.b_2;

import com.lorravan.smartdiaper.R;

/**
 * Connects start_diaper's click to target.onStartDiaper, and unbind disconnects it.
 */
public class SplashActivity_ViewBinding<T extends SplashActivity> implements Unbinder {
  protected T target;

  private View startDiaperView;

  public SplashActivity_ViewBinding(final T target, final b_2 finder, Object source) {
    this.target = target;

    View view;
    view = finder.a(source, R.id.start_diaper, "method 'onStartDiaper'");
    startDiaperView = view;
    view.setOnClickListener(new a_2() {
      @Override public void a(View v) {
        target.onStartDiaper();
      }
    });
  }

  @Override public void unbind() {
    T target = this.target;
    // target is nulled at the end, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // The listener captures target, so it is removed to drop that reference.
    startDiaperView.setOnClickListener(null);
    startDiaperView = null;

    this.target = null;
  }
}
