/*
 * Form for registering a newly found sensor: the user enters a baby name, picks a gender and an
 * age in months, then confirms or cancels. The device UUID and Bluetooth name arrive as fragment
 * arguments, and state lives in plain fields updated by the text watcher, radio listener and age
 * dialog. Confirming broadcasts a data-change intent with the entered values and finishes the host
 * activity when the dialog closes. Cancelling broadcasts a removal intent for the device plus a
 * request to show the Status tab, then finishes the activity; views are bound in onCreateView, so
 * every view-touching method must run after it.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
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

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorravan.smartdiaper.R;

import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import com.lorravan.smartdiaper.ui.main.TabIDs;

public class SensorAddFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    public static String TAG = "AddFragment";

    @BindView(R.id.boy) RadioButton boyButton;
    @BindView(R.id.girl) RadioButton girlButton;
    @BindView(R.id.baby_name) EditText babyName;
    @BindView(R.id.addAge) TextView ageTextView;
    @BindView(R.id.done) Button doneButton;
    @BindView(R.id.gender) RadioGroup genderRadioGroup;

    /**
     * These placeholders stay in place when no "UUID" argument is supplied; sensorName is only
     * read, in the removal broadcast.
     */
    String deviceUuid = "UNKNOWN";
    String sensorName = "UNKNOWN";
    String bluetoothName = "UNKNOWN";
    /**
     * Holds "M" or "F"; any value other than "M" checks the girl button in updateGenderRadio.
     */
    String gender = "M";
    /**
     * Age in months; index i in the age dialog maps to age i + 5, so the default 45 preselects
     * index 40.
     */
    int age = 45;

    private void updateGenderRadio() {
        if (gender.equals("M") ) {
            genderRadioGroup.check(R.id.boy);
        } else {
            genderRadioGroup.check(R.id.girl);
        }
        // The listener is attached only after the check call, so the first programmatic check in
        // onResume does not run onCheckedChanged; on later resumes it does, because the listener
        // stays attached.
        genderRadioGroup.setOnCheckedChangeListener(this);
    }

    public SensorAddFragment() {}

    public static SensorAddFragment newInstance() {
        return new SensorAddFragment();
    }

    public void updateDoneButton() {
        // Only a fully empty name disables Done; a name made only of spaces still enables it.
        if (babyName.getText().toString().equals("")) {
            doneButton.setEnabled(false);
        } else {
            doneButton.setEnabled(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from the container are applied to the
        // root.
        final View view = inflater.inflate(R.layout.sensor_add_fragment, null);
        ButterKnife.bind(this, view);

        Bundle args = getArguments();

        // BT_NAME is read only when UUID is present; if BT_NAME itself is missing, bluetoothName
        // becomes null.
        if ((args != null) && (args.containsKey("UUID"))) {
            deviceUuid = args.getString("UUID");
            bluetoothName = args.getString("BT_NAME");
        }

        babyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateDoneButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Sets the initial enabled state, since the watcher fires only on later edits.
        updateDoneButton();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @OnClick(R.id.cancel)
    public void cancel() {
        // Asks for confirmation first; nothing is broadcast if the user dismisses this dialog with
        // its cancel button.
        SweetAlertDialog warningDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
        warningDialog.setTitleText(getString(R.string.cancel_adding_sensor));
        warningDialog.setConfirmText(getString(R.string.yes));
        warningDialog.setCancelText(getString(R.string.Cancel));
        warningDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                dialog.dismiss();

                // widerufe das Ad-Registrieren
                Intent adRemoveBroadcastIntent = new Intent(String.valueOf(NotificationType.PeripheralRemoveNotification));

                adRemoveBroadcastIntent.putExtra("NAME", sensorName);
                adRemoveBroadcastIntent.putExtra("BTNAME", bluetoothName);
                adRemoveBroadcastIntent.putExtra("UUID", deviceUuid);

                getActivity().sendBroadcast(adRemoveBroadcastIntent);

                // Goto Status page
                Intent setTabIntent = new Intent(String.valueOf(NotificationType.UISetTabNotification));

                // The tab request carries the integer value of TabIDs.Status.
                setTabIntent.putExtra("TAB", TabIDs.Status.getValue());

                getActivity().sendBroadcast(setTabIntent);
                // Finishing comes after both broadcasts, so getActivity still returns the activity
                // while they are sent.
                getActivity().finish();
            }
        });
        warningDialog.show();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Choosing one gender dims the other button to half opacity and restores full opacity on
        // the chosen one.
        switch (checkedId) {
            case R.id.boy:
                gender = "M";
                girlButton.setAlpha(0.5f);
                boyButton.setAlpha(1f);
                break;
            case R.id.girl:
                gender = "F";
                boyButton.setAlpha(0.5f);
                girlButton.setAlpha(1f);
                break;
            default:
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both refreshes run on every resume, so the views match the fields whenever the fragment
        // comes back.
        ageTextView.setText(age + " " + getString(R.string.months));
        updateGenderRadio();
    }

    @OnClick(R.id.setAge)
    public void setAge(View view) {
        new MaterialDialog.Builder(getContext())
                .title(getString(R.string.setAge))
                .titleColor(getResources().getColor(R.color.colorPrimary))
                .items(R.array.age)
                .itemsCallbackSingleChoice(age - 5, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        Log.d(TAG, "onSelection: selected " + which + "1");

                        ageTextView.setText((which+5) + " " + getString(R.string.months));
                        age = which+5;
                        // Returning true accepts the choice.
                        return true;
                    }
                })
                .positiveText(getString(R.string.ROF_fC_Q7l_normalTitle))
                .negativeText(getString(R.string.Cancel))
                .show();
    }

    @OnClick(R.id.done)
    public void showDoneDialog() {
        SweetAlertDialog sDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);

        sDialog.setTitleText(getString(R.string.qNU_Ro_OCc_text));
        sDialog.setConfirmText(getString(R.string.OK));
        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                // The broadcast gender is read from the radio group at confirm time rather than
                // from the gender field, and defaults to "F" unless the boy button is checked.
                String genderString = "F";

                if (genderRadioGroup.getCheckedRadioButtonId() == R.id.boy) {
                    genderString = "M";
                }

                String nameString = babyName.getText().toString();

                // Inform peripheral connection controller about new appliance and to save it
                Intent adDataChangeBroadcastIntent = new Intent(String.valueOf(NotificationType.PeripheralsDataChangeNotification));
                adDataChangeBroadcastIntent.putExtra("NAME", nameString);
                adDataChangeBroadcastIntent.putExtra("UUID", deviceUuid);
                adDataChangeBroadcastIntent.putExtra("SENDER", "AddFragment");
                adDataChangeBroadcastIntent.putExtra("GENDER", genderString);
                adDataChangeBroadcastIntent.putExtra("AGE", age);
                // setPackage limits delivery to receivers inside this app.
                adDataChangeBroadcastIntent.setPackage(getActivity().getPackageName());

                getActivity().sendBroadcast(adDataChangeBroadcastIntent);

                dialog.dismiss();
            }
        });

        // Any dismissal, including the one after the broadcast, finishes the host activity, so the
        // data is always sent before finish.
        sDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                getActivity().finish();
            }
        });

        sDialog.show();
    }


}
