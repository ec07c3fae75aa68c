// Stands in for Google Play services' ConnectionResult (the type of the connection-failed callback; connecting never fails here).
package com.google.android.gms.common;

public class ConnectionResult {
}
