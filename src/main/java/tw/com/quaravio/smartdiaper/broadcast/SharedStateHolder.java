package tw.com.quaravio.smartdiaper.broadcast;

import tw.com.quaravio.smartdiaper.peripheral.PeripheralData;

/**
 * Simple holder of a peripheral data state.
 */
public class SharedStateHolder {
    private PeripheralData state = null;
    public SharedStateHolder() {

    }

    /**
     * Returns null while no state has been stored.
     */
    public PeripheralData getState() {
        return state;
    }

}
