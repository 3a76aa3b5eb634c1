// Stand-in for Google Play services' FusedLocationProviderApi, which is not served outside
// Google's own repository. Instead of fusing in Play services, it asks Android's LocationManager
// for updates from its enabled providers (GPS only at high accuracy) and hands every Location to
// the listener on the main thread, until the GoogleApiClient is disconnected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener updates = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        client.addLocationListener(updates);
        for (String provider : locationManager.getProviders(true)) {
            if (provider.equals(LocationManager.PASSIVE_PROVIDER)
                    || (provider.equals(LocationManager.GPS_PROVIDER) && request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                continue;
            }
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0, updates, Looper.getMainLooper());
        }
    }
}
