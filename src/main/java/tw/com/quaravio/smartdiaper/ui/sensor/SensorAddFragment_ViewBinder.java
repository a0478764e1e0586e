/*
 * Creates the ButterKnife binding for SensorAddFragment, wiring its views and click handlers from
 * the given root view.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import butterknife.Unbinder;
import android.view.View;

public final class SensorAddFragment_ViewBinder {
  public Unbinder bind(SensorAddFragment target, View source) {
    return new SensorAddFragment_ViewBinding<>(target, source);
  }
}
