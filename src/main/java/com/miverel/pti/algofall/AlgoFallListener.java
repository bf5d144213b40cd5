/*
 * Callbacks of the fall detection algorithm: a detected fall, and one log line per sample.
 */
package com.miverel.pti.algofall;

public interface AlgoFallListener {

    void onAlgoFallDetected();

    /**
     * One CSV line per sample: t;x;y;z;mean energy;pscalar
     */
    void onAlgoFallLog(String str);
}
