/*
 * Watches the system Bluetooth on/off broadcast and reacts to each switch. The constructor
 * registers a receiver on the given context and then looks up the adapter through the
 * application's BluetoothManager. When Bluetooth turns off, every peripheral held by the
 * PeripheralsManager singleton is disconnected, and after 4 seconds the user is asked to re-enable
 * Bluetooth if it is still disabled. When it turns on, the adapter lookup is retried. The receiver
 * stays registered until unregister is called on the same instance.
 */
package tw.com.quaravio.smartdiaper.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

import tw.com.quaravio.smartdiaper.DiaperApplication;

public class BluetoothStateMonitor extends BluetoothGattCallback {

    /**
     * Parsed when the class loads; UUID.fromString throws IllegalArgumentException on malformed
     * text, which would fail class initialization.
     */
    public static UUID dataServiceUuid = UUID.fromString("F8C00001-159F-11E6-92F5-0002A5D5C51B");
    public static UUID dataRxUuid = UUID.fromString("F8C00002-159F-11E6-92F5-0002A5D5C51B");
    public static UUID dataTxUuid = UUID.fromString("F8C00003-159F-11E6-92F5-0002A5D5C51B");

    public static UUID dfuServiceUuid = UUID.fromString("00001530-1212-efde-1523-785feabcd123");


    String tag = "BluetoothLeUart";

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object must
     * be built on a thread with a Looper, and the delayed prompt runs on that thread.
     */
    final Handler handler = new Handler();
    BluetoothAdapter adapter = null;
    private Context context;

    public BluetoothStateMonitor(Context context) {
        this.context = context;

        // The registration belongs to this context, so unregister must be called with the same
        // stored context.
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        initAdapter();

    }

    private void initAdapter() {
        // The lookup only runs while adapter is null, so once an adapter is found, later calls
        // such as the one on STATE_ON do nothing.
        if(adapter == null) {
            final BluetoothManager bluetoothManager = (BluetoothManager) DiaperApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            // Get the BluetoothAdapter through BluetoothManager.
            adapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (adapter == null) {
                // On a device without Bluetooth, adapter stays null and the next call tries again.
                Log.e(tag, "Unable to obtain a BluetoothAdapter.");
                return;
            }
        }
    }


    protected final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields -1, which matches neither branch; the intermediate
                // TURNING_ON and TURNING_OFF states are ignored too.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {

                    Log.i(tag,"onReceive: BT turned OFF!");
                    PeripheralsManager.getInstance().disconnectAll();

                    // Ask the user to re-enable Bluetooth if it is still off after a delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The check runs 4000 ms after the off event, so if Bluetooth is
                            // switched back on within 4 seconds, no prompt appears; each off event
                            // schedules its own check.
                            if (!adapter.isEnabled()) {
                                Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                // NEW_TASK is required to start an activity from a context that
                                // may not be an Activity.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            }
                        }
                    }, 4000);

                }else if(state== BluetoothAdapter.STATE_ON) {

                    Log.i(tag,"onReceive: BT turned ON!");
                    initAdapter();
                }
            }

        }
    };


    void unregister() {
        context.unregisterReceiver(stateReceiver);
    }
}
