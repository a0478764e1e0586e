/*
 * Shows one pager page per stored sensor, with a row of dot indicators underneath that tracks the
 * visible page. Pages and dots are built when the view is created and then kept in step by add and
 * remove broadcasts received while the fragment is resumed. A handler redraws the pager every
 * minute while resumed, and each resume also queries the Parse backend for newer app versions,
 * which may show an update dialog. The sensorDeviceManager singleton holds the sensor list and the
 * current index. Its list order, the adapter's page order and the child order of selectSensorView
 * are treated as the same index space.
 */
package com.lorravan.smartdiaper.ui.status;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.data.local.SensorDeviceManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.data.local.model.Sensor;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.BaseFragment;
import com.lorravan.smartdiaper.util.Screen;
import com.lorravan.smartdiaper.util.SettingsManager;
import com.lorravan.smartdiaper.util.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

/**
 * Implements the page-change listener so that scrolling the pager moves the highlighted indicator
 * dot and updates the shared current index.
 */
public class StatusFragment extends BaseFragment  implements ViewPager.OnPageChangeListener{

    private static final String TAG = "StatusFragment";

    private Unbinder unbinder;

    @BindView(R.id.viewpager)
    ViewPager viewPager =  null;

    @BindView(R.id.selectSensorView)
    LinearLayout selectSensorView;

    /**
     * Index of the dot that is currently highlighted; onPageScrolled clears this dot before it
     * highlights the new one.
     */
    private int lastPosition = 0;

    /**
     * Shared singleton: its list order defines the page order, and its current index mirrors the
     * pager's position.
     */
    private SensorDeviceManager sensorDeviceManager = SensorDeviceManager.getInstance();

    /**
     * Both the handler and the runnable are recreated on every onResume, and the runnable is
     * removed in onPause.
     */
    private Handler refreshAllHandler = null;
    private Runnable refreshAllRunnable = null;

    private SDFragmentStatePagerAdapter pagerAdapter = null;

    /**
     * Guards against registering twice, because onResume can run many times during one view's
     * life; it is reset only after a successful unregister in onDestroyView.
     */
    private boolean mIsReceiverRegistered = false;

    /**
     * Static, so the count survives new fragment instances within the same process; once it is
     * above zero the optional-update dialog is not shown again.
     */
    static int newVersionCheckCount = 0;

    public StatusFragment() {
    }

