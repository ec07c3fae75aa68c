/*
 * Holds an index, name, version, a nullable Boolean show and an ordered SubObject list that the
 * constructor starts empty.
 */
package com.lorrino.network.model.response;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Moment {

    public String index;
    public String name;
    public String version;

    public Boolean show;
    public List<SubObject> subObjects;
    public Moment() {
        subObjects = new ArrayList<SubObject>();
    }

    /**
     * Gson honours this only when built to require Expose; then context is never written or read.
     */
    @Expose(serialize = false, deserialize = false)
    public Map<String, Object> context;
}
