/*
 * Hosts the app's main screen: a bottom tab bar whose fragments come from TabIDs, plus alert
 * dialogs for soiled-diaper, disconnect, reconnect and sensor-readjust events. Alerts arrive in
 * two ways: as broadcasts to notificationReceiver, which is registered in onResume and
 * unregistered in onPause, or as extras on the launching intent, which onResume reads. Each alert
 * jumps to the Status tab, selects the sensor's page and shows a dialog, optionally with sound and
 * vibration through the shared alertPlayer. The fragment list and tab entities are built in
 * TabIDs.values() order before the tab layout receives them, and every lookup by TabIDs.getValue()
 * relies on that order. A static instance and a foreground flag expose the activity to other code,
 * and quitApp stops the BLE service and ends the process.
 */
package tw.com.quaravio.smartdiaper.ui.main;

import android.Manifest;
import android.annotation.TargetApi;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.joanzapata.iconify.widget.IconTextView;
import com.lorravan.smartdiaper.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import tw.com.quaravio.smartdiaper.bluetooth.PeripheralsManager;
import com.lorravan.smartdiaper.bt.bleService;
import tw.com.quaravio.smartdiaper.data.ProfileStore;
import tw.com.quaravio.smartdiaper.ui.chart.ChartFragment;
import tw.com.quaravio.smartdiaper.ui.editSensor.EditFragment;
import tw.com.quaravio.smartdiaper.ui.sensor.SensorActivity;
import tw.com.quaravio.smartdiaper.ui.settings.SettingFragment;
import tw.com.quaravio.smartdiaper.ui.splash.SplashActivity;
import tw.com.quaravio.smartdiaper.ui.status.StatusFragment;
import tw.com.quaravio.smartdiaper.util.AlarmType;
import tw.com.quaravio.smartdiaper.util.DisconnectEventLogger;
import tw.com.quaravio.smartdiaper.util.SettingsManager;
import tw.com.quaravio.smartdiaper.util.TagDialog;
import com.lorravan.smartdiaper.ui.main.TabIDs;
import com.lorravan.smartdiaper.ui.main.TabEntity;

