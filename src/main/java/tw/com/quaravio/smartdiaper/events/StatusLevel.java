/*
 * Turns the numeric status levels -1 to 4 into named levels. The static block fills a lookup map
 * once when the class loads, and fromValue reads it. The log lines use the tags "TabIDs " and
 * "TabIDs", so they show up among the tab enum's output.
 */
package tw.com.quaravio.smartdiaper.events;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum StatusLevel {
    /**
     * GRAY (-1) is also the fallback for unmapped numbers.
     */
    GRAY(-1),
    BLUE(0),
    GREEN(1),
    YELLOW(2),
    RED(3),
    OVER(4);

    private static final Map<Integer, StatusLevel> valueMap = new HashMap<>();
    static {
        for (StatusLevel value : StatusLevel.values()) {
            Log.i("TabIDs ", "static initializer: " + value.value + " = " + value);
            valueMap.put(value.value, value);
        }
    };

    int value;

    StatusLevel(int value) {
        this.value = value;
    }

    /**
     * Unmapped numbers are logged as errors and return GRAY, so callers never get null.
     */
    public static StatusLevel fromValue(int value) {

        StatusLevel result = valueMap.get(value);

        if ( result == null) {
            Log.e("TabIDs", "fromInt: Unknown tab value : " + value );
            result = GRAY;
        }

        return result;
    }
}
