/*
 * Lists the connection states a sensor can have, each with a display string, and maps those
 * strings back to states.
 */
package com.lorravan.smartdiaper.data.local.model;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum SensorConnectionState {

    Disconnected("Disconnected"),
    Connecting("Connecting"),
    DiscoveringServices( "Discovering Services..."),
    Connected("Connected"),
    Disconnecting("Disconnecting");

    private static final Map<String, SensorConnectionState> stringToTypeMap = new HashMap<> ();
    static {
        for(SensorConnectionState state : SensorConnectionState.values()) {
            Log.i("SensorConnectionState ", "static initializer: "+state.value+" = "+state);
            stringToTypeMap.put(state.value , state);
        }
    }
    private String value;
    public String getValue() { return value; }
    /**
     * Lookup is exact and case-sensitive on the display string, e.g. "Discovering Services...",
     * not the constant name. Null or unknown strings give Disconnected.
     */
    public static SensorConnectionState fromString(String val){
        SensorConnectionState state = stringToTypeMap.get(val);
        return state==null?Disconnected:state;
    }
    SensorConnectionState(String value) {
        this.value = value;
    }
}
