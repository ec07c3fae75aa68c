/*
 * Shows a wake-up alarm screen over the lock screen, starts playback of the current show and lets
 * the user snooze or stop it. onStart runs the start sequence once. It plays at once if a current
 * show is cached; otherwise it requests the show and plays on success, or sets shouldStartPlay so
 * a later current-show notification starts playback. A SleepTimer drives onTimerTick and
 * onTimerFinish, and isProrogue decides whether the finish ends the alarm or restarts it after a
 * snooze. The title, subtitle and image come from the played show and current song, and the loaded
 * image is blurred into a pulsing background.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.utils.SleepTimer;
import com.sollavo.v2.utils.WakeLocker;
import com.sollavo.v2.view.RatioImageView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.concurrent.TimeUnit;

public class AlarmActivity extends PlayerBaseActivity implements View.OnClickListener, SollavoClient.StateListener, SleepTimer.OnTimerListener {

    /**
     * True only while a snooze countdown runs; it decides whether ticks rewrite the snooze button
     * and which branch onTimerFinish takes.
     */
    private boolean isProrogue = false;
    /**
     * Set on the first onStart, so later onStart calls on the same instance skip the start
     * sequence.
     */
    private boolean isAlarmStarted = false;
    private SleepTimer timer;
    /**
     * Set only when the current-show request fails; notifiedModelFetched consumes it to start
     * playback once.
     */
    private boolean shouldStartPlay = false;

    //Secondary view
    private ImageView imgBachground;
    /**
     * Picasso's target, and also the source bitmap for the blurred background.
     */
    private RatioImageView showImage;
    private TwitterTextView title;
    private TwitterTextView subtitle;
    LinearLayout buttonsContainer;
    TextView prorogueButton;
    TextView shutDownButton;
    ImageView exitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flags are added before the content is set, so the alarm window turns the screen on,
        // shows over the keyguard and keeps the screen on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        // The screen is held on by FLAG_KEEP_SCREEN_ON from here on, so the wake lock is released.
        WakeLocker.getInstance().release();
        initControls();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("TEST_ACTIONS", "AlarmActivity.onStart(): Check for current show is nullify");
        // The alarm starts once: coming back to the screen keeps it stopped or snoozed
        if (isAlarmStarted) {
            return;
        }
        isAlarmStarted = true;
        // A cached show plays immediately; otherwise playback waits for the request result.
        if (SollavoDataStore.getInstance().getCurrentShow() != null){
            playNow();
        } else {
            callCurrentShowRequest();
        }
        setDefaultHomePage();
        configAlarmVolume();
        configureStopTimer();
        // When setupNextAlarmIfNeed returns false, the stored alarm-exists flag is cleared.
        if (!AlarmWakeUpManager.getInstance().setupNextAlarmIfNeed()) {
            PreferenceSettings.getInstance().setAlarmExists(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WakeLocker.getInstance().release();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here drops the pending countdown so onTimerFinish is not left scheduled for
        // this screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void configAlarmVolume() {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int volume = PreferenceSettings.getInstance().readAlarmVolume(this);
        // Flags 0 sets the stored alarm volume on the music stream without showing the volume UI.
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private void configureStopTimer() {
        long millis = PreferenceSettings.getInstance().readAlarmDuration();
        configureStopTimer(millis);
    }

    /**
     * Replaces any running timer, so at most one countdown is held; the same path serves the alarm
     * duration and the snooze length.
     */
    private void configureStopTimer(long millis) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new SleepTimer(millis, this);
        timer.start();
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
        setDefaultHomePage(show, song, isLive);
    }

    private void callCurrentShowRequest() {
        CurrentShowRequest request = new CurrentShowRequest(SollavoDataStore.getInstance().getCurrentStationId());
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                SollavoDataStore.getInstance().setCurrentShow((ShowModel) model);
                setDefaultHomePage();
                playNow();
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                // Nothing plays yet; the flag lets the next CURRENT_SHOW_NOTIFICATION start
                // playback.
                shouldStartPlay = true;
            }
        });
        request.send();
    }

    protected void setDefaultHomePage(ShowModel show, SongModel song, boolean isLive) {
        updateDefaultHomePage(show, song, isLive);
    }

    protected void setDefaultHomePage() {
        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        if (playedShow == null) {
            // With no played show, the header falls back to the live show, which may also be null.
            playedShow = mLiveShow;
        }
        // Live needs the played show to equal the live show and report live; the playlist's live
        // flag then narrows it further.
        boolean isLiveShow = playedShow != null && (playedShow.equals(mLiveShow) && playedShow.isLive());
        SongModel currentSong = null;
        if (mPlayingSongs != null) {
            currentSong = mPlayingSongs.getCurrentSong();
            isLiveShow = isLiveShow & (mPlayingSongs.getIsLive());
        }
        updateDefaultHomePage(playedShow, currentSong, isLiveShow);
    }

    private void updateDefaultHomePage(ShowModel playedShow, SongModel currentSong, boolean isLive) {
        title.setText(getTitle(playedShow, currentSong, isLive));
        subtitle.setText(getSubtitle(currentSong, isLive));
        //image
        final Picasso picasso = Picasso.with(this);
        // A null or empty URL loads the station logo instead, and a failed load shows the album
        // placeholder.
        String url = getImageUrl(playedShow, currentSong, isLive);
        RequestCreator request;
        if (!TextUtils.isEmpty(url)) {
            request = picasso.load(url);
        } else {
            request = picasso.load(R.drawable.logo_station);
        }
        // Both outcomes blur whatever ended up in showImage, so a failed load blurs the
        // placeholder.
        Callback imageLoadListener = new Callback() {
            @Override
            public void onSuccess() {
                setBackgroundBlurImage();
            }

            @Override
            public void onError() {
                setBackgroundBlurImage();
            }
        };
        request.error(R.drawable.album_cover_placeholder).into(showImage, imageLoadListener);
    }

    private void setBackgroundBlurImage() {
        try {
            // The cast expects a BitmapDrawable; only IllegalStateException is caught here.
            Bitmap bmp = ((BitmapDrawable) showImage.getDrawable()).getBitmap();
            if (bmp != null) {
                Bitmap blur = new ImageUtils(this).getBlurredBackground(bmp, 40, 30);
                ImageUtils.setBackground(imgBachground, blur);
            }
        } catch (IllegalStateException e) {
            Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
            e.printStackTrace();
        }
    }

    /**
     * The song image wins only when live and non-null; otherwise the show image replaces it. With
     * a null show the song URL stays: not live, song URL set and show null returns the song URL.
     */
    private String getImageUrl(ShowModel show, SongModel song, boolean isLive) {
        String url = null;
        if (song != null) {
            url = song.getImageUrl();
        }
        if (!isLive || url == null) {
            if (show != null) {
                url = show.getImageUrl();
            }
        }
        return url;
    }

    /**
     * Starts from the station name. Live with no song keeps the station name, because the check
     * fails. Not live with a show present returns the show name.
     */
    private String getTitle(ShowModel show, SongModel song, boolean isLive) {
        String title = SollavoDataStore.getInstance().getCurrentStationName();
        if (song != null) {
            title = song.getTitle();
        }
        if (!isLive || title == null) {
            if (show != null) {
                title = show.getName();
            }
        }
        return title;
    }

    private String getSubtitle(SongModel song, boolean isLive) {
        String subtitle = null;
        if (song != null) {
            subtitle = song.getArtist();
        }
        // The artist is kept only when live and non-null; otherwise the station name is shown.
        if (!isLive || subtitle == null) {
            subtitle = SollavoDataStore.getInstance().getCurrentStationName();
        }
        return subtitle;
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        // Playback starts only for the current-show notification, when no service exists or it is
        // idle, and after a failed request. Clearing the flag first makes it fire once.
        if (notificationName.equals("CURRENT_SHOW_NOTIFICATION")
                && (PlaybackService.getInstance() == null || !PlaybackService.getInstance().isPlaying()) && shouldStartPlay) {
            shouldStartPlay = false;
            playNow();
        }
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
        //Empty
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        //Empty
    }

    @Override
    protected void retryMainModelRequest() {
        //Empty
    }

    @Override
    public void stateChanged(SollavoClient source) {
        //Empty
    }

    /**
     * Must run after setContentView, since every view comes from the inflated layout; the
     * background pulse starts right away.
     */
    private void initControls() {
        exitButton = (ImageView) findViewById(R.id.close_alarm);
        exitButton.setOnClickListener(this);

        prorogueButton = (TextView) findViewById(R.id.alarm_button_prorogue);
        prorogueButton.setOnClickListener(this);

        shutDownButton = (TextView) findViewById(R.id.alarm_button_shut_down);
        shutDownButton.setOnClickListener(this);

        buttonsContainer = (LinearLayout) findViewById(R.id.alarm_button_container);

        imgBachground = (ImageView) findViewById(R.id.blure_background_image);
        imgBachground.startAnimation(getBackgroundAnim());

        showImage = (RatioImageView) findViewById(R.id.default_hero_image);
        title = (TwitterTextView) findViewById(R.id.default_station_name);
        subtitle = (TwitterTextView) findViewById(R.id.default_station_summary);
        getLocalisation();
    }

    private void getLocalisation() {
        // Each view's layout text is passed to LocaleUtils, and the localized result replaces it.
        prorogueButton.setText(LocaleUtils.getInstance().getString(prorogueButton.getText()));
        shutDownButton.setText(LocaleUtils.getInstance().getString(shutDownButton.getText()));
        title.setText(LocaleUtils.getInstance().getString(title.getText()));
        subtitle.setText(LocaleUtils.getInstance().getString(subtitle.getText()));
    }

    private Animation getBackgroundAnim() {
        // Alpha goes from 1 to 0.5 over 1000 ms, then reverses forever, so one full pulse takes 2
        // seconds.
        Animation animation = new AlphaAnimation(1f, 0.5f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    private void stopAlarm() {
        // The timer is cancelled and dropped, the pulse stops and playback stops; the snooze path
        // builds a new timer afterwards.
        if (timer != null)
            timer.cancel();
        timer = null;
        imgBachground.clearAnimation();
        stopPlay();
    }

    private void stopPlay() {
        boolean isRadio = PlaybackDataStore.getInstance().isPlayedShowLive();
        // The second argument is true when the played show is not live.
        PlaybackServiceHelper.stop(this, !isRadio);
    }

    @Override
    public void finish() {
        super.finish();
        // After finishing, SplashActivity is started unless the preference says an app activity
        // has already launched.
        if (!checkForAppLaunched()) {
            startActivity(new Intent(this, SplashActivity.class));
        }
    }

    private boolean checkForAppLaunched() {
        Log.e("ALARM_ACTIVITY", "Does app launched - " + PreferenceSettings.getInstance().isActivityLaunched());
        return PreferenceSettings.getInstance().isActivityLaunched();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_alarm:
            // Close and shut-down share one branch: stop everything and leave.
            case R.id.alarm_button_shut_down: {
                isProrogue = false;
                stopAlarm();
                finish();
            }
            break;
            case R.id.alarm_button_prorogue: {
                // stopAlarm runs before isProrogue is set and before the snooze timer is created,
                // so the alarm timer is gone first. The minutes are converted to ms, so a value of
                // 5 would become 300000. The button is greyed and disabled so a snooze cannot
                // restart during its own countdown.
                stopAlarm();
                isProrogue = true;
                configureStopTimer(TimeUnit.MINUTES.toMillis(AlarmWakeUpManager.PROROGUE_TIME_MINUTES));
                prorogueButton.setTextColor(ContextCompat.getColor(this, R.color.gray5));
                prorogueButton.setEnabled(false);
            }
            break;
        }
    }

    @Override
    public void onTimerTick(long millisUntilFinished) {
        // During a snooze, each tick shows the formatted remaining time in the snooze button.
        if (isProrogue) {
            String prorogueFormat = LocaleUtils.getInstance().getString(R.string.alarm_prorogued_timer_title);
            prorogueButton.setText(String.format(prorogueFormat, DateHelper.formatMillisToString(millisUntilFinished)));
        }
    }

    @Override
    public void onTimerFinish() {
        // The alarm duration ran out without a snooze: playback stops and both buttons are
        // disabled, leaving only the close button active.
        if (!isProrogue) {
            stopAlarm();
            prorogueButton.setEnabled(false);
            prorogueButton.setTextColor(ContextCompat.getColor(this, R.color.gray5));
            shutDownButton.setEnabled(false);
            shutDownButton.setTextColor(ContextCompat.getColor(this, R.color.gray5));
        } else {
            // The snooze ended: a wake lock is taken and playback restarts with the pulse. The
            // button is restored and a full alarm-duration timer starts again, so the alarm can be
            // snoozed again.
            WakeLocker.getInstance().acquire(this);
            playNow();
            imgBachground.startAnimation(getBackgroundAnim());
            prorogueButton.setText(LocaleUtils.getInstance().getString(R.string.alarm_prorogue_title));
            prorogueButton.setEnabled(true);
            prorogueButton.setTextColor(ContextCompat.getColor(this, R.color.cardview_light_background));
            isProrogue = false;
            configureStopTimer();
        }
    }

}
