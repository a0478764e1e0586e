package tw.com.quaravio.smartdiaper.ui.settings;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Hands the activity to SettingDetailActivity_ViewBinding, whose unbind clears everything this
 * bind sets.
 */
public final class SettingDetailActivity_ViewBinder implements ViewBinder<SettingDetailActivity> {
  @Override
  public Unbinder bind(Finder finder, SettingDetailActivity target, Object source) {
    return new SettingDetailActivity_ViewBinding<>(target, finder, source);
  }
}
