/*
 * Adds setters for the 2022 area check to the chain settings. Both assign the inherited fields as
 * given, with no validation.
 */
package com.miverel.pti.algofall2022;

import com.miverel.pti.common.AlgoFallChainSettings;

/**
 * The chain settings plus the 2022 impact check: the area of the magnitude above gravity over
 * areaTimeInterval ms, in m/s² x ms, against levelThreshold. -1 means absent.
 */
public class AlgoFall2022Settings extends AlgoFallChainSettings {

    public void setLevelThreshold(double levelThreshold) {
        this.levelThreshold = levelThreshold;
    }

    public void setAreaTimeInterval(int areaTimeInterval) {
        this.areaTimeInterval = areaTimeInterval;
    }
}
