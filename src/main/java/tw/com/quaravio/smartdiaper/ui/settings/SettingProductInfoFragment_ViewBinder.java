package tw.com.quaravio.smartdiaper.ui.settings;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Builds the binding that fills the four view fields and wires the clicks of both music links.
 */
public final class SettingProductInfoFragment_ViewBinder implements ViewBinder<SettingProductInfoFragment> {
  @Override
  public Unbinder bind(Finder finder, SettingProductInfoFragment target, Object source) {
    return new SettingProductInfoFragment_ViewBinding<>(target, finder, source);
  }
}
