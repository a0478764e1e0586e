/*
 * Form for registering a discovered sensor. The sensor UUID and Bluetooth name come from the
 * fragment arguments, and the user enters a name, gender and age. Gender and age are kept in
 * fields and redrawn on resume. Confirming broadcasts a data-change intent with those values, and
 * cancelling broadcasts a removal and a tab switch. Both paths then finish the host activity. The
 * done button stays disabled while the name field is empty.
 */
package com.lorravan.smartdiaper.ui.sensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.BaseActivity;
import com.lorravan.smartdiaper.ui.BaseFragment;
import com.lorravan.smartdiaper.ui.main.TabIDs;

public class SensorAddFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener{
    public static String TAG = "AddFragment";

    /**
     * The age dialog list index is the age minus 5, so the default of 45 preselects index 40.
     */
    private final static int DEFAULT_AGE = 45;

    @BindView(R.id.boy)
    RadioButton boyButton;

    @BindView(R.id.girl)
    RadioButton girlButton;

    @BindView(R.id.baby_name)
    EditText babyName;


    @BindView(R.id.addAge)
    TextView ageTextView;

    @BindView(R.id.done)
    Button doneButton;

    @BindView(R.id.gender)
    RadioGroup genderRadioGroup;

    /**
     * These values stay "UNKNOWN" unless the arguments contain a "UUID" key.
     */
    String mSensorUUID = "UNKNOWN";
    String mSensorName = "UNKNOWN";
    String mSensorBluetoothName = "UNKNOWN";
    String mGender = "M";
    int mAge = DEFAULT_AGE;

    public static SensorAddFragment getInstance() {
        return new SensorAddFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sensor_add_fragment, null);

        ButterKnife.bind(this, v);

        Bundle extras = getArguments();

        if ( extras != null ) {
            if ( extras.containsKey("UUID") ) {
                mSensorUUID = extras.getString("UUID");
                // BT_NAME is read only together with UUID. If the key is absent, Bundle.getString
                // returns null.
                mSensorBluetoothName = extras.getString("BT_NAME");
            }
        }

        // Each edit re-evaluates whether the done button may be enabled.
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


        // Sets the button state once for the initial, usually empty, text.
        checkButton();

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The label is rebuilt from mAge on every resume, e.g. "45 " followed by the years string.
        ageTextView.setText(mAge+ " "+getString(R.string.years));

        initGenderRadioGroup();
    }

    /**
     * On the first call the listener is attached only after check, so that initial selection does
     * not run onCheckedChanged and neither button is dimmed yet.
     */
    private void initGenderRadioGroup() {
        if(mGender.equals("M"))
            genderRadioGroup.check(R.id.boy);
        else
            genderRadioGroup.check(R.id.girl);

        genderRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

        // The selected gender is brought to full alpha and the other dimmed to half. Ids other
        // than boy and girl change nothing.
        switch (i) {
            case R.id.boy:
                mGender = "M";
                girlButton.setAlpha(0.5f);
                boyButton.setAlpha(1f);
                break;

            case R.id.girl:
                mGender = "F";
                boyButton.setAlpha(0.5f);
                girlButton.setAlpha(1f);

                break;
        }
    }

    @OnClick(R.id.setAge)
    public void setAge(View view){
        new MaterialDialog.Builder(getContext())
                .title(getString(R.string.setAge))
                .titleColor(getResources().getColor(R.color.colorPrimary))
                .items(R.array.z_age_array)
                .itemsCallbackSingleChoice(mAge-5
                        , new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                Log.d(TAG, "onSelection: selected "+which);
                                int age = which + 5;
                                ageTextView.setText(age +" "+ getString(R.string.years));
                                mAge = age;

                                return true;
                            }
                        })
                .positiveText(getString(R.string.text_finish))
                .negativeText(getString(R.string.text_cancel))
                .show();
    }

    @OnClick(R.id.done)
    public void showDoneDialog(){
        ((BaseActivity) getActivity()).hideKeyboard();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.msg_you_are_all_set));

        builder.setNegativeButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Gender is read from the group at confirm time rather than from mGender, and any
                // selection other than boy yields "F".
                int selectID =  genderRadioGroup.getCheckedRadioButtonId();
                String gender = "F";
                if(selectID== R.id.boy){
                    gender = "M";
                }

                String sensorName = babyName.getText().toString();

                // The action string is the message id as text. setPackage limits delivery to
                // receivers in this app's package.
                Intent intent = new Intent(String.valueOf(InAppMessageID.PeripheralsDataChangeNotification));
                intent.setPackage(getActivity().getPackageName());
                intent.putExtra("NAME", sensorName);
                intent.putExtra("UUID", mSensorUUID);
                intent.putExtra("SENDER", "AddFragment");
                intent.putExtra("GENDER", gender);
                intent.putExtra("AGE", mAge);
                getActivity().sendBroadcast(intent);

                // The activity is finished only after the broadcast has been sent.
                getActivity().finish();
            }
        });

        AlertDialog d = builder.create();
        d.show();
    }

    @OnClick(R.id.cancel)
    public void cancel(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.cancel_adding_sensor));
        builder.setIcon(R.drawable.icon_edit);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The removal broadcast carries the sensor name, Bluetooth name and UUID. It is
                // followed by a second broadcast asking for the status tab, and then the activity
                // finishes.
                Intent intent = new Intent(String.valueOf(InAppMessageID.PeripheralRemoveNotification));
                intent.putExtra("NAME", mSensorName);
                intent.putExtra("BTNAME", mSensorBluetoothName);
                intent.putExtra("UUID", mSensorUUID);
                getActivity().sendBroadcast(intent);

                // Ask the main screen to switch to the status tab

                Intent tabIntent = new Intent(String.valueOf(InAppMessageID.UISetTabNotification));
                tabIntent.putExtra("TAB", TabIDs.Status.getValue());
                getActivity().sendBroadcast(tabIntent);

                getActivity().finish();

            }
        });
        // The negative button has no action of its own, so it only dismisses the dialog and the
        // form stays open.
        builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog d = builder.create();
        d.show();
    }

    public void checkButton(){
        // Only an exactly empty string disables the button; a name of only spaces enables it.
        if(babyName.getText().toString().equals("")){
            doneButton.setEnabled(false);
        }else{
            doneButton.setEnabled(true);
        }
    }

}
