/*
 * Response model whose short string fields read JSON keys of the same name. images holds a base
 * URL with per-device lists, and values holds SubObject entries.
 */
package com.lorrino.network.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetExperienceResponse {
    public String i;
    public String v;
    public String t;
    public String n;
    public String ic;
    public String c;
    public String L;
    public String ip;
    public String mn;
    public String e;

    /**
     * Mapped by name because a hyphen cannot appear in a Java identifier.
     */
    @SerializedName("e-title")
    public String eTitle;
    public Image images;
    /**
     * Starts as an empty list, so a missing key leaves it empty rather than null.
     */
    public List<SubObject> values = new ArrayList<SubObject>();
}
