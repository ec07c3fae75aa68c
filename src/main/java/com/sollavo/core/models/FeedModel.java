/*
 * Parses the home feed JSON into a list of tiles plus hero settings: a type string, an image and a
 * width-to-height ratio. The hero type is kept as raw text and matched to HeroType only when
 * asked.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// The home page: a hero (current song, current show or an image) above the tiles
public class FeedModel extends Model {

    private static final String FEED_TILES_KEY = "tiles";
    private static final String FEED_HERO_TYPE_KEY = "heroType";
    private static final String FEED_HERO_IMAGE_KEY = "heroImage";
    private static final String FEED_HERO_RATIO_KEY = "heroRatio";

    /**
     * Default hero ratio, about 1.78, used when heroRatio is absent or not a number.
     */
    private static final double DEF_HERO_RATIO = 16.0 / 9.0;

    public enum HeroType {
        SONG("song"),
        SHOW("show"),
        IMAGE("image");

        private final String stringValue;

        HeroType(String stringValue) {
            this.stringValue = stringValue;
        }
    }

    private List<TileModel> _tiles;
    private String _heroType;
    private String _heroImage;
    private float _heroRatio;

    public FeedModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        _tiles = new ArrayList<TileModel>();
        JSONArray tiles = jsonObject.optJSONArray(FEED_TILES_KEY);
        // A missing tiles array leaves an empty list. An element that is not an object makes
        // getJSONObject throw, which ends parsing with a JSONException.
        for (int i = 0; tiles != null && i < tiles.length(); i++) {
            _tiles.add(new TileModel(tiles.getJSONObject(i)));
        }
        _heroType = nullifyIfNull(jsonObject.optString(FEED_HERO_TYPE_KEY, null));
        _heroImage = nullifyIfNull(jsonObject.optString(FEED_HERO_IMAGE_KEY, null));
        _heroRatio = (float) jsonObject.optDouble(FEED_HERO_RATIO_KEY, DEF_HERO_RATIO);
    }

    public List<TileModel> getTiles() {
        return _tiles;
    }

    // null when the feed has no hero
    public HeroType getHeroType() {
        for (HeroType type : HeroType.values()) {
            // Matching is exact and case-sensitive, so an unknown or differently cased type also
            // gives null.
            if (type.stringValue.equals(_heroType)) {
                return type;
            }
        }
        return null;
    }

    public String getHeroImage() {
        return _heroImage;
    }

    public float getHeroRatio() {
        return _heroRatio;
    }
}
