// Stand-in for Google Analytics v4 (not served; only the tw copy calls it): builds an empty screen-view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        /**
         * Empty here; Google Analytics adds the screen-view hit type.
         */
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
