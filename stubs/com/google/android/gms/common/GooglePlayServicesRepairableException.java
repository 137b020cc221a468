// Stand-in for Google Play services' client library.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
