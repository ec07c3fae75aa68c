// Stands in for Google Play services' Cast SessionManager: no cast device here, so no session starts and listeners are never called.
package com.google.android.gms.cast.framework;

public class SessionManager {

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
    }

    public CastSession getCurrentCastSession() {
        return null;
    }
}
