/*
 * Binds a RecordActivity's title and back views from a root view and forwards debounced back
 * clicks to dissmiss; unbind clears the fields and the listener and throws if called a second
 * time.
 */
package com.lorravan.smartdiaper.ui.record;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class RecordActivity_ViewBinding implements Unbinder {
  private RecordActivity target;

  private View backView;

  public RecordActivity_ViewBinding(RecordActivity target) {
    // Defaults the root to the window's decor view, which holds these views only after
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public RecordActivity_ViewBinding(final RecordActivity target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.back, "field 'back' and method 'dissmiss'");
    target.back = Utils.castView(view, R.id.back, "field 'back'", TextView.class);
    // Kept so unbind can detach the click listener from the same view.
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
    RecordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.back = null;

    backView.setOnClickListener(null);
    backView = null;
  }
}
