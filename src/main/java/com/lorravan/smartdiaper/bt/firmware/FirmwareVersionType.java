/*
 * Numeric codes for the kinds of firmware version a peripheral reports, with lookup from a code
 * and a display name.
 */
package com.lorravan.smartdiaper.bt.firmware;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum FirmwareVersionType {
    UNKNOWN(0),
    AppVersion(1),
    BootloaderVersion(2),
    SoftRadioVersion(3),
    ;
    int value;
    public int getValue()
    {
        return value;
    }
    private FirmwareVersionType(int newVal)
    {
        value = newVal;
    }
    /**
     * Filled once when the enum class loads, mapping each code to its constant and logging each
     * pair at that time.
     */
    private static final Map<Integer, FirmwareVersionType> intToTypeMap = new HashMap<Integer, FirmwareVersionType>();
    static {
        for (FirmwareVersionType type : FirmwareVersionType.values()) {
            Log.i("UARTMessageID ", "static initializer: " + type.value + " = " + type);
            intToTypeMap.put(type.value, type);
        }
    }

    /**
     * A code not in the map, for example 7, yields UNKNOWN, so this lookup never returns null.
     */
    public static FirmwareVersionType fromInt(int i) {
        FirmwareVersionType type = intToTypeMap.get(Integer.valueOf(i));
        if (type == null)
        {
        return FirmwareVersionType.UNKNOWN;
        }
        return type;
    }

    /**
     * UNKNOWN has no case in the switch and falls through to "Unknown".
     */
    public String text()
    {
        switch(this)
        {
            case AppVersion:
                return  "AppVersion";
            case BootloaderVersion:
                return  "BootloaderVersion";
            case SoftRadioVersion:
                return  "SoftRadioVersion";
        }
        return  "Unknown";
    }
}
