/*
 * Finds SmartDiaper peripherals over Bluetooth LE through one shared scanner. scanForDevices
 * starts or stops a scan subscription. Results reach onScanResult through ScanResultHandler, and
 * errors reach handleScanError. When the subscription is unsubscribed, ScanStopAction clears it,
 * so isScanning is true only while a subscription is held. onScanResult broadcasts either a
 * reconnect request for a known peripheral or a found-device result for a new one.
 * scanPeriodically runs a 10 second tick that uses the peripherals' connection states and static
 * counters to decide when to scan and when to connect directly.
 */
package tw.com.quaravio.smartdiaper.peripheral;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscription;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.bluetooth.PeripheralsManager;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import tw.com.quaravio.smartdiaper.ui.main.MainActivity;
import tw.com.quaravio.smartdiaper.ui.sensor.SensorActivity;
import tw.com.quaravio.smartdiaper.util.DisconnectEventLogger;
import com.lorravan.smartdiaper.util.TinyDB;

public class PeripheralScanner {

    /**
     * These counters are static and shared by every instance. scanTimes counts ticks since the
     * last reset, and waitCount counts ticks since the last throttled scan. repeatCount counts
     * scans started by ticks; its start value of 99 keeps the direct-connect step, which needs 6,
     * 9 or 12, idle until a refresh sets it to 0.
     */
    static int idleCount = 0;
    static int scanTimes = 0;
    static int waitCount = 1;
    static int repeatCount = 99;
    static boolean autoReconnect = true;
    BluetoothAdapter bluetoothAdapter = null;
    boolean autoStopScan = true;
    Timer scanTimer = new Timer();
    /**
     * Both handlers bind to the Looper of the thread that builds the singleton, so the first
     * getInstance call must come from a thread with a Looper. The tick body and the scan auto-stop
     * run on that thread.
     */
    final Handler mainHandler = new Handler();
    final Handler stopHandler = new Handler();
    /**
     * Set when a scan subscription starts and cleared through ScanStopAction when it is
     * unsubscribed; isScanning reads only this field.
     */
    private Subscription scanSubscription;
    private com.polidea.rxandroidble.RxBleClient rxClient;
    String logTag = "rxbleclientsingleton";

