/*
 * Adapts the status listener interface to a sensor callback, handing each received peripheral
 * message unchanged to the callback supplied at construction.
 */
package tw.com.quaravio.smartdiaper.events;

import tw.com.quaravio.smartdiaper.peripheral.PeripheralData;
import tw.com.quaravio.smartdiaper.ui.status.SensorCallback;

public class StatusForwarder implements StatusListener {

    SensorCallback delegate;

    public StatusForwarder(SensorCallback callback) {
        delegate = callback;
    }

    @Override
    public void onStatusMessage(PeripheralData msg) {
        delegate.onSensorAvailable(msg);

    }
}
