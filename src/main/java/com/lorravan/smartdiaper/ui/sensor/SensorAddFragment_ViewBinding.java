/*
 * ButterKnife binding for SensorAddFragment. It looks up the form views by id and assigns them to
 * the fragment's fields. It wires the done, setAge and cancel views to the matching fragment
 * methods through debouncing click listeners. The three clickable views are kept so unbind can
 * remove their listeners along with clearing the fields. The required lookups fail at bind time if
 * a view is absent or of the wrong type.
 */
package com.lorravan.smartdiaper.ui.sensor;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class SensorAddFragment_ViewBinding implements Unbinder {
  private SensorAddFragment target;

  private View doneClickView;
  private View setAgeClickView;
  private View cancelClickView;

  public SensorAddFragment_ViewBinding(final SensorAddFragment target, View source) {
    this.target = target;

    View view;
    target.boyButton = Utils.findRequiredViewAsType(source, R.id.boy, "field 'boyButton'", RadioButton.class);
    target.girlButton = Utils.findRequiredViewAsType(source, R.id.girl, "field 'girlButton'", RadioButton.class);
    target.babyName = Utils.findRequiredViewAsType(source, R.id.baby_name, "field 'babyName'", EditText.class);
    target.ageTextView = Utils.findRequiredViewAsType(source, R.id.addAge, "field 'ageTextView'", TextView.class);
    // The done view is both a field and a click target. It is found once, cast to Button for the
    // field, and given the listener.
    view = Utils.findRequiredView(source, R.id.done, "field 'doneButton' and method 'showDoneDialog'");
    target.doneButton = Utils.castView(view, R.id.done, "field 'doneButton'", Button.class);
    doneClickView = view;
    // DebouncingOnClickListener ignores a click that arrives before the previous one has reset the
    // debounce. This keeps a double tap from opening two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDoneDialog();
      }
    });
    target.genderRadioGroup = Utils.findRequiredViewAsType(source, R.id.gender, "field 'genderRadioGroup'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.setAge, "method 'setAge'");
    setAgeClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // setAge receives the clicked view, while showDoneDialog and cancel take no argument.
        target.setAge(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "method 'cancel'");
    cancelClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    SensorAddFragment target = this.target;
    // A second unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.boyButton = null;
    target.girlButton = null;
    target.babyName = null;
    target.ageTextView = null;
    target.doneButton = null;
    target.genderRadioGroup = null;

    // Removing the listeners stops the views from calling back into the fragment after unbinding.
    doneClickView.setOnClickListener(null);
    doneClickView = null;
    setAgeClickView.setOnClickListener(null);
    setAgeClickView = null;
    cancelClickView.setOnClickListener(null);
    cancelClickView = null;
  }
}
