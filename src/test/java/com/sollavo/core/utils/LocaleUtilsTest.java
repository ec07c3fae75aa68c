/*
 * Checks that getString treats text starting with "::" as a string resource name and returns its
 * value, while other text and names with no resource come back unchanged.
 */
package com.sollavo.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleUtilsTest {

    @Test
    public void translatesKeysOfStringResources() {
        LocaleUtils localeUtils = LocaleUtils.getInstance();
        assertEquals("Facebook", localeUtils.getString("::tile_title_facebook"));
        assertEquals("Plain text", localeUtils.getString("Plain text"));
        assertEquals("::no_such_string", localeUtils.getString("::no_such_string"));
    }
}
