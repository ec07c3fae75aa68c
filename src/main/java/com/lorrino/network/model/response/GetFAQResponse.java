/*
 * FAQ screen settings: titles, an email, FAQ entries as DataInfo, and three string-to-string
 * colour maps; showEmail and showSearch are int flags.
 */
package com.lorrino.network.model.response;

import java.util.List;
import java.util.Map;

public class GetFAQResponse {
    public Map<String, String> subColor;
    public String searchSubTitle;
    public List<DataInfo> data;
    public Map<String, String> color;
    public String searchTitle;
    public String title;
    public int showEmail;
    public int showSearch;
    public Map<String, String> headColor;
    public String email;
}
