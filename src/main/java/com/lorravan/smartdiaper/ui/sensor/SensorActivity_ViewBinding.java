/*
 * ButterKnife binding for SensorActivity. It finds the title TextView in the given view, or in the
 * activity's decor view, and stores it in the activity. unbind clears that field.
 */
package com.lorravan.smartdiaper.ui.sensor;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SensorActivity_ViewBinding implements Unbinder {
  private SensorActivity target;

  public SensorActivity_ViewBinding(SensorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SensorActivity_ViewBinding(SensorActivity target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    SensorActivity target = this.target;
    // unbind can succeed only once, because target is nulled after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
  }
}
