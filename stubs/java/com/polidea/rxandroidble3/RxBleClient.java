// Stand-in for RxAndroidBle (RxJava 3 flavour): the entry point, working over android.bluetooth (BluetoothLeScanner for scans, one RxBleDevice per MAC).
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;

import com.polidea.rxandroidble3.exceptions.BleScanException;
import com.polidea.rxandroidble3.scan.ScanFilter;
import com.polidea.rxandroidble3.scan.ScanResult;
import com.polidea.rxandroidble3.scan.ScanSettings;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;

public class RxBleClient {

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Map<String, RxBleDevice> devices = new HashMap<>();

    private RxBleClient(Context context) {
        this.context = context;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static RxBleClient create(Context context) {
        return new RxBleClient(context);
    }

    public static void setLogLevel(int logLevel) {
        // this stand-in logs nothing
    }

    public synchronized RxBleDevice getBleDevice(String macAddress) {
        RxBleDevice device = devices.get(macAddress);
        if (device == null) {
            device = new RxBleDevice(context, adapter.getRemoteDevice(macAddress));
            devices.put(macAddress, device);
        }
        return device;
    }

    /** Scans until disposed. The only filter built is the empty one, so every advertiser is reported. */
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, ScanFilter... scanFilters) {
        return Observable.create(emitter -> {
            // Only the adapter is checked here; RxAndroidBle also fails a scan for missing
            // location permission or location services.
            if (!adapter.isEnabled()) {
                emitter.onError(new BleScanException(BleScanException.BLUETOOTH_DISABLED));
                return;
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                    // A new RxBleDevice per result; RxAndroidBle hands out its cached one for that
                    // MAC.
                    emitter.onNext(new ScanResult(new RxBleDevice(context, result.getDevice())));
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // All failure codes map to BLUETOOTH_CANNOT_START; RxAndroidBle keeps the
                    // specific reason.
                    emitter.tryOnError(new BleScanException(BleScanException.BLUETOOTH_CANNOT_START));
                }
            };
            emitter.setCancellable(() -> {
                if (adapter.isEnabled()) {
                    scanner.stopScan(callback);
                }
            });
            scanner.startScan(null, new android.bluetooth.le.ScanSettings.Builder()
                    .setScanMode(scanSettings.getScanMode()).build(), callback);
        });
    }
}
