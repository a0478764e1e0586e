/*
 * Creates a SettingDetailActivity_ViewBinding over the given root view. Its constructor does the
 * binding, and the result unbinds it.
 */
package tw.com.quaravio.smartdiaper.ui.settings;

import butterknife.Unbinder;
import android.view.View;

public final class SettingDetailActivity_ViewBinder {
  public Unbinder bind(SettingDetailActivity target, View source) {
    return new SettingDetailActivity_ViewBinding<>(target, source);
  }
}
