package tw.com.quaravio.smartdiaper.ui.sensor;

import butterknife.Unbinder;
import butterknife.a.b_2;
import butterknife.a.c_2;

/**
 * Creates the binding that fills SensorActivity's view fields from source.
 */
public final class SensorActivity_ViewBinder implements c_2<SensorActivity> {
  @Override public Unbinder a(b_2 finder, SensorActivity target, Object source) {
    return new SensorActivity_ViewBinding<>(target, finder, source);
  }
}
