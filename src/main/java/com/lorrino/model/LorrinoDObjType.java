/*
 * Enumerates the value types a dynamic object can hold, each with a numeric code. Array types use
 * their scalar code plus 10; e.g. INTEGER is 2 and ARRAY_OF_INTEGER is 12.
 */
package com.lorrino.model;

public enum LorrinoDObjType {
    NONE(0), BOOLEAN(1), INTEGER(2), DOUBLE(3), STRING(4),
    ARRAY_OF_BOOLEAN(11), ARRAY_OF_INTEGER(12), ARRAY_OF_DOUBLE(13), ARRAY_OF_STRING(14);

    private int value;

    LorrinoDObjType(int value) {
        this.value = value;
    }

    public int getLorrinoDObjType() {
        return value;
    }

    /**
     * Gives the same code as getLorrinoDObjType, boxed as an Integer.
     */
    public Integer getObjLorrinoDObjType() {
        return value;
    }

    /**
     * Reverses the code mapping; any code without a constant, such as 5 or 10, returns null rather
     * than throwing.
     */
    public static LorrinoDObjType fromInteger(int x) {
        switch (x) {
            case 0:
                return NONE;
            case 1:
                return BOOLEAN;
            case 2:
                return INTEGER;
            case 3:
                return DOUBLE;
            case 4:
                return STRING;
            case 11:
                return ARRAY_OF_BOOLEAN;
            case 12:
                return ARRAY_OF_INTEGER;
            case 13:
                return ARRAY_OF_DOUBLE;
            case 14:
                return ARRAY_OF_STRING;
        }
        return null;
    }
}
