/*
 * Edits the profile of the selected sensor (baby name, gender, age in months and a signed
 * threshold weight) and can ask for the sensor to be removed. Values are loaded into fields from
 * ProfileStore's current sensor when the fragment becomes visible. A receiver registered in
 * onResume also updates them on UISelectedDeviceChangedNotification. done() and the remove dialog
 * send broadcasts limited to the app's package that carry those fields, each followed by a
 * UISetTabNotification that switches to the Status tab. Edits on screen stay local until done()
 * sends them.
 */
package tw.com.quaravio.smartdiaper.ui.editSensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorravan.smartdiaper.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import tw.com.quaravio.smartdiaper.data.ProfileStore;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralData;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralManager;
import com.lorravan.smartdiaper.ui.main.TabIDs;

public class EditFragment extends Fragment implements DatePickerDialog.OnDateSetListener {
    private static String TAG = "editFragment";

    /**
     * Filled by ButterKnife.bind in onCreateView; null before the view exists.
     */
    @BindView(R.id.ageTextView) TextView ageTextView;
    @BindView(R.id.ageLastSetTextView) TextView ageLastSetTextView;
    @BindView(R.id.bluetooth_name_textview) TextView bluetoothNameTextView;
    @BindView(R.id.genderTextView) TextView genderTextView;
    @BindView(R.id.imageViewGender) ImageView genderImage;
    @BindView(R.id.thresholdWeightSeekBar) SeekBar thresholdWeightSeekBar;
    @BindView(R.id.baby_name_text_field) EditText babyName;
    @BindView(R.id.doneButton) Button doneButton;

    /**
     * Defaults kept until a sensor's profile or a selection broadcast replaces them.
     */
    String deviceUuid = "UNKNOWN";
    String deviceName = "UNKNOWN";
    String bluetoothName = "UNKNOWN";
    /**
     * Only the exact value "M" shows as boy; every other value shows as girl.
     */
    String gender = "M";

