package tw.com.quaravio.smartdiaper.ui.settings;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Creates SettingFragment_ViewBinding, which assigns listView from the given source view.
 */
public final class SettingFragment_ViewBinder implements ViewBinder<SettingFragment> {
  @Override
  public Unbinder bind(Finder finder, SettingFragment target, Object source) {
    return new SettingFragment_ViewBinding<>(target, finder, source);
  }
}