    /**
     * Creates a fresh fragment on every call; no instance is kept.
     */
    public static StatusFragment getInstance() {
        return new StatusFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_fragment, null);
        // Binding has to happen before initViews, which uses viewPager and selectSensorView; the
        // unbinder is kept so those fields can be cleared in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mIsReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            // The action strings are the enum constants' string forms, so senders must build their
            // intents from the same constants.
            filter.addAction(String.valueOf(InAppMessageID.PeripheralAddNotification));
            filter.addAction(String.valueOf(InAppMessageID.PeripheralRemoveNotification));
            // Not exported, so other apps cannot deliver these actions to this receiver.
            ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            mIsReceiverRegistered = true;
        }

        boolean b = SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DemoMode);

        // Runs on every resume: the forced dialog can reappear each time, while the optional one
        // is limited by newVersionCheckCount.
        checkToUpdateAppVersion();

        // Initialize the handler instance
        refreshAllHandler = new Handler();
        // The runnable reschedules itself every 60000 ms after a first delay of 10000 ms, so one
        // redraw chain runs per resume until onPause removes it.
        refreshAllRunnable = new Runnable() {
            @Override
            public void run() {
                // viewPager is set to null by unbind in onDestroyView, so the check skips the
                // redraw once the view is gone.
                if (pagerAdapter != null && viewPager != null) {
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.refreshDrawableState();
                }
                refreshAllHandler.postDelayed(this, 60000);
            }
        };

        refreshAllHandler.postDelayed(refreshAllRunnable, 10000);

    }

    /**
     * Fetches the Android rows of the App_version class in the background and examines each row in
     * the callback, which may run after the fragment has been detached.
     */
    void checkToUpdateAppVersion() {
        if (true == SettingsManager.IS_HOSPITAL_TRIAL_VERSION) {
            // skip the automatic check for update if under testing
            Log.w("MainActivity", "checkToUpdateAppVersion: hosptial test version, abandon app store check");
            return;
        }

        // check parse backend of a new version
        ParseQuery<ParseObject> query = ParseQuery.getQuery("App_version");
        query.whereEqualTo("OperatingSystem", "Android");
        query.findInBackground(new FindCallback<ParseObject>() {
            private ParseObject appVersionInfo = null;

            @Override
            public void done(List<ParseObject> versions, ParseException e) {
                if (e == null) {
                    Log.d("appVersionInfo", "Retrieved " + versions.size() + " app versions");
                    // get the info form Parse backend server, app version is stored to
                    // "App_version" class
                    for (ParseObject version : versions) {
                        // Only rows with MinorNumber above 14 are used; for example 14 is skipped
                        // and 15 is processed. Each such row overwrites SettingsManager.useSTA, so
                        // the last matching row decides its value, and this happens even when the
                        // fragment is detached.
                        if (version.getInt("MinorNumber") > 14) {

                            SettingsManager.getInstance();
                            boolean useSTAI = version.getBoolean("useSTAID");
                            SettingsManager.getInstance().useSTA = useSTAI;
                            // getActivity and getString need an attached fragment, so the dialog
                            // part is skipped once it has been detached.
                            if (!isAdded())
                                continue;

                            // A forced row shows a non-cancelable dialog with only the store
                            // button; it is not counted, so every forced row shows its own dialog.
                            if (true == version.getBoolean("forceUpdate")) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(StatusFragment.this.getActivity());
                                dialog.setTitle(StatusFragment.this.getString(R.string.new_version_released));
                                dialog.setMessage(StatusFragment.this.getString(R.string.new_version_update_required));
                                dialog.setPositiveButton(StatusFragment.this.getString(R.string.go_to_app_store),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                final String appPackageName = StatusFragment.this.getActivity().getPackageName();
                                                // Tries the store app's market URI first and falls
                                                // back to the store web page when no activity
                                                // handles that scheme.
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                            }
                                        });
                                dialog.setCancelable(false);
                                dialog.create().show();
                            } else {
                                // Once the optional dialog has been shown, later optional rows
                                // are skipped; a forced row after them is still examined.
                                if (newVersionCheckCount > 0)
                                    continue;
                                // Incremented before the dialog is built, so later optional rows
                                // in this or any later check are skipped.
                                newVersionCheckCount++;
                                // new version released, optional to update;
                                // only notify one time
                                AlertDialog.Builder dialog = new AlertDialog.Builder(StatusFragment.this.getActivity());
                                dialog.setTitle(StatusFragment.this.getString(R.string.new_version_released));
                                dialog.setMessage(String.format(StatusFragment.this.getString(R.string.new_version_update_optional)));
                                dialog.setPositiveButton(StatusFragment.this.getString(R.string.go_to_app_store), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String appPackageName = StatusFragment.this.getActivity().getPackageName();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }
                                });
                                // The optional dialog can be dismissed by back or outside tap, or
                                // by the no-thanks button, whose handler does nothing beyond the
                                // default dismissal.
                                dialog.setCancelable(true);
                                dialog.setNegativeButton(StatusFragment.this.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                dialog.create().show();
                            }
                        }
                    }
                } else {
                    // A failed query is only logged and is not retried until the next resume.
                    Log.d("MainActivity", "Error getting data from server: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic redraw while paused; onResume then creates a new handler and
        // runnable.
        if (refreshAllHandler != null) {
            refreshAllHandler.removeCallbacks(refreshAllRunnable);
        }
    }

    @Override
    public void onDestroyView() {
        // unregisterReceiver throws if the receiver is not registered; the catch swallows that
        // case and leaves the flag unchanged.
        try {
            getActivity().unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        } catch (Exception e) {
            // receiver not registered.
        }
        super.onDestroyView();
        // Unbinding sets viewPager and selectSensorView to null.
        if (unbinder != null)
            unbinder.unbind();
    }

    private void initViews(View root) {
        // The adapter uses the activity's fragment manager. Pages and dots are added before
        // setAdapter; at that point getCurrentItem is 0, so the first dot is drawn as selected.
        pagerAdapter = new SDFragmentStatePagerAdapter(getActivity().getSupportFragmentManager());
        InitializePageFragments();

        viewPager.setAdapter(pagerAdapter);
        // Keeps up to 10 pages on each side of the visible one alive instead of recreating them
        // while swiping.
        viewPager.setOffscreenPageLimit(10);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Registers a Sensor only for each peripheral that Utils.checkDeviceConnected reports as
     * connected. Pages and dots are built only if at least one peripheral is connected, and then
     * they are built for every sensor in the manager's list.
     */
    private void InitializePageFragments_Both() {
        PeripheralsManager bluetoothDeviceManager = PeripheralsManager.getInstance();
        boolean connected = false;
        for (PeripheralManager peripheral : bluetoothDeviceManager.get()) {
            if (Utils.checkDeviceConnected(getActivity(), peripheral.macAddress.toLowerCase())) {
                connected = true;
                // only connected devices are displayed.
                Sensor sensor = SensorDeviceManager.getInstance().getItem(peripheral.macAddress);
                // Reuses the manager's existing sensor for this MAC address; otherwise it builds
                // one from the peripheral's stored fields before storing it with setBySensorID.
                if (sensor == null) {
                    sensor = new Sensor(peripheral.macAddress, peripheral.storedName);
                    sensor.setAddedAt(peripheral.addedAt);
                    sensor.setGender(peripheral.gender);
                    sensor.setAge(peripheral.ageInMonths);
                    sensor.setOriginalAge(peripheral.originalAgeInMonths);
                    sensor.setSetAgeTimeStamp(peripheral.ageSetTimeStamp);
                    sensor.setLastSoilageTime(peripheral.lastSoilageTime);
                    sensor.setThresholdWeight(peripheral.diaperComfortLevelManager.getThresholdWeight());
                }
                SensorDeviceManager.getInstance().setBySensorID(sensor);
            }
        }

        if (connected) {
            // add a page for every stored sensor
            List<Sensor> list = sensorDeviceManager.get();
            for (Sensor sensor : list) {
                pagerAdapter.addPage(sensor);
            }

            // One dot per sensor, added in list order so that dot index i matches page index i.
            for (int i = 0; i < sensorDeviceManager.size(); i++) {
                addSelectSensorViewPoint(sensorDeviceManager.get().get(i));
            }
        }
    }


    /**
     * Registers a Sensor for every known peripheral whether it is connected or not, then adds one
     * page and one dot for each sensor in the manager's list, in the same order.
     */
    private void InitializePageFragments()
    {

        PeripheralsManager bluetoothDeviceManager = PeripheralsManager.getInstance();
        for (PeripheralManager peripheral : bluetoothDeviceManager.get()) {
            Sensor sensor = SensorDeviceManager.getInstance().getItem(peripheral.macAddress);
            if (sensor == null) {
                // read the stored sensor info from the peripheral manager
                sensor = new Sensor(peripheral.macAddress, peripheral.storedName);
                sensor.setAddedAt(peripheral.addedAt);
                sensor.setGender(peripheral.gender);
                sensor.setAge(peripheral.ageInMonths);
                sensor.setOriginalAge(peripheral.originalAgeInMonths);
                sensor.setSetAgeTimeStamp(peripheral.ageSetTimeStamp);
                sensor.setLastSoilageTime(peripheral.lastSoilageTime);
                sensor.setThresholdWeight(peripheral.diaperComfortLevelManager.getThresholdWeight());
            }
            SensorDeviceManager.getInstance().setBySensorID(sensor);
        }


        // add a page for every stored sensor
        List<Sensor> list = sensorDeviceManager.get();
        for (Sensor sensor : list) {
            pagerAdapter.addPage(sensor);
        }

        for (int i = 0; i < sensorDeviceManager.size(); i++) {
            addSelectSensorViewPoint(sensorDeviceManager.get().get(i));
        }

    }

    /**
     * Jumps to the page whose sensor ID matches case-insensitively, updating the manager's current
     * index first and then the pager. The loop does not stop at a match, so with duplicate IDs the
     * last match is shown.
     */
    public void DisplaySensorByUUID(String sensorUUID) {
        for(int i = 0; i < pagerAdapter.getCount(); i ++) {
            StatusPageFragment pageFragment = ((StatusPageFragment)pagerAdapter.getItem(i));
            String pageSensorID = pageFragment.getSensorID();
            if (pageSensorID.toLowerCase().equals(sensorUUID.toLowerCase())){
                sensorDeviceManager.setCurrentIndex(i);
                viewPager.setCurrentItem(sensorDeviceManager.getCurrentIndex());
                viewPager.refreshDrawableState();
            }
        }

    }
    /**
     * Returns early if a page for this sensor already exists, comparing IDs case-insensitively.
     * Otherwise it appends a page and selects index size()-1, which is the new page when the
     * manager and adapter hold the same count; for example, 2 pages plus the new sensor gives size
     * 3 and index 2.
     */
    private void AddStatusPageFragmentForSensor(Sensor sensor) {
        for(int i = 0; i < pagerAdapter.getCount(); i ++) {
            StatusPageFragment pageFragment = ((StatusPageFragment)pagerAdapter.getItem(i));
            String pageSensorID = pageFragment.getSensorID();
            if (pageSensorID.toLowerCase().equals(sensor.getUUID().toLowerCase())){
                // sensor page existing do not need to add to it again
                return;
            }
        }

        // page is not found, let's add it
        pagerAdapter.addPage(sensor);
        pagerAdapter.notifyDataSetChanged();

        Log.d(TAG, "AddStatusPageFragmentForSensor: sensor count: " + sensorDeviceManager.size() );

        sensorDeviceManager.setCurrentIndex(sensorDeviceManager.size() -1);
        viewPager.setCurrentItem(sensorDeviceManager.getCurrentIndex());
        // Added after setCurrentItem so the colour check in addSelectSensorViewPoint compares
        // against the new position; the previously highlighted dot is cleared by onPageScrolled.
        addSelectSensorViewPoint(sensor);
        viewPager.refreshDrawableState();
        Log.d("SDPA ", "after add: " + sensorDeviceManager.getCurrentIndex() + " " + viewPager.getCurrentItem());
        Log.d("SDPA ", "after add total: " + sensorDeviceManager.size() + " " + pagerAdapter.getCount());
    }

    /**
     * Walks backwards so that deleting index i does not shift indices still to be visited. The
     * page, the dot and the manager entry are removed at the same index, which relies on the three
     * staying aligned. For example, with pages A, B, C, removing B deletes page 1 and dot 1, then
     * checks index 0.
     */
    private void RemoveSensorFragment(String sensorID) {
        for(int i = pagerAdapter.getCount() -1; i >= 0; i --) {
            StatusPageFragment pageFragment = ((StatusPageFragment)pagerAdapter.getItem(i));
            String pageSensorID = pageFragment.getSensorID();
            if (pageSensorID.toLowerCase().equals(sensorID.toLowerCase())){
                // sensor found and let's remove it from pager
                sensorDeviceManager.remove(sensorID);
                pagerAdapter.deletePage(i);

                selectSensorView.removeViewAt(i);
                pagerAdapter.notifyDataSetChanged();
                Sensor currentSensor = sensorDeviceManager.getCurrentSensor();
                // The pager moves to whatever current index the manager holds after the removal.
                viewPager.setCurrentItem(sensorDeviceManager.getCurrentIndex());
                viewPager.refreshDrawableState();
            }
        }

        Log.d("SDPA ", "after remove: " + sensorDeviceManager.getCurrentIndex() + " " + viewPager.getCurrentItem());
        Log.d("SDPA ", "after remove total: " + sensorDeviceManager.size() + " " + pagerAdapter.getCount());

    }

    /**
     * Appends a 30 dp square dot with equal margins. It is drawn selected when the sensor's index
     * in the manager's list equals the pager's current item; a sensor not in the list gives
     * indexOf -1 and is never selected.
     */
    private void addSelectSensorViewPoint(Sensor sensor) {
        View view = new View(getContext());
        int size = Screen.convertDIPToPixels(getContext(), 30);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        int margin = (int) getResources().getDimension(R.dimen.status_icon_font_margin);
        layoutParams.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(layoutParams);
        setSelectSensorViewPointColor(view, sensorDeviceManager.get().indexOf(sensor) == viewPager.getCurrentItem());
        selectSensorView.addView(view);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Fires repeatedly during a drag, with the position of the leftmost visible page.
        // getChildAt returns null for an index out of range, which setSelectSensorViewPointColor
        // ignores.
        synchronized (this){
            View v = selectSensorView.getChildAt(lastPosition);
            View p = selectSensorView.getChildAt(position);
            setSelectSensorViewPointColor(v, false);
            setSelectSensorViewPointColor(p, true);
            sensorDeviceManager.setCurrentIndex(position);
            Log.d(TAG, "onPageScrolled: Scrolled from " + lastPosition + " to " + position);
            lastPosition = position;
        }
    }

    @Override
    public void onPageSelected(int i) {
        // Only forces a redraw; indicator and index updates happen in onPageScrolled.
        viewPager.refreshDrawableState();
        Log.d("","onPageSelected: " );
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * A null view, such as an out-of-range dot, is ignored.
     */
    private void setSelectSensorViewPointColor(View v, boolean isSelected) {
        if (v == null) {
            return;
        }
        if (isSelected) {
            v.setBackgroundResource(R.drawable.circle_enable);
        } else {
            v.setBackgroundResource(R.drawable.circle_disable);
        }
    }

    /**
     * On an add broadcast it reuses the stored sensor for the UUID or builds one from the extras,
     * with age 6 when AGE is absent, the age timestamp set to now and threshold 0. It stores the
     * sensor, then adds its page. On a remove broadcast it drops the page, dot and manager entry
     * for the UUID.
     */
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(String.valueOf(InAppMessageID.PeripheralAddNotification))) {
                // device is configured, add its page.
                String sensorUUID = intent.getStringExtra("UUID");
                Sensor sensor = sensorDeviceManager.getItem(sensorUUID);
                if (sensor == null) {
                    sensor = new Sensor(sensorUUID, intent.getStringExtra("NAME"));
                    sensor.setAge(intent.getIntExtra("AGE", 6));
                    sensor.setSetAgeTimeStamp(new Date());
                    sensor.setGender(intent.getStringExtra("GENDER"));
                    sensor.setThresholdWeight(0);
                }
                // The sensor is stored before AddStatusPageFragmentForSensor, whose size()-1 index
                // assumes the manager already counts it.
                sensorDeviceManager.setBySensorID(sensor);
                AddStatusPageFragmentForSensor(sensor);

            } else if (intent.getAction().equals(String.valueOf(InAppMessageID.PeripheralRemoveNotification))) {
                String sensorUUID = intent.getStringExtra("UUID");
                RemoveSensorFragment(sensorUUID);
            }
        }
    };

}
