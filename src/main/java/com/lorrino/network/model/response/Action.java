/*
 * Plain holder of public fields with no behaviour; e3pa maps each string key to an array of
 * strings.
 */
package com.lorrino.network.model.response;

import java.util.Map;

public class Action {
    public String      mn;
    public String      uac;
    public Map<String, String[]> e3pa;
    public boolean     em;
    public boolean     c;
    public String      uai;
    public String      uase;
    public String      u;
    public String      n;
    public String	   e;


    public int t;

}
