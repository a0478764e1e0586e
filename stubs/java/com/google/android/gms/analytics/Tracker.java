// Stand-in for Google Analytics v4 (not served; only the tw copy calls it): a tracker that sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
    }

    /**
     * Drops the hit; Google Analytics would dispatch it.
     */
    public void send(Map<String, String> params) {
    }
}
