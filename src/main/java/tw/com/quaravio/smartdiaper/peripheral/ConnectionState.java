/*
 * Connection phases of a peripheral, each with a display label. Disconnected and Connecting read
 * their labels from string resources through the application instance when the enum is first
 * loaded, so that instance must already exist. A static table maps each label back to its state
 * for fromLabel.
 */
package tw.com.quaravio.smartdiaper.peripheral;

import android.util.Log;

import com.lorravan.smartdiaper.R;

import java.util.HashMap;
import java.util.Map;

import tw.com.quaravio.smartdiaper.DiaperApplication;

public enum ConnectionState {
    Disconnected(DiaperApplication.getInstance().getString(R.string.disconnected)),

    Connecting(DiaperApplication.getInstance().getString(R.string.connecting)),

    DiscoveringServices("Discovering Services..."),

    Connected("Connected"),

    Disconnecting("Disconnecting");
    private String label;
    private static final Map<String, ConnectionState> stateByLabel = new HashMap<>();

    static {
        for (ConnectionState state : values()) {
            Log.i("SensorConnectionState ", "static initializer: " + state.label + " = " +state);
            stateByLabel.put(state.label, state);
        }
    }

    public static ConnectionState fromLabel(String labelForlookup) {

        // An unknown label, or null, finds nothing in the HashMap, so the caller gets Disconnected
        // rather than null.
        ConnectionState rval = stateByLabel.get(labelForlookup);

        if (rval == null)
            rval = Disconnected;

        return rval;
    }

    ConnectionState(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
