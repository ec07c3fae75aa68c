/*
 * Styling and behaviour values for one element, mostly as lists read from JSON keys, many of which
 * contain spaces, such as "border color". The constructor starts twelve lists empty so callers can
 * append without a null check. The button lists, buttonType, fontSize and shouldAllowSwipeToMove
 * start null.
 */
package com.lorrino.network.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SubObject {

    /**
     * Gson reads JSON numbers here as Double, so a value of 2 arrives as 2.0.
     */
    @Expose
    @SerializedName("type")
    public List<Double> buttonType ;

    /**
     * Typed Object, so Gson picks the Java type from the JSON: a string, a Double, a list or a
     * map.
     */
    @Expose
    @SerializedName("selected color")
    public Object selectedColor;
    public Object color;
    public String name;

    @Expose
    @SerializedName("font size")
    public ArrayList<Double> fontSize;

    /**
     * Primitive int, so an absent key leaves it at 0.
     */
    @Expose
    @SerializedName("offset Y")
    public int offsetY; 

    @Expose
    @SerializedName("")
    public Object additionalInfo;

    /**
     * Unannotated fields from here down read JSON keys equal to their names.
     */
    public List<String> frame;
    public List<Boolean> show;
    public List<String> gradient;


    @Expose
    @SerializedName("border color")
    public List<String> borderColor;

    @Expose
    @SerializedName("border width")
    public List<Integer> borderWidth;

    @Expose
    @SerializedName("corner radius")
    public List<Integer> cornerRadius;
    public List<String> alignment;
    public List<String> animation;
    public List<String> action;
    public List<Float> opacity;

    @Expose
    @SerializedName("font name")
    public List<String> fontName;

    @Expose
    @SerializedName("button border color")
    public List<String> buttonBorderColor;

    @Expose
    @SerializedName("button background color")
    public List<String> buttonBackgroundColor;

    @Expose
    @SerializedName("button text")
    public List<String> buttonText;

    @Expose
    @SerializedName("button text color")
    public List<String> buttonTextColor;

    @Expose
    @SerializedName("button show")
    public List<Boolean> buttonShow;

    /**
     * Named _do because do is a Java keyword; it reads the "do" key.
     */
    @Expose
    @SerializedName("do")
    public List<String> _do;

    @Expose
    @SerializedName("button font size")
    public List<Integer> buttonFontSize;

    @Expose
    @SerializedName("button corner radius")
    public List<Integer> buttonCornerRadius;

    @Expose
    @SerializedName("button border width")
    public List<Integer> buttonBorderWidth;

    @Expose
    @SerializedName("button font name")
    public List<String> buttonFontName;

    @Expose
    @SerializedName("button text alignment")
    public List<String> buttonTextAlignment;

    @Expose
    @SerializedName("should allow swipe to move")
    public List<Boolean> shouldAllowSwipeToMove;


    /**
     * Gson uses this no-argument constructor, so any list not set from JSON stays empty.
     */
    public SubObject() {

        show = new ArrayList<>();
        frame = new ArrayList<>();
        gradient = new ArrayList<>();
        borderColor = new ArrayList<>();
        borderWidth = new ArrayList<>();
        cornerRadius = new ArrayList<>();
        alignment = new ArrayList<>();
        animation = new ArrayList<>();
        action = new ArrayList<>();
        opacity = new ArrayList<>();
        fontName = new ArrayList<>();
        _do = new ArrayList<>();
    }
}
