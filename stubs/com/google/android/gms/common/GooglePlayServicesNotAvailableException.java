// Stand-in for Google Play services' client library (a service of the device): only what VolleySingleton uses.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
