package com.lorrino.network.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds two Transition objects, read from JSON keys "i" and "o"; either stays null if its key is
 * missing.
 */
public class Animation {

    @Expose
    @SerializedName("i")
    public Transition inboundTransition;
    @Expose
    @SerializedName("o")
    public Transition outboundTransition;
}
