/*
 * Declares one callback through which peripheral data messages reach a listener.
 */
package tw.com.quaravio.smartdiaper.events;

import tw.com.quaravio.smartdiaper.peripheral.PeripheralData;

public interface StatusListener {

    void onStatusMessage(PeripheralData msg);
}
