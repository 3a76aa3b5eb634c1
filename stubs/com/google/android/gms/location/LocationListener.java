// Stand-in for Google Play services' com.google.android.gms.location.LocationListener, which is
// not served outside Google's own repository: receives the fixes of FusedLocationProviderApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
