package com.sollavo.v2.activities;

import android.content.Context;

// The station's live TV, played as a video (EmbeddedVideoActivity)
public class KissTVActivity {

    // showLoader as for WebActivity; the last flag (every caller passes false) is not used
    public static void startTVActivity(Context context, String tvUrl, boolean showLoader, boolean unused) {
        context.startActivity(EmbeddedVideoActivity.getEmbeddedActivityIntent(context, tvUrl, null, null, false, false, showLoader));
    }
}
