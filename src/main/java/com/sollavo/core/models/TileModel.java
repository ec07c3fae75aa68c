/*
 * Holds one feed tile parsed from JSON: setJSONObject reads the outer id and all other fields from
 * the nested item object, filling defaults for missing values. The getters derive what a tile
 * shows: a Type from the type string, a title that falls back to localized labels or relative
 * dates, a lazily parsed Calendar, and thumbnail sizes that fall back to the main image. A nested
 * show object becomes a ShowModel, marked live for livestream tiles. The CREATOR rebuilds tiles
 * through the private constructor, which passes the Parcel to Model.
 */
package com.sollavo.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TileModel extends Model {

    /**
     * Default display window of 3 hours, that is 10,800,000 ms, used when the item has no
     * maxTimeToShow.
     */
    private static final long DEF_MAX_TIME = TimeUnit.HOURS.toMillis(3);

    private static final String TILE_ID_KEY = "id";
    private static final String TILE_TYPE_KEY = "type";
    private static final String TILE_ITEM_KEY = "item";
    private static final String TILE_PAGE_KEY = "page";


    private static final String TILE_NAME_KEY = "name";
    private static final String TILE_TITLE_KEY = "title";
    private static final String TILE_SUBTITLE_KEY = "subtitle";
    private static final String TILE_TIME_KEY = "time";


    private static final String SUMMARY_KEY = "summary";
    private static final String TILE_IMAGE_URL_KEY = "imageUrl";
    private static final String TILE_IMAGE_HEIGHT_KEY = "imageHeight";
    private static final String TILE_IMAGE_WIDTH_KEY = "imageWidth";

    private static final String TILE_CLICK_URL_KEY = "clickUrl";

    private static final String TILE_ENDLESS_KEY = "endless";
    private static final String TILE_MAX_TIME_KEY = "maxTimeToShow";

    private static final String TILE_PACKAGENAME_KEY = "packageName";
    private static final String TILE_SHOW_KEY = "show";

    private static final String TILE_THUMB_URL = "thumbnailUrl";
    private static final String TILE_THUMB_HEIGHT = "thumbnailHeight";
    private static final String TILE_THUMB_WIDTH = "thumbnailWidth";
    private static final String TILE_SOURCE_KEY = "source";


    public int visualIndex;

    private String type;
    private String title;
    private String clickUrl;
    private String newsFeedId;
    private String time;
    private Calendar calendar;
    private String subtitle;
    private String name;
    private String id;
    private String packageName;
    private String thumbnailUrl;
    private String imageUrl;
    private String page;
    private String source;

    private double thumbnailWidth;
    private double thumbnailHeight;

    private double imageHeight;
    private double imageWidth;

    /**
     * Milliseconds, passed to DateHelper.relativeDate when titling social tiles.
     */
    private long maxShowTime;

    /**
     * Defaults to true when absent and is copied into the ShowModel.
     */
    private boolean endless;

    private ShowModel showModel;

    public TileModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }


    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // The item object is required: getJSONObject throws JSONException when it is missing or is
        // not an object, and then nothing below is read.
        final JSONObject item = jsonObject.getJSONObject(TILE_ITEM_KEY);
        // The tile id comes from the outer object, while newsFeedId below reads the same key from
        // item.
        id = nullifyIfNull(jsonObject.optString(TILE_ID_KEY, null));
        type = nullifyIfNull(item.optString(TILE_TYPE_KEY, null));
        title = nullifyIfNull(item.optString(TILE_TITLE_KEY, null));
        endless = item.optBoolean(TILE_ENDLESS_KEY, true);

        name = nullifyIfNull(item.optString(TILE_NAME_KEY, null));
        subtitle = nullifyIfNull(item.optString(TILE_SUBTITLE_KEY, null));
        // When subtitle is null after parsing, the title is used instead.
        if (subtitle == null)
            subtitle = title;
        time = nullifyIfNull(item.optString(TILE_TIME_KEY, null));
        // With no fallback argument, optString returns an empty string for a missing key, unlike
        // the calls here that pass null.
        imageUrl = nullifyIfNull(item.optString(TILE_IMAGE_URL_KEY));
        // Missing sizes read as 0, which the ratio and thumbnail getters treat as unknown.
        imageWidth = item.optDouble(TILE_IMAGE_WIDTH_KEY, 0);
        imageHeight = item.optDouble(TILE_IMAGE_HEIGHT_KEY, 0);
        clickUrl = nullifyIfNull(item.optString(TILE_CLICK_URL_KEY, null));
        newsFeedId = nullifyIfNull(item.optString(TILE_ID_KEY, null));
        _summary = nullifyIfNull(item.optString(SUMMARY_KEY, null));
        thumbnailUrl = nullifyIfNull(item.optString(TILE_THUMB_URL, null));
        thumbnailHeight = item.optDouble(TILE_THUMB_HEIGHT, 0);
        thumbnailWidth = item.optDouble(TILE_THUMB_WIDTH, 0);
        maxShowTime = item.optLong(TILE_MAX_TIME_KEY, DEF_MAX_TIME);
        // page and source are stored as read, without nullifyIfNull.
        page = item.optString(TILE_PAGE_KEY, null);
        source = item.optString(TILE_SOURCE_KEY, null);

        JSONObject showJson = item.optJSONObject(TILE_SHOW_KEY);
        // A ShowModel exists only when item has a show object, otherwise getShow returns null;
        // type and endless are already parsed above, so they can be used here.
        if (showJson != null) {
            showModel = new ShowModel(showJson);
            // Live exactly when the type string is "livestream", compared case-sensitively.
            showModel.setIsLive(Type.STREAM.stringValue.equals(type));
            showModel.setEndless(endless);
        }

        packageName = nullifyIfNull(item.optString(TILE_PACKAGENAME_KEY, null));
    }

    @Override
    protected String generateIdentifier() {
        return id;
    }

    /**
     * Tile kinds keyed by the exact type string from JSON, each with a string resource for its
     * default title.
     */
    public enum Type {
        STORY("story", R.string.tile_title_story),
        VIDEO("video", R.string.tile_title_video),
        TWITTER("twitter", R.string.tile_title_twitter),
        FACEBOOK("facebook", R.string.tile_title_facebook),
        LISTEN_AGAIN("listen-again", R.string.tile_title_listen),
        LAUNCH_APP("launchapp", R.string.tile_title_launch_app),
        PODCAST("podcast", R.string.tile_title_podcast),
        INSTAGRAM("Instagram", R.string.tile_title_instagram),
        STREAM("livestream", R.string.tile_title_streams),
        PRIVATE_COLLECTION("private-collection", R.string.tile_title_private_collection),
        PAGE_LINK("pagelink", R.string.tile_title_page_link),
        /**
         * Fallback for null or unrecognised type strings; it reuses the story title resource.
         */
        UNKNOWN("unknown", R.string.tile_title_story);

        public final String stringValue;

        int titleResId;

        Type(final String stringValue, final int titleResId) {
            this.titleResId = titleResId;
            this.stringValue = stringValue;
        }

        /**
         * Linear search with case-sensitive equals: "video" gives VIDEO, while "Video" or null
         * gives UNKNOWN.
         */
        public static Type typeForString(String typeString) {
            for (Type type : values()) {
                if (type.stringValue.equals(typeString))
                    return type;
            }
            return UNKNOWN;
        }
    }

    public Type getType() {
        return Type.typeForString(type);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Picks the tile heading: a non-empty name wins. Otherwise the type's localized label is used,
     * but social types replace it with a relative date built from the tile time, and story tiles
     * replace it with title.
     */
    public String getTileTitle(Context context) {
        String title;
        if (!TextUtils.isEmpty(name)) {
            title = name;
        } else {
            Type type = getType();
            title = LocaleUtils.getInstance().getString(context.getString(type.titleResId));
            switch (type) {
                case FACEBOOK:
                case TWITTER:
                case INSTAGRAM:
                    // The localized label goes last, after the calendar, DateUtils.HOUR_IN_MILLIS,
                    // abbreviated formatting and maxShowTime.
                    title = DateHelper.relativeDate(
                            getCalendar(), DateUtils.HOUR_IN_MILLIS
                            , DateUtils.FORMAT_ABBREV_ALL, getMaxShowTime(), title);
                    break;
                case STORY:
                    // back to title
                    title = getTitle();
            }
        }
        return title;
    }

    /**
     * Social tiles carry their date in the title line, so their subtitle is the item title; every
     * other type uses subtitle, which already falls back to title.
     */
    public String getTileSubtitle() {
        Type type = getType();
        String title;

        switch (type) {
            case FACEBOOK:
            case TWITTER:
            case INSTAGRAM:
                title = getTitle();
                break;
            default:
                title = getSubtitle();
        }
        return title;
    }

    public String getSummary() {
        return _summary;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTime() {
        return time;
    }

    /**
     * Parses time once and caches the result; a parse failure prints the trace and caches the
     * current time instead, while a null time leaves the calendar null.
     */
    public Calendar getCalendar() {
        if (calendar == null && getTime() != null) {
            try {
                calendar = DateHelper.calendar(getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                calendar = Calendar.getInstance();
            }
        }
        return calendar;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Truncates toward zero, so a height of 799.9 returns 799.
     */
    public int getImageHeight() {
        return (int) imageHeight;
    }

    public int getImageWidth() {
        return (int) imageWidth;
    }

    /**
     * Width divided by height, so 1200 by 800 gives 1.5; when either is 0 the caller's default is
     * returned.
     */
    public double getImageRatio(double defaultValue) {
        if(imageWidth != 0 && imageHeight != 0){
            return imageWidth/imageHeight;
        } else
            return defaultValue;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getId() {
        return id;
    }

    public boolean isEndless() {
        return endless;
    }

    /**
     * Falls back to the main image URL when no thumbnail URL was given.
     */
    public String getThumbnailUrlOrDefault() {
        return thumbnailUrl != null ? thumbnailUrl : imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Each thumbnail dimension falls back on its own to the image's when 0, so a thumbnail given
     * only a width still reports the image height.
     */
    public double getThumbnailHeight() {
        return thumbnailHeight != 0 ? thumbnailHeight : imageHeight;
    }

    public double getThumbnailWidth() {
        return thumbnailWidth != 0 ? thumbnailWidth : imageWidth;
    }

    /**
     * Uses only the thumbnail's own sizes, without the image fallback of the size getters; a 300
     * by 0 thumbnail returns the default.
     */
    public double getThumbnailRatio(double defaultValue) {
        if(thumbnailWidth != 0 && thumbnailHeight != 0){
            return thumbnailWidth/thumbnailHeight;
        } else
            return defaultValue;
    }

    public ShowModel getShow() {
        return showModel;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getMaxShowTime() {
        return maxShowTime;
    }

    public String getSource() {
        return source;
    }

    public PageModel.Type getPageType() {
        return PageModel.Type.fromKey(page);
    }

    /**
     * Summary text from the item's summary key, filled in setJSONObject.
     */
    private String _summary;

    /**
     * Parcelable factory that recreates each tile through the private Parcel constructor.
     */
    public static final Parcelable.Creator<TileModel> CREATOR = new Parcelable.Creator<TileModel>() {
        @Override
        public TileModel createFromParcel(Parcel in) {
            return new TileModel(in);
        }

        @Override
        public TileModel[] newArray(int size) {
            return new TileModel[size];
        }
    };

    private TileModel(Parcel in) {
        super(in);
    }
}
