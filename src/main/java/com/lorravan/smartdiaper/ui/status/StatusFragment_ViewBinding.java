/*
 * Fills the fragment's pager and indicator-layout fields from the inflated view and throws if
 * either is missing or has the wrong type; unbind sets both fields and the target to null.
 */
package com.lorravan.smartdiaper.ui.status;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class StatusFragment_ViewBinding implements Unbinder {
  private StatusFragment target;

  public StatusFragment_ViewBinding(StatusFragment target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.selectSensorView = Utils.findRequiredViewAsType(source, R.id.selectSensorView, "field 'selectSensorView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    StatusFragment target = this.target;
    // Clearing the target means a second unbind call throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.selectSensorView = null;
  }
}
