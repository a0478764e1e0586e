/*
 * Creates a SettingProductInfoFragment_ViewBinding, which binds right away and is returned as the
 * Unbinder.
 */
package tw.com.quaravio.smartdiaper.ui.settings;

import butterknife.Unbinder;
import android.view.View;

public final class SettingProductInfoFragment_ViewBinder {
  public Unbinder bind(SettingProductInfoFragment target, View source) {
    return new SettingProductInfoFragment_ViewBinding<>(target, source);
  }
}
