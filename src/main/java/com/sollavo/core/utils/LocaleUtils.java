/*
 * Resolves display text that may name a string resource. Text that starts with "::" is looked up
 * in the app's string resources by the rest of its name, and all other text is returned as it is.
 * It also reports the app's current locale and whether that locale is right-to-left. Every method
 * reads the context kept by SollavoApplication, so each one needs that class's onCreate to have
 * run.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;

import java.util.Locale;

public class LocaleUtils {

    private static final String KEY_PREFIX = "::";

    private static LocaleUtils sInstance;

    public static LocaleUtils getInstance() {
        if (sInstance == null) {
            sInstance = new LocaleUtils();
        }
        return sInstance;
    }

    public String getString(CharSequence text) {
        if (text == null) {
            return null;
        }
        String string = text.toString();
        // For example, "::retry" looks up the string resource named retry. When no such resource
        // exists, getIdentifier gives 0 and the text comes back with its "::" prefix still on it.
        if (string.startsWith(KEY_PREFIX)) {
            Context context = SollavoApplication.getAppContext();
            int resId = context.getResources().getIdentifier(string.substring(KEY_PREFIX.length()), "string", context.getPackageName());
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        return string;
    }

    public String getString(int resId) {
        return getString(SollavoApplication.getAppContext(), resId);
    }

    public String getString(Context context, int resId) {
        // The resource's own text goes through the "::" lookup too, so a resource whose value
        // starts with "::" leads on to another resource.
        return getString(context.getString(resId));
    }

    public Locale getLocale() {
        return SollavoApplication.getAppContext().getResources().getConfiguration().locale;
    }

    public boolean isRtlLocale() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(getLocale()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }
}
