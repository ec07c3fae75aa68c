/*
 * Request body for defineActions: a session ID plus a list of actions, serialized by Gson under
 * the field names.
 */
package com.lorrino.network.model.request;

import com.lorrino.model.LorrinoAction;

import java.util.List;

public class ActionsBody {
    private String sessionID;
    private List<LorrinoAction> actions;

    public ActionsBody(String sessionID, List<LorrinoAction> actions) {
        this.actions = actions;
        this.sessionID = sessionID;
    }
}
