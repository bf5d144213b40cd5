/*
 * Receives fall reports and per-sample log lines from the 2020 detector.
 */
package com.miverel.pti.algofall2020;

public interface AlgoFall2020Listener {

    void onAlgoFall2020Detected();

    /**
     * One CSV line per sample after the warm-up: t;x;y;z;energy;pscalar;state
     */
    void onAlgoFall2020Log(String str);
}
