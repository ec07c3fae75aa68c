/*
 * Request body for the event endpoint. The raw eventAttributes Map is serialized from its runtime
 * contents, and a null map omits the key.
 */
package com.lorrino.network.model.request;

import java.util.Map;

public class EventBody {
    private String sessionID;
    private String eventName;
    private Map eventAttributes;

    public EventBody(String sessionId, String eventName, Map eventAttributes) {
        this.sessionID = sessionId;
        this.eventName = eventName;
        this.eventAttributes = eventAttributes;
    }

    public String getEventName() {
        return this.eventName;
    }
}
