/*
 * Binds the required list view from the inflated layout into the fragment's listView field. unbind
 * clears that field, and a second unbind throws IllegalStateException.
 */
package com.lorravan.smartdiaper.ui.settings;

import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SettingFragment_ViewBinding<T extends SettingFragment> implements Unbinder {
  protected T target;

  public SettingFragment_ViewBinding(T target, android.view.View source) {
    this.target = target;

    // Throws if R.id.list is missing or is not a ListView. The quoted text names the field in that
    // error.
    target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", ListView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.listView = null;

    this.target = null;
  }
}
