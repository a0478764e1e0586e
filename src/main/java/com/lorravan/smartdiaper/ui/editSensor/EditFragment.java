/*
 * Lets the user edit one sensor's profile (name, gender, age and a signed threshold-weight offset)
 * and announces the result as in-app broadcasts. The m-prefixed fields hold the working copy: they
 * are filled from SensorDeviceManager's current sensor whenever the fragment becomes visible, or
 * from a selected-device broadcast, and the view handlers change them in place. done packs the
 * fields into a data-change broadcast and the remove dialog sends a removal broadcast; each then
 * asks for the Status tab. The receiver is registered in onResume and unregistered in onPause, so
 * selection changes are only heard while the fragment is resumed.
 */
package com.lorravan.smartdiaper.ui.editSensor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.data.local.SensorDeviceManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.data.local.model.Sensor;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.BaseFragment;
import com.lorravan.smartdiaper.ui.main.TabIDs;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;

public class EditFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener {
    private static String TAG = "editFragment";
    /**
     * DEFAULT_AGE is the age shown until a sensor or broadcast supplies one; DEFAULT_ORIGINAL_AGE
     * only feeds the "age last set" label.
     */
    private static final int DEFAULT_AGE=45;
    private static final int DEFAULT_ORIGINAL_AGE=5;

    @BindView(R.id.seekBar)
    SeekBar thresholdWeightSeekBar;
    @BindView(R.id.gender_image)
    ImageView genderImage;
    @BindView(R.id.edit_text_name)
    EditText babyName;
    @BindView (R.id.bluetooth_name)
    TextView bluetoothNameTextView;

    @BindView(R.id.gender)
    TextView genderTextView;

    @BindView(R.id.age)
    TextView ageTextView;

    @BindView(R.id.age_last_set)
    TextView ageLastSetTextView;

    @BindView(R.id.editdone)
    Button doneButton;


    /**
     * mSensorUUID identifies the sensor in every outgoing broadcast, so it must be set from a
     * sensor or broadcast before done or remove is meaningful.
     */
    String mSensorUUID = "UNKNOWN";
    String mSensorName = "UNKNOWN";
    String mSensorBluetoothName = "UNKNOWN";
    /**
     * initGender shows a boy only for exactly "M"; any other value shows a girl.
     */
    String mGender = "M";
    int mAge = DEFAULT_AGE;
    int mOriginalAge = DEFAULT_ORIGINAL_AGE;
    /**
     * Signed offset around the seek bar's midpoint, not a raw progress value; it is sent as
     * THRESHOLD_WEIGHT.
     */
    int mAdjustedThresholdWeight = 0;

    @OnFocusChange(R.id.edit_text_name)
    void onFocusChange(boolean hasFocus){
        if(hasFocus){
            Log.d(TAG, "onFocusChange: has focus");
        }else{
            Log.d(TAG, "onFocusChange: lost focus");
        }
    }

    /**
     * Flips between the boy and girl labels and icons; if the label matches neither string,
     * nothing changes.
     */
    @OnClick(R.id.gender)
    void onClick() {
        if (genderTextView.getText().toString().equals(getString(R.string.boy))) {
            genderTextView.setText(R.string.girl);
            genderImage.setImageResource(R.drawable.icon_girl);
        } else if (genderTextView.getText().toString().equals(getString(R.string.girl))) {
            genderTextView.setText(R.string.boy);
            genderImage.setImageResource(R.drawable.icon_boy);

        }
    }

    public static EditFragment getInstance() {
        return new EditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fields stay null until bind runs, so it must come before any listener is attached
        // below.
        View view =inflater.inflate(R.layout.enhanced_edit_fragment,null);
        ButterKnife.bind(this,view);
        //adjust threshold weight seekbar
        thresholdWeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //progress-max/2 is adjusted threshold weight value
                mAdjustedThresholdWeight= progress-seekBar.getMax()/2;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //check done button
        babyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Sets the Done button's initial state before any typing, since the watcher only fires on
        // changes.
        checkButton();
        return view;
    }
    public void checkButton(){
        // Done is enabled only for a non-empty name; a name of only spaces still counts as
        // non-empty.
        if (babyName.getText().toString().equals("")) {
            doneButton.setEnabled(false);
        }else{
            doneButton.setEnabled(true);
        }
    }

