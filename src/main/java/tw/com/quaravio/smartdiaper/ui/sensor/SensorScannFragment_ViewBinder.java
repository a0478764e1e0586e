package tw.com.quaravio.smartdiaper.ui.sensor;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Creates a fresh binding for every bind call. The binding holds the target until it is unbound.
 */
public final class SensorScannFragment_ViewBinder implements ViewBinder<SensorScannFragment> {
  @Override public Unbinder bind(Finder finder, SensorScannFragment target,
      Object source) {
    return new SensorScannFragment_ViewBinding<>(target, finder, source);
  }
}
