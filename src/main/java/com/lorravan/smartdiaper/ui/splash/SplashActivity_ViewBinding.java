/*
 * Binds the splash activity's start button to onStartDiaper, looking the view up under the given
 * root, and keeps the target and view so unbind can detach the click listener again.
 */
package com.lorravan.smartdiaper.ui.splash;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SplashActivity_ViewBinding implements Unbinder {
  private SplashActivity target;

  private View startDiaperView;

  public SplashActivity_ViewBinding(SplashActivity target) {
    // Uses the activity window's decor view as the root for the view lookup.
    this(target, target.getWindow().getDecorView());
  }

  public SplashActivity_ViewBinding(final SplashActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the layout has no start_diaper view; the text names the method in the error
    // message.
    view = Utils.findRequiredView(source, R.id.start_diaper, "method 'onStartDiaper'");
    startDiaperView = view;
    // The debouncing listener drops repeated clicks fired in quick succession before onStartDiaper
    // runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartDiaper();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind call throws rather than silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    startDiaperView.setOnClickListener(null);
    startDiaperView = null;
  }
}
