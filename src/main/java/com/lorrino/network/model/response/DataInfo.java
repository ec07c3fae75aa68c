/*
 * One FAQ entry in GetFAQResponse.data; isFeatured is typed int, not boolean.
 */
package com.lorrino.network.model.response;

public class DataInfo {
    public String title;
    public String subTitle;
    public String description;
    public int isFeatured;
    public String code;
}
