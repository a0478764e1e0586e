/*
 * Runs the screen that lists nearby sensors found by a Bluetooth scan and starts a connection to
 * the one the user taps. Scan results and connection-status changes arrive as broadcasts to a
 * receiver registered in onResume and unregistered in onPause. Results go into an in-memory
 * adapter and switch between a spinning scanning animation and a found pulse. Selecting a device
 * records its lowercased address in TinyDB, broadcasts a connect request and shows a progress
 * dialog whose presence marks a pending attempt. A Connected status for that address closes the
 * dialog and opens SensorAddFragment, while a 30-second timer rolls the attempt back if the dialog
 * is still up.
 */
package com.lorravan.smartdiaper.ui.sensor;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.data.local.model.SensorConnectionState;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.BaseFragment;
import com.lorravan.smartdiaper.util.TinyDB;

import java.util.ArrayList;
import java.util.Objects;

public class SensorScannFragment extends BaseFragment {

    /**
     * Request codes passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult to decide which grants to check, so each must stay distinct.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BLE = 2;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 3;
    @BindView(R.id.list)
    ListView listView;
    @BindView(R.id.scanningAnimation)
    SemiCircleLoadingView scanningAnimationView;
    @BindView(R.id.foundAnimation)
    ImageView foundAnimationView;
    @BindView(R.id.foundAnimation2)
    ImageView foundAnimationView2;
    @BindView(R.id.sensorImage)
    ImageView sensorImage;
    SensorScannAdapter sensorScannAdapter;
    /**
     * Holds the scanned devices shown in listView and is created in onCreateView; the receiver
     * that fills it is registered only in onResume, after the view exists.
     */
    DeviceAdapter mDeviceAdapter;

    /**
     * Non-null only while a connection attempt is pending: set in onDeviceSelect and cleared by
     * dismissProgressDialog, so the timeout runnable uses it to tell whether the attempt already
     * ended.
     */
    private ProgressDialog pd;

    /**
     * Both stay null until the first device selection; onResume and onPause test the handler for
     * null before reposting or removing the timeout.
     */
    private Handler dismissProgressDialogHandler = null;
    private Runnable dismissProgressDialogRunnable = null;
    /**
     * Closes the dialog if one is showing and nulls the field, so a second call does nothing and
     * the timeout afterwards sees no pending attempt.
     */
    public void dismissProgressDialog(){
        if(pd != null){
            pd.dismiss();
            pd = null;
        }
    }
    /**
     * Returns a fresh fragment with no arguments on each call.
     */
    public static SensorScannFragment getInstance() {
        return new SensorScannFragment();
    }

    /**
     * Refuses with a toast when Bluetooth is off; otherwise records the address, broadcasts the
     * connect request, retitles the host, shows a progress dialog and schedules the 30-second
     * rollback. The host activity must be a SensorActivity, because its title view is cast to and
     * set directly.
     */
    public void onDeviceSelect(String uUIDStr, String name) {

        if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            Toast.makeText(DiaperApplication.getInstance(),getString(R.string.enable_bluetooth_before_connecting), Toast.LENGTH_SHORT).show();
            return;
        }
        TinyDB tinyDB = new TinyDB(getActivity());
        //update tinyDB - connected devices and send connect message and device name
        ArrayList<String> connectedDevices = tinyDB.getListString("tinydb_ble_connected_device_address");
        // Stored lowercased, and the timeout removes the same lowercased form, so the two match
        // even if the scan reported the address in uppercase.
        connectedDevices.add(uUIDStr.toLowerCase());
        tinyDB.putListString("tinydb_ble_connected_device_address", connectedDevices);
        // Called with true here and with false in the timeout rollback, paired with the list
        // update above.
        DiaperApplication.getInstance().saveBothUIDB(true);

        //connect
        Intent intent2Connect = new Intent(String.valueOf(InAppMessageID.BLEConnectToPeripheralNotification));
        intent2Connect.putExtra("UUID", uUIDStr);
        intent2Connect.putExtra("NAME",name);
        intent2Connect.putExtra("NEW",true);
        DiaperApplication.getInstance().sendBroadcast(intent2Connect);

