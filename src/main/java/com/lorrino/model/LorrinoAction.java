/*
 * Pairs an action name with the click listener that handles it; DataStorage stores these and looks
 * them up by name, ignoring case.
 */
package com.lorrino.model;

import com.lorrino.view.LorrinoOnClickListener;
import com.google.gson.annotations.Expose;

public class LorrinoAction {
    private String name;
    @Expose(serialize = false, deserialize = false)
    private transient LorrinoOnClickListener clickListener;

    public LorrinoAction(String name, LorrinoOnClickListener clickListener) {
        this.name = name;
        this.clickListener = clickListener;
    }

    public String getName() {
        return name;
    }

    public LorrinoOnClickListener getClickListener() {
        return clickListener;
    }
}
