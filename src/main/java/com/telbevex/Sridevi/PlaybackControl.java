/*
 * Pairs a MediaPlayer with a flag fixed at construction; supports() reports false only for SEEK_TO
 * on a non-seekable player, and seekTo() passes straight to the player.
 */
package com.telbevex.Sridevi;

import android.media.MediaPlayer;

/**
 * The operations the current player allows: a live stream cannot seek.
 */
final class PlaybackControl
{
    enum ControlAction
    {
        SEEK_TO
    }

    private final MediaPlayer player;
    private final boolean seekable;

    PlaybackControl(MediaPlayer player, boolean seekable)
    {
        this.player = player;
        this.seekable = seekable;
    }

    boolean supports(ControlAction action)
    {
        return action != ControlAction.SEEK_TO || seekable;
    }

    void seekTo(int milliseconds)
    {
        // No seekable check here, so callers ask supports(SEEK_TO) first.
        player.seekTo(milliseconds);
    }
}
