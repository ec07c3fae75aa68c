/*
 * Describes one app page read from a JSON entry: its type, an optional source, title and caption,
 * whether it sits in the drawer, and free-form parameters. Unlike the other models it keeps no
 * JSON and is not parcelable. Titles and captions pass through LocaleUtils, either as the server
 * text or as a key built from the type.
 */
package com.sollavo.core.models;

import android.content.Context;

import com.sollavo.core.utils.LocaleUtils;

import org.json.JSONObject;

// A page of the app (a tab or a drawer item), as the client features list it
public class PageModel {

    private static final String PAGE_TYPE_KEY = "type";
    private static final String PAGE_SOURCE_KEY = "source";
    private static final String PAGE_TITLE_KEY = "title";
    private static final String PAGE_CAPTION_KEY = "caption";
    private static final String PAGE_SIDE_KEY = "side";
    private static final String PAGE_PARAMS_KEY = "params";

    // A page without a title of its own is titled by the string resource "page_<key>"
    private static final String DEFAULT_TITLE_PREFIX = "::page_";

    public enum Type {
        HOME("home"),
        ACTIVITY("activity"),
        PLAYLIST("playlist"),
        PODCAST("podcast"),
        VIDEOS("videos"),
        SCHEDULE("schedule"),
        REMINDERS("reminders"),
        FAVORITES("favorites"),
        WEB("web"),
        SETTINGS("settings"),
        CONTACT("contact");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        // null for an unknown key
        public static Type fromKey(String key) {
            for (Type type : values()) {
                if (type.key.equals(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    private Type _type;
    private String _source;
    private String _title;
    private String _caption;
    private boolean _sidePage;
    private JSONObject _params;

    public PageModel(Type type) {
        _type = type;
    }

    PageModel(JSONObject jsonObject) {
        _type = Type.fromKey(jsonObject.optString(PAGE_TYPE_KEY, null));
        // isNull is true for both a missing key and a JSON null, so either gives null; any other
        // value, such as a number, becomes its text.
        _source = jsonObject.isNull(PAGE_SOURCE_KEY) ? null : jsonObject.optString(PAGE_SOURCE_KEY);
        _title = jsonObject.isNull(PAGE_TITLE_KEY) ? null : jsonObject.optString(PAGE_TITLE_KEY);
        _caption = jsonObject.isNull(PAGE_CAPTION_KEY) ? null : jsonObject.optString(PAGE_CAPTION_KEY);
        _sidePage = jsonObject.optBoolean(PAGE_SIDE_KEY, false);
        // A params value that is not an object is dropped.
        _params = jsonObject.optJSONObject(PAGE_PARAMS_KEY);
    }

    public Type getType() {
        return _type;
    }

    public String getSource() {
        return _source;
    }

    public Object getParam(String name) {
        // Returns the raw JSON value, so callers cast it; null when the page has no params object
        // or the name is absent.
        return _params != null ? _params.opt(name) : null;
    }

    // Drawer pages are not tabs
    public boolean isItSidePage() {
        return _sidePage;
    }

    public String getTitle(Context context) {
        // Without a title this needs a type; for PLAYLIST it looks up "::page_playlist".
        return LocaleUtils.getInstance().getString(_title != null ? _title : DEFAULT_TITLE_PREFIX + _type.getKey());
    }

    // The tab's text; the title unless the page has a caption
    public CharSequence getCaption(Context context) {
        return _caption != null ? LocaleUtils.getInstance().getString(_caption) : getTitle(context);
    }
}
