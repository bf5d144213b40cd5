/*
 * Fire-and-forget tone: each call makes its own ToneGenerator at full volume and schedules its
 * release on the main looper.
 */
package com.miverel.esafemepro.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays one of the system tones (ToneGenerator.TONE_*) on the notification stream.
 */
public class TonePlayer {

    /**
     * Tone length; the release runs 100 ms after it, 600 ms after the start.
     */
    private static final int DURATION_MS = 500;

    public static void play(int toneType) {
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(toneType, DURATION_MS);
        // The generator is released once the tone is over.
        new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, DURATION_MS + 100);
    }
}
