/*
 * Single no-argument callback through which detected motion is reported.
 */
package com.miverel.pti.motion;

public interface MotionListener {

    void onMotionDetected();
}
