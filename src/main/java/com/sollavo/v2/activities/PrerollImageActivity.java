/*
 * Shows a full-screen preroll image whose URL, click URL and duration arrive as intent extras from
 * PlaybackService keys. The screen closes itself after the duration. Tapping the image opens the
 * click URL in WebActivity and closes it sooner. The remaining player callbacks are empty.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;

public class PrerollImageActivity extends PlayerBaseActivity {

    ImageView prerollImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is added before super.onCreate and setContentView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preroll_image);

        prerollImage = (ImageView) findViewById(R.id.activity_preroll_image);

        // The duration is in seconds and defaults to 0 when the extra is missing. In that case the
        // delayed finish runs almost at once.
        int duration = getIntent().getIntExtra(PlaybackService.PREROLL_DURATION_KEY, 0);
        final String url = getIntent().getStringExtra(PlaybackService.PREROLL_IMAGE_URL_KEY);
        final String clickurl = getIntent().getStringExtra(PlaybackService.PREROLL_CLICK_URL_KEY);

        // If the image fails to load, the album placeholder is shown instead.
        Picasso.with(this).load(url).error(R.drawable.album_cover_placeholder).into(prerollImage);

        prerollImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webActivityIntent = WebActivity.getWebActivityIntent(PrerollImageActivity.this,
                        clickurl, "", false, false, false);
                startActivity(webActivityIntent, null, false, false, false);
                // Finishing here takes the preroll out of the back stack behind the web page.
                finish();
            }
        });

        // The delay is duration times 1000 milliseconds. For example, 5 seconds becomes 5000 ms
        // before finish is called.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, duration * 1000);
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel currentSong, boolean isLive) {

    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {

    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }

    @Override
    protected void retryMainModelRequest() {
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {

    }
}
