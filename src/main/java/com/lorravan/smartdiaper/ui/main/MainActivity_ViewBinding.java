/*
 * Wires a MainActivity to its views: the constructor finds the title text and the two icon views
 * under the given root, stores them in the activity's fields, and attaches debounced click
 * listeners that forward to the activity's handler methods. unbind undoes this and may run only
 * once, because it clears target first and throws on a second call.
 */
package com.lorravan.smartdiaper.ui.main;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.joanzapata.iconify.widget.IconTextView;
import com.lorravan.smartdiaper.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View addSensorDeviceView;

  private View calendarView;

  /**
   * With no root given, views are looked up under the activity window's decor view, so the content
   * view must already be set.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    // findRequiredView throws if the id is absent, so the layout must contain both
    // add_sensor_device and calendar.
    view = Utils.findRequiredView(source, R.id.add_sensor_device, "field 'addSensorDevice' and method 'onClickAddSensorDevice'");
    target.addSensorDevice = Utils.castView(view, R.id.add_sensor_device, "field 'addSensorDevice'", IconTextView.class);
    // The raw view is kept so unbind can remove its click listener later.
    addSensorDeviceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAddSensorDevice(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.calendar, "field 'calendar' and method 'showDatePicker'");
    target.calendar = Utils.castView(view, R.id.calendar, "field 'calendar'", IconTextView.class);
    calendarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDatePicker(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.addSensorDevice = null;
    target.calendar = null;

    addSensorDeviceView.setOnClickListener(null);
    addSensorDeviceView = null;
    calendarView.setOnClickListener(null);
    calendarView = null;
  }
}
