/*
 * Describes one moment by its name, version, show flag, numeric type, sub-objects and index, all
 * fixed at construction and exposed only through getters. DataStorage compares moments by getName,
 * ignoring case.
 */
package com.lorrino.model;

import com.lorrino.network.model.response.SubObject;

import java.util.List;

public class LorrinoMoment {
    private String name;
    private String version;
    private boolean show;
    private int type;
    private List<SubObject> subObjects;
    private String index;

    /**
     * momentId becomes the name used by the duplicate checks; the subObjects list is kept as
     * passed, not copied.
     */
    public LorrinoMoment(String momentId, String momentVersion, boolean show, int momentType, List<SubObject> subObjects, String momentIndex) {
        this.name = momentId;
        this.version = momentVersion;
        this.show = show;
        this.type = momentType;
        this.subObjects = subObjects;
        this.index = momentIndex;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public boolean isShow() {
        return show;
    }

    public int getType() {
        return type;
    }

    public List<SubObject> getSubObjects() {
        return subObjects;
    }

    public String getIndex() {
        return index;
    }
}
