/*
 * Owns at most one MediaPlayer; play() stops and releases the previous one first, so two warnings
 * never overlap.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Loops a raw sound while a warning lasts.
 */
public class WarningSound {

    private MediaPlayer mediaPlayer;

    public void play(Context context, int rawResId) {
        stop();
        mediaPlayer = MediaPlayer.create(context, rawResId);
        // MediaPlayer.create returns null when the resource cannot be prepared; then nothing plays
        // and stop() has nothing to release.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
