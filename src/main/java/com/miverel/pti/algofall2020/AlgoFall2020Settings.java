/*
 * Adds setters for the three 2020 impact thresholds to the chain settings. Each one only assigns
 * the inherited field, with no range check.
 */
package com.miverel.pti.algofall2020;

import com.miverel.pti.common.AlgoFallChainSettings;

/**
 * The chain settings plus the 2020 impact checks: the sum of the dynamic energy, the largest jump
 * of the magnitude and the largest jump of the dynamic energy. -1 means absent.
 */
public class AlgoFall2020Settings extends AlgoFallChainSettings {

    public void setSumThreshold(double sumThreshold) {
        this.sumThreshold = sumThreshold;
    }

    /**
     * Any value, including -1, is stored as given.
     */
    public void setMaxDiffThreshold(double maxDiffThreshold) {
        this.maxDiffThreshold = maxDiffThreshold;
    }

    public void setMaxDynDiffThreshold(double maxDynDiffThreshold) {
        this.maxDynDiffThreshold = maxDynDiffThreshold;
    }
}
