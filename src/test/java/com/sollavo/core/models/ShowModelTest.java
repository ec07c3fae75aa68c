/*
 * Checks how ShowModel gets its tense and live flag from start and end times set relative to now,
 * and that a show taken from a livestream tile keeps its live and endless flags, name and HLS
 * stream type across a Parcel round trip.
 */
package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.DateHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ShowModelTest {

    /**
     * Uses HOUR_OF_DAY offsets from now, formatted by DateHelper's ISO 8601 helper like times from
     * the server.
     */
    private static String hoursFromNow(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return DateHelper.iso8601.fromCalendar(calendar);
    }

    private static ShowModel show(int startHours, int endHours) throws Exception {
        return new ShowModel(new JSONObject().put("id", "s1").put("name", "Morning")
                .put("startTime", hoursFromNow(startHours)).put("endTime", hoursFromNow(endHours)));
    }

    @Test
    public void tenseAndLiveFollowTheShowTimes() throws Exception {
        // From one hour before to one hour after now is ongoing and live, both times ahead is
        // future and not live, and both behind is past.
        assertEquals(DateHelper.Tense.ONGOING, show(-1, 1).getTense());
        assertTrue(show(-1, 1).isLive());
        assertEquals(DateHelper.Tense.FUTURE, show(1, 2).getTense());
        assertFalse(show(1, 2).isLive());
        assertEquals(DateHelper.Tense.PAST, show(-2, -1).getTense());
        // a fallback show from a tile has a start only
        assertEquals(DateHelper.Tense.PAST, new ShowModel("Tile", null, hoursFromNow(-1)).getTense());
        // the server may send UTC or an offset
        assertEquals(DateHelper.iso8601.getCalendar("2017-05-02T16:30:00Z").getTimeInMillis(),
                DateHelper.iso8601.getCalendar("2017-05-02T18:30:00+02:00").getTimeInMillis());
    }

    @Test
    public void tileSetsLiveAndEndlessAndTheyCrossAParcel() throws Exception {
        JSONObject showJson = new JSONObject().put("id", "s2").put("name", "Live now")
                .put("streamUrl", "http://127.0.0.1/live.m3u8").put("streamType", "HLS")
                .put("startTime", hoursFromNow(2)).put("endTime", hoursFromNow(3));
        // The times lie two and three hours ahead, which alone would make the show future, yet it
        // is live: the flag comes from the livestream tile.
        TileModel tile = new TileModel(new JSONObject().put("id", "t1").put("item",
                new JSONObject().put("type", "livestream").put("endless", true).put("show", showJson)));
        ShowModel show = tile.getShow();
        assertTrue(show.isLive());

        Parcel parcel = Parcel.obtain();
        show.writeToParcel(parcel, 0);
        // The read position goes back to 0 so the creator reads from the first value written.
        parcel.setDataPosition(0);
        ShowModel copy = ShowModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The copy must keep live and endless, which its times alone would not give.
        assertEquals(show, copy);
        assertEquals("Live now", copy.getName());
        assertEquals(StreamingConsts.StreamType.HLS, copy.getStreamUrlType());
        assertTrue(copy.isLive());
        assertTrue(copy.isEndless());
    }
}
