/*
 * Wires SensorAddFragment to its layout: six view fields are looked up by id, and the Done,
 * set-age and Cancel views get click listeners that call showDoneDialog, setAge and cancel. The
 * clickable views are kept in fields so unbind can detach their listeners. unbind clears the
 * fragment's fields and listeners and may run only once; a second call throws
 * IllegalStateException.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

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

public class SensorAddFragment_ViewBinding<T extends SensorAddFragment> implements Unbinder {
  protected T target;

  private View doneView;

  private View setAgeView;

  private View cancelView;

  public SensorAddFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.boyButton = Utils.findRequiredViewAsType(source, R.id.boy, "field 'boyButton'", RadioButton.class);
    target.girlButton = Utils.findRequiredViewAsType(source, R.id.girl, "field 'girlButton'", RadioButton.class);
    target.babyName = Utils.findRequiredViewAsType(source, R.id.baby_name, "field 'babyName'", EditText.class);
    target.ageTextView = Utils.findRequiredViewAsType(source, R.id.addAge, "field 'ageTextView'", TextView.class);
    View view;
    // Done is both a bound field and a click target, so it is looked up once and then cast; the
    // description string names both uses for the error message.
    view = Utils.findRequiredView(source, R.id.done, "field 'doneButton' and method 'showDoneDialog'");
    target.doneButton = Utils.castView(view, R.id.done, "field 'doneButton'", Button.class);
    doneView = view;
    // The debouncing listener ignores clicks in quick succession, so a double tap opens only one
    // dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showDoneDialog();
      }
    });
    target.genderRadioGroup = Utils.findRequiredViewAsType(source, R.id.gender, "field 'genderRadioGroup'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.setAge, "method 'setAge'");
    setAgeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // setAge is the only handler that receives the clicked view.
        target.setAge(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "method 'cancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.boyButton = null;
    target.girlButton = null;
    target.babyName = null;
    target.ageTextView = null;
    target.doneButton = null;
    target.genderRadioGroup = null;

    // Detaching the listeners drops the references they hold to the fragment.
    doneView.setOnClickListener(null);
    doneView = null;
    setAgeView.setOnClickListener(null);
    setAgeView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;

    // Nulling target marks the binding as cleared, which trips the guard above on any later call.
    this.target = null;
  }
}
