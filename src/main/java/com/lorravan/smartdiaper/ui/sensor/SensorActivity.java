/*
 * Hosts the sensor search screen. onCreate places the scan fragment in the content area and starts
 * a BLE scan at once. A handler then checks every 8 seconds and restarts the scan if
 * RxBleClientSingleton reports it has stopped. onDestroy stops scanning and removes the pending
 * check. A static instance and a lifecycle status field let other code reach this activity and see
 * whether it is in front.
 */
package com.lorravan.smartdiaper.ui.sensor;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.data.local.model.RxBleClientSingleton;
import com.lorravan.smartdiaper.ui.BaseActivity;

public class SensorActivity extends BaseActivity {


    /**
     * mStatus takes these values in onPostResume and onPause, and holds −1 until the first resume.
     */
    public static final int DEF_MODE_onResume = 1;
    public static final int DEF_MODE_onPause = 2;


    @BindView(R.id.title)
    TextView title;




    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no instance
     * is between those two calls.
     */
    private static SensorActivity mInstance = null;

    public static SensorActivity getInstance() {
        return mInstance;
    }


    private int mStatus = -1;

    private Fragment sensorAddFragment;
    private SensorScannFragment sensorScannFragment;

    public int getCurStatus() {
        return mStatus;
    }

    /**
     * Interval in milliseconds between scan checks.
     */
    private final int DEF_DISCOVERY_DEVICE = 8000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_activity);

        mInstance = this;

        ButterKnife.bind(this);
        title.setText(getString(R.string.look_for_new_sensors));


        if (sensorScannFragment == null)
            sensorScannFragment = SensorScannFragment.getInstance();

        // Replace sensor content with the scan fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.sensor_content, sensorScannFragment).commit();

        mhDiscovery = new Handler();
        // The runnable reposts itself each time it runs, which keeps the check repeating every 8 s
        // until onDestroy removes it.
        mRunDiscovery = new Runnable() {
            public void run() {
                if (!RxBleClientSingleton.getInstance().isScanning())
                    RxBleClientSingleton.getInstance().scanForDevices(true);
                mhDiscovery.postDelayed(mRunDiscovery, DEF_DISCOVERY_DEVICE);
            }
        };

        // The first check comes only after the delay, so the scan is also started directly on the
        // next line.
        mhDiscovery.postDelayed(mRunDiscovery, DEF_DISCOVERY_DEVICE);
        RxBleClientSingleton.getInstance().scanForDevices(true);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        mStatus = DEF_MODE_onResume;

    }

    @Override
    protected void onPause() {
        super.onPause();

        mStatus = DEF_MODE_onPause;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mInstance = null;

        // Both fields are assigned in onCreate; the guard only skips cleanup if onCreate did not
        // reach them.
        if ( mhDiscovery != null && mRunDiscovery != null ) {
            RxBleClientSingleton.getInstance().scanForDevices(false);
            mhDiscovery.removeCallbacks(mRunDiscovery);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back behavior runs only when the framework fragment manager's back stack is
        // empty; otherwise one entry is popped and the activity stays.
        if ( getFragmentManager().getBackStackEntryCount() == 0 )
            super.onBackPressed();
        else
            getFragmentManager().popBackStack();
    }

    // Central device discovery event handler
    private Handler mhDiscovery;
    private Runnable mRunDiscovery;

}
