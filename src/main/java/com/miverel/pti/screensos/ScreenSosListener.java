/*
 * Single no-argument callback for an SOS raised by screen events.
 */
package com.miverel.pti.screensos;

public interface ScreenSosListener {

    void onScreenSosDetected();
}