    protected final BroadcastReceiver mReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the selected-device action is handled, matching the filter built in onResume.
            if(intent.getAction().equals(String.valueOf(InAppMessageID.UISelectedDeviceChangedNotification))) {
                mSensorName = intent.getStringExtra("NAME");


                mSensorUUID = intent.getStringExtra("UUID");
                mGender = intent.getStringExtra("GENDER");
                // A broadcast without AGE leaves the age at 1.
                mAge = intent.getIntExtra("AGE", 1);

                ((EditText) getActivity().findViewById(R.id.edit_text_name)).setText(mSensorName);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Shows the last known name on every resume, including one set by the receiver while this
        // fragment was paused.
        babyName.setText(mSensorName);
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(InAppMessageID.UISelectedDeviceChangedNotification));
        // From API 33 a runtime receiver must state its export flag; RECEIVER_NOT_EXPORTED limits
        // it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, filter);
        }
        initGender();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the receiver is never registered twice.
        getActivity().unregisterReceiver(mReceiver);
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads every field from the current sensor each time the page becomes visible,
        // overwriting unsaved edits.
        if (isVisibleToUser) {
            {
                Sensor currentSensor = SensorDeviceManager.getInstance().getCurrentSensor();
                if (currentSensor != null) {
                    babyName.setText(currentSensor.getName());
                    mSensorName = currentSensor.getName();
                    mAge = currentSensor.getAge();
                    mOriginalAge = currentSensor.getOriginalAge();
                    mGender = currentSensor.getGender();
                    mSensorUUID = currentSensor.getUUID();
                    mAdjustedThresholdWeight = currentSensor.getThresholdWeight();
                    Log.d(TAG, "setUserVisibleHint: "+thresholdWeightSeekBar.getMax());

                    // Inverse of the mapping in onProgressChanged: with a max of 20, a stored
                    // offset of -7 gives progress 3.
                    thresholdWeightSeekBar.setProgress( mAdjustedThresholdWeight + thresholdWeightSeekBar.getMax() / 2 );

                    String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(currentSensor.getSetAgeTimeStamp());
                    ageLastSetTextView.setText(String.format(getResources().getString(R.string.age_last_set),
                            dateString, mOriginalAge));
                    // The label is the display-name prefix, a dash and the last four characters of
                    // the UUID as returned by PeripheralManager.getUUIDLast4.
                    bluetoothNameTextView.setText(getResources().getString(R.string.sensor_displayname_head) + "-" + PeripheralManager.getUUIDLast4(currentSensor.getUUID()));
                    initGender();
                }

                // Runs even without a current sensor, so the label then shows the existing mAge,
                // e.g. "45 years" on first show.
                ageTextView.setText(mAge + " " + getString(R.string.years));

                Log.d(TAG, "setUserVisibleHint");
            }
        }

    }

    @Override
    public void onDestroy(){
        try {
            // onPause has normally unregistered the receiver already, and unregisterReceiver
            // throws IllegalArgumentException for a receiver that is not registered, hence the
            // swallowed exception.
            getActivity().unregisterReceiver(mReceiver);
        }catch (Exception e){};
        super.onDestroy();
    }

    private void initGender() {
        if (mGender.equals("M")) {
            genderTextView.setText(getString(R.string.boy));
            genderImage.setImageResource(R.drawable.icon_boy);
        } else {
            genderTextView.setText(getString(R.string.girl));
            genderImage.setImageResource(R.drawable.icon_girl);
        }
    }
    @OnClick(R.id.age)
    public void setAge(View view) {
        new MaterialDialog.Builder(getContext())
                .title(getString(R.string.setAge))
                .titleColor(getResources().getColor(R.color.colorPrimary))
                .items(R.array.z_age_array)
                .itemsCallbackSingleChoice(Math.max(0,mAge-5), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        Log.d(TAG, "onSelection: selected "+which);
                        // Inverse of the preselection offset: index 0 gives age 5 and index 7
                        // gives age 12.
                        int age =which+5;
                        ageTextView.setText(String.format("%s %s",age,getString(R.string.years)));
                        mAge=age;
                        // Returning true accepts the choice; mAge is already updated before the
                        // dialog's finish or cancel button is pressed.
                        return true;
                    }
                })
                .positiveText(getString(R.string.text_finish))
                .negativeText(getString(R.string.text_cancel))
                .show();
    }
    @OnClick(R.id.editdone)
    public void done(View view){
        // The name is read from the text field at click time, not from mSensorName, so unsaved
        // typing is included.
        String name=  ((EditText) getActivity().findViewById(R.id.edit_text_name)).getText().toString();
        Intent intent = new Intent(String.valueOf(InAppMessageID.PeripheralsDataChangeNotification));
        String gender;
        // Maps the visible label back to a gender code, falling back to "M" when it matches
        // neither string.
        if (genderTextView.getText().toString().equals(getString(R.string.boy))) {
            gender = "M";
        } else if (genderTextView.getText().toString().equals(getString(R.string.girl))) {
            gender = "F";
        } else {
            gender = "M";
        }
        intent.putExtra("NAME", name);
        intent.putExtra("UUID", mSensorUUID);
        intent.putExtra("SENDER", "EditFragment");
        intent.putExtra("GENDER", gender);
        intent.putExtra("THRESHOLD_WEIGHT",mAdjustedThresholdWeight);
        intent.putExtra("AGE",mAge);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);
        // Sent after the data-change broadcast so the tab switch follows the save request.
        Intent uiIntent = new Intent(String.valueOf(InAppMessageID.UISetTabNotification));
        uiIntent.putExtra("TAB", TabIDs.Status.getValue());
        uiIntent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(uiIntent);

    }


    @OnClick(R.id.remove)
    public void showRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.really_remove));

        builder.setIcon(R.drawable.icon_edit);

        builder.setPositiveButton(getString(R.string.text_remove), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The removal broadcast uses the fields loaded earlier, not the current
                        // text in the name box.
                        Intent intent = new Intent(String.valueOf(InAppMessageID.PeripheralRemoveNotification));
                        intent.putExtra("NAME", mSensorName);
                        intent.putExtra("BTNAME", mSensorBluetoothName);
                        intent.putExtra("UUID", mSensorUUID);
                        intent.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(intent);
                        Intent uiIntent = new Intent(String.valueOf(InAppMessageID.UISetTabNotification));
                        uiIntent.putExtra("TAB", TabIDs.Status.getValue());
                        uiIntent.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(uiIntent);

                    }
                });
        builder.setNegativeButton(getString(R.string.text_cancel), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.create().show();
    }

    /**
     * Date selection changes no state.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

    }

}
