/*
 * Converts between integer firmware message codes and named version kinds, using a table built
 * once at class load; unmatched codes resolve to UNKNOWN.
 */
package tw.com.quaravio.smartdiaper.bt.firmware;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum UartMessageId {
    UNKNOWN                 (0),
    AppVersion (1),
    BootloaderVersion (2),
    SoftRadioVersion    (3);

    private static final Map<Integer, UartMessageId> valueMap = new HashMap<>();

    static {
        // Runs once when the enum loads, logging each constant and indexing it by its code.
        for (UartMessageId value : UartMessageId.values()) {
            Log.i("UARTMessageID ", "static initializer: " + value.value + " = " + value);
            valueMap.put(value.value, value);
        }
    }

    int value;

    UartMessageId(int value) {
        this.value = value;
    }

    public static UartMessageId fromValue(int value) {

        UartMessageId result = valueMap.get(value);
        // An unlisted code such as 9 finds no entry and falls back to UNKNOWN.
        if ( result == null) {
            result = UNKNOWN;
        }
        return result;
    }

    public int getValue() {
        return value;
    }

    public  String getDisplayName(){
        // UNKNOWN has no case of its own, so it reaches the final return.
        switch (this) {
            case AppVersion: return "AppVersion";
            case BootloaderVersion: return "BootloaderVersion";
            case SoftRadioVersion: return "SoftRadioVersion";
        }

        return "Unknown";
    }
}
