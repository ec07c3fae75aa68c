/*
 * Gson-mapped frame spec under one-letter JSON keys. When a key is absent, start and end default
 * to 0 and 1, and from, to and p stay null.
 */
package com.lorrino.network.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Frame {

    @Expose
    @SerializedName("s")
    public float start = 0.0f;
    @Expose
    @SerializedName("e")
    public float end = 1.0f;
    @Expose
    @SerializedName("f")
    public String from;
    @Expose
    @SerializedName("t")
    public String to;
    @Expose
    @SerializedName("p")
    public String p;
}
