/*
 * Shows one status page per diaper sensor in a ViewPager, with a row of round indicator views
 * below it whose child order matches the page order. When the view is created, the pages are
 * filled from the peripherals known to PeripheralsManager, merged into the shared ProfileStore.
 * After that, a broadcast receiver adds or removes pages as peripherals come and go. Scrolling
 * lights the matching indicator and writes the selected index back to ProfileStore. While resumed,
 * the fragment also checks a Parse App_version table for a newer release and refreshes all pages
 * every minute, and onPause stops that timer.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorravan.smartdiaper.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import tw.com.quaravio.smartdiaper.bluetooth.PeripheralsManager;
import tw.com.quaravio.smartdiaper.data.ProfileStore;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralData;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralManager;
import tw.com.quaravio.smartdiaper.ui.DiaperFragment;
import com.lorravan.smartdiaper.util.Utils;
import com.lorravan.smartdiaper.util.Screen;
import tw.com.quaravio.smartdiaper.util.QuitConfirmDialog;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

public class StatusFragment extends DiaperFragment implements ViewPager.OnPageChangeListener {

    /**
     * Bound by ButterKnife in onCreateView; it is null before then and after unbind in
     * onDestroyView.
     */
    @BindView(R.id.viewpager)
    ViewPager viewPager = null;

    /**
     * Holds one indicator view per page, added in page order so child i belongs to page i;
     * removeSensorPage and onPageScrolled rely on that.
     */
    @BindView (R.id.selectSensorView)
    LinearLayout selectSensorView;
    private Unbinder unbinder;
    /**
     * Index of the page whose indicator is currently lit; onPageScrolled unlights it before
     * lighting the new one.
     */
    private int currentPosition = 0;
    /**
     * Shared singleton; this fragment reads its sensor list and selected index and writes both as
     * pages change.
     */
    private ProfileStore sensorRepository = ProfileStore.getInstance();

    /**
     * Created fresh in each onResume to drive the periodic page refresh; onPause removes the
     * pending callback.
     */
    private Handler handler = null;
    private Runnable refreshRunnable = null;
    private SensorPagerAdapter pagerAdapter = null;

    /**
     * Set once the receiver is registered, so later onResume calls skip registering it again.
     */
    private boolean receiverRegistered = false;

    /**
     * Stores in ProfileStore each peripheral that Utils.checkDeviceConnected reports as connected,
     * matched by lowercased MAC address. It reuses an already stored PeripheralData or builds one
     * from the peripheral's fields. Only if at least one sensor was stored does it fill the
     * adapter and indicator row, and then it adds the whole repository list, not just the new
     * sensors. Example: three peripherals with one connected gives a page and an indicator for
     * every sensor ProfileStore holds.
     */
    private void refreshScannedSensors() {
        boolean sensorWasAdded = false;
        PeripheralsManager sm = PeripheralsManager.getInstance();
        for (PeripheralManager peripheral: sm.getPeripherals()) {
            if (Utils.checkDeviceConnected(getActivity(), peripheral.macAddress.toLowerCase())) {
                PeripheralData sensor = ProfileStore.getInstance().getSensorByUuid(peripheral.macAddress);
                if ( sensor == null) {
                    sensor = new PeripheralData(peripheral.macAddress, peripheral.name);
                    sensor.setAddedAt(peripheral.addedAt);
                    sensor.setSex(peripheral.gender);
                    sensor.setAge(peripheral.age);
                    sensor.setOriginalAge(peripheral.originalAge);
                    sensor.setAgeSetAt(peripheral.ageSetTimestamp);
                    sensor.setLastSoilageTime(peripheral.lastSoilageTime);
                    sensor.setState(peripheral.getConnectionState());
                }
                ProfileStore.getInstance().addOrUpdate(sensor);
                sensorWasAdded = true;
            }
        }

        if (sensorWasAdded) {
            for (PeripheralData sensor: sensorRepository.getSensors()) {
                pagerAdapter.addSensor(sensor);
            }

            // Indicators follow the same repository order as the pages, so indicator i matches
            // page i; each one's lit state is judged against the pager's current item.
            for (int i = 0; i < sensorRepository.getCount(); i++) {
                PeripheralData sensor = sensorRepository.getSensors().get(i);
                addSensorIndicator(sensor);
            }
        }
    }

    /**
     * Does the same merge as refreshScannedSensors but without the connection check, so every
     * peripheral PeripheralsManager knows is stored. The adapter and indicators are always filled
     * from the full repository.
     */
    private void loadAllScannedSensors() {
        PeripheralsManager sm = PeripheralsManager.getInstance();
        for (PeripheralManager peripheral: sm.getPeripherals()) {
            PeripheralData sensor = ProfileStore.getInstance().getSensorByUuid(peripheral.macAddress);
            if ( sensor == null) {
                sensor = new PeripheralData(peripheral.macAddress, peripheral.name);
                sensor.setAddedAt(peripheral.addedAt);
                sensor.setSex(peripheral.gender);
                sensor.setAge(peripheral.age);
                sensor.setOriginalAge(peripheral.originalAge);
                sensor.setAgeSetAt(peripheral.ageSetTimestamp);
                sensor.setLastSoilageTime(peripheral.lastSoilageTime);
                sensor.setState(peripheral.getConnectionState());
            }
            ProfileStore.getInstance().addOrUpdate(sensor);
        }

        for (PeripheralData sensor: sensorRepository.getSensors()) {
            pagerAdapter.addSensor(sensor);
        }

        for (int i = 0; i < sensorRepository.getCount(); i++) {
            PeripheralData sensor = sensorRepository.getSensors().get(i);
            addSensorIndicator(sensor);
        }
    }

    public static StatusFragment newInstance() {
        return new StatusFragment();
    }

    /**
     * The adapter is filled before setAdapter, so the pager starts with all its pages.
     * isAppInstalled chooses between storing only connected peripherals and storing all of them.
     */
    private void initViewPager(View view) {
        pagerAdapter = new SensorPagerAdapter(getActivity().getSupportFragmentManager());
        if (DiaperApplication.isAppInstalled()) {
            refreshScannedSensors();
        } else {
            loadAllScannedSensors();
        }

        viewPager.setAdapter(pagerAdapter);
        // Keeps up to ten pages on each side of the current one alive instead of destroying them
        // when off screen.
        viewPager.setOffscreenPageLimit(10);
        // Page movement calls back into onPageScrolled, which keeps the indicators and the
        // selected index in step.
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Accepts null because getChildAt returns null for an index that has no indicator.
     */
    private void setIndicatorSelected(View view, boolean enable) {
        if (view != null) {
            if (enable) {
                view.setBackgroundResource(R.drawable.circle_enable);
            } else {
                view.setBackgroundResource(R.drawable.circle_disable);
            }
        }
    }

    /**
     * Each check calls getItem, which builds a new StatusPageFragment through newInstance only to
     * read its uuid; the match ignores case. A new page is selected as the last repository index,
     * which assumes the caller has already stored the sensor in ProfileStore, as the broadcast
     * receiver does. Example: with three stored sensors, the selected index becomes 2 and the
     * pager moves to page 2.
     */
    private void addSensorPage(PeripheralData sensor) {
        // first check to see if it already exists
        boolean exists = false;
        for (int position = 0; position < pagerAdapter.getCount(); position++) {
            StatusPageFragment f = (StatusPageFragment) pagerAdapter.getItem(position);
            String uuid = f.getSensorUuid();
            if (uuid.toLowerCase().equals(sensor.getUuid().toLowerCase())) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            pagerAdapter.addSensor(sensor);
            pagerAdapter.notifyDataSetChanged();
            Log.d("StatusFragment", "AddStatusPageFragmentForSensor: sensor count: " + sensorRepository.getCount());

            sensorRepository.setSelectedIndex(sensorRepository.getCount() - 1);
            viewPager.setCurrentItem(sensorRepository.getSelectedIndex());
            // Added after setCurrentItem, so the new indicator is lit when its page is the current
            // one.
            addSensorIndicator(sensor);
            viewPager.refreshDrawableState();

            Log.d("SDPA ", "after add: " + sensorRepository.getSelectedIndex() + " " + viewPager.getCurrentItem());
            Log.d("SDPA ", "after add total: " + sensorRepository.getCount() + " " + pagerAdapter.getCount());
        }
    }

    /**
     * Builds a 30 dp square indicator with the status_icon_font_margin dimension on every side and
     * appends it to the row. It starts lit only when the sensor's index in ProfileStore, found
     * with indexOf and so by equals, equals the pager's current item.
     */
    private void addSensorIndicator(PeripheralData sensor) {
        View view = new View(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Screen.convertDIPToPixels(getContext(), 30), Screen.convertDIPToPixels(getContext(), 30));
        lp.setMargins(
            (int) getResources().getDimension(R.dimen.status_icon_font_margin),
            (int) getResources().getDimension(R.dimen.status_icon_font_margin),
            (int) getResources().getDimension(R.dimen.status_icon_font_margin),
            (int) getResources().getDimension(R.dimen.status_icon_font_margin)
        );
        view.setLayoutParams(lp);

        ProfileStore sr = ProfileStore.getInstance();
        boolean enable = sr.getSensors().indexOf(sensor) == viewPager.getCurrentItem();
        setIndicatorSelected(view, enable);

        selectSensorView.addView(view);
    }

    /**
     * Walks positions from last to first, so removing at one position does not shift positions not
     * yet visited; the match ignores case. On a match, the sensor leaves ProfileStore, the adapter
     * and the indicator row at the same index. The pager then jumps to whatever selected index
     * ProfileStore now reports.
     */
    private void removeSensorPage(String uuid) {
        for (int position = pagerAdapter.getCount() - 1; position >= 0; position--) {
            StatusPageFragment f = (StatusPageFragment) pagerAdapter.getItem(position);
            String uuidFromPage = f.getSensorUuid();
            if (uuidFromPage.toLowerCase().equals(uuid.toLowerCase())) {
                sensorRepository.removeSensor(uuid);
                pagerAdapter.removeSensor(position);
                selectSensorView.removeViewAt(position);
                pagerAdapter.notifyDataSetChanged();
                sensorRepository.getCurrentSensor();
                viewPager.setCurrentItem(sensorRepository.getSelectedIndex());
                viewPager.refreshDrawableState();
            }
        }
        Log.d("SDPA ", "after remove: " + sensorRepository.getSelectedIndex() + " " + viewPager.getCurrentItem());
        Log.d("SDPA ", "after remove total: " + sensorRepository.getCount() + " " + pagerAdapter.getCount());
    }

    /**
     * Static, so all instances share it; once it is above zero, later optional update prompts are
     * skipped while the class stays loaded. Forced prompts do not use it.
     */
    static int updateDialogShownCount = 0;
    /**
     * When debugEnabled is set, nothing is queried. Otherwise a background Parse query fetches
     * App_version rows whose OperatingSystem is Android, and the callback acts only on rows whose
     * MinorNumber is above 3. Example: with rows whose MinorNumber is 2 and 5, only the second can
     * change settings or show a dialog.
     */
    void checkForAppUpdate() {
        if (SettingsManager.debugEnabled) {
            Log.w("MainActivity", "checkToUpdateAppVersion: hosptial test version, abandon app store check");
        } else {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("App_version");
            query.whereEqualTo("OperatingSystem", "Android");
            query.findInBackground(new FindCallback<ParseObject>() {
                private ParseObject lastObject = null;

                @Override
                public void done(List<ParseObject> itemList, ParseException e) {
                    if (e == null) {
                        Log.d("appVersionInfo","Retrieved " + itemList.size() + " app versions");
                        for (ParseObject obj: itemList) {
                            int MinorNumber = obj.getInt("MinorNumber");

                            if (MinorNumber > 3) {
                                if (SettingsManager.getInstance().debugEnabled) {
                                }
                                // The useSTAID value is copied into SettingsManager before the
                                // isAdded check, so it is applied even when the fragment is no
                                // longer attached.
                                boolean useStaid = obj.getBoolean("useSTAID");
                                SettingsManager.getInstance().loaded = useStaid;
                                // The dialogs need getActivity and getString, which require the
                                // fragment to be attached, so a detached fragment skips the
                                // prompts.
                                if (!isAdded()) {
                                    continue;
                                }
                                boolean forceUpdate = obj.getBoolean("forceUpdate");

                                // A forced update uses QuitConfirmDialog with no cancel button and
                                // is shown for every matching row, whatever updateDialogShownCount
                                // holds.
                                if (true == forceUpdate) {
                                    new QuitConfirmDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                            .setTitleText(getString(R.string.new_version_released))
                                            .setContentText(getString(R.string.new_version_update_required))
                                            .setConfirmText(getString(R.string.go_to_app_store))
                                            .showCancelButton(false)
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    String appPackageName = getActivity().getPackageName();

                                                    // Tries the market URI first; if no activity handles
                                                    // it, the ActivityNotFoundException branch opens the
                                                    // same listing as an https web address.
                                                    try {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                    } catch (ActivityNotFoundException anfe) {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                    }
                                                }
                                            })
                                            .show();
                                } else {
                                    // The counter is bumped before the dialog appears, so a second
                                    // matching row in the same result is skipped as well.
                                    if (updateDialogShownCount > 0) {
                                        continue; // already shown
                                    }
                                    updateDialogShownCount++;

                                    new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                            .setTitleText(getString(R.string.new_version_released))
                                            .setContentText(String.format(getString(R.string.new_version_update_optional)))
                                            .setCancelText(getString(R.string.no_thanks))
                                            .setConfirmText(getString(R.string.go_to_app_store))
                                            .showCancelButton(true)
                                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                }
                                            })
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    // 跳到應用程式市集頁面
                                                    String appPackageName = getActivity().getPackageName();
                                                    try {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                    } catch (ActivityNotFoundException anfe) {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                    }
                                                    sweetAlertDialog.dismiss();
                                                }
                                            }).show();
                                }
                            }
                        }
                    } else {
                        // Failures are only logged; no dialog appears and settings stay unchanged.
                        Log.d("MainActivity", "Error getting data from server: " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_fragment, null);
        // Binding has to come before initViewPager, which uses viewPager and selectSensorView.
        unbinder = ButterKnife.bind(this, view);
        initViewPager(view);
        return view;
    }

    /**
     * The pager calls this repeatedly while pages move, and position is the page at the left edge.
     * Each call unlights the indicator at currentPosition, lights the one at position and stores
     * position as ProfileStore's selected index. Example: with currentPosition 0 and position 1,
     * indicator 0 turns off, indicator 1 turns on and index 1 is selected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        synchronized (this) {
            final View currentIndicator = selectSensorView.getChildAt(currentPosition);
            final View nextIndicator = selectSensorView.getChildAt(position);

            setIndicatorSelected(currentIndicator, false);
            setIndicatorSelected(nextIndicator, true);

            sensorRepository.setSelectedIndex(position);
            Log.d("StatusFragment", "onPageScrolled: Scrolled from " + currentPosition + " to " + position);
            currentPosition = position;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only redraws the pager; selection tracking happens in onPageScrolled.
     */
    @Override
    public void onPageSelected(int position) {
        viewPager.refreshDrawableState();
        Log.d("", "onPageSelected: ");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Matches uuid ignoring case and moves the pager there through ProfileStore's selected index.
     * With no break, the last matching page wins, and an unknown uuid changes nothing.
     */
    public void selectSensorPage(String uuid) {
        for (int position = 0; position < pagerAdapter.getCount(); position++) {
            StatusPageFragment f = (StatusPageFragment) pagerAdapter.getItem(position);
            String sensorUuid = f.getSensorUuid();
            if (sensorUuid.toLowerCase().equals(uuid.toLowerCase())) {
                sensorRepository.setSelectedIndex(position);
                viewPager.setCurrentItem(sensorRepository.getSelectedIndex());
                viewPager.refreshDrawableState();
            }
        }
    }


    /**
     * Reacts to peripheral add and remove broadcasts, whose actions are the String.valueOf of the
     * NotificationType values registered in onResume.
     */
    protected final BroadcastReceiver peripheralReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(String.valueOf(NotificationType.PeripheralAddNotification))) {
                String uuid = intent.getStringExtra("UUID");
                // An already stored sensor is reused. Otherwise one is built from the NAME, AGE
                // and GENDER extras, with AGE defaulting to 6, its age set time as now and a
                // threshold weight of 0.
                PeripheralData sensor = ProfileStore.getInstance().getSensorByUuid(uuid);
                if (sensor == null) {
                    sensor = new PeripheralData(uuid,intent.getStringExtra("NAME"));
                    sensor.setAge(intent.getIntExtra("AGE", 6));
                    sensor.setAgeSetAt(new Date());
                    sensor.setSex(intent.getStringExtra("GENDER"));
                    sensor.setThresholdWeight(0);
                }

                // When isAppInstalled is true, the sensor is stored and given a page only if it
                // reports as connected; otherwise it is always stored and paged.
                if (DiaperApplication.isAppInstalled()) {
                    if (Utils.checkDeviceConnected(getActivity(), sensor.getUuid().toLowerCase())) {
                        ProfileStore.getInstance().addOrUpdate(sensor);
                        addSensorPage(sensor);
                    }
                } else {
                    ProfileStore.getInstance().addOrUpdate(sensor);
                    addSensorPage(sensor);
                }
            } else if (intent.getAction().equals(String.valueOf(NotificationType.PeripheralRemoveNotification))) {
                String uuid = intent.getStringExtra("UUID");
                removeSensorPage(uuid);
            }
        }
    };

    /**
     * Unregistering throws when the receiver is not registered; the exception is swallowed so
     * teardown continues. Views are unbound after super.onDestroyView.
     */
    @Override
    public void onDestroyView() {
        try {
            getActivity().unregisterReceiver(peripheralReceiver);
        } catch (Exception e) {
        }
        super.onDestroyView();

        if (unbinder != null)
            unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume records a screen view named Image~Status screen, with advertising ID
        // collection turned on.
        Tracker tracker = DiaperApplication.getInstance().getGaTracker();

        Log.i("StatusFragment", "Setting screen name: Status screen");
        tracker.setScreenName("Image~Status screen");
        tracker.enableAdvertisingIdCollection(true);
        Log.d("StatusFragment", "onResume: enableAdvertisingIdCollection");

        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Registered on the activity, so broadcasts arrive while the activity lives, not only
        // while this fragment is shown.
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.valueOf(NotificationType.PeripheralAddNotification));
            intentFilter.addAction(String.valueOf(NotificationType.PeripheralRemoveNotification));

            getActivity().registerReceiver(peripheralReceiver, intentFilter);
            receiverRegistered = true;
        }

        // Because getItemPosition returns POSITION_NONE, this rebuilds every page with fresh data.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        SettingsManager sm = SettingsManager.getInstance();
        if (sm.getBooleanSetting(SettingsManager.SettingKey.DemoMode)) {
        }
        // The update check runs again on every resume.
        checkForAppUpdate();

        // The first refresh comes after 10 seconds, then the runnable re-posts itself every 60
        // seconds until onPause removes it.
        handler = new Handler();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (pagerAdapter != null && viewPager != null) {
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.refreshDrawableState();
                }
                handler.postDelayed(this, 60 * 1000);
            }
        };
        handler.postDelayed(refreshRunnable, 10 * 1000);
    }

    /**
     * Stops the refresh timer; the receiver stays registered until onDestroyView.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }
}
