// Stand-in for the Android support library (com.android.support, not served here), which the slidinguppanel 3.4.0 library (SlidingUpPanelLayout) calls while the app itself is on androidx; called members only, on the framework's own classes.
package android.support.v4.view;

import android.view.VelocityTracker;

public class VelocityTrackerCompat {

    public static float getXVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getXVelocity(pointerId);
    }

    public static float getYVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getYVelocity(pointerId);
    }
}
