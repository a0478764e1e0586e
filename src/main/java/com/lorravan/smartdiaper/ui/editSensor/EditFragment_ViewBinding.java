/*
 * Connects EditFragment's view fields and handler methods to the views under a given root. The
 * constructor looks up each required view by id, casts it to the field's type and assigns it, then
 * attaches listeners that forward focus changes and clicks to the matching fragment method. The
 * views that carry listeners are kept so unbind can detach them, and unbind clears every field and
 * reference; a second unbind throws.
 */
package com.lorravan.smartdiaper.ui.editSensor;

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

public class EditFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a repeated unbind is detected.
     */
    private EditFragment target;

    /**
     * Kept only so unbind can remove the listeners attached in the constructor.
     */
    private View editTextNameView;
    private View genderView;
    private View ageView;
    private View editDoneView;
    private View removeView;

    public EditFragment_ViewBinding(final EditFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType fails with the quoted description if the id is missing from the
        // layout or the view has a different type.
        target.thresholdWeightSeekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'thresholdWeightSeekBar'", SeekBar.class);
        target.genderImage = Utils.findRequiredViewAsType(source, R.id.gender_image, "field 'genderImage'", ImageView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.edit_text_name, "field 'babyName' and method 'onFocusChange'");
        target.babyName = Utils.castView(view, R.id.edit_text_name, "field 'babyName'", EditText.class);
        editTextNameView = view;
        // Forwards only the focus flag; the view argument is dropped because onFocusChange takes
        // just the boolean.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View p0, boolean p1) {
                target.onFocusChange(p1);
            }
        });
        target.bluetoothNameTextView = Utils.findRequiredViewAsType(source, R.id.bluetooth_name, "field 'bluetoothNameTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.gender, "field 'genderTextView' and method 'onClick'");
        target.genderTextView = Utils.castView(view, R.id.gender, "field 'genderTextView'", TextView.class);
        genderView = view;
        // DebouncingOnClickListener filters out rapid repeat clicks, so a double tap toggles
        // gender only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.age, "field 'ageTextView' and method 'setAge'");
        target.ageTextView = Utils.castView(view, R.id.age, "field 'ageTextView'", TextView.class);
        ageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setAge(p0);
            }
        });
        target.ageLastSetTextView = Utils.findRequiredViewAsType(source, R.id.age_last_set, "field 'ageLastSetTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.editdone, "field 'doneButton' and method 'done'");
        target.doneButton = Utils.castView(view, R.id.editdone, "field 'doneButton'", Button.class);
        editDoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.done(p0);
            }
        });
        // The remove view gets a click handler but no field, since the fragment declares none for
        // it.
        view = Utils.findRequiredView(source, R.id.remove, "method 'showRemoveDialog'");
        removeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showRemoveDialog();
            }
        });
    }

    @Override
    public void unbind() {
        EditFragment target = this.target;
        // Reading and nulling target first makes any later call fail here instead of touching
        // cleared fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.thresholdWeightSeekBar = null;
        target.genderImage = null;
        target.babyName = null;
        target.bluetoothNameTextView = null;
        target.genderTextView = null;
        target.ageTextView = null;
        target.ageLastSetTextView = null;
        target.doneButton = null;

        // Removing the listeners drops their references to the fragment held by the views.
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
    }
}
