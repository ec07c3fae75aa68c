/*
 * Holds a bgg string and an e3pa map from keys to string arrays.
 */
package com.lorrino.network.model.response;

import java.util.Map;

public class MomentOptions {
    public String bgg;
    public Map<String, String[]> e3pa;
}
