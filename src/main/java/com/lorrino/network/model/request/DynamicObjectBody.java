/*
 * Request body for defineDynamicObject: a session ID, dObjName, an integer dObjType and a default
 * value of any type. Gson serializes defaultValue by its runtime class, so a string, a number or a
 * map each give a different JSON shape, and a null default leaves the key out.
 */
package com.lorrino.network.model.request;

public class DynamicObjectBody {
    private String sessionID;
    private String dObjName;
    private int dObjType;
    private Object defaultValue;

    public DynamicObjectBody(String sessionID, String dObjName, int dObjType, Object defaultValue) {
        this.sessionID = sessionID;
        this.dObjName = dObjName;
        this.dObjType = dObjType;
        this.defaultValue = defaultValue;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getdObjName() {
        return dObjName;
    }

    public int getdObjType() {
        return dObjType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
