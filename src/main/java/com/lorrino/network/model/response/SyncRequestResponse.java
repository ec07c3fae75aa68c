/*
 * Sync response model with a session ID, a default mode, an error and a separate silentError. It
 * also holds per-case selected states, per-DObj value lists, known user images, a cached mode and
 * the Moment list.
 */
package com.lorrino.network.model.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncRequestResponse {
	public String sessionID;
	public String defaultMode;
    public String error;
	public String silentError;
    public Map<String, String> selectedStatePerCase;
    public Map<String, List<Object>> selectedValuePerDObj;
    public ServerKnownUserImages serverKnownUserImages;
    public CachedModePerCase cachedModePerCase;
    public List<Moment> moments;

    /**
     * Starts moments empty so a missing key yields an empty list.
     */
    public SyncRequestResponse() {
        moments = new ArrayList<Moment>();
    }
}
