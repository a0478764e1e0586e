package com.lorravan.smartdiaper.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** @brief Kinds of alarms raised for a sensor. */
public enum AlarmType {
    /**
     * Codes must be unique, because the map built below keeps only the last constant put for a
     * given code.
     */
    DiaperAlarm(0x01),
    DiaperAlarmReminder1(0x02),
    DiaperAlarmReminder2(0x03),
    DiaperAlarmReminder3(0x04),
    DisconnectAlarm(0x05),
    ReconnectAlarm(0x06),

    UNKNOWN(0xFE);  /* Returned for values without a matching alarm type. */

    int value;

//======================================================================================================================
// MARK: Int <-> Enum Mapping
//======================================================================================================================

    private static final Map<Integer, AlarmType> intToTypeMap = new HashMap<Integer, AlarmType>();

    // Generate mapping from ints to enums.
    static {
        // Enum constants are created before this block runs, so values() is complete here.
        for (AlarmType type : AlarmType.values()) {
            Log.i("UARTMessageID ", "static initializer: " + type.value + " = " + type);
            intToTypeMap.put(type.value, type);
        }
    }

    // Getter for the int value of this enum.
    public int getValue() {
        return this.value;
    }

    // Constructor.
    AlarmType(int val) {
        value = val;
    }

    // Static method to convert an int to the corresponding enum value.
    public static AlarmType fromInt(int i) {
        // Unlisted codes give UNKNOWN, e.g. fromInt(0x07). fromInt(0xFE) also gives UNKNOWN, found
        // through the map.
        AlarmType type = intToTypeMap.get(Integer.valueOf(i));
        if (type == null)
            return UNKNOWN;
        return type;
    }

    /**
     * Returns the constant's own name. UNKNOWN falls through to "Unknown".
     */
    public String text() {
        switch (this) {
            case DiaperAlarm: return "DiaperAlarm";
            case DiaperAlarmReminder1: return "DiaperAlarmReminder1";
            case DiaperAlarmReminder2: return "DiaperAlarmReminder2";
            case DiaperAlarmReminder3: return "DiaperAlarmReminder3";
            case DisconnectAlarm: return "DisconnectAlarm";
            case ReconnectAlarm: return "ReconnectAlarm";
        }

        return "Unknown";
    }
}
