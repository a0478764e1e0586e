/*
 * UART message identifiers. Each request's response carries the same code with the high bit set,
 * for example 0x04 and 0x84. fromCode resolves a code through a map built at class load.
 */
package tw.com.quaravio.smartdiaper.bt.uart;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum MessageId {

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


    static private final Map<Integer, MessageId> idMap = new HashMap<Integer, MessageId>();

    static {
        for (MessageId messageId : MessageId.values()) {
            Log.i("UARTMessageID ", "static initializer: " + messageId.code + " = " + messageId);
            idMap.put(messageId.code, messageId);
        }
    }


    int code;

    MessageId(int code) {
        this.code = code;
    }


    /**
     * Unlisted codes give UNKNOWN. Pass a received byte as unsigned, since a signed -127 would not
     * find 0x81.
     */
    static public MessageId fromCode(int code) {
        MessageId messageId = idMap.get(code);
        if (messageId == null) {
            return (MessageId.UNKNOWN);
        }
        return (messageId);
    }
}
