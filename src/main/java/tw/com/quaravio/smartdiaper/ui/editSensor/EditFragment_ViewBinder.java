/*
 * Returns an EditFragment_ViewBinding for target, built from source, as its Unbinder.
 */
package tw.com.quaravio.smartdiaper.ui.editSensor;

import butterknife.Unbinder;
import android.view.View;

public final class EditFragment_ViewBinder {
  public Unbinder bind(EditFragment target, View source) {
    return new EditFragment_ViewBinding<>(target, source);
  }
}
