/*
 * Connects SettingDetailActivity's title and back fields to views in a layout and sends clicks on
 * back to dissmiss. unbind undoes both and may run only once.
 */
package com.lorravan.smartdiaper.ui.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SettingDetailActivity_ViewBinding implements Unbinder {
  private SettingDetailActivity target;

  private View backView;

  public SettingDetailActivity_ViewBinding(SettingDetailActivity target) {
    // Binding an activity searches its window's decor view for the views.
    this(target, target.getWindow().getDecorView());
  }

  public SettingDetailActivity_ViewBinding(final SettingDetailActivity target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    // findRequiredView throws if the layout has no such id. The same view is kept in backView so
    // unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.back, "field 'back' and method 'dissmiss'");
    target.back = Utils.castView(view, R.id.back, "field 'back'", TextView.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dissmiss(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SettingDetailActivity target = this.target;
    // Clearing target here makes any later call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.back = null;

    backView.setOnClickListener(null);
    backView = null;
  }
}
