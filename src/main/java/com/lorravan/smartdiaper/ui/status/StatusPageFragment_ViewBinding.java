/*
 * Connects a StatusPageFragment's view fields to the views in its inflated layout, and sends taps
 * on the change-diaper and too-early buttons to the fragment's onChangeDiaper and onTooEarly
 * handlers. The constructor does every lookup and sets up both listeners at once. unbind undoes
 * this by nulling each field it set and detaching both click listeners. The two button views are
 * also kept in this object, because the fragment's button fields are cleared before the listeners
 * are removed. unbind may run only once per binding, and a second call throws.
 */
package com.lorravan.smartdiaper.ui.status;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorravan.smartdiaper.R;

public class StatusPageFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, which uses null here to detect a repeated call.
     */
    private StatusPageFragment target;

    /**
     * Held so unbind can detach the listener after target.changeDiaperButton has already been set
     * to null.
     */
    private View changeDiaperView;
    private View tooEarlyView;

    public StatusPageFragment_ViewBinding(final StatusPageFragment target, View source) {
        this.target = target;

        View view;
        // Each required lookup throws if the id is absent from source or the view has the wrong
        // type, and the quoted description names the field in that error.
        target.sensorConnectText = Utils.findRequiredViewAsType(source, R.id.status_face_text, "field 'sensorConnectText'", TextView.class);
        target.sensorName = Utils.findRequiredViewAsType(source, R.id.sensor_name, "field 'sensorName'", TextView.class);
        target.statusFace = Utils.findRequiredViewAsType(source, R.id.status_face_img, "field 'statusFace'", ImageView.class);
        target.temperatureValue = Utils.findRequiredViewAsType(source, R.id.temperature_value, "field 'temperatureValue'", TextView.class);
        target.humidityValue = Utils.findRequiredViewAsType(source, R.id.humidity_value, "field 'humidityValue'", TextView.class);
        target.batteryStatusIcon = Utils.findRequiredViewAsType(source, R.id.sensor_battery_icon, "field 'batteryStatusIcon'", ImageView.class);
        target.batteryText = Utils.findRequiredViewAsType(source, R.id.sensor_battery_text, "field 'batteryText'", TextView.class);
        target.sensorStatus = Utils.findRequiredViewAsType(source, R.id.sensor_status, "field 'sensorStatus'", ImageView.class);
        // The button is looked up once as a plain View and then cast, so the same view receives
        // both the field assignment and the click listener.
        view = Utils.findRequiredView(source, R.id.status_change_diaper_button, "field 'changeDiaperButton' and method 'onChangeDiaper'");
        target.changeDiaperButton = Utils.castView(view, R.id.status_change_diaper_button, "field 'changeDiaperButton'", Button.class);
        changeDiaperView = view;
        // The debouncing listener ignores further clicks until the main thread has run again after
        // the first one, so a fast double tap calls onChangeDiaper once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onChangeDiaper(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.too_early_button, "field 'tooEarlyButton' and method 'onTooEarly'");
        target.tooEarlyButton = Utils.castView(view, R.id.too_early_button, "field 'tooEarlyButton'", Button.class);
        tooEarlyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onTooEarly(clicked);
            }
        });
        target.txtLastSoilageTimeMessage = Utils.findRequiredViewAsType(source, R.id.txtLastSoilageTimeMessage, "field 'txtLastSoilageTimeMessage'", TextView.class);
    }

    @Override
    public void unbind() {
        StatusPageFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing this before any other step makes any later unbind call reach the exception
        // above.
        this.target = null;

        target.sensorConnectText = null;
        target.sensorName = null;
        target.statusFace = null;
        target.temperatureValue = null;
        target.humidityValue = null;
        target.batteryStatusIcon = null;
        target.batteryText = null;
        target.sensorStatus = null;
        target.changeDiaperButton = null;
        target.tooEarlyButton = null;
        target.txtLastSoilageTimeMessage = null;

        // Removing the listeners drops the references that the views hold, through the anonymous
        // classes, to the fragment.
        changeDiaperView.setOnClickListener(null);
        changeDiaperView = null;
        tooEarlyView.setOnClickListener(null);
        tooEarlyView = null;
    }
}
