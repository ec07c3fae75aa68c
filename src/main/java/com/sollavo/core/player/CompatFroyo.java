/*
 * Keeps one static audio-focus listener for the music stream and forwards every focus change to
 * the PlaybackService instance, if one exists. createAudioFocus has to run first, since
 * requestAudioFocus and abandonAudioFocus both hand the stored listener to AudioManager.
 */
package com.sollavo.core.player;

import android.media.AudioManager;

// Audio focus for the music stream; focus changes go to the running PlaybackService
public class CompatFroyo {

    private static AudioManager.OnAudioFocusChangeListener sFocusListener;

    public static void createAudioFocus() {
        // Calling this again replaces the stored listener, and abandonAudioFocus uses whichever
        // listener is stored at that moment.
        sFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                PlaybackService service = PlaybackService.getInstance();
                if (service != null) {
                    service.onAudioFocusChange(focusChange);
                }
            }
        };
    }

    public static void requestAudioFocus(AudioManager audioManager) {
        audioManager.requestAudioFocus(sFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void abandonAudioFocus(AudioManager audioManager) {
        audioManager.abandonAudioFocus(sFocusListener);
    }
}
