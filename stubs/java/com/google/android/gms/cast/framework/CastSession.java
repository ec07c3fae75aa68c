// Stands in for Google Play services' CastSession (a device: there is no cast device here to be connected to).
package com.google.android.gms.cast.framework;

public class CastSession extends Session {

    public boolean isConnected() {
        return false;
    }
}
