/*
 * Lists the alarm kinds, each with a fixed integer code; UNKNOWN uses 254. When the enum class
 * loads, a static initializer fills a map from code to constant and logs each pair.
 */
package tw.com.quaravio.smartdiaper.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum AlarmType {
    DiaperAlarm(1),
    DiaperAlarmReminder1(2),
    DiaperAlarmReminder2(3),
    DiaperAlarmReminder3(4),
    DisconnectAlarm(5),
    ReconnectAlarm(6),
    UNKNOWN(254);

    private static final Map<Integer, AlarmType> BY_CODE = new HashMap<>();

    static {
        for (AlarmType e : values()) {
            Log.i("UARTMessageID ", "static initializer: "
                    + e.code + " = " + e);
            BY_CODE.put(e.code, e);
        }
    }

    int code;

    AlarmType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }


}
