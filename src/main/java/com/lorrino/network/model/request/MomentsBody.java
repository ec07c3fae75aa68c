/*
 * Request body for defineMoments: a session ID and the list of moments, sent under the keys
 * sessionID and moments.
 */
package com.lorrino.network.model.request;

import com.lorrino.model.LorrinoMoment;

import java.util.List;

public class MomentsBody {
    private String sessionID;
    private List<LorrinoMoment> moments;

    public MomentsBody(String sessionID, List<LorrinoMoment> moments) {
        this.sessionID = sessionID;
        this.moments = moments;
    }
}
