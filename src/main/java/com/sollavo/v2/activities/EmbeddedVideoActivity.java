package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.youtube.player.YouTubeIntents;

// A YouTube video: in the YouTube app where it is installed, else on its web page
public class EmbeddedVideoActivity extends WebActivity {

    private static final String YOUTUBE_WATCH_URL = "https://www.youtube.com/watch?v=";

    // videoIdOrUrl is a video id or the video page's url; the description and the first two flags are not used
    public static Intent getEmbeddedActivityIntent(Context context, String videoIdOrUrl, String title, String description,
                                                   boolean unused1, boolean unused2, boolean showLoader) {
        Uri uri = Uri.parse(videoIdOrUrl);
        String videoId = uri.getQueryParameter("v") != null ? uri.getQueryParameter("v") : uri.getLastPathSegment();
        if (YouTubeIntents.isYouTubeInstalled(context)) {
            return YouTubeIntents.createPlayVideoIntent(context, videoId);
        }
        String pageUrl = uri.getScheme() != null ? videoIdOrUrl : YOUTUBE_WATCH_URL + videoId;
        Intent intent = getWebActivityIntent(context, pageUrl, title, false, false, showLoader);
        intent.setClass(context, EmbeddedVideoActivity.class);
        return intent;
    }
}
