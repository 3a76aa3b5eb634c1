// Stand-in for Google Play services' Api token (com.google.android.gms.common.api.Api), which is
// not served outside Google's own repository: it only names a service added to a GoogleApiClient.
package com.google.android.gms.common.api;

public class Api {
}
