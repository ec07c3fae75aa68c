/*
 * Pairs a base URL with a per-device map of nested string lists.
 */
package com.lorrino.network.model.response;

import java.util.ArrayList;
import java.util.Map;

public class Image {

    public String baseURL;

    public Map<String, ArrayList<ArrayList<String>>> perDevice;
}
