/*
 * Registers two URLs with Robolectric's shadow MediaPlayer, one with media info and one that
 * throws IOException when set, and records each state the wrapper reports to its listener;
 * playShow brings the wrapper to STARTED for both tests.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// The MediaPlayer wrapper that plays prerolls and past shows, on Robolectric's MediaPlayer
@RunWith(RobolectricTestRunner.class)
public class NativePlayerWrapperTest {

    private static final String SHOW = "http://127.0.0.1/media/show.mp3";
    private static final String REJECTED = "http://127.0.0.1/media/missing.mp3";

    private final List<PlayerWrapper.State> mStates = new ArrayList<PlayerWrapper.State>();
    private NativePlayerWrapper mWrapper;

    @Before
    public void createWrapper() {
        // The info gives the show a 1000 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SHOW), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(REJECTED), new IOException("rejected"));
        mWrapper = new NativePlayerWrapper(RuntimeEnvironment.getApplication());
        mWrapper.setStateListener(new PlayerWrapper.StateListener() {
            @Override
            public void onStateChanged(PlayerWrapper wrapper, PlayerWrapper.State state, String errorText) {
                mStates.add(state);
            }
        });
    }

    /**
     * After prepareAsync, idling the main looper delivers the prepared callback, and the wrapper
     * must have started without a start call.
     */
    private void playShow() {
        mWrapper.setDataSource(SHOW);
        mWrapper.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerWrapper.State.STARTED, mWrapper.getState());
    }

    // A URL the player rejects ends in an error its listener hears, set first or changed to while playing
    @Test
    public void aRejectedUrlEndsInAnError() {
        mWrapper.setDataSource(REJECTED);
        // The failure comes straight from setDataSource, so ERROR is both the state and the last
        // state heard with no looper idling.
        assertEquals(PlayerWrapper.State.ERROR, mWrapper.getState());
        assertEquals(PlayerWrapper.State.ERROR, mStates.get(mStates.size() - 1));

        // reset clears the error so the same wrapper can play the good URL.
        mWrapper.reset();
        playShow();
        mWrapper.changePlayedUrl(REJECTED);
        assertEquals(PlayerWrapper.State.ERROR, mWrapper.getState());
    }

    // Once its MediaPlayer is released (directly, or by a reset), a reset, volume change or forced stop still works
    @Test
    public void withItsPlayerReleasedItStillResetsSetsTheVolumeAndStops() {
        playShow();
        // The MediaPlayer is released before reset, so each call after it must get by without it
        // and still move the state to IDLE, then STOPPED.
        mWrapper.release();
        mWrapper.reset();
        assertEquals(PlayerWrapper.State.IDLE, mWrapper.getState());
        mWrapper.setVolume(0.5f, false);
        mWrapper.forcedStop();
        assertEquals(PlayerWrapper.State.STOPPED, mWrapper.getState());
    }
}
