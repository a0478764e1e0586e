/*
 * Maps a one-character firmware type code to a constant. FirmwareInfo looks up the character just
 * before "v" in a stored version string.
 */
package com.lorravan.smartdiaper.bt.firmware;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum FirmwareTypes {

    EMPTY(""),
    HOME("J"),
    HOSPITAL("Y"),

    ;

    String value;
    private static final Map<String, FirmwareTypes> stringToTypeMap = new HashMap<String, FirmwareTypes>();
    static {
        for (FirmwareTypes type : FirmwareTypes.values()) {
            Log.i("FirmwareTypes ", "static initializer: " + type.value + " = " + type );
            stringToTypeMap.put(type.value, type);
        }
    }

    FirmwareTypes(String i) {value = i;}

    /**
     * Unknown or null codes return EMPTY, and so does the empty string, which is registered for
     * EMPTY.
     */
    public static FirmwareTypes fromString(String i) {

        FirmwareTypes type = stringToTypeMap.get(i);
        if (type == null)
            return FirmwareTypes.EMPTY;
        return type;
    }





}
