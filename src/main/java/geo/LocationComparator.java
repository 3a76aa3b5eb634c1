/*
 * Compares a new fix with the current best by age first, then by accuracy and provider, and
 * answers whether to keep the new one.
 */
package geo;

import android.location.Location;

/**
 * Decides whether a new location fix should replace the current best one (the rule from the
 * Android location guide).
 */
public class LocationComparator {

    /**
     * In milliseconds, the unit Location.getTime gives.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public static boolean isBetterLocation(Location currentBestLocation, Location location) {
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // A fix more than two minutes newer wins outright, and one more than two minutes older
        // loses, whatever their accuracy.
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in metres, so a positive delta means the new fix is worse; 250 m
        // against 30 m gives 220, which counts as significantly less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
}
