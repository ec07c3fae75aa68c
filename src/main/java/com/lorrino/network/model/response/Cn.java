/*
 * Groups a URL and a list of file names with two per-file-name maps, one to integers and one to
 * strings.
 */
package com.lorrino.network.model.response;

import java.util.List;
import java.util.Map;

public class Cn {
    public List<String> fileNames;
    public String url;
    public Map<String, Integer> metaDataForFileName;
    public Map<String, String> originForFileName;
}