    private PeripheralScanner() {
        // Creates the BLE client, then gets the system Bluetooth adapter. If the adapter exists
        // but is off, it launches the system enable request as a new task and does not wait for
        // the answer.
        rxClient = com.polidea.rxandroidble.RxBleClient.create(DiaperApplication.getInstance());
        com.polidea.rxandroidble.RxBleClient.setLogLevel(Log.DEBUG);

        // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
        // BluetoothManager, then use it to obtain a reference to BluetoothAdapter
        if (bluetoothAdapter == null) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) DiaperApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            // A missing adapter is only logged, and bluetoothAdapter stays null.
            if (bluetoothAdapter == null) {
                Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
            } else {

                if (!bluetoothAdapter.isEnabled()) {
                    final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DiaperApplication.getInstance().startActivity(intent);
                }
            }
        }

    }


    /**
     * Turns the scan failure reason into a short toast; any reason without its own case gets the
     * generic message.
     */
    private void showScanError(com.polidea.rxandroidble.exceptions.BleScanException throwable) {
        switch (throwable.getReason()) {
            case com.polidea.rxandroidble.exceptions.BleScanException.BLUETOOTH_DISABLED:
                Toast.makeText(DiaperApplication.getInstance(), "Enable bluetooth and try again", Toast.LENGTH_SHORT).show();
                break;
            case com.polidea.rxandroidble.exceptions.BleScanException.BLUETOOTH_NOT_AVAILABLE:
                Toast.makeText(DiaperApplication.getInstance(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
                break;
            case com.polidea.rxandroidble.exceptions.BleScanException.LOCATION_PERMISSION_MISSING:
                Toast.makeText(DiaperApplication.getInstance(), "On Android 6.0 location permission is required. Implement Runtime Permissions", Toast.LENGTH_SHORT).show();
                break;
            case com.polidea.rxandroidble.exceptions.BleScanException.LOCATION_SERVICES_DISABLED:
                Toast.makeText(DiaperApplication.getInstance(), "Location services needs to be enabled on Android 6.0", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(DiaperApplication.getInstance(), "Unable to start scanning", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every error is logged and recorded as a scanning disconnect. Only BleScanException errors also
     * show a toast.
     */
    void handleScanError(Throwable throwable) {
        String msgError = "unknown throwable";
            if (throwable != null)
            {
                msgError = throwable.toString();
            }
            Log.d(logTag, "rxBleConnection doOnError: " + msgError);
            DisconnectEventLogger.getInstance().logDisconnectWithComment(null,"scanning", "rxBleConnection doOnError: "+msgError);
        if (throwable instanceof com.polidea.rxandroidble.exceptions.BleScanException) {
            showScanError((com.polidea.rxandroidble.exceptions.BleScanException) throwable);
        }
    }

    /**
     * Lazy singleton: InstanceHolder is initialised, and the constructor runs, on the first call,
     * and the class loader makes that happen once.
     */
    public static PeripheralScanner getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Called from ScanStopAction when the scan subscription is unsubscribed, so isScanning turns
     * false.
     */
    void clearSubscription() {
        scanSubscription = null;
    }

    private static class InstanceHolder {
        private static final PeripheralScanner instance = new PeripheralScanner();
    }

    public com.polidea.rxandroidble.RxBleClient getRxClient() {
        return rxClient;
    }

    /**
     * Restarts the tick count, which puts scanPeriodically back below its first throttling tier of
     * 18 ticks.
     */
    public void resetScanTimes(int repCount)
    {
        scanTimes = 0;
    }

    /**
     * Keeps only devices whose advertised name contains SmartDiaper. Results with no name are
     * ignored without a log line, and other names are only logged.
     */
    public void onScanResult(final com.polidea.rxandroidble.RxBleScanResult scanResult) {

            String deviceName = scanResult.getBleDevice().getBluetoothDevice().getName();
            String deviceAddress = scanResult.getBleDevice().getMacAddress();
            Log.i("onLeScan","onLeScan deviceAddress: " + deviceAddress);

            if (deviceName != null) {
                if (deviceName.contains("SmartDiaper")){

                    Log.i(logTag, "onScanResult: " + scanResult.getBleDevice().getBluetoothDevice().getName());

                    PeripheralManager peripheral = PeripheralsManager.getInstance().getPeripheralByAddress(deviceAddress);
                    // The address lookup comes first. If it finds nothing, the name is looked up
                    // with every OTA removed, so a name such as SmartDiaperOTA01 is looked up as
                    // SmartDiaper01.
                    if (peripheral == null)
                    {
                        // Look the peripheral up by its name without the "OTA" part
                        String deviceScanName = deviceName.replace("OTA","");
                        peripheral = PeripheralsManager.getInstance().getPeripheralByName(deviceScanName);
                    }

                    // A known peripheral gets a connect broadcast carrying its address and
                    // advertised name, and the scan is stopped, so the first known match ends the
                    // scan.
                    if (peripheral != null) {
                        Log.i("onLeScan", "onLeScan: RECONNECTING!!!! " + deviceAddress);
                        Intent intent = new Intent(String.valueOf(NotificationType.BLEConnectToPeripheralNotification));
                        intent.putExtra("UUID", deviceAddress);
                        intent.putExtra("NAME", deviceName);
                        DiaperApplication.getInstance().sendBroadcast(intent);
                        scanForDevices(false);

                    } else {

                        // An unknown SmartDiaper device is broadcast as a scan result, and the
                        // scan keeps running, so further devices can still be reported.
                        Log.i("onLeScan", "onLeScan: Found!!!! " + deviceName+ "   " + deviceAddress);
                        final Intent intent = new Intent("com.example.bluetooth.DEVICE_SCAN_RESULT");
                        intent.putExtra("com.example.bluetooth.EXTRA_ADDRESS", deviceAddress);
                        intent.putExtra("com.example.bluetooth.EXTRA_NAME", deviceName);

                        DiaperApplication.getInstance().sendBroadcast(intent);
                    }
                }
                else
                {
                    Log.i("onLeScan","onLeScan: " + deviceName + " doesnt match our name needs!");
                }
            }

    }

    /**
     * Uses a 4000 ms auto-stop timeout.
     */
    public boolean scanForDevices(boolean enable) {
        return scanForDevices(enable, 4000);
    }

    /**
     * Returns false only when an enable request is refused, either because Bluetooth is off or
     * because coarse location permission is missing on Android 6.0 and later. Stop requests, and
     * enable requests that end up stopping a running scan, return true.
     */
    public boolean scanForDevices(boolean enable, int timeout) {
        boolean rval = true;


        if (enable) {
            if (!bluetoothAdapter.isEnabled()) {
                Log.e(logTag, "scanForDevices: bluetooth chip not enabled, scan failed");
                rval = false;
                return rval;
            }

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    (DiaperApplication.getInstance().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                Log.e(logTag, "scanForDevices: ACCESS_COARSE_LOCATION permission not granted, scan failed");
                rval = false;
                return rval;
            }

            // While a scan runs, enable=true only stops it and starts nothing. A new scan's end is
            // reported by ScanStopAction, which clears scanSubscription. Its error handler routes
            // to handleScanError.
            if (isScanning()) {
                // Stop the last scan
                scanSubscription.unsubscribe();
                Log.i(logTag, "scanForDevices: isScanning!");

            } else {

                // Start scanning and hook up the result and error handlers
                scanSubscription = getInstance().getRxClient().scanBleDevices()
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnUnsubscribe(ScanStopAction.create(this))
                        .subscribe(ScanResultHandler.create(this), ScanErrorReporter.create(this));

                Log.i(logTag, "scanForDevices: begin scanning!");

                if (autoStopScan) {
                    // Stops scanning after <timeout>.
                    stopHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            // The delayed check does not know which scan it was posted for, so it
                            // stops whatever scan is running when the timeout ends.
                            if (isScanning()) {
                                scanForDevices(false);
                            }
                        }
                    }, timeout);
                }
            }

        } else {

            // Unsubscribing runs ScanStopAction, which clears scanSubscription; with no scan
            // running this does nothing.
            if (isScanning()) {
                scanSubscription.unsubscribe();
            }
        }

        return rval;
    }

    /**
     * Builds one line per peripheral that is Disconnected, Disconnecting or Connected, each ending
     * with the current tick count, e.g. "<mac> is Connected:5". Peripherals that are Connecting or
     * DiscoveringServices are left out, and an empty peripheral list gives an empty string.
     */
    public String getConnectionStates()
    {
        String connectionStates = "";
        for (PeripheralManager peripheral : PeripheralsManager.getInstance().getPeripherals()) {


            if (peripheral.getConnectionState().equals(ConnectionState.Disconnected))
            {
                connectionStates = connectionStates+peripheral.macAddress + " is Disconnected:"+scanTimes+"\n";
            }
            else if (peripheral.getConnectionState().equals(ConnectionState.Disconnecting))
            {
                connectionStates = connectionStates+peripheral.macAddress + " is Disconnecting:"+scanTimes+"\n";
            }
            else if (peripheral.getConnectionState().equals(ConnectionState.Connected))
            {
                connectionStates = connectionStates+peripheral.macAddress + " is Connected:"+scanTimes+"\n";
            }

        }

        return connectionStates;
    }

    /* Search the devices continuously as TIMER
    * */
    public void scanPeriodically() {

        // Runs every 10 seconds; a run may start an 8 second scan.
        TimerTask scanDeviceList = new TimerTask() {
            @Override
            public void run() {
                // The schedule call below fires the first tick at once and then one every 10 s.
                // The timer thread only posts here, and the tick body runs on mainHandler's
                // thread, so the static counters are read and written on that one thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {


                            // Each tick starts with no scan planned; only a Disconnected
                            // peripheral or a throttling tier turns it on.
                            boolean scanNow = false;

                            Log.i(logTag, "scanPeriodically: connectFirstAvailable-scanTimes: " + scanTimes + ", Rep: " + repeatCount);

                            // With no peripherals, allConnected stays false. A Disconnected
                            // peripheral sets scanNow, but after tick 18 the tiers below
                            // overwrite it.
                            boolean allConnected = !PeripheralsManager.getInstance().getPeripherals().isEmpty();

                            // allConnected ends true only if the list is non-empty and every
                            // peripheral is Connected. The loop stops at the first Disconnected
                            // peripheral.
                            for (PeripheralManager peripheral : PeripheralsManager.getInstance().getPeripherals()) {


                                if (peripheral.getConnectionState().equals(ConnectionState.Disconnected)) {

                                    Log.i(logTag, "scanForDevices: device is disconnected: " + peripheral.macAddress);
                                    scanNow = true;
                                    allConnected = false;
                                    break;
                                }
                                else {

                                    allConnected &= peripheral.getConnectionState().equals(ConnectionState.Connected);
                                }
                            }

                            // When everything is connected, the tick count resets and repeatCount
                            // goes back to 99, which turns the direct-connect step off.
                            if (allConnected) {
                                scanTimes = 0;
                                repeatCount = 99;
                                Log.i(logTag, "scanForDevices: All Connected(scanTimes=0)!");
                            }

                            // Past 18 ticks, i.e. 3 minutes, the tiers throttle scanning with
                            // waitCount. A scan sets waitCount to 0 and the increment then makes
                            // it 1. In this tier the counts 1, 2, 3 give a scan on every third
                            // tick, i.e. every 30 s. waitCount carries over between tiers, so the
                            // first scan in a new tier can come sooner.
                            if (scanTimes > 18 && scanTimes <= 90) {

                                if (waitCount > 2) {
                                    scanNow = true;
                                    Log.i(logTag, "scanWaitDo-3: " + scanTimes + ", " + waitCount);
                                    waitCount = 0;
                                } else {
                                    scanNow = false;
                                }
                                waitCount++;
                                Log.i(logTag, "In scanWait-3");

                            }
                            else if (scanTimes > 90 && scanTimes <= 180) {

                                // Ticks 91 to 360 span this tier and the next, which uses the same
                                // gap. waitCount must pass 7, so there is one scan every 8 ticks,
                                // about 80 s.
                                if (waitCount > 7) {
                                    scanNow = true;
                                    Log.i(logTag, "scanWaitDo-15: " + scanTimes + ", " + waitCount);
                                    waitCount = 0;
                                } else {
                                    scanNow = false;
                                }
                                waitCount++;
                                Log.i(logTag, "In scanWait-15");

                            }
                            else if (scanTimes > 180 && scanTimes <= 360) {

                                if (waitCount > 7) {
                                    scanNow = true;
                                    Log.i(logTag, "scanWaitDo-30: " + scanTimes + ", " + waitCount);
                                    waitCount = 0;
                                } else {
                                    scanNow = false;
                                }
                                waitCount++;
                                Log.i(logTag, "In scanWait-30");

                            }
                            else if (scanTimes > 360 && scanTimes <= 720) {

                                // Ticks 361 to 720: waitCount must pass 19, so there is one scan
                                // every 20 ticks, about 200 s.
                                if (waitCount > 19) {
                                    scanNow = true;
                                    Log.i(logTag, "scanWaitDo-60: " + scanTimes + ", " + waitCount);
                                    waitCount = 0;
                                } else {
                                    scanNow = false;
                                }
                                waitCount++;
                                Log.i(logTag, "In scanWait-60");

                            }
                            else if (scanTimes > 720) {

                                // Beyond 720 ticks: waitCount must pass 31, so there is one scan
                                // every 32 ticks, about 320 s.
                                if (waitCount > 31) {
                                    scanNow = true;
                                    Log.i(logTag, "scanWaitDo-2hr+: " + scanTimes + ", " + waitCount);
                                    waitCount = 0;
                                } else {
                                    scanNow = false;
                                }
                                waitCount++;

                                Log.i(logTag, "In scanWait-2hr+");

                            }

                            // An open sensor screen sets the count to 0 on each tick, so while it
                            // stays open the throttling tiers never apply.
                            if (SensorActivity.getInstance() != null) {

                                Log.i(logTag, "scanForDevices: SensorActivity - Start Scan");
                                scanTimes = 0;
                                // No periodic scan while the sensor screen is open
                                scanNow = false;
                            }

                            // While the main screen is resumed and some peripheral is not
                            // connected, passing 180 ticks restarts the count and sets repeatCount
                            // to 0. This check runs after the tiers, so scanTimes never goes past
                            // 181 while the screen is resumed. The zeroed repeatCount also arms
                            // the direct-connect step below.
                            if(!allConnected && MainActivity.getInstance().isResumed()) {

                                if (scanTimes > 180) {
                                    Log.i(logTag, "scanForDevices: Refresh-scanTimes: " + allConnected + ", scanTimes: " + scanTimes);
                                    scanTimes = 0;
                                    repeatCount = 0;
                                }

                            }

                            if (scanNow) {


                                // If a scan from an earlier tick is still running, this call stops
                                // it and starts no new scan on this tick.
                                scanForDevices(true, 8000);

                                repeatCount++;

                                // After a refresh zeroes repeatCount, the 6th, 9th and 12th
                                // tick-driven scans also connect every Disconnected peripheral
                                // directly. The record number is repeatCount/3 - 1, so counts 6, 9
                                // and 12 are logged as 1, 2 and 3.
                                if (repeatCount == 6 || repeatCount == 9 || repeatCount == 12) {

                                    for (PeripheralManager peripheral : PeripheralsManager.getInstance().getPeripherals()) {

                                        if (peripheral.getConnectionState().equals(ConnectionState.Disconnected) && !peripheral.getConnectionState().equals(ConnectionState.Connecting)) {

                                            Log.i(logTag, "scanForDevices: devices-RxBleConnect: " + repeatCount);
                                            peripheral.connect();

                                            TinyDB store = new TinyDB(DiaperApplication.getInstance().getAppContext());
                                            String logRecord = new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date()) + " > RxBleConnect: " + (repeatCount/3 - 1);
                                                        store.putString("tinydb_log_record", logRecord);
                                        }

                                    }
                                }

                            }



                        } catch (Exception e) {
                            Log.e(logTag, "scanPeriodically: " + e);
                        }
                        // The increment sits after the try, so a tick that throws still advances
                        // scanTimes.
                        scanTimes++;
                    }
                });
            }
        };
        // schedule the task to run periodically
        scanTimer.schedule(scanDeviceList, 0, 10000);
    }

    public boolean isScanning() {

        return scanSubscription != null;

    }
}
