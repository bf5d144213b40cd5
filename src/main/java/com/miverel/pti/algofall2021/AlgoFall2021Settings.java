package com.miverel.pti.algofall2021;

import com.miverel.pti.algofall2020.AlgoFall2020Settings;

/**
 * The 2021 settings are those of 2020.
 */
public class AlgoFall2021Settings extends AlgoFall2020Settings {
}
