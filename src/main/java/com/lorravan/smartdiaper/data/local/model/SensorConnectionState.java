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

    /**
     * Keyed by the display string, not the constant name. Values must stay distinct, or a later
     * constant replaces an earlier one.
     */
    private static final Map<String, SensorConnectionState> stringToTypeMap = new HashMap<> ();
    static {
        for(SensorConnectionState colour : SensorConnectionState.values()) {
            Log.i("SensorConnectionState ", "static initializer: "+colour.value+" = "+colour);
            stringToTypeMap.put(colour.value , colour);
        }
    }
    private String value;
    public String getValue() { return value; }
    /**
     * Unknown or null input maps to Disconnected. For example, "DiscoveringServices" gives
     * Disconnected, since only "Discovering Services..." matches.
     */
    public static SensorConnectionState fromString(String val){
        SensorConnectionState colour = stringToTypeMap.get(val);
        return colour==null?Disconnected:colour;
    }
    SensorConnectionState(String value) {
        this.value = value;
    }
}
