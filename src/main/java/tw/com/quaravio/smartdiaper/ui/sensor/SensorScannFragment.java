/*
 * Shows sensors reported by scan-result broadcasts and lets the user connect to one of them. Scan
 * results feed the private list adapter, which drives both the device list and the swap between
 * the spinning scanning animation and the found-rings animation. Tapping a row sends a connect
 * broadcast, stores the address, shows a progress dialog and arms a 30-second timeout. A matching
 * Connected status broadcast dismisses the dialog and opens the add screen, while the timeout
 * undoes the connect. The receiver is registered in onResume and unregistered in onPause, and the
 * timeout is removed and re-posted along with it.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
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
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;

import com.lorravan.smartdiaper.R;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import tw.com.quaravio.smartdiaper.peripheral.ConnectionState;
import com.lorravan.smartdiaper.util.TinyDB;

/**
 * Must be attached to an activity before onCreateView runs, since the adapter takes its inflater
 * from getActivity().
 */
public class SensorScannFragment extends Fragment {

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

    /**
     * Created in onCreateView; the receiver and updateScanView both use it, so they assume the
     * view has already been created.
     */
    DeviceAdapter adapter;

    /**
     * Both are set only by connectToDevice and stay null until a connect is started, which is what
     * onResume and onPause check before re-posting or removing the timeout.
     */
    private Handler timeoutHandler = null;
    private Runnable timeoutRunnable = null;

    public static SensorScannFragment newInstance() {
        return new SensorScannFragment();
    }

