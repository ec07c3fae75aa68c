/*
 * Bundles session setup into data, bound to the shared DataStorage through the given Activity, and
 * settings, which take the production flag from the constructor and keep their defaults for
 * everything else.
 */
package com.lorrino.model;

import android.app.Activity;
import android.support.annotation.NonNull;

public class LorrinoSessionParams {
    public SessionParamSettings settings;
    public SessionParamData data;

    public LorrinoSessionParams(boolean inProduction, @NonNull Activity activity) {
        this.data = new SessionParamData(activity);
        this.settings = new SessionParamSettings();
        this.settings.setInProduction(inProduction);
    }
}
