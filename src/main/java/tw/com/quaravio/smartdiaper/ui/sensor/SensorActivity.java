/*
 * Screen for finding new sensors: it shows SensorScannFragment and keeps a peripheral scan running
 * through the shared PeripheralScanner. onCreate starts a scan at once and schedules a Runnable
 * that runs every 8 seconds. The Runnable restarts scanning if it has stopped and then reposts
 * itself. onDestroy stops the scan and cancels that Runnable, and a static reference to the live
 * activity is held between those two callbacks.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorravan.smartdiaper.R;

import tw.com.quaravio.smartdiaper.peripheral.PeripheralScanner;

public class SensorActivity extends AppCompatActivity  {

    @BindView(R.id.title) TextView title;
    private int resumeState = -1;
    private SensorScannFragment scanFragment;
    private static SensorActivity instance = null;

    /**
     * Returns null before onCreate and after onDestroy.
     */
    public static SensorActivity getInstance() { return instance; }

    @Override
    public void onBackPressed() {
        // Each back press pops one back-stack entry, and the activity is left only once that stack
        // is empty.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_activity);
        instance = this;
        ButterKnife.bind(this);

        title.setText(getString(R.string.look_for_new_sensors));

        // The fragment is created only if this field is still unset; replace swaps out whatever
        // sensor_content currently holds.
        if (scanFragment == null) {
            scanFragment = SensorScannFragment.newInstance();
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.sensor_content, scanFragment).commit();

        handler = new Handler();

        // The Runnable reposts itself at its end, forming a loop that lasts until onDestroy
        // removes it; the isScanning check avoids restarting a scan that is still in progress.
        scanRunnable = new Runnable() {
            @Override
            public void run() {
                if (!PeripheralScanner.getInstance().isScanning()) {
                    PeripheralScanner.getInstance().scanForDevices(true);
                }

                handler.postDelayed(scanRunnable, scanIntervalMillis);
            }
        };

        handler.postDelayed(scanRunnable, scanIntervalMillis);

        PeripheralScanner.getInstance().scanForDevices(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        // The null check covers an onDestroy reached before onCreate created the handler and
        // Runnable. Removing the callbacks ends the self-reposting loop, which would otherwise
        // keep restarting scans after the activity is gone.
        if ((handler != null) && (scanRunnable != null)) {
            PeripheralScanner.getInstance().scanForDevices(false);

            handler.removeCallbacks(scanRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumeState = 2;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumeState = 1;
    }

    // Scanning Timer
    private Handler handler;
    private Runnable scanRunnable;
    /**
     * Delay between scan checks, in milliseconds (8 seconds).
     */
    private final int scanIntervalMillis = 8000;
}