    /**
     * The dialog is not cancelable, so the user must pick a button; the positive one opens the
     * system location-source settings screen for a result under request code 88.
     */
    private void showLocationDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.location_required_message))
                .setCancelable(false)
                .setTitle(getString(R.string.location_required_title))
                .setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 88);
                    }
                });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Chooses the animation from the adapter contents: no rows shows the scanning spinner, one or
     * more devices shows the found rings. Called on every scan result and on each resume.
     */
    private void updateScanView(){
        if(adapter.isEmpty()){ // no devices found yet
            showScanningAnimation();
        }else{
            showFoundAnimation();
        }
    }

    /**
     * The visibility guard means the spinner animator is only created and started when the spinner
     * is not already shown, so repeated calls while scanning do not stack animators.
     */
    private void showScanningAnimation(){
        if(scanningAnimationView.getVisibility()!=View.VISIBLE){
            // Tilts the sensor image 30 degrees while scanning; showFoundAnimation sets it back to
            // 0.
            rotateSensorImage(30);
            // One full turn every 1000 ms at constant speed, repeated forever, applied as the
            // spinner's rotation.
            ValueAnimator rotator=ValueAnimator.ofFloat(0,360);
            rotator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float)animation.getAnimatedValue();
                    scanningAnimationView.setRotation(value);
                }
            });
            rotator.setInterpolator(new LinearInterpolator());
            rotator.setDuration(1000);
            rotator.setRepeatCount(ValueAnimator.INFINITE);
            rotator.start();

            scanningAnimationView.setVisibility(View.VISIBLE);
            foundAnimationView.setVisibility(View.GONE);
            foundAnimationView2.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when either ring is hidden, for example when the first device arrives after scanning;
     * once both are visible, later scan results leave the rings alone.
     */
    private void showFoundAnimation(){
        if(foundAnimationView.getVisibility()!=View.VISIBLE ||
                foundAnimationView2.getVisibility()!=View.VISIBLE){

            // Both rings start at zero scale so the scale animators grow them from nothing rather
            // than popping them in at full size.
            foundAnimationView.setScaleX(0);
            foundAnimationView.setScaleY(0);
            foundAnimationView2.setScaleX(0);
            foundAnimationView2.setScaleY(0);

            scanningAnimationView.setVisibility(View.GONE);

            rotateSensorImage(0);

            AnimatorSet scaleAnim=(AnimatorSet)AnimatorInflater.loadAnimator(getContext(),R.animator.scale1);
            scaleAnim.setTarget(foundAnimationView);
            AnimatorSet fadeAnim=(AnimatorSet) AnimatorInflater.loadAnimator(getContext(),R.animator.fade);
            fadeAnim.setTarget(foundAnimationView);
            AnimatorSet firstAnimatorSet=new AnimatorSet();
            firstAnimatorSet.playTogether(scaleAnim,fadeAnim);

            AnimatorSet scaleAnim2=(AnimatorSet)AnimatorInflater.loadAnimator(getContext(),R.animator.scale1);
            scaleAnim2.setTarget(foundAnimationView2);
            AnimatorSet fadeAnim2=(AnimatorSet) AnimatorInflater.loadAnimator(getContext(),R.animator.fade);
            fadeAnim2.setTarget(foundAnimationView2);
            AnimatorSet secondAnimatorSet=new AnimatorSet();
            // The second ring starts 200 ms after the first, so the two rings expand staggered.
            secondAnimatorSet.setStartDelay(200);
            secondAnimatorSet.playTogether(scaleAnim2,fadeAnim2);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(firstAnimatorSet,secondAnimatorSet);
            // setDuration on the combined set applies 1300 ms to its child animations, replacing
            // the durations from the animator resources.
            animatorSet.setDuration(1300);
            animatorSet.start();

            // The rings are made visible right after starting; at scale 0 they show nothing until
            // the animation grows them.
            foundAnimationView.setVisibility(View.VISIBLE);
            foundAnimationView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A zero-length RotateAnimation with fillAfter holds the image at the angle around its centre.
     * Each call rotates from 0, so the angle is absolute: 30 followed by 0 leaves the image
     * upright.
     */
    private void rotateSensorImage(float angle){
        RotateAnimation rotateAnim = new RotateAnimation(0.0f, angle,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnim.setDuration(0);
        rotateAnim.setFillAfter(true);
        sensorImage.startAnimation(rotateAnim);
    }

    /**
     * Static, so it needs only a Context. It reports whether any location source is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
                // so the method reports location as disabled.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // Before KitKat, any non-empty allowed-providers list counts as enabled; a null or
            // empty string counts as disabled.
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * It only shows the prompt and returns at once, so onCreate goes straight on to the permission
     * check.
     */
    void ensureLocationEnabled() {
        // check to see if location services are enabled
        if (!isLocationEnabled(getActivity())) {
            // not enabled - show the dialog and wait for the results
            showLocationDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from the container are applied to the
        // root.
        View view = inflater.inflate(R.layout.sensor_scann_fragment, null);
        // Binds the annotated view fields and the remove-button click; those fields are null until
        // this runs.
        ButterKnife.bind(this, view);
        if (listView != null) {
            // The list shows the android.R.id.empty view whenever the adapter has no rows.
            listView.setEmptyView(view.findViewById(android.R.id.empty));
        }
        // A new adapter is made on every view creation, so devices listed earlier are dropped if
        // the view is recreated.
        adapter = new DeviceAdapter();
        if (adapter != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns the scan-result address, which the rest of the connect flow
                    // treats as the device UUID.
                    String uuid = (String) adapter.getItem(position);
                    String name = adapter.getDeviceName(position);
                    connectToDevice(uuid, name);
                }
            });
        }

        return view;
    }

    /**
     * Address of the device being connected. connectToDevice sets it and the timeout clears it;
     * the receiver ignores status broadcasts for any other address, and all of them while it is
     * null.
     */
    String deviceUuid = null;
    /**
     * Nulling the field is what tells the timeout runnable that the connect already finished, so
     * it must be cleared, not only dismissed. Calling this when no dialog is showing does nothing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    private ProgressDialog progressDialog;
    /**
     * Handles the two actions registered in onResume: scan results, which add rows to the list,
     * and connection-status changes, which finish a pending connect.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.hypermatix.bluetooth.DEVICE_SCAN_RESULT".equals(intent.getAction())) {
                final String address = intent.getStringExtra("com.hypermatix.bluetooth.EXTRA_ADDRESS");
                final String name = intent.getStringExtra("com.hypermatix.bluetooth.EXTRA_NAME");
                // A result without an address can be neither keyed nor connected, so it is
                // dropped; a result with a missing name is still added.
                if (address == null) {
                    return;
                }
                // addDevice ignores addresses already in the list, so repeated results for one
                // device produce a single row.
                adapter.addDevice(address, name);
                updateScanView();
            } else if (String.valueOf(NotificationType.BLEServiceChangedStatusNotification).equals(intent.getAction())) {
                if(deviceUuid==null){
                    return;
                }
                String uuid = intent.getStringExtra("UUID");
                if (deviceUuid.equals(uuid)) {
                    // The state arrives as a string label and is mapped back through
                    // ConnectionState; any state other than Connected is ignored here, which
                    // leaves the timeout running.
                    ConnectionState state = ConnectionState.fromLabel(intent.getStringExtra("CONNECTION_STATE"));
                    Log.d("scanner", "state: ");
                    if (ConnectionState.Connected.equals(state)) {
                        // Dismissing first nulls progressDialog, which turns the still-pending
                        // timeout into a no-op.
                        dismissProgressDialog();
                        Log.d("scanner", "onReceive: dismiss dialog due to Connected");
                        Toast.makeText(DiaperApplication.getInstance(), getString(R.string.connected), Toast.LENGTH_SHORT).show();

                        final Fragment frag = SensorAddFragment.newInstance();
                        final Bundle args = new Bundle();
                        args.putString("UUID", deviceUuid);
                        // The name handed on comes from the system Bluetooth adapter for this
                        // address, not from the scan result.
                        final String btName=BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceUuid).getName();
                        args.putString("BT_NAME",btName);
                        frag.setArguments(args);
                        // Replaces the scan screen inside R.id.sensor_content and adds the change
                        // to the back stack, so Back returns here.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.sensor_content, frag).addToBackStack(null).commit();
                    }
                }
            }
        }
    };

    /**
     * Request code for the coarse-location request made from onCreate; onRequestPermissionsResult
     * acts only on this code.
     */
    public static final int REQUEST_ACCESS_COARSE_LOCATION = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_COARSE_LOCATION:
                // A grant is only logged. A denial, or an empty result array when the request was
                // interrupted, shows a limited-functionality notice and nothing else.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MainActivity", "coarse location permission granted");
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
        }
    }
    /**
     * Both checks run only on API 23 and later. The location-services prompt and the permission
     * explanation can both appear, since neither waits for the other.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ensureLocationEnabled();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.location_access_title));
                builder.setMessage(getString(R.string.location_access_message));
                builder.setPositiveButton(android.R.string.ok, null);
                // The permission request is made from onDismiss, so it fires only after the user
                // closes the explanation dialog, whether by OK or by any other dismissal.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Order matters: the Bluetooth check, then storing the address, broadcasting the request,
     * remembering deviceUuid, showing the dialog and arming the timeout. The receiver can only
     * match a status broadcast once deviceUuid is set.
     */
    public void connectToDevice(String uuid, String name) {

        // With Bluetooth off, nothing is stored or broadcast and no dialog or timeout is started.
        if(BluetoothAdapter.getDefaultAdapter().isEnabled()==false){

            Toast.makeText(DiaperApplication.getInstance(), getString(R.string.enable_bluetooth_before_connecting), Toast.LENGTH_SHORT).show();
            return;
        }
        if(DiaperApplication.isAppInstalled()){
            final TinyDB prefs= new TinyDB(getActivity());
            final ArrayList<String> bleconnectedIDs = prefs.getListString("tinydb_ble_connected_device_address");
            // Stored lower-cased, matching the lower-cased form the timeout removes; connecting to
            // the same address again appends it again.
            bleconnectedIDs.add(uuid.toLowerCase());
            prefs.putListString("tinydb_ble_connected_device_address", bleconnectedIDs);
            DiaperApplication.getInstance().recordToggle(true);
        }
        // The NEW extra is always true when the request comes from this screen.
        final Intent intent = new Intent(String.valueOf(NotificationType.BLEConnectToPeripheralNotification));
        intent.putExtra("UUID", uuid);
        intent.putExtra("NAME", name);
        intent.putExtra("NEW", true);
        DiaperApplication.getInstance().sendBroadcast(intent);
        deviceUuid = uuid;

        // Indeterminate and not cancelable, so it stays up until Connected arrives, the timeout
        // fires or the view is destroyed.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.Nz2_vW_NOY_text), getString(R.string.connect_to) + " "+name, true, false);

        // Each call makes a new handler and runnable and overwrites the fields, so onPause can
        // only remove the latest one.
        timeoutHandler = new Handler();

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // progressDialog is non-null only while the connect is still pending, so a timeout
                // that fires after Connected does nothing.
                if (progressDialog != null) {
                    // Undoes the connect: asks for the peripheral to be removed, drops the stored
                    // address and clears deviceUuid so that late status broadcasts are ignored.
                    final Intent intent = new Intent(String.valueOf(NotificationType.PeripheralRemoveNotification));
                    intent.putExtra("UUID", deviceUuid);
                    getActivity().sendBroadcast(intent);
                    if(DiaperApplication.isAppInstalled()) {
                        final TinyDB prefs = new TinyDB(DiaperApplication.getInstance().getAppContext());
                        final ArrayList<String> bleconnectedIDs = prefs.getListString("tinydb_ble_connected_device_address");
                        bleconnectedIDs.remove(deviceUuid.toLowerCase());
                        prefs.putListString("tinydb_ble_connected_device_address", bleconnectedIDs);
                        DiaperApplication.getInstance().recordToggle(false);
                    }
                    deviceUuid = null;
                    dismissProgressDialog();
                    Toast.makeText(DiaperApplication.getInstance(), getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // 30000 ms gives the peripheral 30 seconds to report Connected.
        timeoutHandler.postDelayed(timeoutRunnable, 30000); // make timeout for 30 secs

    }

    /**
     * Bound to the remove button by the view binding; it finishes the whole host activity, not
     * just this fragment.
     */
    @OnClick(R.id.remove)
    public void cancel() {
        getActivity().finish();
    }

    /**
     * Keeps addresses and names as parallel lists: index i in one matches index i in the other, so
     * the two must always be appended together.
     */
    private class DeviceAdapter extends BaseAdapter {
        private ArrayList<String> addresses;
        private ArrayList<String> names;
        private LayoutInflater inflater;

        public DeviceAdapter() {
            super();
            addresses = new ArrayList<String>();
            names = new ArrayList<String>();
            inflater = getActivity().getLayoutInflater();
        }

        public String getDeviceName(int position) {
            return names.get(position);
        }

        /**
         * Deduplicates by address only; the first name seen for an address is the one kept.
         */
        public void addDevice(String address, String name) {
            if (!addresses.contains(address)) {
                addresses.add(address);
                names.add(name);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return addresses.size();
        }

        /**
         * Returns the address string, which callers cast back to String.
         */
        @Override
        public Object getItem(int i) {
            return addresses.get(i);
        }

        /**
         * The position doubles as the id, since rows are only ever appended and never removed or
         * reordered.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // BaseAdapter's default view type is 0, so case 0 is the only branch and a null
            // convertView always gets inflated.
            int rowType = getItemViewType(i);
            if (view == null) {
                switch (rowType) {
                    case 0:
                        view = inflater.inflate(R.layout.sensor_scann_section_item_base, null);
                        break;
                }
            }
            String uuid = addresses.get(i);
            String name = names.get(i);
            TextView nameTextView = (TextView) view.findViewById(R.id.title);
            nameTextView.setText(name);
            // Tagging the row with its address lets code that holds the view recover which device
            // it shows.
            view.setTag(uuid);
            // every row currently uses the fully rounded background
            switch (4) {
                case 1:
                    // top
                    view.setBackgroundResource(R.drawable.list_item_top_corner_bg);
                    break;
                case 2:
                    // middle
                    view.setBackgroundResource(R.drawable.list_item_middle_corner_bg);
                    break;
                case 3:
                    // bottom
                    view.setBackgroundResource(R.drawable.list_item_bottom_corner_bg);
                    break;
                case 4:
                    // full
                    view.setBackgroundResource(R.drawable.list_item_full_corner_bg);
                    break;
            }
            return view;
        }
    }

    @Override
    public void onDestroyView() {
        // Both onDestroyView() and onDestroy() dismiss the dialog. This relies on dismissProgressDialog tolerating a
        // null dialog.
        dismissProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The receiver registered here must be unregistered exactly once in onPause(). Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.hypermatix.bluetooth.DEVICE_SCAN_RESULT");
        intentFilter.addAction(String.valueOf(NotificationType.BLEServiceChangedStatusNotification));
        // From API 33 an export flag can be passed; RECEIVER_NOT_EXPORTED accepts only broadcasts
        // sent by this app.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(scanReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(scanReceiver, intentFilter);
        }
        // Re-arms the timeout removed in onPause with a fresh 30 seconds, not with the time that
        // was left.
        if (timeoutHandler != null) {
            timeoutHandler.postDelayed(timeoutRunnable, 30000);
        }

        // Restores the matching animation, since the list may have changed while paused or the
        // view may have just been created.
        updateScanView();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Removes a pending timeout so it cannot fire while paused; onResume posts it again. The
        // handler is null if no connect was ever started.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        getActivity().unregisterReceiver(scanReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
}
