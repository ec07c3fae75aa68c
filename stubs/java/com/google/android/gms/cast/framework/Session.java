// Stands in for Google Play services' Cast Session (the type the session callbacks take).
package com.google.android.gms.cast.framework;

public abstract class Session {
}
