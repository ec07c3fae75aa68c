/*
 * Checks the titles TileModel gives by item type and how page keys map to PageModel.Type. tile()
 * wraps each item in the id and item object the constructor takes, and hoursAgo writes a past time
 * in ISO 8601.
 */
package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sollavo.core.utils.DateHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TileModelTest {

    private static TileModel tile(JSONObject item) throws Exception {
        return new TileModel(new JSONObject().put("id", "t").put("item", item));
    }

    private static String hoursAgo(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        return DateHelper.iso8601.fromCalendar(calendar);
    }

    @Test
    public void tileTitles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("News", tile(new JSONObject().put("type", "story").put("title", "News")).getTileTitle(context));
        // With no title, the facebook tile takes its name.
        assertEquals("Named", tile(new JSONObject().put("type", "facebook").put("name", "Named")).getTileTitle(context));
        // a social post shows its age while it is recent, else the network's name
        String recent = tile(new JSONObject().put("type", "facebook").put("time", hoursAgo(2))).getTileTitle(context);
        // Two hours ago gives an age text holding 2 and five hours ago gives the network's name,
        // so the limit for a recent post lies between the two.
        assertTrue(recent, recent.contains("2"));
        assertEquals("Facebook", tile(new JSONObject().put("type", "facebook").put("time", hoursAgo(5))).getTileTitle(context));
    }

    @Test
    public void pageTypeFromKey() throws Exception {
        assertEquals(PageModel.Type.PODCAST,
                tile(new JSONObject().put("type", "private-collection").put("page", "podcast")).getPageType());
        // An unknown key gives no page type rather than an error.
        assertNull(tile(new JSONObject().put("type", "private-collection").put("page", "nope")).getPageType());
        // Each value must come back from its own key, so no two values may share a key.
        for (PageModel.Type type : PageModel.Type.values()) {
            assertEquals(type, PageModel.Type.fromKey(type.getKey()));
        }
        assertEquals(PageModel.Type.WEB, PageModel.Type.fromKey("web"));
    }
}
