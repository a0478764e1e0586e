/*
 * Connects an EditFragment's views from an inflated layout to the fragment's fields, and sends
 * focus and click events on five of those views to fragment methods. The constructor looks up each
 * view by id in source and fails if a required view is missing or has the wrong type. It keeps the
 * five views that carry listeners in private fields so that unbind can detach them. Construction
 * must come before unbind, and unbind may succeed only once.
 */
package tw.com.quaravio.smartdiaper.ui.editSensor;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class EditFragment_ViewBinding<T extends EditFragment> implements Unbinder {
    /**
     * Cleared by unbind; doubles as the flag that tells whether bindings are still live.
     */
    protected T target;

    /**
     * These view fields exist only so unbind can remove the listeners set on them.
     */
    private View editTextNameView;

    private View genderView;

    private View ageView;

    private View editDoneView;

    private View removeView;

    public EditFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.thresholdWeightSeekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'thresholdWeightSeekBar'", SeekBar.class);
        target.genderImage = Utils.findRequiredViewAsType(source, R.id.gender_image, "field 'genderImage'", ImageView.class);
        // One lookup serves both the field assignment and the listener registration, so the view
        // is fetched once and then cast.
        view = Utils.findRequiredView(source, R.id.edit_text_name, "field 'babyName' and method 'onFocusChange'");
        target.babyName = Utils.castView(view, R.id.edit_text_name, "field 'babyName'", EditText.class);
        editTextNameView = view;
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {target.onFocusChange(hasFocus);
            }
        });
        target.bluetoothNameTextView = Utils.findRequiredViewAsType(source, R.id.bluetooth_name, "field 'bluetoothNameTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.gender, "field 'genderTextView' and method 'onClick'");
        target.genderTextView = Utils.castView(view, R.id.gender, "field 'genderTextView'", TextView.class);
        genderView = view;
        // A debouncing listener ignores a second tap that comes in quick succession.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {target.onClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.age, "field 'ageTextView' and method 'setAge'");
        target.ageTextView = Utils.castView(view, R.id.age, "field 'ageTextView'", TextView.class);
        ageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            // setAge and done receive the clicked view, while onClick and showRemoveDialog take no
            // argument.
            @Override
            public void doClick(View p0) {target.setAge(p0);
            }
        });
        target.ageLastSetTextView = Utils.findRequiredViewAsType(source, R.id.age_last_set, "field 'ageLastSetTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.editdone, "field 'doneButton' and method 'done'");
        target.doneButton = Utils.castView(view, R.id.editdone, "field 'doneButton'", Button.class);
        editDoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {target.done(p0);
            }
        });
        // Only a listener is bound here; no fragment field receives this view, so removeView is
        // its sole reference.
        view = Utils.findRequiredView(source, R.id.remove, "method 'showRemoveDialog'");
        removeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {target.showRemoveDialog();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws here instead of dereferencing the view fields that were already
        // nulled.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.thresholdWeightSeekBar = null;
        target.genderImage = null;
        target.babyName = null;
        target.bluetoothNameTextView = null;
        target.genderTextView = null;
        target.ageTextView = null;
        target.ageLastSetTextView = null;
        target.doneButton = null;

        // The anonymous listeners capture target, so removing them stops the views from keeping
        // the fragment reachable.
        editTextNameView.setOnFocusChangeListener(null);
        editTextNameView = null;
        genderView.setOnClickListener(null);
        genderView = null;
        ageView.setOnClickListener(null);
        ageView = null;
        editDoneView.setOnClickListener(null);
        editDoneView = null;
        removeView.setOnClickListener(null);
        removeView = null;

        // Nulled last so that any later unbind call hits the guard above.
        this.target = null;
    }
}
