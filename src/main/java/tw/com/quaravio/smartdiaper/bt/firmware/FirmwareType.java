/*
 * Firmware variants keyed by the one-letter code that sits before the 'v' in a version string.
 * fromCode looks the code up in a map filled once at class load and returns EMPTY for any unknown
 * code.
 */
package tw.com.quaravio.smartdiaper.bt.firmware;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum FirmwareType {
    EMPTY(""),
    HOME("J"),
    HOSPITAL("Y");

    private static final Map<String, FirmwareType> byCode = new HashMap<String, FirmwareType>();

    static {
        for (FirmwareType t : values()) {
            Log.i("FirmwareTypes ", "static initializer: " + t.code + " = " + t);
            byCode.put(t.code, t);
        }
    }

    String code;

    FirmwareType(String code) {
        this.code = code;
    }

    public static FirmwareType fromCode(String code) {
        FirmwareType t = byCode.get(code);
        return t == null ? EMPTY : t;
    }
}
