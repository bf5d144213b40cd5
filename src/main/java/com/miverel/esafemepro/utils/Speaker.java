/*
 * Wraps one TextToSpeech instance whose engine starts asynchronously: onInit sets ready, speak()
 * needs both ready and allowed, and destroy() shuts the engine down and clears ready so later
 * calls say nothing.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speaks sentences with the system text-to-speech engine, while allowed.
 */
public class Speaker implements TextToSpeech.OnInitListener {

    private final TextToSpeech tts;
    /**
     * volatile so the value set by onInit is seen by whichever thread calls speak().
     */
    private volatile boolean ready = false;
    /**
     * Starts false, so nothing is spoken until allow(true).
     */
    private boolean allowed = false;

    public Speaker(Context context) {
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        ready = (status == TextToSpeech.SUCCESS);
    }

    public boolean isReady() {
        return ready;
    }

    public void allow(boolean allowed) {
        this.allowed = allowed;
    }

    /**
     * Queues the text after what is being spoken. Nothing is said while not allowed or not ready.
     */
    public void speak(String text) {
        if (ready && allowed) {
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    public void destroy() {
        tts.shutdown();
        // Cleared so speak() after destroy() no longer reaches the shut-down engine.
        ready = false;
    }
}
