// Stand-in for Google Play services' ConnectionResult, which is not served outside Google's own
// repository: what a failed GoogleApiClient connection hands to its OnConnectionFailedListener.
package com.google.android.gms.common;

public class ConnectionResult {
}
