/*
 * Gson-mapped pair of floats read from JSON keys "s" and "e". Both default to -1 when a key is
 * absent.
 */
package com.lorrino.network.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Alpha {

    @Expose
    @SerializedName("s")
    public float start = -1.0f;
    @Expose
    @SerializedName("e")
    public float end = -1.0f;
}
