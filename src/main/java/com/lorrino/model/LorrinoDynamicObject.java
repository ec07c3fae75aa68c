/*
 * Holds a name, a default value and an LorrinoDObjType; the constructor sets all three once and
 * the getters only read them, since the class has no setters.
 */
package com.lorrino.model;

public class LorrinoDynamicObject {
    private String name;
    private Object defaultValue;
    private LorrinoDObjType type;

    public LorrinoDynamicObject(String name, Object defaultValue, LorrinoDObjType type) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public LorrinoDObjType getType() {
        return type;
    }
}
