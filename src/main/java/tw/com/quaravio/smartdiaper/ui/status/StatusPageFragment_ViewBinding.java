/*
 * Fills a StatusPageFragment's text, image and button fields from required ids in its page view.
 * It also routes the two buttons' clicks to onChangeDiaper and onTooEarly. unbind reverses both
 * steps, so it must run once, after binding.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class StatusPageFragment_ViewBinding<T extends StatusPageFragment> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can remove the click listeners; the button fields on the target are cleared
   * separately.
   */
  private View changeDiaperView;
  private View tooEarlyView;

  public StatusPageFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.sensorConnectText = Utils.findRequiredViewAsType(source, R.id.status_face_text, "field 'sensorConnectText'", TextView.class);
    target.sensorName = Utils.findRequiredViewAsType(source, R.id.sensor_name, "field 'sensorName'", TextView.class);
    target.statusFace = Utils.findRequiredViewAsType(source, R.id.status_face_img, "field 'statusFace'", ImageView.class);
    target.temperatureValue = Utils.findRequiredViewAsType(source, R.id.temperature_value, "field 'temperatureValue'", TextView.class);
    target.humidityValue = Utils.findRequiredViewAsType(source, R.id.humidity_value, "field 'humidityValue'", TextView.class);
    target.batteryStatusIcon = Utils.findRequiredViewAsType(source, R.id.sensor_battery_icon, "field 'batteryStatusIcon'", ImageView.class);
    target.batteryText = Utils.findRequiredViewAsType(source, R.id.sensor_battery_text, "field 'batteryText'", TextView.class);
    target.sensorStatus = Utils.findRequiredViewAsType(source, R.id.sensor_status, "field 'sensorStatus'", ImageView.class);

    View view;
    // Looked up as a plain View first, so the same view serves both the field cast and the click
    // listener.
    view = Utils.findRequiredView(source, R.id.status_change_diaper_button, "field 'changeDiaperButton' and method 'onChangeDiaper'");
    target.changeDiaperButton = Utils.castView(view, R.id.status_change_diaper_button, "field 'changeDiaperButton'", Button.class);
    changeDiaperView = view;
    // DebouncingOnClickListener drops clicks that arrive before the previous one has been
    // processed, so a fast double tap runs onChangeDiaper once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onChangeDiaper(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.too_early_button, "field 'tooEarlyButton' and method 'onTooEarly'");
    target.tooEarlyButton = Utils.castView(view, R.id.too_early_button, "field 'tooEarlyButton'", Button.class);
    tooEarlyView = view;
    // Applies the same debouncing to onTooEarly.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onTooEarly(v);
      }
    });
    target.txtLastSoilageTimeMessage = Utils.findRequiredViewAsType(source, R.id.txtLastSoilageTimeMessage, "field 'txtLastSoilageTimeMessage'", TextView.class);
  }

  /**
   * Throws IllegalStateException on a second call, since target is already null.
   */
  @Override public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.sensorConnectText = null;
    target.sensorName = null;
    target.statusFace = null;
    target.temperatureValue = null;
    target.humidityValue = null;
    target.batteryStatusIcon = null;
    target.batteryText = null;
    target.sensorStatus = null;
    target.changeDiaperButton = null;
    target.tooEarlyButton = null;
    target.txtLastSoilageTimeMessage = null;

    // The listeners capture target, so detaching them stops these views from holding on to the
    // fragment after unbinding.
    changeDiaperView.setOnClickListener(null);
    changeDiaperView = null;
    tooEarlyView.setOnClickListener(null);
    tooEarlyView = null;

    this.target = null;
  }
}
