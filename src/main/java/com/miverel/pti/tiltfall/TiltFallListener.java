/*
 * Single no-argument callback for a detected tilt or fall.
 */
package com.miverel.pti.tiltfall;

public interface TiltFallListener {

    void onTiltFallDetected();
}
