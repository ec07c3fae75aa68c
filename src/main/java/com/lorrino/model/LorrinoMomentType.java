/*
 * Lists the three moment kinds, ON_LAUNCH, IN_SESSION and BACK_VIEW, with codes 0, 1 and 2.
 */
package com.lorrino.model;

public enum LorrinoMomentType {
    ON_LAUNCH(0), IN_SESSION(1), BACK_VIEW(2);

    private int value;

    private LorrinoMomentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
