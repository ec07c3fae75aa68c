package com.lorrino.view;

/**
 * Maps numeric view-type codes to names. Codes are not in declaration order: CTA4 carries 19 and
 * no constant carries 4.
 */
public enum LorrinoViewType {
    TEXT(1), TEXT2(2), TEXT3(3), CTA4(19), CTA(5), CTA2(6),
    CTA3(7), IMAGE(8), OVERLAY(9), BG(10), INDICATOR(11),
    TEXT4(12), IMAGE2(13), IMAGE3(14), IMAGE4(15), IMAGE5(16),
    OVERLAY2(17), OVERLAY3(18);

    private int value;

    LorrinoViewType(int value) {
        this.value = value;
    }

    /**
     * Scans every constant for a matching code and returns null when none matches, for example for
     * 4 or 0.
     */
    public static LorrinoViewType getViewTypeByValue(int value) {
        for (LorrinoViewType viewType: values()) {
            if (value == viewType.value) {
                return viewType;
            }
        }

        return null;
    }
}
