/*
 * Parses the posts array into a list of PostModel in the order sent; a missing array gives an
 * empty list.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PostsModel extends Model {

    private static final String POSTS_KEY = "posts";

    public enum Type {
        NEWSFEED,
        PLAYLIST,
        PODCASTS,
        VIDEOS
    }

    private ArrayList<PostModel> _posts;

    public PostsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        _posts = new ArrayList<PostModel>();
        JSONArray posts = jsonObject.optJSONArray(POSTS_KEY);
        // Any element that is not an object, or a post that fails to parse, ends the whole list
        // with a JSONException.
        for (int i = 0; posts != null && i < posts.length(); i++) {
            _posts.add(new PostModel(posts.getJSONObject(i)));
        }
    }

    public ArrayList<PostModel> getPosts() {
        return _posts;
    }
}
