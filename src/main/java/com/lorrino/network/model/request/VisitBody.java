/*
 * Request body shared by goalReached and visitCase. It sends a session ID, a case name and a state
 * number, the last one as a string.
 */
package com.lorrino.network.model.request;

public class VisitBody {
    private String sessionID;
    private String caseName;
    private String stateNumber;

    public VisitBody(String sessionID, String caseName, String stateNumber) {
        this.sessionID = sessionID;
        this.caseName = caseName;
        this.stateNumber = stateNumber;
    }
}
