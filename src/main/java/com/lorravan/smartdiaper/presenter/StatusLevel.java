/*
 * Gives each status-page display state a fixed integer code and converts codes back into states. A
 * static block builds a code-to-state map at class load, and fromInt reads from that map.
 */
package com.lorravan.smartdiaper.presenter;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// display states for Status Page
public enum StatusLevel {
    GRAY(-1),
    BLUE(0),
    GREEN(1),
    YELLOW(2),
    RED(3),
    OVER(4);

    private static final Map<Integer, StatusLevel> intToTypeMap = new HashMap<>();
    int value;

    StatusLevel(int val) {
        value = val;
    }

    public int getValue() {
        return value;
    }

    static {
        for (StatusLevel nti : StatusLevel.values()) {
            Log.i("TabIDs ", "static initializer: " + nti.value + " = " + nti);
            intToTypeMap.put(nti.value, nti);
        }
    }

    /**
     * Codes outside -1..4 log an error and return GRAY, so fromInt(7) and fromInt(-1) both give
     * GRAY.
     */
    public static StatusLevel fromInt(int val) {
        StatusLevel rval = intToTypeMap.get(val);
        if (null == rval) {
            Log.e("TabIDs", "fromInt: Unknown tab value : " + val);
            return StatusLevel.GRAY;
        } else {
            return rval;
        }
    }

};
