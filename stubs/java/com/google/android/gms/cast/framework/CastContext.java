// Stands in for Google Play services' Cast framework CastContext (a device: no cast device is ever found here).
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {

    private static CastContext sInstance;

    private final SessionManager mSessionManager = new SessionManager();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CastContext();
        }
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }
}