    /**
     * Age in months; setAge() offers only 5 or more.
     */
    int age = 1;
    int ageLastSet = 1;
    int thresholdWeight = 0;
    /**
     * Copies name, UUID, gender and age from the selection broadcast, using age 1 when that extra
     * is absent, and writes the name into the activity's edit_text_name view. The gender and age
     * views are not refreshed here.
     */
    protected final BroadcastReceiver selectedDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (intentAction.equals(String.valueOf(NotificationType.UISelectedDeviceChangedNotification))) {
                deviceName = intent.getStringExtra("NAME");
                deviceUuid = intent.getStringExtra("UUID");
                gender = intent.getStringExtra("GENDER");
                age = intent.getIntExtra("AGE", 1);

                EditText editName = (EditText) getActivity().findViewById(R.id.edit_text_name);
                editName.setText(deviceName);
            }
        }
    };

    /**
     * Redraws the gender label and icon from the gender field, replacing any toggle made by
     * onClick().
     */
    private void updateGenderView() {
        if (gender.equals("M")) {
            genderTextView.setText(getString(R.string.boy));
            genderImage.setImageResource(R.drawable.icon_boy);
        } else {
            genderTextView.setText(getString(R.string.girl));
            genderImage.setImageResource(R.drawable.icon_girl);
        }
    }

    /**
     * Takes no arguments; the fragment's values come from ProfileStore and broadcasts instead.
     */
    public static EditFragment newInstance() {
        return new EditFragment();
    }

    /**
     * Keeps done disabled while the name is empty; a name of only spaces still enables it.
     */
    public void updateDoneButtonState() {
        String findEmptyString = babyName.getText().toString();

        if ( findEmptyString.equals("") ) {
            doneButton.setEnabled(false);
        } else {
            doneButton.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the root element are not applied. bind
        // must run before the listeners below, which use the bound fields.
        View rootView = inflater.inflate(R.layout.enhanced_edit_fragment, null);
        ButterKnife.bind(this, rootView);

        thresholdWeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The seek bar is centered on zero. With max 20, progress 15 gives +5 and progress
                // 0 gives -10. setUserVisibleHint() applies the inverse, so both must stay in step.
                thresholdWeight = i - (seekBar.getMax()/2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Rechecks the done button on every edit; by onTextChanged the field already holds the new
        // text.
        babyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateDoneButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Sets the starting state, which is disabled while the freshly inflated field is empty.
        updateDoneButtonState();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
    }

    /**
     * Sends the edited profile and then returns to the Status tab; the name is read from the
     * activity's edit_text_name view.
     */
    @OnClick
    public void done(View view) {
        EditText editName = (EditText) getActivity().findViewById(R.id.edit_text_name);
        String newName = editName.getText().toString();

        Intent intent = new Intent(String.valueOf(NotificationType.PeripheralsDataChangeNotification));
        // Gender is taken from the visible label, so a toggle by onClick() is included; a label
        // matching neither string keeps "M".
        String newGender = "M";

        if (genderTextView.getText().toString().equals(getString(R.string.boy))) {
            newGender = "M";
        } else if (genderTextView.getText().toString().equals(getString(R.string.girl))) {
            newGender = "F";
        }

        intent.putExtra("NAME", newName);
        intent.putExtra("UUID", deviceUuid);
        intent.putExtra("SENDER", "EditFragment");
        intent.putExtra("GENDER", newGender);
        intent.putExtra("THRESHOLD_WEIGHT", thresholdWeight);
        intent.putExtra("AGE", age);
        // Limiting both broadcasts to the app's own package keeps other apps from receiving them.
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);

        Intent tabIntent = new Intent(String.valueOf(NotificationType.UISetTabNotification));
        tabIntent.putExtra("TAB", TabIDs.Status.getValue());
        tabIntent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(tabIntent);
    }


    /**
     * Runs when the pager changes visibility. On becoming visible it reloads every field from the
     * current sensor, overwriting unsaved edits. With no current sensor the fields keep their
     * values and only the age text is refreshed.
     */
    @Override
    public void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);

        if (visible == true) {
            // restore the selected peripheral's settings
            PeripheralData peripheralData = ProfileStore.getInstance().getCurrentSensor();

            if (peripheralData != null) {
                babyName.setText(peripheralData.getName());
                deviceName = peripheralData.getName();
                age = peripheralData.getAge();
                ageLastSet = peripheralData.getOriginalAge();
                gender = peripheralData.getSex();
                deviceUuid = peripheralData.getUuid();
                thresholdWeight = peripheralData.getThresholdWeight();
                Log.d(TAG,"setUserVisibleHint: " + thresholdWeightSeekBar.getMax());

                // Inverse of the listener's mapping: threshold -3 with max 20 gives progress 7.
                int value = thresholdWeight + (thresholdWeightSeekBar.getMax() / 2);
                thresholdWeightSeekBar.setProgress(value);

                // Short date in the default locale for when the age was set, shown together with
                // ageLastSet.
                String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(peripheralData.getAgeSetAt());
                ageLastSetTextView.setText(String.format(getResources().getString(R.string.age_last_set), dateString, ageLastSet));
                // Built from the short form of the sensor UUID; the bluetoothName field itself is
                // not changed.
                bluetoothNameTextView.setText("SmartDiaper-" + PeripheralManager.shortAddress(peripheralData.getUuid()));
                updateGenderView();
            }

            ageTextView.setText(age + " " +  getString(R.string.months));
            Log.d(TAG, "setUserVisibleHint");
        }
    }

    /**
     * Swaps the label and icon between boy and girl without touching the gender field. done()
     * reads the label, and the updateGenderView() call in onResume resets it from the field.
     */
    @OnClick
    void onClick() {
        if (genderTextView.getText().toString().equals(getString(R.string.boy))) {
            genderTextView.setText(R.string.girl);
            genderImage.setImageResource(R.drawable.icon_girl);
        } else if (genderTextView.getText().toString().equals(getString(R.string.girl))) {
            genderTextView.setText(R.string.boy);
            genderImage.setImageResource(R.drawable.icon_boy);
        }
    }


    /**
     * Only logs the focus change.
     */
    @OnFocusChange
    void onFocusChange(boolean focused) {
        if (focused == true) {
            Log.d(TAG, "onFocusChange: has focus");
        } else {
            Log.d(TAG, "onFocusChange: lost focus");
        }
    }


    /**
     * Each resume refills the name field from deviceName and the gender view from gender, so
     * unsaved edits in either are replaced.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registers the receiver that onDestroy() unregisters, so these two calls must stay paired.
        babyName.setText(deviceName);

        IntentFilter f = new IntentFilter();
        f.addAction(String.valueOf(NotificationType.UISelectedDeviceChangedNotification));
        getActivity().registerReceiver(selectedDeviceReceiver, f);

        updateGenderView();

        // google analytics
        Tracker tracker = DiaperApplication.getInstance().getGaTracker();
        Log.i(TAG, "Setting screen name: " + "edit screen");
        // Reports a screen view named "Image~edit screen" on each resume.
        tracker.setScreenName("Image~" + "edit screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so the failure is swallowed
        // to let super.onDestroy() still run.
        try {
            getActivity().unregisterReceiver(selectedDeviceReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }



    /**
     * Age items start at 5 months: item which maps to age 5 + which, so age 8 preselects index 3.
     * The choice changes only the field and label until done() sends it.
     */
    @OnClick
    public void setAge(View view) {
        new MaterialDialog.Builder(getContext())
                .title(getString(R.string.setAge))
                .titleColor(getResources().getColor(R.color.colorPrimary))
                .items(R.array.age)
                .itemsCallbackSingleChoice(age - 5, new MaterialDialog.ListCallbackSingleChoice(){

                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        Log.d(TAG, "onSelection: selected " + which);
                        ageTextView.setText((5 + which) + " " + EditFragment.this.getString(R.string.months));
                        age = (5 + which);
                        return true; // allow selection
                    }
                })
                .positiveText(getString(R.string.ROF_fC_Q7l_normalTitle))
                .negativeText(getString(R.string.Cancel))
                .show();
    }



    /**
     * Confirm broadcasts a removal request with the name, Bluetooth name and UUID, then switches
     * to the Status tab; cancel only closes the dialog.
     */
    @OnClick
    public void showRemoveDialog() {
        new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(getString(R.string.really_remove))
                .setContentText("")
                .setCustomImage(R.drawable.icon_edit)
                .setCancelText(getString(R.string.Cancel))
                .setConfirmText(getString(R.string.Remove))
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // The dialog is closed before the broadcasts are sent.
                        sDialog.cancel();
                        // remove device
                        Intent intent = new Intent(String.valueOf(NotificationType.PeripheralRemoveNotification));
                        intent.putExtra("NAME", deviceName);
                        intent.putExtra("BTNAME",bluetoothName);
                        intent.putExtra("UUID", deviceUuid);
                        intent.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(intent);
                        Intent tabIntent = new Intent(String.valueOf(NotificationType.UISetTabNotification));
                        tabIntent.putExtra("TAB", TabIDs.Status.getValue());
                        tabIntent.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(tabIntent);
                    }
                })
                .show();
    }
}
