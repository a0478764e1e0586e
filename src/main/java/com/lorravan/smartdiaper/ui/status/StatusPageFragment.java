/*
 * Shows the live status of one sensor: its connection, battery, temperature, humidity, a comfort
 * face and the time since the last soiling. It also offers dialogs that confirm a diaper change or
 * report that an alert came too early, and each confirmed choice is sent on as an app broadcast
 * keyed by the sensor UUID. A Sensor is handed in through getInstance, and onCreateView binds the
 * views and renders that sensor at once. From onResume until onDestroy a private receiver listens
 * for sensor-value, settings and debug broadcasts. It rebuilds the sensor from intent extras,
 * stores it in SensorDeviceManager and asks the presenter to refresh the page through
 * updateDisplayedData. The sensor field and the bound views are the state shared between the UI
 * callbacks and the receiver.
 */
package com.lorravan.smartdiaper.ui.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.bt.bleService;
import com.lorravan.smartdiaper.data.local.SensorDeviceManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.data.local.model.Sensor;
import com.lorravan.smartdiaper.data.local.model.SensorConnectionState;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.presenter.IStatusPagePresenter;
import com.lorravan.smartdiaper.presenter.StatusLevel;
import com.lorravan.smartdiaper.presenter.StatusPagePresenterCompl;
import com.lorravan.smartdiaper.ui.BaseFragment;
import com.lorravan.smartdiaper.util.AlarmType;
import com.lorravan.smartdiaper.util.SettingsManager;
import com.lorravan.smartdiaper.util.Utils;

import java.util.Date;
import java.util.Locale;

/**
 * A page for exactly one sensor, held in the sensor field; broadcasts for any other UUID are
 * ignored by the receiver.
 */
public class StatusPageFragment extends BaseFragment implements IStatusPageView {

    private static final String TAG = "StatusPageFragment";

    /**
     * These fields are filled by ButterKnife.bind in onCreateView and released by unbind in
     * onDestroyView, so they can only be touched while the view exists.
     */
    @BindView(R.id.status_face_text) TextView sensorConnectText;
    @BindView(R.id.txtLastSoilageTimeMessage) TextView txtLastSoilageTimeMessage;
    @BindView(R.id.sensor_name) TextView sensorName;
    @BindView(R.id.sensor_status) ImageView sensorStatus;
    @BindView(R.id.status_face_img) ImageView statusFace;
    @BindView(R.id.status_change_diaper_button) Button changeDiaperButton;
    @BindView(R.id.sensor_battery_icon) ImageView batteryStatusIcon;
    @BindView(R.id.sensor_battery_text) TextView batteryText;
    @BindView(R.id.temperature_value) TextView temperatureValue;
    @BindView(R.id.humidity_value) TextView humidityValue;
    @BindView(R.id.too_early_button) Button tooEarlyButton;
    /**
     * Created in onCreateView and used in onDestroyView, so it is null until the first view is
     * made.
     */
    private Unbinder unbinder;

    /**
     * Armed when the rebaseline count is 0 while the threshold is not reached, and disarmed when
     * the readjust popup is sent at count 2, so that popup fires once for each time it is armed.
     */
    boolean displayAdjustSensorPopup = false;

    /**
     * A value of 0 keeps temperatures in Celsius and any other value converts them to Fahrenheit;
     * it is read in the constructor and read again on a TemperatureUnitType settings broadcast.
     */
    int mTemperatureType;

    private SensorDeviceManager sensorDeviceManager; // used to manage data from sensors

    /**
     * Holds the lowercased UUID of the sensor rendered last by onUpdateData.
     */
    private String mSensorAddress = "";
    private boolean mIsReconnecting = false;

    /**
     * Created in onCreate with this fragment as its view; updateDisplayedData sends refreshes
     * through it.
     */
    IStatusPagePresenter statusPagePresenter;

    private int mOpenDebug = 0;

