package tw.com.quaravio.smartdiaper.ui.settings;

import butterknife.Unbinder;

/**
 * Binds nothing: there is no SettingFragment_ViewBinding in this package.
 */
public final class SettingFragment_ViewBinder {
  public Unbinder bind(SettingFragment target, Object source) {
    return Unbinder.EMPTY;
  }
}
