package com.lorrino.provider.callback;

/**
 * Immutable result holder: every field is set once in the constructor and has no setter. Nothing
 * checks the arguments, so any of them, including type, may be null.
 */
public class LorrinoResponse {

    private LorrinoResponseType type;
    private String description;
    private String error;
    private Object additionalData;

    public LorrinoResponse(LorrinoResponseType type, String description, String error, Object additionalData) {
        this.type = type;
        this.description = description;
        this.error = error;
        this.additionalData = additionalData;
    }

    /**
     * User is able to handle some event if needed
     * events were described in {@link LorrinoResponseType}
     *
     * @return response type
     */
    public LorrinoResponseType getType() {
        return type;
    }

    /**
     * @return error
     */
    public String getError() {
        return error;
    }

    /**
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return additional data
     */
    public Object getAdditionalData() {
        return additionalData;
    }

}
