// Stand-in for Google Analytics' tracker (see GoogleAnalytics): hits are kept in a list.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<>();
    private boolean exceptionReporting, advertisingIdCollection, autoActivityTracking;

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    private String screenName;

    /** The screen later hits are about (the real library sends it as "&cd"). */
    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
