/*
 * Lists the actions a screen element can trigger, each tied to a display string, and resolves an
 * action from such a string.
 */
package com.lorrino.view;

import android.util.Log;

import com.lorrino.provider.Lorrino;

public enum ActionType {

    NEXT_SCREEN("Next screen"),
    PREVIOUS_SCREEN("Previous screen"),
    CLOSE_ONBOARDING("End OnBoarding"),
    REDIRECT_TO_APPSTORE("Redirect to App store"),
    LAUNCH_MOMENT("Launch moment");

    private String value;

    ActionType(String value) {
        this.value = value;
    }

    /**
     * Matches ignoring case, so "next screen" gives NEXT_SCREEN; unknown text or null returns
     * null. The input is logged only when Lorrino.DEBUG_LOG is set.
     */
    public static ActionType getActionTypeByValue(String value) {

        if(Lorrino.DEBUG_LOG)
        Log.d("Actiontype",value);
        for (ActionType actionType : values()) {
            if (actionType.value.equalsIgnoreCase(value)) {
                return actionType;
            }
        }

        return null;
    }
}
