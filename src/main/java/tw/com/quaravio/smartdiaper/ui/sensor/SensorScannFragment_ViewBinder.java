/*
 * Builds the view binding for a fragment from a source that must be the fragment's root View.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import butterknife.Unbinder;
import android.view.View;

public final class SensorScannFragment_ViewBinder {
  public Unbinder bind(SensorScannFragment target,
      Object source) {
    return new SensorScannFragment_ViewBinding<>(target, (View) source);
  }
}
