/*
 * Hosts the app's four tab fragments in a CommonTabLayout and turns in-app broadcasts and alert
 * intents into tab changes, sounds, vibration and dialogs. onCreate builds the fragment list and
 * tab entries in TabIDs order, hands both to the tab layout, and asks for location, Bluetooth and
 * notification permissions once at least one peripheral exists. Alerts arrive two ways: as
 * UUID/NAME/TYPE extras on the launching intent, read in onResume, or as a
 * DisplayAlertNotification broadcast. The receiver is registered in onResume and unregistered in
 * onPause, so broadcasts are handled only while the activity is resumed. The alert methods share
 * mMediaPlayer, and every UI change goes through SelectTab with the fragment at the index of the
 * tab's value.
 */
package com.lorravan.smartdiaper.ui.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.joanzapata.iconify.widget.IconTextView;
import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.bt.bleService;
import com.lorravan.smartdiaper.data.local.SensorDeviceManager;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.BaseActivity;
import com.lorravan.smartdiaper.ui.chart.ChartFragment;
import com.lorravan.smartdiaper.ui.editSensor.EditFragment;
import com.lorravan.smartdiaper.ui.sensor.SensorActivity;
import com.lorravan.smartdiaper.ui.settings.SettingFragment;
import com.lorravan.smartdiaper.ui.splash.SplashActivity;
import com.lorravan.smartdiaper.ui.status.StatusFragment;
import com.lorravan.smartdiaper.util.AlarmType;
import com.lorravan.smartdiaper.util.DisconnectEventsManager;
import com.lorravan.smartdiaper.util.SettingsManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Request codes let onRequestPermissionsResult tell which of the three permission dialogs a
     * result belongs to. The location-settings screen uses 88 instead.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BLE = 2;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 3;


    /**
     * Holds the most recently created instance. It is set in onCreate only after the restart
     * check, so an instance that finishes itself for a relaunch is never stored here.
     */
    private static MainActivity mInstance = null;
    public static MainActivity getInstance() {
        return mInstance;
    }

    /**
     * Title text follows the selected tab. It and the two icon buttons below are bound by
     * ButterKnife.bind in onCreate, so they are null before that call.
     */
    @BindView(R.id.title)
    TextView title;
    /**
     * Shown only on the Status tab, and opens SensorActivity.
     */
    @BindView(R.id.add_sensor_device) IconTextView addSensorDevice;
    /**
     * Shown only on the Chart tab, and opens the date picker that moves the chart's end date.
     */
    @BindView(R.id.calendar) IconTextView calendar;

    /**
     * Fragments in TabIDs.values() order. Lookups such as mFragments.get(TabIDs.Chart.getValue())
     * assume each tab's value equals its position in values(); otherwise a cast to the wrong
     * fragment class fails.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();

    /**
     * Unselected icons indexed in parallel with TabIDs.values(). initTabs reads index i for every
     * tab, so this array needs at least as many entries as there are tabs.
     */
    private int[] mIconUnselectIds = {
            R.drawable.nav_status_unselect, R.drawable.nav_chart_unselect,
            R.drawable.nav_edit_unselect, R.drawable.nav_setting_unselect};


    /**
     * Selected icons, matched to mIconUnselectIds by index: Status, Chart, Edit, Settings.
     */
    private int[] mIconSelectIds = {
                R.drawable.nav_status_select, R.drawable.nav_chart_select,
                R.drawable.nav_edit_select, R.drawable.nav_setting_select};

    /**
     * Tab entries built from the tab titles and the two icon arrays. They are passed to setTabData
     * together with mFragments.
     */
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private CommonTabLayout mTabLayout;

    /**
     * Static, so it survives activity recreation within one process. The "APP START" event is
     * therefore logged once per process, while "CREATE MAIN ACTIVITY" is logged for every
     * instance.
     */
    static int createCount = 0;

    /**
     * One player shared by all alert methods. Starting a new sound releases the previous player,
     * and the OK buttons stop the current one.
     */
    MediaPlayer mMediaPlayer = null;
    /**
     * Tracks whether mReceiver is registered, so onResume and onPause never register or unregister
     * it twice. In onCreate it is still false for a new instance, because registration only
     * happens in onResume.
     */
    Boolean mReceiverIsRegistered = false;
    /**
     * Starts true. onStop clears it and onResume sets it again, so it reads false only while the
     * activity is stopped.
     */
    private boolean mIsForeground = true;

    public boolean getIsForeground() {
        return mIsForeground;
    }

    /**
     * On a finger-down event outside the focused EditText's visible rectangle, clears that field's
     * focus and hides the soft keyboard. The event is still passed on to super, so the touched
     * view receives it as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Updates the header for a tab without moving the tab strip, so callers call
     * mTabLayout.setCurrentTab first. For example, SelectTab(TabIDs.Chart.getValue()) sets the
     * Chart title, hides the add button, shows the calendar and marks the chart fragment visible.
     */
    public void SelectTab(int tabIndex){
        title.setText(TabIDs.fromInt(tabIndex).getTitle());
        if (tabIndex == TabIDs.Status.getValue()){
            addSensorDevice.setVisibility(View.VISIBLE);
        } else {
            addSensorDevice.setVisibility(View.GONE);
        }
        if (tabIndex == TabIDs.Chart.getValue()){
            calendar.setVisibility(View.VISIBLE);
        } else {
            calendar.setVisibility(View.GONE);
        }
        mFragments.get(tabIndex).setUserVisibleHint(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // a recreated activity is finished and started afresh
        if (checkAutoReStart(savedInstanceState) == true)
        {
            return;
        }

        // This point is reached only on a fresh start, since a non-null savedInstanceState has
        // already returned above.
        mInstance = this;
        if (createCount == 0) {
            createCount++;
            DisconnectEventsManager.addEvent(null, "----- APP START -----");
        }
        DisconnectEventsManager.addEvent(null, "----- CREATE MAIN ACTIVITY -----");
        // The theme is set before setContentView so the layout inflates without an action bar.
        setTheme(R.style.AppThemeNoActionBar);
        setContentView(R.layout.main_activity);
        // Binding must come before initTabs and the header updates below, which read the bound
        // views.
        ButterKnife.bind(this);
        initTabs();
        initView();

        // With no known peripherals, the splash screen is started on top of this activity. Setup
        // below still runs, so this activity is ready when the splash screen closes.
        if (PeripheralsManager.getInstance().size()==0
            && mReceiverIsRegistered == false)
        {
            Intent intent= new Intent(this, SplashActivity.class);
            startActivity(intent);
        }

        // Needs mTabLayout from initView and the lists from initTabs. The fragments are placed
        // into the fl_change container.
        mTabLayout.setTabData(mTabEntities, this, R.id.fl_change, mFragments);

        // With no sensor devices, a tap on Chart or EditSensor is sent back to Status. Any other
        // tap just updates the header for the chosen tab.
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                if (SensorDeviceManager.getInstance().get().size() == 0
                        && (TabIDs.Chart.getValue() == position || TabIDs.EditSensor.getValue() == position)
                        ) {
                    mTabLayout.setCurrentTab(TabIDs.Status.getValue());
                    SelectTab(TabIDs.Status.getValue());
                    return;
                }
                SelectTab(position);
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
        // Same header update as SelectTab for the tab the layout starts on, but without setting
        // the fragment's user-visible hint.
        title.setText(TabIDs.fromInt(mTabLayout.getCurrentTab()).getTitle());
        if (mTabLayout.getCurrentTab() == TabIDs.Status.getValue()){
            addSensorDevice.setVisibility(View.VISIBLE);
        } else {
            addSensorDevice.setVisibility(View.GONE);
        }
        if (mTabLayout.getCurrentTab() == TabIDs.Chart.getValue()){
            calendar.setVisibility(View.VISIBLE);
        } else {
            calendar.setVisibility(View.GONE);
        }

        // Each check shows its own dialog when something is missing, so several dialogs can open
        // at once. The permission requests are sent only as each dialog is dismissed.
        if (PeripheralsManager.getInstance().size()>0) {
            checkLocationOn();
            checkAppHasLocationPermissions();
            checkAppHasBlePermissions();
            checkAppHasNotificationPermissions();
        }
    }

    /**
     * Overrides Activity.onStop even without the annotation. Marks the activity as not in the
     * foreground.
     */
    protected  void onStop() {
        super.onStop();
        mIsForeground = false;
    }

    /**
     * A non-null bundle means the system recreated the activity. It finishes and relaunches itself
     * with the same intent, and returns true so onCreate skips all setup.
     */
    private boolean checkAutoReStart(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            return true;
        }
        return false;
    }

        /**
         * Runtime permissions exist from API 23. If either coarse or fine location is missing, an
         * explanation dialog opens. Both permissions are requested when it is dismissed, whether
         * by OK or by back, because the OK button has no listener of its own.
         */
        void checkAppHasLocationPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            boolean nogranted = this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED;
            boolean nogranted2 = this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED;
            if (nogranted
                ||
                nogranted2
               )
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.location_access_title));
                builder.setMessage(getString(R.string.location_access_message));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]
                                        {Manifest.permission.ACCESS_COARSE_LOCATION,
                                         Manifest.permission.ACCESS_FINE_LOCATION,
                                        }
                                , PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
            }
        }
    }


    /**
     * From API 31, Bluetooth connect, advertise and scan are runtime permissions. Any one missing
     * triggers the explanation dialog, and all three are requested on dismiss under
     * PERMISSION_REQUEST_BLE.
     */
    void checkAppHasBlePermissions() {
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            boolean nogranted = this.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED;
            boolean nogranted2 = this.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                    != PackageManager.PERMISSION_GRANTED;
            boolean nogranted3 = this.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED;
            if (nogranted
                    || nogranted2
                    || nogranted3
            ) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.bluetooth_title));
                builder.setMessage(getString(R.string.bluetooth_message));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]
                                        {Manifest.permission.BLUETOOTH_CONNECT,
                                                Manifest.permission.BLUETOOTH_ADVERTISE,
                                                Manifest.permission.BLUETOOTH_SCAN}
                                , PERMISSION_REQUEST_BLE);
                    }
                });
                builder.show();
            }
        }
    }

        /**
         * POST_NOTIFICATIONS is a runtime permission from API 33. It follows the same flow:
         * explain first, then request when the dialog is dismissed.
         */
        void checkAppHasNotificationPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            boolean nogranted = this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED;
            if (nogranted) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.notification_title));
                builder.setMessage(getString(R.string.notification_message));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]
                                        {Manifest.permission.POST_NOTIFICATIONS}
                                , PERMISSION_REQUEST_NOTIFICATION);
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Asks the user to turn location on only when the system reports it off.
     */
    void checkLocationOn() {
        if (!isLocationEnabled(this)) {
            buildAlertMessageLocationNotEnabled();
        }
    }
    /**
     * From KitKat, reads the LOCATION_MODE setting. If the setting is missing, locationMode stays
     * 0, equal to LOCATION_MODE_OFF, so the method returns false. Older versions treat a non-empty
     * list of allowed providers as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so the user must pick Enable or
     * Cancel. Enable opens the system location settings with request code 88.
     */
    private void buildAlertMessageLocationNotEnabled() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.location_required_message))
                .setCancelable(false)
                .setTitle(getString(R.string.location_required_title))
                .setPositiveButton(getString(R.string.text_enable),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                startActivityForResult(
                                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                        88);
                            }
                        }

                )
                .setNegativeButton(getString(R.string.text_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });

        builder.create()
                .show();
    }

    /**
     * Each request counts as granted only when every permission it asked for is granted. The
     * length checks cover a shorter or empty result array. For example, BLE results of [GRANTED,
     * DENIED, GRANTED] show the limited-functionality dialog.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // Location asks for two permissions, so two results are needed, hence length > 1.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MainActivity", "coarse location permission granted");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.functionality_limited_title));
                    builder.setMessage(getString(R.string.functionality_limited_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
                break;
            }
            case PERMISSION_REQUEST_BLE: {
                // Bluetooth asks for three permissions, hence length > 2 and three checks.
                if (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("MainActivity", "bluetooth permission granted");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.functionality_limited_title));
                    builder.setMessage(getString(R.string.functionality_limited_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();

                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                // Notification asks for a single permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

                    Log.d("MainActivity", "notification permission granted");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.functionality_limited_title));
                    builder.setMessage(getString(R.string.functionality_limited_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();

                }
                break;
            }
        }
    }

    /**
     * Marks the activity foreground again and handles any alert carried on the launching intent.
     * Sound and vibration are off for these alerts, unlike alerts that arrive as broadcasts.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mIsForeground =true;
        Intent iParam = getIntent();
        String deviceUUID = iParam.getStringExtra("UUID");
        String deviceName = iParam.getStringExtra("NAME");
        String alertType = iParam.getStringExtra("TYPE");

        // UUID alone decides whether an alert is pending. TYPE picks the dialog, and an unknown
        // TYPE shows nothing.
        if (deviceUUID != null){
            if (alertType.equals("DIAPER_ALERT")) {
                DisplayWetDiaperAlert(deviceName, deviceUUID, false, this);
            } else if (alertType.equals("DISCONNECT")) {
                DisplayDisconnectAlert(deviceName, deviceUUID, false, this);
            } else if (alertType.equals("RECONNECT")) {
                DisplayReconnectAlert(deviceName, deviceUUID, false, this);
            }
             // Removing UUID stops the same alert from showing again on a later resume with the
             // same intent.
             iParam.removeExtra("UUID");
        }

        if (mReceiverIsRegistered == false) {
            // Action strings are String.valueOf of InAppMessageID values, so senders must build
            // their actions the same way.
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.valueOf(InAppMessageID.UISetTabNotification));
            intentFilter.addAction(String.valueOf(InAppMessageID.PeripheralRemoveNotification));
            intentFilter.addAction(String.valueOf(InAppMessageID.DisplayAlertNotification));
            intentFilter.addAction(String.valueOf(InAppMessageID.UIQuitAppNotification));
            // From API 33 a runtime receiver must declare whether it is exported.
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                getBaseContext().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getBaseContext().registerReceiver(mReceiver, intentFilter);
            }
            mReceiverIsRegistered = true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here, paired with registering in onResume, means broadcasts are handled
        // only while resumed. The flag prevents unregistering a receiver that is not registered,
        // which the platform rejects.
        if (mReceiverIsRegistered) {
            getBaseContext().unregisterReceiver(mReceiver);
            mReceiverIsRegistered = false;
        }
    }

    /**
     * Dispatches on the intent action. Quit is a separate if, so the else-if chain after it is
     * still evaluated, but a quit action matches none of the other branches.
     */
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // UI ACTIONS
            if (String.valueOf(InAppMessageID.UIQuitAppNotification).equals(intent.getAction())) {
                quitApp();
            }
            if (String.valueOf(InAppMessageID.UISetTabNotification).equals(intent.getAction())) {
                // Defaults to the Status tab when the broadcast has no TAB extra.
                int selectTabID = intent.getIntExtra("TAB", TabIDs.Status.getValue());
                mTabLayout.setCurrentTab(selectTabID);
                SelectTab(selectTabID);
            } else
                 if (String.valueOf(InAppMessageID.PeripheralRemoveNotification).equals(intent.getAction())) {
                     setTabsDisabled();
            } else
                if (String.valueOf(InAppMessageID.DisplayAlertNotification).equals(intent.getAction())) {

                    String alertType = intent.getStringExtra("TYPE");
                    String deviceName = intent.getStringExtra("NAME");
                    String deviceUUID = intent.getStringExtra("UUID");

                    // Reconnect and disconnect use the lost-connection sound setting and
                    // wet-diaper alerts use their own setting. READJUST_SENSOR keeps false, so it
                    // never plays sound or vibrates.
                    boolean vibrateAndPlaySound = false;
                    switch (alertType){
                        case "RECONNECT":
                            vibrateAndPlaySound = SettingsManager.getInstance().getBooleanProperty(
                                    SettingsManager.Settings.LostConnectionSoundAndVibrate);
                            DisplayReconnectAlert(deviceName, deviceUUID,vibrateAndPlaySound, context);
                            break;
                        case "DISCONNECT":
                            vibrateAndPlaySound = SettingsManager.getInstance().getBooleanProperty(
                                    SettingsManager.Settings.LostConnectionSoundAndVibrate);
                            DisplayDisconnectAlert(deviceName, deviceUUID,vibrateAndPlaySound, context);
                            break;
                        case "DIAPER_ALERT":
                            vibrateAndPlaySound = SettingsManager.getInstance().getBooleanProperty(
                                    SettingsManager.Settings.WetDiaperSoundAndVibrate);
                            DisplayWetDiaperAlert(deviceName, deviceUUID,vibrateAndPlaySound, context);
                            break;
                        case "READJUST_SENSOR":
                            DisplayReadjustAlert(deviceName, deviceUUID, vibrateAndPlaySound ,context);
                    }

            }
        }
    };

    private void initView() {
        // Must run before setTabData and any tab change in onCreate, which use mTabLayout.
        mTabLayout = (CommonTabLayout) findViewById(R.id.tl);
    }

    /**
     * Adds one fragment per TabIDs value in declaration order, so the list positions match
     * values(). Then adds one tab entry per value, using the title and the icon pair at the same
     * index.
     */
    private void initTabs(){
        TabIDs[] tabIDs = TabIDs.values();
        for (TabIDs tabID : tabIDs) {
            if ( tabID == TabIDs.Settings) {
                mFragments.add(SettingFragment.getInstance());
            }else if ( tabID == TabIDs.Status) {
                mFragments.add(StatusFragment.getInstance());
            }else if ( tabID == TabIDs.EditSensor) {
                mFragments.add(EditFragment.getInstance());
            }else if ( tabID == TabIDs.Chart) {
                mFragments.add(ChartFragment.getInstance());
            }
        }

        tabIDs = TabIDs.values();

        for (int i = 0; i < tabIDs.length; i++) {
            mTabEntities.add(new TabEntity(tabIDs[i].getTitle(), mIconSelectIds[i], mIconUnselectIds[i]));
            }
    }

    /**
     * Opens SensorActivity from the add-sensor button.
     */
    @OnClick(R.id.add_sensor_device)
    public void onClickAddSensorDevice(View view){
            Intent intent = new Intent();
            intent.setClass(this, SensorActivity.class);
            startActivity(intent);
    }

    /**
     * Starts the picker on the chart's current end date, or on today when the chart has none. The
     * chosen date comes back through onDateSet because this activity is the listener.
     */
    @OnClick(R.id.calendar)
    public void showDatePicker(View view){
        ChartFragment chartFragment = (ChartFragment)mFragments.get(TabIDs.Chart.getValue());
        Calendar calendar = Calendar.getInstance();
        Date endDate = chartFragment.getEndDate();
        if (endDate != null) {
            calendar.setTime(endDate);
        }
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimary));
        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * The picker's monthOfYear is zero-based like Calendar.MONTH, so it is passed through
     * unchanged. Minute and second are set to 59 and the hour is kept from now. The chart then
     * refreshes with the new end date.
     */
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        ChartFragment chartFragment = (ChartFragment)mFragments.get(TabIDs.Chart.getValue());
        Calendar yourDate = Calendar.getInstance();
        yourDate.set(Calendar.YEAR,year);
        yourDate.set(Calendar.MONTH,monthOfYear);
        yourDate.set(Calendar.DAY_OF_MONTH,dayOfMonth);
        yourDate.set(Calendar.MINUTE,59);
        yourDate.set(Calendar.SECOND,59);
        chartFragment.refreshWithNewDate(yourDate.getTime());
    }


    /**
     * Optionally plays the alert sound and vibrates, then switches to the Status tab focused on
     * this sensor and shows the soiled-diaper dialog. The pattern alternates off and on in
     * milliseconds, starting with a 0 ms delay, and adds up to 5900 ms. Repeat index -1 plays it
     * once.
     */
    public void DisplayWetDiaperAlert(final String deviceName, final String deviceUUID, boolean vibrateAndPlaySound, Context context){

        if (vibrateAndPlaySound == true) {
            // Releasing the previous player before replacing it stops an earlier alert's sound
            // from playing alongside this one.
            if (mMediaPlayer != null) mMediaPlayer.release();
            mMediaPlayer = MediaPlayer.create(context, R.raw.alert);
            mMediaPlayer.start(); // no need to call prepare(); create() does that for you

            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {0, 200, 200, 200, 200, 200,
                    500, 500, 200, 500, 200, 500, 500,
                    200, 200, 200, 200, 200, 1000};
            vibrator.vibrate(pattern,-1);
        }

        // The Status fragment is found by the tab's value as its list index.
        StatusFragment statusFragment = ( StatusFragment)mFragments.get(TabIDs.Status.getValue());
        statusFragment.DisplaySensorByUUID(deviceUUID);
        mTabLayout.setCurrentTab(TabIDs.Status.getValue());
        SelectTab(TabIDs.Status.getValue());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.soil_alarm));
        String message = String.format(getString(R.string.msg_it_seems_has_a_soiled_diaper), deviceName);
        builder.setMessage(message);
        builder.setIcon(R.drawable.icon_remind_face);

        builder.setPositiveButton(getString(R.string.dont_remind_me), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Vibration is cancelled only when a player exists, which is the case once any
                // alert has played a sound.
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.cancel();
                }
                // Dismissing a wet diaper alert cancels all three reminder alarms for this device.
                bleService.cancelWetDiaperAlarm(deviceUUID, AlarmType.DiaperAlarmReminder1.getValue());
                bleService.cancelWetDiaperAlarm(deviceUUID, AlarmType.DiaperAlarmReminder2.getValue());
                bleService.cancelWetDiaperAlarm(deviceUUID, AlarmType.DiaperAlarmReminder3.getValue());

            }
        });
        builder.setCancelable(true);
        // "Remind me later" only closes the dialog, so the scheduled reminder alarms for this
        // device stay in place.
        builder.setNegativeButton(getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }


    /**
     * Same flow as the wet-diaper alert, with the reconnect sound. The pattern {0, 1000, 0, 1000}
     * vibrates 1 s, pauses 0 ms and vibrates 1 s again, which feels like one 2 s buzz.
     */
    public void DisplayReconnectAlert(String deviceName, String deviceUUID, boolean vibrateAndPlaySound,  Context context) {
        if (vibrateAndPlaySound == true) {
            if (mMediaPlayer != null) mMediaPlayer.release();
            mMediaPlayer = MediaPlayer.create(context, R.raw.alert_reconnect);
            mMediaPlayer.start(); // no need to call prepare(); create() does that for you
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {0, 1000, 0, 1000};
            vibrator.vibrate(pattern, -1);
        }

        StatusFragment statusFragment = (StatusFragment) mFragments.get(TabIDs.Status.getValue());
        statusFragment.DisplaySensorByUUID(deviceUUID);
        mTabLayout.setCurrentTab(TabIDs.Status.getValue());
        SelectTab(TabIDs.Status.getValue());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.connected));
        builder.setMessage(String.format(getString(R.string.reconnected_to_sensor), deviceName));

        // add a button
        builder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.cancel();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Same flow with the anti-lost sound. The pattern gives three 200 ms pulses with 200 ms gaps,
     * then a 500 ms pulse, for 1700 ms in total. The dialog has only an OK button, which stops the
     * sound and vibration.
     */
    public void DisplayDisconnectAlert(final String deviceName, final String deviceUUID, boolean vibrateAndPlaySound, Context context){
        if (vibrateAndPlaySound == true) {
            if (mMediaPlayer != null) mMediaPlayer.release();
            mMediaPlayer = MediaPlayer.create(context, R.raw.anti_lost);
            mMediaPlayer.start(); // no need to call prepare(); create() does that for you
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {0, 200, 200, 200, 200, 200, 200, 500};
            vibrator.vibrate(pattern,-1);
        }

        StatusFragment statusFragment = ( StatusFragment)mFragments.get(TabIDs.Status.getValue());
        statusFragment.DisplaySensorByUUID(deviceUUID);
        mTabLayout.setCurrentTab(TabIDs.Status.getValue());
        SelectTab(TabIDs.Status.getValue());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Disconnected");
        builder.setMessage(String.format(getString(R.string.disconnected_from_sensor), deviceName));

        // add a button
        builder.setPositiveButton(getString(R.string.text_ok),  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.cancel();
                }
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Switches to this sensor on the Status tab and shows an adjust-sensor dialog with no sound.
     * It cannot be cancelled, so only OK closes it.
     */
    public void DisplayReadjustAlert(final String deviceName, final String deviceUUID, boolean vibrateAndPlaySound, Context context){
        StatusFragment statusFragment = ( StatusFragment)mFragments.get(TabIDs.Status.getValue());
        statusFragment.DisplaySensorByUUID(deviceUUID);
        mTabLayout.setCurrentTab(TabIDs.Status.getValue());
        SelectTab(TabIDs.Status.getValue());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.dialog_title_adjust_sensor));
        builder.setMessage(getString(R.string.adjust_sensor_dialog_content));

        // add a button
        builder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    void setTabsDisabled(){
        PeripheralsManager.getInstance().get().size();
    }

    /**
     * Called from the quit broadcast and from the exit confirmation. It logs the quit, stops the
     * app's services through the application object and tears down the UI.
     */
    public void quitApp() {
        DisconnectEventsManager.getInstance();
        DisconnectEventsManager.addEvent(null,"----- QUIT APP ----");


        //进行需要的退出前处理
        Log.i("MainActivity", "MainActivity-quitApp()-1" );
        // Stopping services comes first, while the activity and application are still alive.
        DiaperApplication.getInstance().StopServices();

        // Blocks the calling thread for 500 ms, here the main thread, before the UI teardown
        // continues.
        SystemClock.sleep(500);  //1000 millisecond = 1second


        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count does not shrink inside this loop. One pop is
        // queued per entry present when the loop starts.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        Log.i("MainActivity", "MainActivity-quitApp()-2" );

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // L or later
            Log.i("MainActivity", "MainActivity-quitApp()-3" );
            // finishAndRemoveTask also removes the task from the recent-apps list, and it exists
            // only from API 21.
            finishAndRemoveTask();
        } else {
            // For Kitkat or lower
            Log.i("MainActivity", "MainActivity-quitApp()-4" );
            finish();
        }
        Log.i("MainActivity", "MainActivity-quitApp()-5" );
        // Ends the whole process with status 0, meaning a normal exit, after the activity has been
        // finished.
        System.exit(0);  //彻底将该进程完全退出  0: 正常退出    非0: 异常退出
    }


    /**
     * Back on any tab other than Status returns to Status. On Status it asks for confirmation, and
     * Yes quits the app through quitApp.
     */
    @Override
    public void onBackPressed() {
        if (mTabLayout.getCurrentTab() != TabIDs.Status.getValue()) {
            mTabLayout.setCurrentTab(TabIDs.Status.getValue());
            SelectTab(TabIDs.Status.getValue());
            return;
        } else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.confirm_exit));
            builder.setMessage(getString(R.string.quit_and_stop_monitoring));
            builder.setIcon(R.drawable.face_level_one);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    quitApp();
                }
            });
            builder.setCancelable(true);
            builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

}
