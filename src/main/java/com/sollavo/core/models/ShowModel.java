/*
 * Parses a radio show from JSON: names and texts, an image, ISO 8601 start and end times, stream
 * and preroll URLs with their types, and a contact text. Its identity is the show id when there is
 * one, so equals and hashCode treat two copies of the same show as equal. Liveness comes from a
 * flag a caller may set, or else from comparing now to the show's times. That flag and the endless
 * flag are not in the JSON, so writeToParcel adds them after the JSON text, and the parcel
 * constructor reads them back in that order.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.player.streamer.StreamingConsts.StreamType;
import com.sollavo.core.utils.DateHelper;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowModel extends Model {

    private static final String SHOW_ID_KEY = "id";
    private static final String SHOW_NAME_KEY = "name";
    private static final String SHOW_DESCRIPTION_KEY = "description";
    private static final String SHOW_SUMMARY_KEY = "summary";
    private static final String SHOW_IMAGE_URL_KEY = "imageUrl";
    private static final String SHOW_START_TIME_KEY = "startTime";
    private static final String SHOW_END_TIME_KEY = "endTime";
    private static final String SHOW_STREAM_URL_KEY = "streamUrl";
    private static final String SHOW_STREAM_TYPE_KEY = "streamType";
    private static final String SHOW_LAW_STREAM_URL_KEY = "lawStreamUrl";
    private static final String SHOW_PREROLL_URL_KEY = "prerollUrl";
    private static final String SHOW_PREROLL_TYPE_KEY = "prerollType";
    private static final String SHOW_GET_IN_TOUCH_KEY = "getInTouch";

    private String _id;
    private String _name;
    private String _description;
    private String _summary;
    private String _imageUrl;
    private String _startTime;
    private String _endTime;
    private String _streamUrl;
    private String _streamType;
    private String _lawStreamUrl;
    private String _prerollUrl;
    private String _prerollType;
    private String _getInTouch;

    // Set by a tile that holds the show; otherwise live follows the show's times
    private Boolean _isLive;
    /**
     * Not read from JSON; only setEndless changes it.
     */
    private boolean _endless;

    public ShowModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    /**
     * Builds a show from just a name, image and start time; with no id, its identity is the full
     * JSON text.
     */
    public ShowModel(String name, String imageUrl, String startTime) throws JSONException {
        this(new JSONObject()
                .put(SHOW_NAME_KEY, name)
                .put(SHOW_IMAGE_URL_KEY, imageUrl)
                .put(SHOW_START_TIME_KEY, startTime));
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // setJSONObject leaves _isLive and _endless alone, so parsing new JSON into a show keeps
        // both flags.
        _id = nullifyIfNull(jsonObject.optString(SHOW_ID_KEY, null));
        _name = nullifyIfNull(jsonObject.optString(SHOW_NAME_KEY, null));
        _description = nullifyIfNull(jsonObject.optString(SHOW_DESCRIPTION_KEY, null));
        _summary = nullifyIfNull(jsonObject.optString(SHOW_SUMMARY_KEY, null));
        _imageUrl = nullifyIfNull(jsonObject.optString(SHOW_IMAGE_URL_KEY, null));
        _startTime = nullifyIfNull(jsonObject.optString(SHOW_START_TIME_KEY, null));
        _endTime = nullifyIfNull(jsonObject.optString(SHOW_END_TIME_KEY, null));
        _streamUrl = nullifyIfNull(jsonObject.optString(SHOW_STREAM_URL_KEY, null));
        _streamType = nullifyIfNull(jsonObject.optString(SHOW_STREAM_TYPE_KEY, null));
        _lawStreamUrl = nullifyIfNull(jsonObject.optString(SHOW_LAW_STREAM_URL_KEY, null));
        _prerollUrl = nullifyIfNull(jsonObject.optString(SHOW_PREROLL_URL_KEY, null));
        _prerollType = nullifyIfNull(jsonObject.optString(SHOW_PREROLL_TYPE_KEY, null));
        _getInTouch = nullifyIfNull(jsonObject.optString(SHOW_GET_IN_TOUCH_KEY, null));
    }

    @Override
    protected String generateIdentifier() {
        // Shows with the same id are equal even when their other fields differ; the live and
        // endless flags play no part.
        return _id != null ? _id : super.generateIdentifier();
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public String getSummary() {
        return _summary;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getStartTime() {
        return _startTime;
    }

    public String getStreamUrl() {
        return _streamUrl;
    }

    public StreamType getStreamUrlType() {
        return StreamType.parse(_streamType);
    }

    public String getLawStreamUrl() {
        return _lawStreamUrl;
    }

    public String getPrerollUrl() {
        return _prerollUrl;
    }

    public StreamType getPrerollUrlType() {
        return StreamType.parse(_prerollType);
    }

    public String getGetInTouch() {
        return _getInTouch;
    }

    // FUTURE before the start, ONGOING until the end, PAST after; a show without an end ends as it starts
    public DateHelper.Tense getTense() {
        long now = System.currentTimeMillis();
        // An absent or unparsable start counts as now, and an absent or unparsable end counts as
        // the start.
        long start = timeInMillis(_startTime, now);
        long end = timeInMillis(_endTime, start);
        // Example: a start of 10:00 and no end gives an end of 10:00; at 09:59 the show is FUTURE
        // and from 10:00 on PAST, so it is never ONGOING.
        if (now < start) {
            return DateHelper.Tense.FUTURE;
        }
        return now < end ? DateHelper.Tense.ONGOING : DateHelper.Tense.PAST;
    }

    private static long timeInMillis(String iso8601String, long defaultValue) {
        if (iso8601String != null) {
            try {
                return DateHelper.iso8601.getCalendar(iso8601String).getTimeInMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public boolean isLive() {
        // null means no one set the flag; once setIsLive runs, this class offers no way to clear
        // it back to the time-based answer.
        return _isLive != null ? _isLive : getTense() == DateHelper.Tense.ONGOING;
    }

    public void setIsLive(boolean isLive) {
        _isLive = isLive;
    }

    public boolean isEndless() {
        return _endless;
    }

    public void setEndless(boolean endless) {
        _endless = endless;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue carries null, so an unset live flag stays unset after the trip.
        dest.writeValue(_isLive);
        dest.writeByte((byte) (_endless ? 1 : 0));
    }

    /**
     * Android uses this to rebuild a ShowModel from a parcel through the private parcel
     * constructor.
     */
    public static final Parcelable.Creator<ShowModel> CREATOR = new Parcelable.Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel in) {
            return new ShowModel(in);
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };

    private ShowModel(Parcel in) {
        // The base reads the JSON text first; the two flags must be read after it and in the order
        // written, live value then endless byte.
        super(in);
        _isLive = (Boolean) in.readValue(Boolean.class.getClassLoader());
        _endless = in.readByte() != 0;
    }
}
