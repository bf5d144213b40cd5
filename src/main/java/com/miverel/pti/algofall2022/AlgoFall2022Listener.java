/*
 * Receives fall reports and per-sample log lines from the 2022 detector.
 */
package com.miverel.pti.algofall2022;

public interface AlgoFall2022Listener {

    void onAlgoFall2022Detected();

    /**
     * One CSV line per sample after the warm-up: t;x;y;z;energy;pscalar;state
     */
    void onAlgoFall2022Log(String str);
}
