/*
 * Assigns StatusFragment's viewPager and selectSensorView from their required ids in a source
 * view, and clears both on unbind.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import android.view.View;
import androidx.viewpager.widget.ViewPager;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class StatusFragment_ViewBinding<T extends StatusFragment> implements Unbinder {
  protected T target;

  public StatusFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Required lookups throw when the id is missing or the view has a different type.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.selectSensorView = Utils.findRequiredViewAsType(source, R.id.selectSensorView, "field 'selectSensorView'", LinearLayout.class);
  }

  /**
   * Sets both fields to null; a second call throws IllegalStateException because the first call
   * cleared target.
   */
  @Override public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.selectSensorView = null;

    this.target = null;
  }
}
