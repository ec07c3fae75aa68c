// Stands in for Google Play services' Api (the API handle a GoogleApiClient is built with).
package com.google.android.gms.common.api;

public class Api {
}
