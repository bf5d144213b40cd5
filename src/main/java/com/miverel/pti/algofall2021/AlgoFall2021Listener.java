/*
 * Receives fall reports and per-sample log lines from the 2021 detector.
 */
package com.miverel.pti.algofall2021;

public interface AlgoFall2021Listener {

    void onAlgoFall2021Detected();

    /**
     * One CSV line per sample after the warm-up: t;x;y;z;energy;pscalar;state
     */
    void onAlgoFall2021Log(String str);
}
