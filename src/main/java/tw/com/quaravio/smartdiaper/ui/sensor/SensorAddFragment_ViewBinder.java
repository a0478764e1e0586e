package tw.com.quaravio.smartdiaper.ui.sensor;

import butterknife.Unbinder;
import butterknife.a.b_2;
import butterknife.a.c_2;

/**
 * Creates the binding that fills SensorAddFragment's view fields and click handlers from source.
 */
public final class SensorAddFragment_ViewBinder implements c_2<SensorAddFragment> {
  @Override public Unbinder a(b_2 finder, SensorAddFragment target, Object source) {
    return new SensorAddFragment_ViewBinding<>(target, finder, source);
  }
}
