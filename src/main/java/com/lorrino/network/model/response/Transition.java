/*
 * Gson-mapped transition with an Alpha under "a", a Frame under "f" and a string under "t".
 */
package com.lorrino.network.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Transition {
    @Expose
    @SerializedName("a")
    public Alpha alpha;
    @Expose
    @SerializedName("f")
    public Frame frame;
    @Expose
    @SerializedName("t")
    public String t;

    /**
     * Absent keys keep these defaults: alpha runs from -1 to -1, frame from 0 to 1.
     */
    public Transition() {
        this.alpha = new Alpha();
        this.frame = new Frame();
    }
}
