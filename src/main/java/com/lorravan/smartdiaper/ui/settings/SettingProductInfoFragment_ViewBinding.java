/*
 * Binds SettingProductInfoFragment's four fields to views in the given layout and sends clicks on
 * the two music link views to its handlers. unbind releases them and may be called once.
 */
package com.lorravan.smartdiaper.ui.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SettingProductInfoFragment_ViewBinding implements Unbinder {
  private SettingProductInfoFragment target;

  private View alarmMusicLinkView;

  private View disconnectMusicLinkView;

  /**
   * Every lookup uses a findRequired call, so a layout missing any of these ids, or holding the
   * wrong view type, throws at bind time instead of leaving a null field.
   */
  public SettingProductInfoFragment_ViewBinding(final SettingProductInfoFragment target,
      View source) {
    this.target = target;

    View view;
    target.versionTextView = Utils.findRequiredViewAsType(source, R.id.appVersionField, "field 'versionTextView'", TextView.class);
    target.lastBuiltView = Utils.findRequiredViewAsType(source, R.id.appLastBuiltField, "field 'lastBuiltView'", TextView.class);
    target.websiteLayout = Utils.findRequiredViewAsType(source, R.id.websiteLayout, "field 'websiteLayout'", LinearLayout.class);
    target.resellerLayout = Utils.findRequiredViewAsType(source, R.id.resellerLayout, "field 'resellerLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.alarm_music_link, "method 'onAlarmMusicLinkClick'");
    // Each clickable view is kept in its own field so unbind can remove its listener.
    // DebouncingOnClickListener drops a click that comes right after another, so a quick double
    // tap runs the handler once.
    alarmMusicLinkView = view;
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
    SettingProductInfoFragment target = this.target;
    // Clearing target first makes any later call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.versionTextView = null;
    target.lastBuiltView = null;
    target.websiteLayout = null;
    target.resellerLayout = null;

    // Removing the listeners drops the anonymous listeners' references to the fragment.
    alarmMusicLinkView.setOnClickListener(null);
    alarmMusicLinkView = null;
    disconnectMusicLinkView.setOnClickListener(null);
    disconnectMusicLinkView = null;
  }
}
