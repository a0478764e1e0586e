/*
 * Connects clicks on the start_diaper view to SplashActivity.onStartDiaper through a debouncing
 * listener. unbind removes that listener and clears both held references.
 */
package tw.com.quaravio.smartdiaper.ui.splash;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SplashActivity_ViewBinding<T extends SplashActivity> implements Unbinder {
  protected T target;

  private View startDiaperView;

  public SplashActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the view is absent, and the description string names the method
    // in that error.
    view = Utils.findRequiredView(source, R.id.start_diaper, "method 'onStartDiaper'");
    startDiaperView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onStartDiaper();
      }
    });
  }

  @Override public void unbind() {
    T target = this.target;
    // A second unbind call fails here because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    startDiaperView.setOnClickListener(null);
    startDiaperView = null;

    this.target = null;
  }
}
