/*
 * Callbacks for a detected shake SOS and for one CSV log line per peak.
 */
package com.miverel.pti.shakesos;

public interface ShakeSosListener {

    void onShakeSosDetected();

    /**
     * One CSV line per peak: t;squared filtered X;peaks counted
     */
    void onShakeSosLog(String str);
}
