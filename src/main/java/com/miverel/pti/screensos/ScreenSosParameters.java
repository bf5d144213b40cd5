package com.miverel.pti.screensos;

/**
 * Counter is the number of screen on/off events ScreenSosDetector needs to raise an SOS. It is
 * stored as given, so 1 or less fires on every event.
 */
public class ScreenSosParameters {

    /**
     * Counter : used to detect ACTION_SCREEN_ON and ACTION_SCREEN_OFF intent
     */
    private int mCounter = 4;

    /**
     * Timeout used to detect ACTION_SCREEN_ON and ACTION_SCREEN_OFF intent
     */
    private int mTimeout = 2000;

    /**
     * Set counter
     *
     * @param counter
     */
    public void setCounter(int counter) {
        mCounter = counter;
    }

    /**
     * @return counter
     */
    public int getCounter() {
        return mCounter;
    }

    /**
     * Set timeout
     *
     * @param timeout
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * @return timeout
     */
    public int getTimeout() {
        return mTimeout;
    }
}