        // Lets the status receiver react only to broadcasts for this device and tells the timeout
        // which address to roll back.
        mConnectingToAddress = uUIDStr;
        String title = String.format(getString(R.string.title_edit_sensor), name);
        // Swaps the fixed device-name prefix for the localized sensor_displayname_head text;
        // DeviceAdapter.getView applies the same replacement to list rows.
        String displayTitle = title.replace("SmartDiaper",getString(R.string.sensor_displayname_head));
        ((SensorActivity)getActivity()).title.setText(displayTitle);

        // Indeterminate and non-cancelable (the last two arguments are true and false), so it ends
        // only through the Connected broadcast, the timeout or view teardown.
        pd = ProgressDialog.show(getActivity(),getString(R.string.text_wating), getString(R.string.connect_to)+" "+displayTitle, true, false);

        // Give up the connection attempt if it has not succeeded after 30 seconds
        dismissProgressDialogHandler = new Handler();
        dismissProgressDialogRunnable = new Runnable() {
            public void run() {
                // A null dialog means the Connected branch or teardown already ran, so the
                // rollback is skipped.
                if(pd != null) {

                    //remove
                    Intent intent = new Intent(String.valueOf(InAppMessageID.PeripheralRemoveNotification));
                    intent.putExtra("UUID", mConnectingToAddress);
                    getActivity().sendBroadcast(intent);

                    //update tinyDB, connected devices
                    TinyDB tinyDB = new TinyDB(DiaperApplication.getInstance().getAppContext());
                    ArrayList<String> connectedDevices = tinyDB.getListString("tinydb_ble_connected_device_address");
                    // ArrayList.remove(Object) drops only the first matching entry.
                    connectedDevices.remove(mConnectingToAddress.toLowerCase());
                    tinyDB.putListString("tinydb_ble_connected_device_address", connectedDevices);
                    DiaperApplication.getInstance().saveBothUIDB(false);
                    mConnectingToAddress = null;

                    dismissProgressDialog();
                    Toast.makeText(DiaperApplication.getInstance(),getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Delay in milliseconds. onPause removes this callback and onResume posts it again with
        // the full 30000 ms, so time spent paused does not count and the countdown restarts on
        // each resume.
        dismissProgressDialogHandler.postDelayed(dismissProgressDialogRunnable, 30000);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on API 23 and above; if the system location setting is off, it shows a
        // non-cancelable dialog offering the location settings screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            checkGPSOn();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //check location
            int status1 = getActivity().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
            boolean reject1 = status1 != PackageManager.PERMISSION_GRANTED;
            int status2 = getActivity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
            boolean reject2 = status2 != PackageManager.PERMISSION_GRANTED;
            if (reject1 || reject2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.location_access_title));
                builder.setMessage(getString(R.string.location_access_message));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(
                                new String[]{
                                        "android.permission.ACCESS_COARSE_LOCATION",
                                        "android.permission.ACCESS_FINE_LOCATION"
                                }, PERMISSION_REQUEST_COARSE_LOCATION);
                    }

                });
                builder.show();
            }
            // On API 31 and above the three Bluetooth permissions are requested together under
            // PERMISSION_REQUEST_BLE. The location, Bluetooth and notification dialogs are shown
            // independently, so more than one may be on screen at once.
            if (Build.VERSION.SDK_INT >= 31){
                boolean reject6 = getActivity().checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED;
                boolean reject7 = getActivity().checkSelfPermission("android.permission.BLUETOOTH_ADVERTISE") != PackageManager.PERMISSION_GRANTED;
                boolean reject8 = getActivity().checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED;

                if(reject6 || reject7 || reject8) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.bluetooth_title));
                    builder.setMessage(getString(R.string.bluetooth_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(
                                    new String[]{
                                            "android.permission.BLUETOOTH_CONNECT",
                                            "android.permission.BLUETOOTH_ADVERTISE",
                                            "android.permission.BLUETOOTH_SCAN"
                                    }, PERMISSION_REQUEST_BLE);
                        }

                    });
                    builder.show();
                }
            }

            // API 33 and above need POST_NOTIFICATIONS granted at runtime.
            if (Build.VERSION.SDK_INT >= 33) {
                boolean reject9 = getActivity().checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED;
                if(reject9) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.notification_title));
                    builder.setMessage(getString(R.string.notification_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(
                                    new String[]{
                                            "android.permission.POST_NOTIFICATIONS"
                                    }, PERMISSION_REQUEST_NOTIFICATION);
                        }

                    });
                    builder.show();
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and bound before listView is touched; the bound fields are
        // null until ButterKnife.bind runs.
        View root = inflater.inflate(R.layout.sensor_scann_fragment, null);
        ButterKnife.bind(this,root);

        if (listView != null) {
            // The list shows the android.R.id.empty view while the adapter has no devices.
            listView.setEmptyView(root.findViewById(android.R.id.empty));
        }

        // Initializes list view adapter.
        mDeviceAdapter = new DeviceAdapter();

        listView.setAdapter(mDeviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One position indexes both adapter lists, so the address and name come from the
                // same scan result.
                String uUIDStr = (String) mDeviceAdapter.getItem(position);
                String name = mDeviceAdapter.getItemName(position);
                onDeviceSelect(uUIDStr,name);
            }
        });

        return root;
    }

    /**
     * Chooses the animation from the adapter's contents: no devices shows scanning, one or more
     * shows the found pulse. It is called on each scan result and on resume.
     */
    private void setAnimation(){
        if(mDeviceAdapter.isEmpty()){
            animateScanning();
        }
        else{
            animateFound();
        }
    }

    private void animateScanning(){
        // Returning when the view is already visible stops repeated calls from stacking extra
        // endless animators on the same view.
        if(scanningAnimationView.getVisibility() == View.VISIBLE){
            return;
        }

        rotateSensorImage(30);

        // Turning from 0 to 360 degrees over 1000 ms with a linear interpolator and infinite
        // repeats gives a steady one turn per second.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 360);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                scanningAnimationView.setRotation(progress);
            }
        });

        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(1000);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.start();

        scanningAnimationView.setVisibility(View.VISIBLE);
        foundAnimationView.setVisibility(View.GONE);
        foundAnimationView2.setVisibility(View.GONE);
    }

    /**
     * Sets the sensor image to a fixed angle around its centre. A zero-length RotateAnimation with
     * fillAfter keeps the end angle, so 30 tilts the image and 0 restores it.
     */
    private void rotateSensorImage(float angle){
        RotateAnimation rotate = new RotateAnimation(
                0,
                angle,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        rotate.setDuration(0);
        rotate.setFillAfter(true);
        sensorImage.startAnimation(rotate);
    }

    private void animateFound(){
        // Skipped only when both rings are already visible, so the pulse plays once each time the
        // screen switches from scanning to found.
        if(foundAnimationView.getVisibility() == View.VISIBLE && foundAnimationView2.getVisibility() == View.VISIBLE){
            return;
        }

        // Scale starts at zero so the inflated scale animation grows the rings from nothing.
        foundAnimationView.setScaleX(0f);
        foundAnimationView.setScaleY(0f);

        foundAnimationView2.setScaleX(0f);
        foundAnimationView2.setScaleY(0f);

        scanningAnimationView.setVisibility(View.GONE);

        rotateSensorImage(0);

        // Each ring gets its own inflated copies of the scale and fade animators, because calling
        // setTarget on a shared instance would retarget it.
        AnimatorSet scale1 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.scale1);
        scale1.setTarget(foundAnimationView);
        AnimatorSet fade = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.fade);
        fade.setTarget(foundAnimationView);
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(scale1,fade);

        AnimatorSet scale2 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.scale1);
        scale2.setTarget(foundAnimationView2);
        AnimatorSet fade2 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.fade);
        fade2.setTarget(foundAnimationView2);
        AnimatorSet animatorSet2 = new AnimatorSet();
        // The second ring starts 200 ms after the first, giving a staggered double pulse.
        animatorSet2.setStartDelay(200);
        animatorSet2.playTogether(scale2,fade2);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorSet1,animatorSet2);
        // AnimatorSet.setDuration applies 1300 ms to every child animation, overriding the
        // durations in the animator resources.
        set.setDuration(1300);
        set.start();

        foundAnimationView.setVisibility(View.VISIBLE);
        foundAnimationView2.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the two actions registered in onResume: scan results feed the adapter, and status
     * changes complete a pending connection.
     */
    private final BroadcastReceiver mDeviceScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.hypermatix.bluetooth.DEVICE_SCAN_RESULT".equals(intent.getAction())) {
                // The adapter ignores an address it already lists, so repeated scan results for
                // one device still give one row.
                String uUIDStr = intent.getStringExtra("com.hypermatix.bluetooth.EXTRA_ADDRESS");
                String name = intent.getStringExtra("com.hypermatix.bluetooth.EXTRA_NAME");
                mDeviceAdapter.addDevice(uUIDStr,name);
                setAnimation();
            } else if (String.valueOf(InAppMessageID.BLEServiceChangedStatusNotification).equals(intent.getAction())) {
                // Only a broadcast whose UUID extra equals the address being connected counts;
                // Objects.equals also handles a missing extra.
                if (mConnectingToAddress != null && Objects.equals(intent.getStringExtra("UUID"), mConnectingToAddress)) {
                    SensorConnectionState connectionState = SensorConnectionState.fromString(intent.getStringExtra("CONNECTION_STATE"));
                    Log.d("scanner", "state: ");
                    // Other states are ignored, which leaves the progress dialog and the timeout
                    // running.
                    if (connectionState.equals(SensorConnectionState.Connected)) {

                        // Dismissing first nulls pd, so the pending timeout becomes a no-op even
                        // though it is not removed here.
                        dismissProgressDialog();

                        Log.d("scanner","onReceive: dismiss dialog due to Connected");
                        Toast.makeText(DiaperApplication.getInstance(),getString(R.string.connected), Toast.LENGTH_SHORT).show();

                        SensorAddFragment addFragment = SensorAddFragment.getInstance();
                        Bundle bundle = new Bundle();
                        bundle.putString("UUID", mConnectingToAddress);
                        // getRemoteDevice().getName() needs BLUETOOTH_CONNECT on API 31 and above.
                        // Without it the method logs and returns after the dialog has already
                        // closed, so no navigation happens.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (DiaperApplication.getInstance().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                Log.e("scanner","Lack Permissions");
                                return;
                            }
                        }
                        bundle.putString("BT_NAME", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mConnectingToAddress).getName());
                        addFragment.setArguments(bundle);

                        // Replaces this fragment in sensor_content and adds the step to the back
                        // stack, so Back returns to the scan list, which registers its receiver
                        // again in onResume.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.sensor_content, addFragment).addToBackStack(null).commit();
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        IntentFilter filterLE = new IntentFilter();
        filterLE.addAction("com.hypermatix.bluetooth.DEVICE_SCAN_RESULT");
        filterLE.addAction(String.valueOf(InAppMessageID.BLEServiceChangedStatusNotification));
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above the receiver is registered as not exported, so other apps cannot
            // deliver these actions to it.
            getActivity().registerReceiver(mDeviceScanReceiver, filterLE, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mDeviceScanReceiver, filterLE);
        }
        // Re-posts the rollback that onPause removed; the runnable checks pd, so nothing happens
        // if no attempt is pending.
        if(dismissProgressDialogHandler != null){
            dismissProgressDialogHandler.postDelayed(dismissProgressDialogRunnable, 30000);
        }

        // Brings the animation back in line with the devices already in the adapter.
        setAnimation();

        ((SensorActivity)getActivity()).title.setText(getString(R.string.look_for_new_sensors));

        super.onResume();
    }

    @Override
    public void onPause() {
        // The 30 s rollback does not run while paused; onResume posts it again.
        if(dismissProgressDialogHandler != null){
            dismissProgressDialogHandler.removeCallbacks(dismissProgressDialogRunnable);
        }

        // Pairs with the registration in onResume, so the receiver is active only between resume
        // and pause.
        getActivity().unregisterReceiver(mDeviceScanReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog together with the view; onDestroy repeats the call, which does nothing
        // because the field is already null.
        dismissProgressDialog();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @OnClick(R.id.remove)
    public void cancel() {
        getActivity().finish();
    }

    /**
     * Address of the device being connected, or null when there is none. onDeviceSelect sets it,
     * the receiver and the timeout read it, and the timeout clears it.
     */
    String mConnectingToAddress = null;

    /**
     * List adapter backed by two parallel lists that keep address and name at the same index. No
     * method here removes rows, so positions stay valid.
     */
    private class DeviceAdapter extends BaseAdapter
    {
        private ArrayList<String> mDeviceAddress;
        private ArrayList<String> mDeviceName;
        private LayoutInflater mInflator;

        public final static int ITEM_LAYOUT_BASE = 0;
        public final static int ITEM_LAYOUT_MAX_COUNT = 1;

        public DeviceAdapter()
        {
            super();
            mDeviceAddress = new ArrayList<String>();
            mDeviceName = new ArrayList<String>();
            // Uses the fragment's activity, so the adapter has to be created while the fragment is
            // attached, as in onCreateView.
            mInflator = getActivity().getLayoutInflater();
        }

        /**
         * Deduplicates by exact address string. A name is stored only with a new address, so a
         * later scan reporting a different name keeps the first one.
         */
        public void addDevice(String uUIDStr, String name) {
            if(!mDeviceAddress.contains(uUIDStr)) {
                mDeviceAddress.add(uUIDStr);
                mDeviceName.add(name);
                notifyDataSetChanged();
            }
        }


        @Override
        public int getCount() {
            return mDeviceAddress.size();
        }

        @Override
        public Object getItem(int position) {
            return mDeviceAddress.get(position);
        }

        public String getItemName(int position) {
            return mDeviceName.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            View view = convertView;
            // BaseAdapter reports type 0 for every position here, so a new row always uses the
            // base layout and recycled rows are reused as they are.
            int viewType = getItemViewType(i);

                if (view == null) {
                    if (viewType == ITEM_LAYOUT_BASE) {
                        // Inflate the layout according to the view type
                        view = mInflator.inflate(R.layout.sensor_scann_section_item_base, null);
                    }
                }

            final String uUIDStr = mDeviceAddress.get(i);
            final String name = mDeviceName.get(i);

            String displayName = getString(R.string.sensor_displayname_head);
            String deviceName = name.replace("SmartDiaper",displayName);

            ((TextView) view.findViewById(R.id.title)).setText(deviceName);

            // The row is tagged with its address, although clicks look up the device by position.
            view.setTag(uUIDStr);

            view.setBackgroundResource(R.drawable.list_item_full_corner_bg);

            return view;
        }

    }

    /**
     * Each case requires every requested permission to be granted, so an empty result array falls
     * into the limited-functionality dialog. For example, the location request asks for two
     * permissions, so the array length must exceed 1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("SensorScanFragment", "coarse location permission granted");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.functionality_limited_title));
                    builder.setMessage(getString(R.string.functionality_limited_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
                return;
            case PERMISSION_REQUEST_BLE:
                if (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("SensorScanFragment", "bluetooth permission granted");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.functionality_limited_title));
                    builder.setMessage(getString(R.string.functionality_limited_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
                return;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("SensorScanFragment", "notification permission granted");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.functionality_limited_title));
                    builder.setMessage(getString(R.string.functionality_limited_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
        }
    }


    /**
     * Shows the enable-location dialog only when isLocationEnabled reports location as off.
     */
    void checkGPSOn(){
        if(!isLocationEnabled(getActivity())){
            buildAlertMessageNoGps();
        }
    }

    /**
     * On API 19 and above it reads LOCATION_MODE; a missing setting leaves locationMode at 0,
     * which equals LOCATION_MODE_OFF, so the result is false. On older versions location counts as
     * on when LOCATION_PROVIDERS_ALLOWED names at least one provider.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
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
     * Non-cancelable, so the user must press Enable, which opens the system location settings with
     * request code 88, or Cancel.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.location_required_message))
                .setCancelable(false).setTitle(getString(R.string.location_required_title))
                .setPositiveButton(getString(R.string.text_enable),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int id) {
                                dialog.cancel();
                                startActivityForResult(new Intent(
                                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                        88);
                            }
                        })
                .setNegativeButton(getString(R.string.text_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
