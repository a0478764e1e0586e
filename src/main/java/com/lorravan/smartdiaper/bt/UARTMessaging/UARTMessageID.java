/*
 * Maps each UART message ID to an enum constant. The static block logs and registers every
 * constant so that fromInt can find an ID by value.
 */
package com.lorravan.smartdiaper.bt.UARTMessaging;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// lists messageID types
public enum UARTMessageID {


    /**
     * Each report or response ID is its request ID plus 0x80.
     */
    SensorDataRequest(0x01),
    SensorDataReport(0x81),
    BatteryLevelRequest(0x02),
    BatteryLevelReport(0x82),
    EnterDFUModeRequest(0x03),
    EnterDFUModeIndication(0x83),
    FirmwareVersionRequest(0x04),
    FirmwareVersionResponse(0x84),
    SensorUniqueIDRequest(0x06),
    SensorUniqueIDResponse(0x86),


    UNKNOWN(0x00);


    int value;
    private static final Map<Integer, UARTMessageID> intToTypeMap = new HashMap<Integer, UARTMessageID>();
    static {
        for (UARTMessageID type : UARTMessageID.values()) {
            Log.i("UARTMessageID ", "static initializer: " + type.value + " = " + type );
            intToTypeMap.put(type.value, type);
        }
    }

    UARTMessageID(int i) {value = i;}



    /**
     * Returns UNKNOWN for any value that is not registered, so an ID passed in as a signed byte
     * (0x81 becomes -127) is not found.
     */
    public static UARTMessageID fromInt(int i) {

        UARTMessageID type = intToTypeMap.get(Integer.valueOf(i));
        if (type == null)
            return UARTMessageID.UNKNOWN;
        return type;
    }



}
