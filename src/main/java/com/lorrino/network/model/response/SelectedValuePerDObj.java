/*
 * Wraps one map from string keys to lists of untyped objects.
 */
package com.lorrino.network.model.response;

import java.util.ArrayList;
import java.util.Map;

public class SelectedValuePerDObj {

    public Map<String, ArrayList<Object>> objects;
}
