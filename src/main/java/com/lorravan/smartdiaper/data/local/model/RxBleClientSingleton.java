/*
 * Keeps one app-wide BLE client and drives reconnection scanning for the peripherals held by
 * PeripheralsManager. scanPeriodically ticks every 10 s on a Timer and posts each tick to a
 * Handler. Each tick uses the peripherals' connection states and a static tick counter to decide
 * whether to call scanForDevices, scanning less often the longer peripherals stay unconnected.
 * scanForDevices checks Bluetooth and permissions, then starts or stops a single scan subscription
 * whose presence is the isScanning state, and a delayed runnable stops the scan. onScanResult
 * filters found devices by name and broadcasts either a reconnect request for a known peripheral
 * or a plain scan result.
 */
package com.lorravan.smartdiaper.data.local.model;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.ui.main.MainActivity;
import com.lorravan.smartdiaper.ui.sensor.SensorActivity;
import com.lorravan.smartdiaper.util.DisconnectEventsManager;
import com.lorravan.smartdiaper.util.TinyDB;
import com.polidea.rxandroidble3.RxBleClient;
import com.polidea.rxandroidble3.exceptions.BleScanException;
import com.polidea.rxandroidble3.scan.ScanFilter;
import com.polidea.rxandroidble3.scan.ScanResult;
import com.polidea.rxandroidble3.scan.ScanSettings;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RxBleClientSingleton {

    /**
     * Field initializers run before the private constructor body, so the client exists even when
     * the constructor returns early for a missing adapter or permission.
     */
    private RxBleClient rxBleClient = RxBleClient.create(DiaperApplication.getInstance());
    public RxBleClient getRxBleClient() {
        return rxBleClient;
    }

    BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Gates the delayed auto-stop in scanForDevices; while true, every scan started there is
     * stopped after its delay if it is still running.
     */
    boolean EnablePeriodicScan = true;
    Timer timer = new Timer();
    /**
     * new Handler() binds to the Looper of the thread that creates the instance, so the first
     * getInstance call must happen on a thread with a Looper, and both handlers run their work
     * there.
     */
    final Handler scanHandler = new Handler();
    final Handler handler = new Handler();

    String TAG = "rxbleclientsingleton";
    /**
     * Counts 10 s ticks since the last reset. Each tick of scanPeriodically increments it once
     * after its try/catch, so 18 ticks is 3 minutes and 720 is 2 hours, matching the limit
     * constants below.
     */
    static int mScanTimes = 0;
    static int mRepeatTimes = 99; //Repeat Mode
    static int scanIterations = 0;
    /**
     * Ticks since the last throttled scan. It is shared by all back-off branches and only advances
     * while mScanTimes is past the first 3 minutes.
     */
    static int scanWaitTimes = 1;
    static final int DEF_SCAN_20_SEC = 2;
    static final int DEF_SCAN_1_MIN = 7;
    static final int DEF_SCAN_3_MIN = 19;
    static final int DEF_SCAN_5_MIN = 31;
    static final int DEF_REPEAT_DEFAULT = 99;
    static final int DEF_SCAN_LIMIT_3_MIN = 18; //0-3min
    static final int DEF_SCAN_LIMIT_15_MIN = 90; //3-15min
    static final int DEF_SCAN_LIMIT_30_MIN = 180; //15-30min
    static final int DEF_SCAN_LIMIT_60_MIN = 360; //30-60min
    static final int DEF_SCAN_LIMIT_2_HR = 720; //60min-2hr

    /**
     * Uses the holder-class idiom: the JVM initialises SingletonHelper on the first call, so
     * construction is lazy and runs once.
     */
    public static RxBleClientSingleton getInstance() {
        return SingletonHelper.INSTANCE;
    }
    private RxBleClientSingleton() {

        // If no adapter can be obtained, mBluetoothAdapter stays null and the constructor returns.
        RxBleClient.setLogLevel(Log.DEBUG);
        final BluetoothManager bluetoothManager = (BluetoothManager) DiaperApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return;
        }

        // When Bluetooth is off, this asks the system to show its enable prompt.
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an Activity.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DiaperApplication.getInstance().getAppContext();
            // From Android 6 onward the enable request is skipped when BLUETOOTH_CONNECT is not
            // granted, so the prompt never appears in that case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (DiaperApplication.getInstance().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Not Enough Permission");
                    return;
                }
            }
            DiaperApplication.getInstance().startActivity(enableBtIntent);
        }
    }

    /**
     * Non-null exactly while a scan subscription is live; clearSubscription nulls it through
     * doFinally.
     */
    private Disposable scanSubscription;

    /**
     * Builds one line per peripheral, each ending with the current tick count, e.g. "<mac> is
     * Connected:4\n". States other than the three named ones are printed by name. An empty
     * peripheral list gives "".
     */
    public String scanToString(){

        String result = "";

        for (PeripheralManager mPeripheral: PeripheralsManager.getInstance().get()) {
            if (mPeripheral.getSensorConnectionState().equals(SensorConnectionState.Disconnected)) {
                result = result + mPeripheral.macAddress + " is Disconnected:" + mScanTimes + "\n";
            } else if (mPeripheral.getSensorConnectionState().equals(SensorConnectionState.Disconnecting)) {
                result = result + mPeripheral.macAddress + " is Disconnecting:" + mScanTimes + "\n";
            } else if (mPeripheral.getSensorConnectionState().equals(SensorConnectionState.Connected)) {
                result = result + mPeripheral.macAddress + " is Connected:" + mScanTimes + "\n";
            } else
                result = result + mPeripheral.macAddress + " unknown:" + mPeripheral.getSensorConnectionState() + ", " + mScanTimes + "\n";
        }
        return result;
    }

    public void setScanTimes(int x){
        mScanTimes = 0;
    }

    static boolean connectOnly = true;
    /**
     * Each call schedules another 10 s task on the same Timer. Calling it twice runs two tasks,
     * and each advances the shared static counters.
     */
    public void scanPeriodically(){

        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {

                // The Timer thread only posts here, so the tick body, with its static counters and
                // scan calls, runs on scanHandler's Looper thread.
                scanHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i(TAG, "scanPeriodically: connectFirstAvailable-scanTimes: " + mScanTimes + ", Rep: " + mRepeatTimes);

                            boolean ScanStatus = false;
                            // An empty peripheral list starts as not all connected, so the
                            // counters are not reset. The loop stops at the first Disconnected
                            // peripheral. Connecting, DiscoveringServices and Disconnecting
                            // peripherals clear allConnected through &= without setting
                            // ScanStatus.
                            boolean allConnected = !PeripheralsManager.getInstance().get().isEmpty();
                            for (PeripheralManager mPeripheral : PeripheralsManager.getInstance().get()) {
                                if (mPeripheral.getSensorConnectionState().equals(SensorConnectionState.Disconnected)) {
                                    allConnected = false;
                                    ScanStatus = true;
                                    Log.i(TAG, "scanForDevices: device is disconnected: " + mPeripheral.macAddress);
                                    break;
                                } else {
                                    allConnected &= mPeripheral.getSensorConnectionState().equals(SensorConnectionState.Connected);
                                }
                            }

                            if (allConnected) {
                                // With every peripheral connected, the back-off starts over and
                                // mRepeatTimes returns to the 99 idle value.
                                mScanTimes = 0;
                                mRepeatTimes = 99;
                                Log.i(TAG, "scanForDevices: All Connected(scanTimes=0)!");
                            }

                            //The longer the scan has been running, the less often a scan is started:
                            if (mScanTimes > DEF_SCAN_LIMIT_3_MIN && mScanTimes <= DEF_SCAN_LIMIT_15_MIN) {
                                // Each back-off branch overrides ScanStatus from the loop. Scans
                                // run when scanWaitTimes exceeds the limit, and the counter is
                                // then reset to 0 and incremented to 1. With limit 2 that is every
                                // 3rd tick (30 s); limits 7, 19 and 31 give every 8th, 20th and
                                // 32nd tick (80 s, 200 s, 320 s).
                                if (scanWaitTimes > DEF_SCAN_20_SEC) {
                                    ScanStatus = true;
                                    Log.i(TAG, "scanWaitDo-3: " + mScanTimes + ", " + scanWaitTimes);
                                    scanWaitTimes = 0;
                                } else {
                                    ScanStatus = false;
                                }
                                scanWaitTimes++;
                                Log.i(TAG, "In scanWait-3");
                            } else if (mScanTimes > DEF_SCAN_LIMIT_15_MIN && mScanTimes <= DEF_SCAN_LIMIT_30_MIN) {
                                if (scanWaitTimes > DEF_SCAN_1_MIN) {
                                    ScanStatus = true;
                                    Log.i(TAG, "scanWaitDo-15: " + mScanTimes + ", " + scanWaitTimes);
                                    scanWaitTimes = 0;
                                } else {
                                    ScanStatus = false;
                                }
                                scanWaitTimes++;
                                Log.i(TAG, "In scanWait-15");
                            } else if (mScanTimes > DEF_SCAN_LIMIT_30_MIN && mScanTimes <= DEF_SCAN_LIMIT_60_MIN) {
                                if (scanWaitTimes > DEF_SCAN_1_MIN) {
                                    ScanStatus = true;
                                    Log.i(TAG, "scanWaitDo-30: " + mScanTimes + ", " + scanWaitTimes);
                                    scanWaitTimes = 0;
                                } else {
                                    ScanStatus = false;
                                }
                                scanWaitTimes++;
                                Log.i(TAG, "In scanWait-30");
                            } else if (mScanTimes > DEF_SCAN_LIMIT_60_MIN && mScanTimes <= DEF_SCAN_LIMIT_2_HR) {
                                if (scanWaitTimes > DEF_SCAN_3_MIN) {
                                    ScanStatus = true;
                                    Log.i(TAG, "scanWaitDo-60: " + mScanTimes + ", " + scanWaitTimes);
                                    scanWaitTimes = 0;
                                } else {
                                    ScanStatus = false;
                                }
                                scanWaitTimes++;
                                Log.i(TAG, "In scanWait-60");
                            } else if (mScanTimes > DEF_SCAN_LIMIT_2_HR) {
                                if (scanWaitTimes > DEF_SCAN_5_MIN) {
                                    ScanStatus = true;
                                    Log.i(TAG, "scanWaitDo-2hr+: " + mScanTimes + ", " + scanWaitTimes);
                                    scanWaitTimes = 0;
                                } else {
                                    ScanStatus = false;
                                }
                                scanWaitTimes++;
                                Log.i(TAG, "In scanWait-2hr+");
                            }

                            //While SensorActivity is active, the scan counter is kept at 0
                            if (SensorActivity.getInstance() != null) {
                                Log.i(TAG, "scanForDevices: SensorActivity - Start Scan");
                                mScanTimes = 0;
                                ScanStatus = false;
                            }
                            // After 30 minutes without all peripherals connected, and only while
                            // MainActivity exists, both counters restart at 0. This returns to the
                            // first-3-minute phase, where every tick with a Disconnected
                            // peripheral scans, and arms the direct reconnects below.
                            if (!allConnected && mScanTimes > DEF_SCAN_LIMIT_30_MIN) {
                                if (MainActivity.getInstance() != null) {
                                    Log.i(TAG, "scanForDevices: Refresh-scanTimes: " + allConnected + ", scanTimes: " + mScanTimes);
                                    mScanTimes = 0;
                                    mRepeatTimes = 0;
                                }
                            }
                            if (ScanStatus) {
                                // Scans for 8 s, which is shorter than the 10 s tick, so the scan
                                // has normally been stopped by the next tick. A tick that finds a
                                // scan still running would stop it instead, because
                                // scanForDevices(true) disposes an active scan.
                                scanForDevices(true, 8000);
                                mRepeatTimes++;

                                // Example after a reset to 0: the 6th, 9th and 12th scans each
                                // reconnect every Disconnected peripheral directly, and the log
                                // record stores mRepeatTimes/3-1, giving 1, 2 and 3.
                                if (mRepeatTimes == 6 || mRepeatTimes == 9 || mRepeatTimes == 12) {
                                    //Reconnect every disconnected peripheral directly
                                    for (PeripheralManager mPeripheral : PeripheralsManager.getInstance().get()) {
                                        if (mPeripheral.getSensorConnectionState().equals(SensorConnectionState.Disconnected) && !mPeripheral.getSensorConnectionState().equals(SensorConnectionState.Connecting)) {
                                            Log.i(TAG, "scanForDevices: devices-RxBleConnect: " + mRepeatTimes);
                                            mPeripheral.RxBleConnect();
                                            // Overwrites a single TinyDB key, so only the latest
                                            // reconnect record is kept.
                                            new TinyDB(DiaperApplication.getInstance().getAppContext()).putString("tinydb_log_record", new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date()) + " > RxBleConnect: " + (mRepeatTimes/3-1) );
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception is only logged. mScanTimes still advances below, so
                            // the back-off keeps moving.
                            Log.e(TAG, "scanPeriodically: " + e);
                        }
                        mScanTimes++;
                    }
                });
            }
        };
        timer.schedule(updateTask, 0, 10000); //10 sec interval
    }

    /**
     * The default 4000 ms is the delay before the scan is auto-stopped.
     */
    public boolean scanForDevices(boolean enabled) {return scanForDevices(enabled, 4000);}
    /**
     * Returns false only when enabled is true and Bluetooth is off or a required permission is
     * missing. Otherwise it returns true, whether a scan was started, stopped, or nothing was
     * running.
     */
    public boolean scanForDevices(boolean enabled, int delay) {

        if (enabled) {

            if (!mBluetoothAdapter.isEnabled()) {
                Log.e(TAG, "scanForDevices: bluetooth chip not enabled, scan failed");
                return false;
            }

            // On Android 6 and later, both coarse and fine location must be granted. On Android 12
            // and later, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE and BLUETOOTH_SCAN must all be
            // granted too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean checkCoarse = DiaperApplication.getInstance().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
                boolean checkFine = DiaperApplication.getInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
                if (checkCoarse || checkFine) {
                    Log.e(TAG, "scanForDevices: ACCESS_COARSE_LOCATION permission not granted, scan failed");
                    return false;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                boolean scan_check = DiaperApplication.getInstance().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
                boolean scan_check_advertise = DiaperApplication.getInstance().checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED;
                boolean scan_check_connect = DiaperApplication.getInstance().checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED;
                if (scan_check || scan_check_advertise || scan_check_connect) {
                    Log.e(TAG, "scanForDevices: ACCESS_COARSE_LOCATION permission not granted, scan failed");
                    return false;
                }
            }

            // A request to scan while a scan is running stops that scan and does not start a new
            // one. The caller must call again after doFinally has cleared the subscription.
            if (isScanning()) {
                /*
                 * Disposing the subscription will finish the scan
                 */
                scanSubscription.dispose();
                Log.i(TAG, "scanForDevices: isScanning!");
            } else {
                ScanSettings settings;
                // Low-latency mode is used only while the app reports it is in the foreground, and
                // balanced mode otherwise.
                if(DiaperApplication.getInstance().GetForeGroundStatus()){
                    Log.i(TAG, "scanForDevices: Foreground Scan!");
                    settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                } else {
                    Log.i(TAG, "scanForDevices: Background Scan!");
                    settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                }
                // An empty filter matches every advertiser; onScanResult does the name filtering.
                ScanFilter filter = new ScanFilter.Builder().build();


                // isScanning() reports whether scanSubscription is non-null, and doFinally
                // clears it when the scan is stopped. Results are observed on the main thread.
                scanSubscription =
                        RxBleClientSingleton
                                .getInstance()
                                .getRxBleClient()
                                .scanBleDevices(settings, filter)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(this::clearSubscription)
                                .subscribe(this::onScanResult, this::onScanFailure);
                Log.i(TAG, "scanForDevices: begin scanning!");

                if(EnablePeriodicScan){
                    // The runnable checks only isScanning() when it fires, so it stops whichever
                    // scan is live after the delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isScanning())
                                scanForDevices(false);
                        }
                    }, delay);
                }
            }
        } else {
            if (isScanning()) {
                scanSubscription.dispose();
            }
        }
        return true;
    }

    /**
     * Called through doFinally. Setting null here is what lets the next scanForDevices(true)
     * start a new scan.
     */
    private void clearSubscription() {
        scanSubscription = null;
    }

    /**
     * Records the error with DisconnectEventsManager under "scanning". doFinally has already
     * cleared the subscription on error, so the next request can start a new scan.
     */
    private void onScanFailure(Throwable throwable) {

        String readable = throwable != null ? throwable.toString() : "unknown throwable";

        Log.d(TAG, "rxBleConnection doOnError: " + readable);
        DisconnectEventsManager.getInstance();
        DisconnectEventsManager.addEvent( null,"scanning", "rxBleConnection doOnError: " + readable);

        if (throwable instanceof BleScanException) {
            handleBleScanException((BleScanException) throwable);
        }
    }

    public boolean isScanning() {
        return scanSubscription != null;
    }

    /**
     * Runs on the main thread through observeOn, which allows the Toast calls.
     * BLUETOOTH_CANNOT_START and any reason not listed here share the generic message.
     */
    private void handleBleScanException(BleScanException bleScanException) {
        switch (bleScanException.getReason()) {
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                Toast.makeText(DiaperApplication.getInstance(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.BLUETOOTH_DISABLED:
                Toast.makeText(DiaperApplication.getInstance(), "Enable bluetooth and try again", Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                Toast.makeText(DiaperApplication.getInstance(),
                        "On Android 6.0 location permission is required. Implement Runtime Permissions", Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.LOCATION_SERVICES_DISABLED:
                Toast.makeText(DiaperApplication.getInstance(),
                        "Location services needs to be enabled on Android 6.0", Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.BLUETOOTH_CANNOT_START:
            default:
                Toast.makeText(DiaperApplication.getInstance(), "Unable to start scanning", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void onScanResult(ScanResult scanResult) {

        // On Android 12 and later, reading the device name needs BLUETOOTH_CONNECT, so results are
        // dropped until it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (DiaperApplication.getInstance().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Not Enough Permission");
                return;
            }
        }

        String deviceName = scanResult.getBleDevice().getBluetoothDevice().getName();
        String deviceHardwareAddress = scanResult.getBleDevice().getMacAddress();

        // Devices with no advertised name, or with a name lacking the product substring, are
        // ignored and the scan keeps running.
        if(deviceName==null)
            return;
        if(!deviceName.contains("SmartDiaper")){
            Log.i("onLeScan", "onLeScan: " + deviceName + " doesnt match our name needs!");
            return;
        }

        Log.i(TAG, "onScanResult: " + scanResult.getBleDevice().getBluetoothDevice().getName());

        //Try reconnection
        PeripheralManager mPeripheral = PeripheralsManager.getInstance().getItem(deviceHardwareAddress);
        //For OTA Name change, for example: "SmartDiaper OTA" vs. "SmartDiaper".
        if(mPeripheral==null) {
            // Removes every "OTA" from the name and looks the peripheral up by the result.
            String deviceNameOTAFixed = deviceName.replace("OTA", "");
            mPeripheral = PeripheralsManager.getInstance().getItemByBTName(deviceNameOTAFixed);
        }

        // For a known peripheral, this broadcasts a connect request with the MAC as "UUID" and
        // stops the scan. An unknown device only gets a scan-result broadcast, and the scan runs
        // on until its timer stops it.
        if(mPeripheral!=null) {
            Log.i("onLeScan", "onLeScan: " + "RECONNECTING!!!! " + deviceHardwareAddress);
            Intent intent = new Intent(String.valueOf(InAppMessageID.BLEConnectToPeripheralNotification));
            intent.putExtra("UUID", deviceHardwareAddress);
            intent.putExtra("NAME", deviceName);
            DiaperApplication.getInstance().sendBroadcast(intent);

            //A known peripheral was found, stop scanning.
            scanForDevices(false);
        } else {
            Log.i("onLeScan", "onLeScan: " + "Found!!!! " + deviceName + "   " + deviceHardwareAddress);
            final Intent intent = new Intent("com.hypermatix.bluetooth.DEVICE_SCAN_RESULT");
            intent.putExtra("com.hypermatix.bluetooth.EXTRA_ADDRESS", deviceHardwareAddress);
            intent.putExtra("com.hypermatix.bluetooth.EXTRA_NAME", deviceName);
            DiaperApplication.getInstance().sendBroadcast(intent);
        }
    }

    private static class SingletonHelper {
        private static final RxBleClientSingleton INSTANCE = new RxBleClientSingleton();
    }
}
