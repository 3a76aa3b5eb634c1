// Stand-in for Google Play services' LocationServices, which is not served outside Google's own
// repository: the location Api token and the fused provider (here backed by LocationManager).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
