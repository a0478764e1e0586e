/*
 * Binds SettingProductInfoFragment's four view fields and two click handlers from the inflated
 * layout, and unbind undoes all of it. The constructor stores the target, fills its fields, and
 * keeps the two clickable views so unbind can remove their listeners later. unbind clears every
 * field and listener, and a second call throws IllegalStateException because target is already
 * null.
 */
package tw.com.quaravio.smartdiaper.ui.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SettingProductInfoFragment_ViewBinding<T extends SettingProductInfoFragment> implements Unbinder {
  protected T target;

  private View alarmMusicLinkView;
  private View disconnectMusicLinkView;

  public SettingProductInfoFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if its id is missing or the view has the wrong type. The quoted
    // text names the field or method that needed the view in that error.
    target.versionTextView = Utils.findRequiredViewAsType(source, R.id.appVersionField, "field 'versionTextView'", TextView.class);
    target.lastBuiltView = Utils.findRequiredViewAsType(source, R.id.appLastBuiltField, "field 'lastBuiltView'", TextView.class);
    target.websiteLayout = Utils.findRequiredViewAsType(source, R.id.websiteLayout, "field 'websiteLayout'", LinearLayout.class);
    target.resellerLayout = Utils.findRequiredViewAsType(source, R.id.resellerLayout, "field 'resellerLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.alarm_music_link, "method 'onAlarmMusicLinkClick'");
    alarmMusicLinkView = view;
    // DebouncingOnClickListener ignores clicks that come in quick succession, so a double tap
    // opens the page only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAlarmMusicLinkClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.disconnect_music_link, "method 'onDisconnectMusicLinkClick'");
    disconnectMusicLinkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDisconnectMusicLinkClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.versionTextView = null;
    target.lastBuiltView = null;
    target.websiteLayout = null;
    target.resellerLayout = null;

    // The listeners are removed so these views no longer call into the fragment after unbinding.
    alarmMusicLinkView.setOnClickListener(null);
    alarmMusicLinkView = null;
    disconnectMusicLinkView.setOnClickListener(null);
    disconnectMusicLinkView = null;

    this.target = null;
  }
}
