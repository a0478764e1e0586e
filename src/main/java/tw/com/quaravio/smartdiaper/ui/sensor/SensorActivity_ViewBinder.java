/*
 * Creates the ButterKnife binding that wires SensorActivity's views from the given root view and
 * returns it as an Unbinder.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import butterknife.Unbinder;
import android.view.View;

public final class SensorActivity_ViewBinder {
  public Unbinder bind(SensorActivity target, View source) {
    return new SensorActivity_ViewBinding<>(target, source);
  }
}
