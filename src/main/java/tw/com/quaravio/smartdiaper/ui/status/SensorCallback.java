/*
 * Receives a PeripheralData sensor when one is reported as available.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import tw.com.quaravio.smartdiaper.peripheral.PeripheralData;

public interface SensorCallback {
    public void onSensorAvailable(PeripheralData sensor);
}
