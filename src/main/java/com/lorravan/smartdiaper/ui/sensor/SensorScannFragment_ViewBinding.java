/*
 * Generated ButterKnife binder that fills SensorScannFragment's view fields from the inflated root
 * and wires clicks on the remove view to cancel; unbind clears all of them.
 */
package com.lorravan.smartdiaper.ui.sensor;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SensorScannFragment_ViewBinding implements Unbinder {
  private SensorScannFragment target;

  private View cancelView;

  @UiThread
  public SensorScannFragment_ViewBinding(final SensorScannFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has another type, naming
    // the field in the message.
    target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", ListView.class);
    target.scanningAnimationView = Utils.findRequiredViewAsType(source, R.id.scanningAnimation, "field 'scanningAnimationView'", SemiCircleLoadingView.class);
    target.foundAnimationView = Utils.findRequiredViewAsType(source, R.id.foundAnimation, "field 'foundAnimationView'", ImageView.class);
    target.foundAnimationView2 = Utils.findRequiredViewAsType(source, R.id.foundAnimation2, "field 'foundAnimationView2'", ImageView.class);
    target.sensorImage = Utils.findRequiredViewAsType(source, R.id.sensorImage, "field 'sensorImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.remove, "method 'cancel'");
    cancelView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap calls cancel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SensorScannFragment target = this.target;
    // A second unbind throws because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.scanningAnimationView = null;
    target.foundAnimationView = null;
    target.foundAnimationView2 = null;
    target.sensorImage = null;

    // Removing the listener drops its reference to the fragment.
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
