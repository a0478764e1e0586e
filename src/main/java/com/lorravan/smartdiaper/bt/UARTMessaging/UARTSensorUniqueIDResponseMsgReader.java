package com.lorravan.smartdiaper.bt.UARTMessaging;

// SensorUniqueIDResponse Message
public class UARTSensorUniqueIDResponseMsgReader extends UARTMsgReader{

    String TAG = "UARTSensorDataAndBatteryMsgReader";

    // battery voltage calibartion values
    final float BATTERY_ZERO = 2.1f;
    final float BATTERY_MAX = 3.2f;

    public UARTSensorUniqueIDResponseMsgReader(byte[] pMessageBuffer) {
        super(pMessageBuffer);
    }


    public String getUniqueIDString() {
        // creates a string of the UniqueID from the message contents, for use in debugging.
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, e.g. 0x0a,0xff -> "0a:ff".
        for(int i = 2; i < m_messageBuffer.length; i++){
            // the unique ID follows the two header bytes
            sb.append(String.format("%02x:", m_messageBuffer[i]));
        }
        // With no bytes after index 2, sb is empty and this throws.
        sb.deleteCharAt(sb.length() - 1);   // remove trailing ":"
        return sb.toString();
    }



}
