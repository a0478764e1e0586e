/*
 * Gets the Bluetooth adapter and reacts to adapter state broadcasts. When the adapter turns off,
 * every stored peripheral is disconnected, and after 4 seconds the user is asked to enable
 * Bluetooth if it is still off. When it turns on, initialize runs again. The constructor registers
 * the receiver and stopBluetooth unregisters it, so stopBluetooth should be called once for each
 * instance. The class also holds the UART, TX, RX and DFU UUIDs and the scan broadcast strings.
 */
package com.lorravan.smartdiaper.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.lorravan.smartdiaper.DiaperApplication;

import java.util.UUID;

/**
 * Controller for managing the BLE UART connection to a device.
 */
public class BluetoothLeUart extends BluetoothGattCallback {

    /**
     * Same action and extra strings as in DeviceScanConstants, so broadcasts match whichever class
     * the sender uses.
     */
    public static final String DEVICE_SCAN_RESULT = "com.hypermatix.bluetooth.DEVICE_SCAN_RESULT";
    public static final String EXTRA_NAME = "com.hypermatix.bluetooth.EXTRA_NAME";
    public static final String EXTRA_ADDRESS = "com.hypermatix.bluetooth.EXTRA_ADDRESS";

    public static UUID UART_UUID      = UUID.fromString("F8C00001-159F-11E6-92F5-0002A5D5C51B");
    public static UUID TX_UUID        = UUID.fromString("F8C00002-159F-11E6-92F5-0002A5D5C51B");
    public static UUID RX_UUID        = UUID.fromString("F8C00003-159F-11E6-92F5-0002A5D5C51B");
    public static UUID DFU_UUID       = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final int REQUEST_ENABLE_BT = 1;
    String TAG = "BluetoothLeUart";
    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so the delayed
     * prompt runs on that thread; building it on a thread without a Looper throws.
     */
    final Handler handler = new Handler();

    BluetoothAdapter mBluetoothAdapter = null;

    // Handles Bluetooth adapter state changes.
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields -1, which matches neither case, so the broadcast is
                // ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "onReceive: BT turned OFF!");

                        // Peripherals are disconnected right away, before the delayed prompt is
                        // scheduled.
                        PeripheralsManager.getInstance().DisconnectAll();
                        handler.postDelayed(new Runnable() {

                            // ask the user to enable bluetooth again
                            @Override
                            public void run() {
                                // Checked again after the delay so that no prompt appears if
                                // Bluetooth came back on during those 4 seconds.
                                if (!mBluetoothAdapter.isEnabled()) {
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    // The receiver's context may not be an Activity, and starting
                                    // an activity from a context that is not an Activity requires
                                    // FLAG_ACTIVITY_NEW_TASK.
                                    enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    receiverContext.startActivity(enableBtIntent);
                                }
                            }
                        }, 4000);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "onReceive: BT turned ON!");
                        // initialize only looks up the adapter while mBluetoothAdapter is null, so
                        // an adapter obtained earlier is kept.
                        initialize();
                        break;
                }
            }

        }
    };

    // Context used for registering and unregistering the receiver.
    private Context context;

    /**
     * Registers for adapter state changes and gets the Bluetooth adapter.
     */
    public BluetoothLeUart( Context ctx) {
        // Kept so that stopBluetooth unregisters on the same context the receiver was registered
        // with.
        this.context = ctx;
        ctx.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        initialize();
    }

    private void initialize() {

        if (mBluetoothAdapter == null) {
            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager = (BluetoothManager) DiaperApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Log.e(this.TAG, "Unable to obtain a BluetoothAdapter.");
            }

        }


    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so a second
     * call fails.
     */
    void stopBluetooth() {
            context.unregisterReceiver(mReceiver);
    }

}
