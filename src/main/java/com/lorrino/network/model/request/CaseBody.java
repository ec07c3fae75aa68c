/*
 * Request body for defineCase. Gson sends the third constructor argument under the key
 * numOfStates, not stateNumber.
 */
package com.lorrino.network.model.request;

public class CaseBody {
    private String sessionID;
    private String caseName;
    private String numOfStates;

    public CaseBody(String sessionID, String caseName, String stateNumber) {
        this.sessionID = sessionID;
        this.caseName = caseName;
        this.numOfStates = stateNumber;
    }

    public String getCaseName() {
        return caseName;
    }
}
