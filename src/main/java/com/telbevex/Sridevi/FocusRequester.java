package com.telbevex.Sridevi;

import android.media.AudioManager;

/**
 * Asks the system for audio focus on one stream and gives it back.
 */
final class FocusRequester
{
    private final AudioManager audioManager;
    private final int streamType;
    private final AudioManager.OnAudioFocusChangeListener listener;

    FocusRequester(
            AudioManager audioManager,
            int streamType,
            AudioManager.OnAudioFocusChangeListener listener)
    {
        this.audioManager = audioManager;
        this.streamType = streamType;
        this.listener = listener;
    }

    /** durationHint is an AudioManager.AUDIOFOCUS_GAIN* constant; true when focus is granted. */
    boolean request(int durationHint)
    {
        return audioManager.requestAudioFocus(listener, streamType, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandon()
    {
        audioManager.abandonAudioFocus(listener);
    }
}
