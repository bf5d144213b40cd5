/*
 * Tracker callbacks. Implementers must supply the two abstract ones and may leave out
 * onErrorDetected.
 */
package com.miverel.pti.tracker;

public interface TrackerListener {

    void onTrackDetected();

    /**
     * Fired after the last track of a tracker started for a limited time.
     */
    void onTrackEnded();

    /**
     * A tracking error. Tracker itself never raises it, so by default it does nothing.
     */
    default void onErrorDetected() {
    }
}
