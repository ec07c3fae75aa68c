/*
 * Reads the pages and tabPages arrays of the client features into two lists of PageModel, skipping
 * entries whose type is unknown. Without a tabPages key the tab list is the very same list object
 * as the full one.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// The pages of the client features: all of them, and the tabs of the tabbed layout
public class PagesModel extends Model {

    private static final String PAGES_KEY = "pages";
    private static final String TAB_PAGES_KEY = "tabPages";

    private List<PageModel> _pages;
    private List<PageModel> _tabPages;

    public PagesModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        _pages = readPages(jsonObject.optJSONArray(PAGES_KEY));
        // has is used rather than a null check, so a tabPages given as a JSON null or a non-array
        // yields an empty tab list instead of falling back to all pages.
        _tabPages = jsonObject.has(TAB_PAGES_KEY) ? readPages(jsonObject.optJSONArray(TAB_PAGES_KEY)) : _pages;
    }

    // Pages of an unknown type are left out
    private static List<PageModel> readPages(JSONArray array) throws JSONException {
        List<PageModel> pages = new ArrayList<PageModel>();
        // A missing array gives an empty list; an element that is not an object makes
        // getJSONObject throw.
        for (int i = 0; array != null && i < array.length(); i++) {
            PageModel page = new PageModel(array.getJSONObject(i));
            if (page.getType() != null) {
                pages.add(page);
            }
        }
        return pages;
    }

    public List<PageModel> getPages() {
        return _pages;
    }

    public List<PageModel> getTabPages() {
        return _tabPages;
    }
}