public class MainActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Set in onCreate only after recreateIfNeeded returns false, and never cleared in this class.
     * getInstance therefore returns null until the first full onCreate, and after that it returns
     * the most recently created activity.
     */
    private static MainActivity instance;
    /**
     * Static, so it counts per process rather than per activity: the APP START line is logged once
     * per process, while CREATE MAIN ACTIVITY is logged on every full onCreate.
     */
    static int launchCount = 0;
    /**
     * Filled in TabIDs.values() order by initFragmentsAndTabs. Code here looks fragments up by
     * TabIDs.getValue() and casts them, so each tab's getValue() must equal its position in
     * values().
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Icons are paired with tabs purely by index in initFragmentsAndTabs, so this array and
     * mIconSelectIds must list the same tabs in the same order.
     */
    private int[] mIconUnselectIds = {
            R.drawable.nav_status_unselect, R.drawable.nav_chart_unselect,
            R.drawable.nav_edit_unselect, R.drawable.nav_setting_unselect};
    private int[] mIconSelectIds = {
            R.drawable.nav_status_select, R.drawable.nav_chart_select,
            R.drawable.nav_edit_select, R.drawable.nav_setting_select};
    private CommonTabLayout tabLayout;
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    /**
     * Holds the player of the most recent alert that played sound. Each new sounding alert
     * releases the previous player first, and the dialog buttons stop it.
     */
    MediaPlayer alertPlayer = null;
    /**
     * True between registering notificationReceiver in onResume and unregistering it in onPause.
     * It guards both calls so each runs once per resume/pause cycle; unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    Boolean receiverRegistered = false;
    /**
     * Starts true, is set true in onResume and false in onStop, so isInForeground also reports
     * true while the activity is paused but still visible.
     */
    private boolean resumed = true;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.add_sensor_device)
    IconTextView addSensorDevice;

    @BindView(R.id.calendar)
    IconTextView calendar;

    /**
     * From KitKat on, the LOCATION_MODE setting is read. If that setting is missing, locationMode
     * stays 0, which equals LOCATION_MODE_OFF, so the result is false. Before KitKat, the
     * allowed-providers string is read, and a null or empty string counts as disabled.
     */
    public static boolean isLocationEnabled(Context context)
    {
        int locationMode = 0;
        boolean rtn = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            rtn = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            rtn = !TextUtils.isEmpty(locationProviders);
        }
        return rtn;
    }

    /**
     * When the activity is restored from saved state, this finishes the instance, relaunches the
     * same intent and returns true, so fragments and tabs are always built from scratch. onCreate
     * must then return at once, before setting instance or binding views.
     */
    private boolean recreateIfNeeded(Bundle savedInstanceState)
    {
        // When restored from a saved state, restart the activity with its intent instead
        if (savedInstanceState != null)
        {
            Intent intent = getIntent();
            finish();
            startActivity(intent);

            return true;
        }
        return false;
    }

    public static MainActivity getInstance() {
        return MainActivity.instance;
    }

    private void showLocationSettingsDialog() // show a dialog asking the user to enable location
    {
        // The dialog is not cancelable, so the user must pick a button. Enable opens the system
        // location settings with request code 88.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.location_required_message))
                .setCancelable(false)
                .setTitle(getString(R.string.location_required_title))
                .setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                MainActivity.this.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 88);
            }
        })
        .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Must run after setContentView, because it looks the view up in the inflated layout; onCreate
     * calls it just before setTabData.
     */
    private void initTabLayout() {
        tabLayout = (CommonTabLayout) findViewById(R.id.tl);
    }

    /**
     * A TabIDs value with no matching branch would add no fragment, and every later fragment index
     * would then no longer match its getValue().
     */
    private void initFragmentsAndTabs() {
        // Create tabs and fragments
        for (TabIDs tab : TabIDs.values()) {
            if (tab == TabIDs.Settings) {
                fragments.add(SettingFragment.newInstance());
            } else if (tab == TabIDs.Status) {
                fragments.add(StatusFragment.newInstance());
            } else if (tab == TabIDs.EditSensor) {
                fragments.add(EditFragment.newInstance());
            } else if (tab == TabIDs.Chart) {
                fragments.add(ChartFragment.newInstance());
            }
        }

        // Icons are taken by the same index as TabIDs.values(), so both icon arrays need one entry
        // per TabIDs value, in that order. A fifth one would throw ArrayIndexOutOfBoundsException here.
        TabIDs[] tabs = TabIDs.values();
        for (int i = 0; i < tabs.length; i++) {
            tabEntities.add(new TabEntity(tabs[i].getTitle(), mIconSelectIds[i], mIconUnselectIds[i]));
        }
    }

    /**
     * Called by the picker opened in showDatePicker. Year, month and day are set on a calendar
     * that starts at the current moment. Minute and second are forced to 59, while hour and
     * milliseconds keep their current values: picking a day at 14:05:10 gives that day at
     * 14:59:59. The month goes straight into Calendar.MONTH, so it is zero-based, like the value
     * showDatePicker seeds the picker with.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        ChartFragment chartFragment = ((ChartFragment) fragments.get(TabIDs.Chart.getValue()));

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        chartFragment.selectDate(calendar.getTime());
    }

    /**
     * With playSound, any current sound is replaced by the alert tone and the phone vibrates once.
     * In every case the method selects the sensor's page, switches to Status and opens a TagDialog
     * built with the UUID. Both buttons call cancelByTag, stop any playing sound and vibration,
     * and cancel the sensor's three wet-diaper reminder alarms. Only the remind_me_later (cancel)
     * button also broadcasts a RESET for the UUID.
     */
    public void showDiaperAlert(final String peripheralName, final String UUID, boolean playSound, final Context context)
    {
        if (playSound) {
            // alertPlayer holds only the latest player, so dismissing any alert stops whichever
            // sound started last. When playSound is false, dismissing still stops a player left
            // over from an earlier alert.
            if (alertPlayer != null) alertPlayer.release();
            alertPlayer = MediaPlayer.create(context, R.raw.alert);
            alertPlayer.start();
            // Entries alternate wait and vibrate times in milliseconds, starting with a 0 ms wait;
            // a repeat index of -1 plays the pattern once.
            long[] pattern = {0, 200, 200, 200, 200, 200, 500, 500, 200, 500, 200, 500, 500, 200, 200, 200, 200, 200, 1000};
            Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            v.vibrate(pattern, -1);
        }

        ((StatusFragment) fragments.get(TabIDs.Status.getValue())).selectSensorPage(UUID);
        // setCurrentTab only moves the tab bar. switchToTab follows to update the title, the
        // header buttons and the fragment's visible hint, and every programmatic tab change here
        // pairs the two calls.
        tabLayout.setCurrentTab(TabIDs.Status.getValue());
        switchToTab(TabIDs.Status.getValue());

        TagDialog dialog = new TagDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE, UUID);
        dialog.setTitleText(getString(R.string.soil_alarm))
                .setContentText(String.format(getString(R.string.it_seems_has_a_soiled_diaper), peripheralName))
                .setCustomImage(R.drawable.icon_remind_face)
                .setCancelText(getString(R.string.remind_me_later))
                .setConfirmText(getString(R.string.dont_remind_me))
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        TagDialog dialog = (TagDialog) sweetAlertDialog;
                        dialog.cancelByTag();
                        if (alertPlayer != null) {
                            alertPlayer.stop();
                            Vibrator vibe = (Vibrator) MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                            vibe.cancel();
                        }
                        bleService.cancelWetDiaperAlarm(UUID, AlarmType.DiaperAlarmReminder1.getCode());
                        bleService.cancelWetDiaperAlarm(UUID, AlarmType.DiaperAlarmReminder2.getCode());
                        bleService.cancelWetDiaperAlarm(UUID, AlarmType.DiaperAlarmReminder3.getCode());
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        TagDialog dialog = (TagDialog) sweetAlertDialog;
                        dialog.cancelByTag();

                        if (alertPlayer != null) {
                            alertPlayer.stop();
                            Vibrator vibe = (Vibrator) MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                            vibe.cancel();
                        }

                        bleService.cancelWetDiaperAlarm(UUID, AlarmType.DiaperAlarmReminder1.getCode());
                        bleService.cancelWetDiaperAlarm(UUID, AlarmType.DiaperAlarmReminder2.getCode());
                        bleService.cancelWetDiaperAlarm(UUID, AlarmType.DiaperAlarmReminder3.getCode());

                        // The action is the enum constant's string form, the same form this
                        // activity's receiver filter uses. The UUID and ACTION=RESET extras tell
                        // listeners of UIAlarmTriggerUpdateNotification which sensor is affected
                        // and what to do.
                        Intent msgIntent = new Intent(String.valueOf(NotificationType.UIAlarmTriggerUpdateNotification));
                        msgIntent.putExtra("UUID", UUID);
                        msgIntent.putExtra("ACTION", "RESET");
                        MainActivity.this.sendBroadcast(msgIntent);
                    }

                }).show();
    }

    /**
     * Follows the same flow as showDisconnectAlert, but with the reconnect tone and the pattern
     * {0, 1000, 0, 1000}, which is two back-to-back one-second buzzes. OK only closes the dialog
     * and stops sound and vibration; no alarms are cancelled and nothing is broadcast.
     */
    public void showReconnectAlert(final String peripheralName, final String UUID, boolean playSound, final Context context)
    {
        if (playSound) {
            if (alertPlayer != null) alertPlayer.release();
            alertPlayer = MediaPlayer.create(context, R.raw.alert_reconnect);
            alertPlayer.start();
            long[] pattern = {0, 1000, 0, 1000};
            Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            v.vibrate(pattern, -1);
        }


        ((StatusFragment) fragments.get(TabIDs.Status.getValue())).selectSensorPage(UUID);
        tabLayout.setCurrentTab(TabIDs.Status.getValue());
        switchToTab(TabIDs.Status.getValue());
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText(getString(R.string.connected))
                .setContentText(String.format(getString(R.string.reconnected_to_sensor),peripheralName))
                .setConfirmText(getString(R.string.OK))
                .showCancelButton(false)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();

                        if (alertPlayer != null) {
                            alertPlayer.stop();
                            Vibrator vibe = (Vibrator) MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                            vibe.cancel();
                        }
                    }
                })
                .show();
    }

    /**
     * tabIndex must be a valid index into fragments. The add-sensor button shows only on Status and
     * the calendar only on Chart; onCreate repeats these rules for the starting tab.
     */
    public void switchToTab(int tabIndex)
    {
        // The index is not range-checked here, which is why notificationReceiver checks TAB
        // against fragments.size() before calling.
        this.title.setText(TabIDs.fromInt(tabIndex).getTitle());
        if (tabIndex == TabIDs.Status.getValue()) {
            this.addSensorDevice.setVisibility(View.VISIBLE);
        } else {
            this.addSensorDevice.setVisibility(View.GONE);
        }

        if (tabIndex == TabIDs.Chart.getValue()) {
            this.calendar.setVisibility(View.VISIBLE);
        } else {
            this.calendar.setVisibility(View.GONE);
        }

        // Only the target fragment is told it is visible; no other fragment's hint is changed
        // here.
        fragments.get(tabIndex).setUserVisibleHint(true);
    }

    /**
     * When playSound is set, plays the anti-lost tone with a short buzz pattern. Then it selects
     * the sensor on the Status tab and shows a single-button warning whose OK stops any playing
     * sound and vibration.
     */
    public void showDisconnectAlert(final String peripheralName, final String UUID, boolean playSound, final Context context)
    {
        if (playSound) {
            if (alertPlayer != null) alertPlayer.release();
            alertPlayer = MediaPlayer.create(context, R.raw.anti_lost);
            alertPlayer.start();
            long[] pattern = {0, 200, 200, 200, 200, 200, 200, 500};
            Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            v.vibrate(pattern, -1);
        }


        ((StatusFragment) fragments.get(TabIDs.Status.getValue())).selectSensorPage(UUID);
        tabLayout.setCurrentTab(TabIDs.Status.getValue());
        switchToTab(TabIDs.Status.getValue());
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText(getString(R.string.disconnected))
                .setContentText(String.format(getString(R.string.disconnected_from_sensor), peripheralName))
                .setConfirmText(getString(R.string.OK))
                .showCancelButton(false)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();

                        if (alertPlayer != null) {
                            alertPlayer.stop();
                            Vibrator vibe = (Vibrator) MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                            vibe.cancel();
                        }
                    }
                })
                .show();
    }

    /**
     * playSound is ignored and both listeners only close the dialog. Unlike the other alerts, this
     * one leaves any sound already playing untouched.
     */
    public void showReadjustSensorAlert(final String peripheralName, final String UUID, boolean playSound, final Context context)
    {
        ((StatusFragment) fragments.get(TabIDs.Status.getValue())).selectSensorPage(UUID);
        tabLayout.setCurrentTab(TabIDs.Status.getValue());
        switchToTab(TabIDs.Status.getValue());
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE);
        dialog.setTitleText(getString(R.string.adjust_sensor_dialog_title))
                .setContentText(getString(R.string.adjust_sensor_dialog_content))
                .setConfirmText(getString(R.string.OK))
                .showCancelButton(false)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                    }
                })
                .show();
    }

    /**
     * A touch that starts outside the focused EditText's visible rectangle clears its focus and
     * hides the soft keyboard. The event is still passed to super, so the tap also reaches the
     * view under it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        return super.dispatchTouchEvent( ev );
    }

    public boolean isInForeground() {
        return this.resumed;
    }

    /**
     * On Android 6 and later, if coarse location is not yet granted, a dialog explains why first.
     * The permission is requested only when that dialog is dismissed, whether by OK or by back,
     * with request code 1, which onRequestPermissionsResult handles.
     */
    void requestCoarseLocationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.location_access_title));
                builder.setMessage(getString(R.string.location_access_message));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @TargetApi(23)
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                });
                builder.show();
            }
        }
    }

    void checkLocationEnabled()
    {
        if (!isLocationEnabled(this)) {
            showLocationSettingsDialog();
        }
    }

    void onPeripheralRemoved()
    {
        if (PeripheralsManager.getInstance().getPeripherals().size() == 0) {

        }
    }

    /**
     * From any other tab, Back returns to Status. On Status it asks for confirmation, and
     * confirming calls quitApp, which ends the process.
     */
    @Override
    public void onBackPressed() {
        if (tabLayout.getCurrentTab() != TabIDs.Status.getValue()) {
            tabLayout.setCurrentTab(TabIDs.Status.getValue());
            switchToTab(TabIDs.Status.getValue());
        } else {
            SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            dialog.setTitleText(getString(R.string.confirm_exit))
                    .setContentText(getString(R.string.quit_and_stop_monitoring))
                    .setCustomImage(R.drawable.face_level_one)
                    .setCancelText(getString(R.string.Cancel))
                    .setConfirmText(getString(R.string.yes))
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                            quitApp();
                            sweetAlertDialog.cancel();
                            sweetAlertDialog.cancel();

                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    })
                    .show();
        }
    }

    @OnClick(R.id.add_sensor_device)
    public void onClickAddSensorDevice(View view) {
        Intent intent = new Intent();
        /* 指定intent要啟動的類別 */
        intent.setClass(MainActivity.this, SensorActivity.class);

        MainActivity.this.startActivity(intent);
    }


    /**
     * Order matters: the restore check comes first, so a restored instance does nothing else.
     * setContentView and ButterKnife.bind run before anything touches title, addSensorDevice or
     * calendar. Fragments and tab entities are filled before setTabData hands them to the tab
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (recreateIfNeeded(savedInstanceState)) {
            return;
        }

        MainActivity.instance = this;

        if(launchCount == 0) {
            launchCount++;
            DisconnectEventLogger.logDisconnect(null,"----- APP START -----");
        }
        DisconnectEventLogger.logDisconnect(null,"----- CREATE MAIN ACTIVITY -----");

        // Applied before setContentView so the layout is inflated with this theme.
        setTheme(R.style.AppThemeNoActionBar);

        setContentView(R.layout.main_activity);
        ButterKnife.bind(this);

        // Create fragments and tabs
        initFragmentsAndTabs();
        // Find the tab layout
        initTabLayout();

        // Show the splash screen when there are no peripherals
        if (PeripheralsManager.getInstance().getCount() == 0) {
            // receiverRegistered is still false here for a new instance, because only onResume
            // sets it. With no known peripherals, the splash screen is therefore started on top of
            // this activity.
            if (!MainActivity.this.receiverRegistered) {
                Intent myIntent = new Intent(this, SplashActivity.class);
                startActivity(myIntent);
            }
        }

        // Tabs selection callback
        tabLayout.setTabData(tabEntities, this, R.id.fl_change, fragments);
        // With no sensors in ProfileStore, choosing Chart or EditSensor bounces back to Status
        // with a toast asking the user to add a sensor. Other tabs, and every tab once a sensor
        // exists, switch normally.
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                if(ProfileStore.getInstance().getSensors().size() == 0) {
                    if(TabIDs.Chart.getValue() ==  position || TabIDs.EditSensor.getValue() ==  position) {
                        tabLayout.setCurrentTab(TabIDs.Status.getValue());

                        switchToTab(TabIDs.Status.getValue());

                        if(TabIDs.Chart.getValue() ==  position) {
                            Toast.makeText(getApplicationContext(), getString(R.string.add_sensor_chart_tab), Toast.LENGTH_SHORT ).show();
                        } else if(TabIDs.EditSensor.getValue() ==  position) {
                            Toast.makeText(getApplicationContext(), getString(R.string.add_sensor_edit_tab), Toast.LENGTH_SHORT ).show();
                        }
                    } else {
                        switchToTab(position);
                    }
                } else {
                    switchToTab(position);
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });

        // Sets the header for whichever tab the layout starts on, as switchToTab would, but
        // without setUserVisibleHint.
        this.title.setText(TabIDs.fromInt(tabLayout.getCurrentTab()).getTitle());
        if(tabLayout.getCurrentTab() == TabIDs.Status.getValue()) { // For Status tab
            this.addSensorDevice.setVisibility(View.VISIBLE);
        } else {
            this.addSensorDevice.setVisibility(View.GONE);
        }

        if(tabLayout.getCurrentTab() == TabIDs.Chart.getValue()) { // For Chart tab
            this.calendar.setVisibility(View.VISIBLE);
        } else {
            this.calendar.setVisibility(View.GONE);
        }

        // Runs only on Android 6 and later, and only when at least one peripheral is known. The
        // location-settings dialog and the permission explanation can both be shown together.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PeripheralsManager.getInstance().getCount() > 0) {
                checkLocationEnabled();
                requestCoarseLocationPermission();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters from the same base context used in onResume, so alert broadcasts are handled
        // only between onResume and onPause.
        if (this.receiverRegistered)
        {
            getBaseContext().unregisterReceiver(this.notificationReceiver);
            this.receiverRegistered = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MainActivity", "coarse location permission granted");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.functionality_limited_title));
                    builder.setMessage(getString(R.string.functionality_limited_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;

        // Alerts that arrive with the activity's intent are shown with playSound false; broadcast
        // alerts instead read their sound setting in notificationReceiver.
        Intent intent  = getIntent();
        String UUID = intent.getStringExtra("UUID");
        String peripheralName = intent.getStringExtra("NAME");
        String alertTyp = intent.getStringExtra("TYPE");

        if (UUID != null) {
            if ("DIAPER_ALERT".equals(alertTyp)) {
                showDiaperAlert(peripheralName, UUID,false, this );
            }
            else if ("DISCONNECT".equals(alertTyp)) {
                showDisconnectAlert(peripheralName, UUID,false, this );
            }
            else if ("RECONNECT".equals(alertTyp)) {
                showReconnectAlert(peripheralName, UUID,false, this );
            }
            // Only UUID is removed, but that is enough to stop the same alert from showing again
            // on the next onResume, because every branch needs a UUID. An unrecognised TYPE is
            // dropped the same way.
            intent.removeExtra("UUID");
        }

        if (! this.receiverRegistered)
        {
            // Listens for tab changes, peripheral removal, alert display and quit. From Android 13
            // the receiver is registered as not exported, so only this app's own broadcasts reach
            // it.
            IntentFilter statusIntentFilter = new IntentFilter();
            statusIntentFilter.addAction(String.valueOf(NotificationType.UISetTabNotification));
            statusIntentFilter.addAction(String.valueOf(NotificationType.PeripheralRemoveNotification));
            statusIntentFilter.addAction(String.valueOf(NotificationType.DisplayAlertNotification));
            statusIntentFilter.addAction(String.valueOf(NotificationType.UIQuitAppNotification));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getBaseContext().registerReceiver(this.notificationReceiver, statusIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getBaseContext().registerReceiver(this.notificationReceiver, statusIntentFilter);
            }
            this.receiverRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.resumed = false;
    }

    /**
     * Quit app
     */
    public void quitApp()
    {
        // Stops the BLE service, waits 500 ms on the calling thread, clears the fragment back
        // stack, finishes and exits the process. popBackStack is asynchronous, so the entry count
        // does not drop during the loop, and one pop is queued per entry present at the start.
        // From Lollipop, finishAndRemoveTask also removes the task from recents; older versions
        // only finish.
        DisconnectEventLogger.getInstance();
        DisconnectEventLogger.logDisconnect(null,"----- QUIT APP ----");
        Log.i("MainActivity", "MainActivity-quitApp()-1");
        DiaperApplication.getInstance().stopBleService();
        SystemClock.sleep(500);

        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
        Log.i("MainActivity", "MainActivity-quitApp()-2");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Log.i("MainActivity", "MainActivity-quitApp()-3");

            finishAndRemoveTask();
        }
        else {
            Log.i("MainActivity", "MainActivity-quitApp()-4");
            finish();
        }
        Log.i("MainActivity", "MainActivity-quitApp()-5");
        System.exit(0);
    }

    /**
     * Handles quit, tab change, peripheral removal and alert notifications
     */
    protected final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is a separate if, not part of the else-if chain below. quitApp ends with
            // System.exit, so nothing after it runs.
            if(String.valueOf(NotificationType.UIQuitAppNotification).equals(intent.getAction())) {
                quitApp();
            }
            if (String.valueOf(NotificationType.UISetTabNotification).equals(intent.getAction())) {
                // A missing TAB extra defaults to Status. Values outside the fragment list are
                // ignored rather than passed to switchToTab.
                int tab = intent.getIntExtra("TAB", TabIDs.Status.getValue());
                if (tab >= 0 && tab < fragments.size()) {
                    tabLayout.setCurrentTab(tab);
                    switchToTab(tab);
                }
            }

            else if (String.valueOf(NotificationType.PeripheralRemoveNotification).equals(intent.getAction())) {
                onPeripheralRemoved();
            }
            else if (String.valueOf(NotificationType.DisplayAlertNotification).equals(intent.getAction())) {
                String alertTyp = intent.getStringExtra("TYPE");
                String peripheralName = intent.getStringExtra("NAME");
                String alertID = intent.getStringExtra("UUID");

                // A missing TYPE ends handling, and an unknown TYPE matches no case and shows
                // nothing. NAME and UUID are not checked and are passed on as they are.
                if (alertTyp == null) {
                    return;
                }

                switch (alertTyp) {
                    case "DIAPER_ALERT": {
                        // Each alert type reads its own sound setting: wet-diaper alerts use
                        // WetDiaperSoundAndVibrate, both connection alerts share
                        // LostConnectionSoundAndVibrate, and sensor readjustment never plays
                        // sound.
                        boolean playSound = SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.WetDiaperSoundAndVibrate);
                        showDiaperAlert(peripheralName, alertID, playSound, context);
                        break;
                    }
                    case "RECONNECT": {
                        boolean playSound = SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.LostConnectionSoundAndVibrate);
                        showReconnectAlert(peripheralName, alertID, playSound, context);
                        break;
                    }
                    case "DISCONNECT": {
                        boolean playSound = SettingsManager.getInstance().getBooleanSetting(SettingsManager.SettingKey.LostConnectionSoundAndVibrate);
                        showDisconnectAlert(peripheralName, alertID, playSound, context);
                        break;
                    }

                    case "READJUST_SENSOR": {
                        showReadjustSensorAlert(peripheralName, alertID, false, context);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Opens the picker on the chart's current end date, or on today when the chart has none; the
     * chosen date comes back through onDateSet. The button is visible only on the Chart tab.
     */
    @OnClick(R.id.calendar)
    public void showDatePicker(View view) {
        ChartFragment chartFragment = ((ChartFragment) fragments.get(TabIDs.Chart.getValue()));

        DatePickerDialog datePickerDialog = null;

        Calendar cal = Calendar.getInstance();

        Date endDate = chartFragment.getEndDate();
        if (endDate != null) {
            cal.setTime(endDate);
        }

        datePickerDialog = DatePickerDialog.newInstance(MainActivity.this,
                                cal.get(Calendar.YEAR),
                                cal.get(Calendar.MONTH),
                                cal.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimary));
        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
    }
}