    /**
     * Set by getInstance before the fragment is shown and replaced by the receiver with the Sensor
     * it builds from each matching broadcast; the dialog handlers and onChangeFaceLevel use it
     * without a null check.
     */
    private Sensor sensor = null;

    /**
     * The flag keeps onResume from registering a second receiver and lets onDestroy unregister
     * only when one is registered.
     */
    ReceiveMessages myReceiver = null;
    Boolean myReceiverIsRegistered = false;
    /**
     * onReceive drops every broadcast while this is false.
     */
    boolean mBound = true;

    /**
     * The unit is read at construction so the first render already uses the right temperature
     * scale before any settings broadcast arrives.
     */
    public StatusPageFragment() { mTemperatureType = SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TemperatureUnitType); }

    public void setSensor(Sensor sensor) { this.sensor = sensor; }

    /**
     * Requires the sensor to have been set through getInstance or setSensor.
     */
    public String getSensorID() {return sensor.getUUID(); }

    /**
     * The sensor is stored before the fragment is attached, so onCreateView can render it straight
     * away.
     */
    public static StatusPageFragment getInstance(Sensor sensor) {
        StatusPageFragment statusFragment = new StatusPageFragment();
        statusFragment.setSensor(sensor);
        return statusFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are unbound after the superclass call; any code run after this must not use
        // the bound fields.
        unbinder.unbind();
    }

    @Override
    public void onDestroy(){
        // unregister receiver
        if (myReceiverIsRegistered) {
            // Unregisters from the same base context that onResume registered with, because a
            // receiver must be unregistered from the context it was registered on.
            final Context context = getActivity().getBaseContext();
            context.unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter and manager are created before onCreateView and onResume run, so both the
        // first render and later broadcasts can reach them.
        statusPagePresenter = new StatusPagePresenterCompl(this);
        sensorDeviceManager = SensorDeviceManager.getInstance();

    }

    @Override
    public void onResume() {
        super.onResume();
        // register receiver
        if (!myReceiverIsRegistered) {
            myReceiver = new ReceiveMessages();
            final Context context = getActivity().getBaseContext();
            // Stays registered across onPause because only onDestroy unregisters it;
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within this app.
            ContextCompat.registerReceiver(context, myReceiver, makeIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            myReceiverIsRegistered = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the layout's own root layout parameters are not applied from a parent.
        View view = inflater.inflate(R.layout.status_page_fragment, null);
        // Binding must happen before onUpdateData below, which writes straight into these views;
        // onUpdateData does nothing when the sensor is null.
        unbinder = ButterKnife.bind(this, view);

        // set text values here
        onUpdateData(sensor);
        return view;
    }

    @OnClick(R.id.too_early_button)
    public void onTooEarly(View view) {
        Context theContext = view.getContext();
        askIfTooEarly(theContext);
    }

    @OnClick(R.id.status_change_diaper_button)
    public void onChangeDiaper(View view) {
        final Context theContext = view.getContext();
        String title = getString(R.string.finish_diaper_change);
        String msg = getString(R.string.msg_finish_change_diaper);

        String cancelButton = getString(R.string.text_cancel);
        String confirmButton = getString(R.string.text_finish);

        AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
        //Create a new alert dialog and set some attributes
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setIcon(R.drawable.icon_sensitivity);
        //Set a listener when the positive(yes) button is pressed
        builder.setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On Finish, the code first announces the change, then asks for a re-baseline,
                // then cancels the three wet-diaper reminder alarms by alarm type value, and
                // finally clears the alert flag so onChangeFaceLevel can set the button from the
                // current level again; action strings are the String.valueOf of InAppMessageID
                // constants, which is how receivers match them.
                Intent broadcast = new Intent(String.valueOf(InAppMessageID.DiaperChangeNotification));
                broadcast.putExtra("UUID", sensor.getUUID());
                theContext.sendBroadcast(broadcast);

                // send command to re-baseline
                broadcast = new Intent(String.valueOf(InAppMessageID.PeripheralsResetThresholdNotification));
                broadcast.putExtra("UUID", sensor.getUUID());
                theContext.sendBroadcast(broadcast);

                // cancel current wet diaper notifications
                bleService.cancelWetDiaperAlarm(sensor.getUUID(), AlarmType.DiaperAlarmReminder1.getValue());
                bleService.cancelWetDiaperAlarm(sensor.getUUID(), AlarmType.DiaperAlarmReminder2.getValue());
                bleService.cancelWetDiaperAlarm(sensor.getUUID(), AlarmType.DiaperAlarmReminder3.getValue());

                // reset the notification flag
                sensor.setAlertFlag(false);
            }
        });
        // Touching outside the dialog or pressing back dismisses it with no broadcast.
        builder.setCancelable(true);//User can cancel by touching outside of the box
        //Set a listener when the negative(no) button is pressed
        builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
            // The cancel listener does nothing, so the dialog just closes.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show(); //show a dialog

    }

    void askIfTooEarly(final Context theContext)
    {
        final String title = getString(R.string.msg_title_too_early_question);
        final String msg = getString(R.string.msg_too_early_question);

        final String btn_no = getString(R.string.no);
        final String btn_yes = getString(R.string.yes);
        final String thanks = getString(R.string.thanks_for_letting_us_know);

        AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
        //Create a new alert dialog and set some attributes
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setIcon(R.drawable.icon_sensitivity);
        //Set a listener when the positive(yes) button is pressed
        builder.setPositiveButton(btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // tell system it was too early
                Intent broadcast = new Intent(String.valueOf(InAppMessageID.AlertTooEarlyNotification));
                // On Yes, the too-early report is broadcast with the sensor UUID and then a short
                // thank-you toast is shown.
                broadcast.putExtra("UUID", sensor.getUUID());
                theContext.sendBroadcast(broadcast);
                Toast.makeText(theContext,
                        thanks,
                        Toast.LENGTH_SHORT).show();
            }
        });
        builder.setCancelable(true);//User can cancel by touching outside of the box
        //Set a listener when the negative(no) button is pressed
        builder.setNegativeButton(btn_no, null);
        // A null listener on No means the dialog simply closes.
        AlertDialog dialog = builder.create();
        dialog.show(); //show a dialog
    }

    private void showLastSoilageTimeMessage(String minuteAndSecond) {
        // The resource string has one format slot, which receives the elapsed time wrapped in a
        // colored font tag, and Html.fromHtml turns the tag into styling; for example "01:31" is
        // shown in that orange inside the sentence.
        String format = getResources().getString(R.string.changed_needed_since_ago);
        txtLastSoilageTimeMessage.setText(
                Html.fromHtml(String.format(format, "<font color='#FE5208'>" + minuteAndSecond + "</font>")));

        //visible the text view and object
        if (txtLastSoilageTimeMessage.getVisibility() == View.GONE) {
            // The icon is attached only when the text goes from GONE to VISIBLE, so repeated
            // updates just change the text.
            txtLastSoilageTimeMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.face_level_over_message, 0, 0, 0);
            txtLastSoilageTimeMessage.setVisibility(View.VISIBLE);
        }

        // Every call switches the change button to the high-attention background, even when the
        // message is already shown.
        changeDiaperButton.setBackground(getResources().getDrawable(R.drawable.high_attention_button_bg));
    }

    private void hideLastSoilageTimeMessage() {
        //gone the text view and object
        if (txtLastSoilageTimeMessage.getVisibility() == View.VISIBLE) {
            // The message and its icon are removed only if the message is currently visible.
            txtLastSoilageTimeMessage.setVisibility(View.GONE);
            txtLastSoilageTimeMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The change button goes back to the normal background, and the too-early button is
        // hidden.
        changeDiaperButton.setBackground(getResources().getDrawable(R.drawable.normal_change_button_bg));

        // hide the too early button when diaper is good
        tooEarlyButton.setVisibility(View.GONE);
    }

    /**
     * These persist between calls: for a level that none of the cases matches, the face, color,
     * background and text from the previous call are reused, and before any match these initial
     * values apply.
     */
    int color = R.color.level_0;
    int img = R.drawable.face_level_zero;
    int buttonBg = R.drawable.status_button_bg_level_1;
    String statusText = "";
    @Override
    public void onChangeFaceLevel(StatusLevel status) {
        switch(status) {
            case BLUE: color = R.color.level_1; img = R.drawable.face_level_one; buttonBg = R.drawable.status_button_bg_level_1; statusText = getString(R.string.btn_memo_face_level_1); break;
            case GREEN: color = R.color.level_2; img = R.drawable.face_level_two; buttonBg = R.drawable.status_button_bg_level_2; statusText = getString(R.string.btn_memo_face_level_2); break;
            case YELLOW: color = R.color.level_3; buttonBg = R.drawable.status_button_bg_level_3; img = R.drawable.face_level_three; statusText = getString(R.string.btn_memo_face_level_3); break;
            // RED also sets the sensor's alert flag, which stays set until a diaper change is
            // confirmed, and applies the level-4 button at once.
            case RED: {
                color = R.color.level_4;
                img = R.drawable.face_level_four;
                statusText = getString(R.string.btn_memo_face_level_4);
                buttonBg = R.drawable.status_button_bg_level_4;
                sensor.setAlertFlag(true);
                changeDiaperButton.setBackground(getResources().getDrawable(buttonBg));
                changeDiaperButton.setText(statusText);
                break;
            }
            default: break;
        }

        statusFace.setImageResource(img);

        // While the alert flag is set the button keeps the level-4 label and its earlier
        // background; for example, RED followed by GREEN shows the green face and green text
        // colors but still the red button and label.
        if (sensor.getAlertFlag()) {
            changeDiaperButton.setText(getString(R.string.btn_memo_face_level_4));
        } else {
            changeDiaperButton.setBackground(getResources().getDrawable(buttonBg));
            changeDiaperButton.setText(statusText);
        }

        // Temperature and humidity text take the level color; onUpdateData may override this
        // afterwards for the connected-but-not-calibrated and disconnected cases.
        setTextColorByID(temperatureValue, color);
        setTextColorByID(humidityValue, color);
    }

    /**
     * Picks a battery icon, a tint and a label from the percentage; a temperature of exactly 0.0
     * is treated as "no reading yet" and shows "---" in gray.
     */
    private void setBatteryIcon(int batteryPercentage, double temperature) {
        String batteryIconText = String.valueOf(batteryPercentage);
        int batteryColor = Color.argb(255, 201, 0, 20);
        int iconID = R.drawable.icon_battery;
        int homeColor = Color.argb(255, 136, 137, 142);

        // Below 15, including negative values, the default red tint and the plain battery icon
        // stay; for example 10 gives a red "10%", 50 falls in the 45–74 band and gives
        // icon_battery2 in gray with "50%", and 100 or more gives the full icon.
        boolean noData = temperature == 0.0;

        if (noData) {
            batteryIconText = "---";
            batteryColor = homeColor;
        } else if (batteryPercentage < 15)
            iconID = R.drawable.icon_battery;
        else if (15 <= batteryPercentage && batteryPercentage < 45) {
            iconID = R.drawable.icon_battery3;
            batteryColor = homeColor;
        } else if (45 <= batteryPercentage && batteryPercentage < 75) {
            iconID = R.drawable.icon_battery2;
            batteryColor = homeColor;
        } else if (75 <= batteryPercentage && batteryPercentage < 100) {
            iconID = R.drawable.icon_battery1;
            batteryColor = homeColor;
        } else if (100 <= batteryPercentage) {
            iconID = R.drawable.icon_battery_100;
            batteryColor = homeColor;
        }

        // The percent sign is added only to real readings, never to the placeholder.
        if (!"---".equals(batteryIconText)) {
            batteryIconText += '%' ;
        }
        batteryText.setText(batteryIconText);
        Drawable bgDrawable = getResources().getDrawable(iconID);
        // SRC_ATOP tints the drawable's opaque pixels with the chosen color and keeps its shape.
        bgDrawable.setColorFilter(batteryColor, PorterDuff.Mode.SRC_ATOP);

        batteryStatusIcon.setImageDrawable(bgDrawable);
        batteryText.setTextColor(batteryColor);
    }

    @Override
    public void onUpdateData(Sensor sensor) {
        if(sensor == null)
            return;

        // The sensor must have a non-null UUID when it is not null itself.
        mSensorAddress = sensor.getUUID().toLowerCase();

        // Both message texts start hidden, and the later branches decide whether they reappear.
        sensorConnectText.setVisibility(View.GONE);
        txtLastSoilageTimeMessage.setVisibility(View.GONE);

        setBatteryIcon(sensor.getBattery(), sensor.getTemperature());
        // The numeric status is turned into a StatusLevel, which drives the face and the change
        // button.
        onChangeFaceLevel(StatusLevel.fromInt(sensor.getStatus()));

        String txtLastSoilageHelper = "";
        // A time equal to the epoch (Date(0)) marks that no soiling has been recorded, and then
        // the message is hidden.
        if (!sensor.getLastSoilageTime().equals(new Date(0))) {
            Date lastSoilageTime = sensor.getLastSoilageTime();
            // The millisecond difference is divided by 1000 before the cast to int, and 60 seconds
            // are added so the shown minute rounds up. For example, 90 minutes elapsed gives 5400
            // + 60 = 5460 s, which shows as "01:31". Hours are not capped at 99, so larger values
            // print with more digits.
            int elapsedTime = (int)((new Date().getTime() - sensor.getLastSoilageTime().getTime())/1000) + 60;
            int hour, minute;
            hour = elapsedTime/3600;
            minute = (elapsedTime%3600)/60;
            // Each part is zero-padded to at least two digits, so 0 h 5 min becomes "00:05".
            txtLastSoilageHelper = String.format("%02d", hour) + ":" + String.format("%02d", minute);
            showLastSoilageTimeMessage(txtLastSoilageHelper);
        } else {
            hideLastSoilageTimeMessage();
        }

        // In demo mode the name is a fixed heading plus the last four UUID characters, which hides
        // the reported device name.
        if (true == SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DemoMode)) {
            String heading = getString(R.string.sensor_displayname_head);

            sensorName.setText(heading + " (" + PeripheralManager.getUUIDLast4(sensor.getUUID()) + ")");

        } else {
            String sensorNameStr = sensor.getName();
            // The fixed device-name prefix in the reported name is replaced with the localized
            // heading, and the rest of the name is kept.
            sensorNameStr = sensorNameStr.replace("SmartDiaper", getString(R.string.sensor_displayname_head));
            sensorName.setText(sensorNameStr);
        }

        // The states are compared by their values, so the Connected layout is used only when the
        // values match exactly.
        if (SensorConnectionState.Connected.getValue().equals(sensor.getConnectionState().getValue())) {
            // Until the threshold is reached the readings are grayed, the face is reset to level
            // one and the message is replaced by a "gathering data" note, overriding the soilage
            // text and face set above.
            if (!sensor.isThresholdReached()) {
                Log.d(TAG, "onUpdateData: " + "sensor.getRebaselineCount() = " + sensor.getRebaselineCount() + " and displayAdjustSensorPopup =" + displayAdjustSensorPopup);
                setTextColorByID(temperatureValue, R.color.content_gray);
                setTextColorByID(humidityValue, R.color.content_gray);

                statusFace.setImageResource(R.drawable.face_level_one);
                // base not set yet. display a message about gathering n profile
                txtLastSoilageTimeMessage.setText(getString(R.string.gathering_ndata));
                // A count of 0 arms the popup, a count of 1 or more switches the note to
                // "retrying", and a count of 2 with the popup armed sends the readjust request
                // once.
                if (sensor.getRebaselineCount() == 0) {
                    displayAdjustSensorPopup = true;
                }
                final Context theContext = getContext();

                if (sensor.getRebaselineCount() >= 1) {
                    txtLastSoilageTimeMessage.setText(getString(R.string.retrying_data));
                }
                // The flag is cleared before broadcasting, so later updates at count 2 send
                // nothing more until the count returns to 0.
                if (sensor.getRebaselineCount() == 2 && displayAdjustSensorPopup) {
                    displayAdjustSensorPopup = false;
                    Intent broadcast = new Intent(String.valueOf(InAppMessageID.DisplayAlertNotification));
                    broadcast.putExtra("TYPE", "READJUST_SENSOR");
                    broadcast.putExtra("UUID", sensor.getUUID());
                    broadcast.putExtra("NAME", sensor.getName());
                    theContext.sendBroadcast(broadcast);
                }

                //visible the text view and object
                txtLastSoilageTimeMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // The icon was stripped on the line above, and the note is forced visible whatever
                // the soilage logic decided.
                txtLastSoilageTimeMessage.setVisibility(View.VISIBLE);

            }

            // The plain Bluetooth icon marks the connected state, and the disconnected branch uses
            // the alternate icon.
            sensorStatus.setImageResource(R.drawable.bluetooth);

            String tempUnit = "℃";
            double temperature = sensor.getTemperature();
            // Celsius is converted with C·9/5+32; for example 36.6 °C gives 97.88, which the
            // rounding below turns into "97.9".
            if (mTemperatureType != 0) {
                temperature = temperature*9/5+32;
                tempUnit = "℉";
            }
            // Formatting with an English locale always gives a dot decimal, so parseDouble
            // succeeds; the double is then printed back, giving one decimal such as "25.0".
            temperature = Double.parseDouble(String.format(Locale.ENGLISH,"%.1f",temperature));

            // The check uses the raw reading, so an exact 0 is shown as the "--.-" placeholder in
            // either unit.
            String temperature_text = (sensor.getTemperature() ==0) ? "--.-" : temperature+ "";

            temperatureValue.setText(temperature_text + tempUnit);
            // Humidity follows the same rule: 0 shows "--.-", and any other value is rounded to
            // one decimal the same way.
            String humidity_text = (sensor.getHumidity() ==0) ? "--.-" : Double.parseDouble(String.format(Locale.ENGLISH,"%.1f",sensor.getHumidity())) + "";
            humidityValue.setText(humidity_text + "%");

        } else {
            // device is disconnected
            temperatureValue.setText("--.-");
            // When disconnected, the values become placeholders; the level_0 colors set here are
            // overwritten further down with level_1, which is what stays on screen.
            humidityValue.setText("--.-");
            setTextColorByID(temperatureValue, R.color.level_0);
            setTextColorByID(humidityValue, R.color.level_0);

            // This replaces the battery label and icon drawn earlier by setBatteryIcon with a gray
            // placeholder.
            batteryText.setText("---");
            setTextColorByID(batteryText, R.color.level_0);
            Drawable bgDrawable = getResources().getDrawable(R.drawable.icon_battery);
            bgDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            batteryStatusIcon.setImageDrawable(bgDrawable);
            sensorStatus.setImageResource(R.drawable.bluetooth_h);
            sensorConnectText.setVisibility(View.VISIBLE);
            sensorConnectText.setText(getString(R.string.sensor_disconnected_msg));
            setTextColorByID(temperatureValue, R.color.level_1);
            setTextColorByID(humidityValue, R.color.level_1);
            // The level-zero face replaces the one chosen by onChangeFaceLevel.
            statusFace.setImageResource(R.drawable.face_level_zero);
        }

    }

    private void setTextColorByID(TextView textview, int id) {
        // From API 23 the theme-aware overload is used with a null theme; older versions use the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= 23) {
            textview.setTextColor(getResources().getColor(id,null));
        } else
            textview.setTextColor(getResources().getColor(id));
    }

    // a method to display new data when broadcasts are received
    public void updateDisplayedData() {
        // A null sensorName means the views are not bound, either before onCreateView or after
        // onDestroyView while the receiver is still registered, so no refresh is attempted.
        if (sensorName != null) {
            statusPagePresenter.updateData(sensor);
        }
    }

    // a class for message passing
    private class ReceiveMessages extends BroadcastReceiver {
        /**
         * Settings broadcasts are handled first, for any sensor; every other action must carry a
         * UUID that matches this page's sensor, ignoring case, before it can update the stored
         * sensor or open a dialog.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!mBound) return;
            // A settings change is not tied to a sensor, so it is checked before the UUID filter.
            String intentID = String.valueOf(InAppMessageID.SettingChangedNotification);
            // process notifications of changes to system settings
            if(intentID.equals(intent.getAction())) {
                synchronized(this) {
                    String id = intent.getStringExtra("ID");
                    int type = intent.getIntExtra("TYPE", 0);
                    // check the setting updated
                    if (id.equals(String.valueOf(SettingsManager.Settings.TemperatureUnitType))) { // check for temperature change
                        // The unit is read again and the page is redrawn, so the temperature shows
                        // in the new scale.
                        mTemperatureType = SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TemperatureUnitType);
                        updateDisplayedData(); // make sure data is reconverted and displayed
                    }
                }
                return; // message is not sensor-specific, but there is only one sensor managed in the fragment
            }
            // Broadcasts with no UUID, or with a UUID for another sensor, are dropped; any
            // exception in the comparison, for example when no sensor is set, is also treated as a
            // mismatch.
            final String uuid = intent.getStringExtra("UUID");
            if (uuid == null) {
                return;
            }
            try {
                if (!uuid.toLowerCase().equals(sensor.getUUID().toLowerCase())) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            // Debug statistics are shown in a plain dialog titled with the sensor UUID.
            if(String.valueOf(InAppMessageID.DisplayDebugStatsResponseNotification).equals(intent.getAction())) {
                synchronized (this) {

                    Log.d(TAG, "onReceive: received DisplayDebugStatsResponseNotification");
                    String msg = intent.getStringExtra("MSG");

                    Context theContext = getContext();
                    AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
                    //Create a new alert dialog and set some attributes
                    builder.setTitle(uuid);
                    builder.setMessage(msg);
                    builder.setCancelable(true);//User can cancel by touching outside of the box
                    AlertDialog dialog = builder.create();
                    dialog.show(); //show a dialog

                }

            }
            // A connection change takes the stored sensor or creates one, copies the profile
            // fields and state from the extras, makes it this page's sensor, saves it and
            // refreshes.
            if(String.valueOf(InAppMessageID.BLEServiceChangedStatusNotification).equals(intent.getAction())) {
                // handle device connection state changes
                synchronized(this) {
                    final String connectionState = intent.getStringExtra("CONNECTION_STATE");

                    SensorDeviceManager sensorDeviceManager = SensorDeviceManager.getInstance();
                    Sensor mSensor = sensorDeviceManager.getItem(uuid);

                    if (mSensor == null) {
                        // A sensor unknown to the manager is created from the broadcast's UUID and
                        // name.
                        mSensor = new Sensor(uuid, intent.getStringExtra("NAME"));
                    }
                    mSensor.setName(intent.getStringExtra("NAME"));
                    mSensor.setGender(intent.getStringExtra("GENDER"));
                    mSensor.setAge(intent.getIntExtra("AGE", 0));
                    mSensor.setOriginalAge(intent.getIntExtra("ORIGINAL_AGE", 0));
                    // The age timestamp is replaced only when the extra is present, so a missing
                    // extra keeps the stored value.
                    if (intent.getSerializableExtra("AGE_SET_TIMESTAMP") != null)
                        mSensor.setSetAgeTimeStamp((Date) intent.getSerializableExtra("AGE_SET_TIMESTAMP"));
                    mSensor.setThresholdWeight(intent.getIntExtra("THRESHOLD_WEIGHT", 0));
                    // The state string from the extras is turned into a SensorConnectionState.
                    mSensor.setConnectionState(SensorConnectionState.fromString(connectionState));

                    sensor = mSensor;

                    if (Utils.checkDeviceConnected(getActivity(), mSensor.getUUID().toLowerCase())) {
                        sensorDeviceManager.updateBySensorID(mSensor);
                        updateDisplayedData();
                    }

                    sensorDeviceManager.updateBySensorID(mSensor);
                    updateDisplayedData();
                }
            } else if (String.valueOf(InAppMessageID.BLEServiceChangedSensorValueNotification).equals(intent.getAction())) {
                // A value update overwrites every field from the extras; missing numeric extras
                // become 0, which the page then shows as missing readings, for example temperature
                // 0 gives "--.-" and a battery "---".
                synchronized(this) {
                    SensorDeviceManager sensorDeviceManager = SensorDeviceManager.getInstance();
                    Sensor mSensor = sensorDeviceManager.getItem(uuid);

                    if (mSensor == null) {
                        mSensor = new Sensor(uuid, intent.getStringExtra("NAME"));
                    }
                    mSensor.setName(intent.getStringExtra("NAME"));
                    // simple stat fields
                    mSensor.setTemperature(intent.getFloatExtra("TEMPERATURE", 0));
                    mSensor.setHumidity(intent.getFloatExtra("HUMIDITY", 0));
                    mSensor.setStatus(intent.getIntExtra("COMFORT_STATE", 0));
                    mSensor.setBattery(intent.getIntExtra("BATTERY_PERCENTAGE", 0));
                    mSensor.setGender(intent.getStringExtra("GENDER"));
                    mSensor.setAge(intent.getIntExtra("AGE", 0));
                    mSensor.setOriginalAge(intent.getIntExtra("ORIGINAL_AGE", 0));
                    mSensor.setThresholdWeight(intent.getIntExtra("THRESHOLD_WEIGHT", 0));
                    // Unlike the connection branch, these two dates are always copied, so a
                    // missing extra sets them to null.
                    mSensor.setSetAgeTimeStamp((Date) intent.getSerializableExtra("AGE_SET_TIMESTAMP"));
                    mSensor.setLastSoilageTime((Date) intent.getSerializableExtra("LAST_SOILAGE"));
                    String connectionState = intent.getStringExtra("CONNECTION_STATE");
                    mSensor.setThresholdReached(intent.getBooleanExtra("THRESHOLD_REACHED", false));
                    mSensor.setRebaselineCount(intent.getIntExtra("REBASELINE_COUNT", 0));
                    mSensor.setConnectionState(SensorConnectionState.fromString(connectionState));
                    // The page now renders the manager's object, so later changes to it are seen
                    // at the next refresh.
                    sensor = mSensor;

                    sensorDeviceManager.updateBySensorID(mSensor);
                    updateDisplayedData();
                }
            } else {
                // Other actions are only logged.
                Log.i("MainActivity", "Received Intent!!!" + intent.toString());
            }
        }
    }

    private static IntentFilter makeIntentFilter() {
        // The receiver gets only the actions added here, because registration in onResume uses
        // this filter.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(String.valueOf(InAppMessageID.BLEServiceChangedSensorValueNotification));
        intentFilter.addAction(String.valueOf(InAppMessageID.SettingChangedNotification));
        intentFilter.addAction(String.valueOf(InAppMessageID.DisplayDebugStatsResponseNotification));
        return intentFilter;
    }
}
