/*
 * Request body for subSync, holding only the session ID.
 */
package com.lorrino.network.model.request;

public class SubsyncBody {
    private String sessionID;

    public SubsyncBody(String sessionID) {
        this.sessionID = sessionID;
    }
}
