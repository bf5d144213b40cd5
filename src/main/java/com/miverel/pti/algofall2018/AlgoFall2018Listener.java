/*
 * Receives fall reports and per-sample log lines from the 2018 detector.
 */
package com.miverel.pti.algofall2018;

public interface AlgoFall2018Listener {

    void onAlgoFall2018Detected();

    /**
     * One CSV line per sample after the warm-up: t;x;y;z;energy;pscalar;state
     */
    void onAlgoFall2018Log(String str);
}
