/*
 * Single no-argument callback through which detected immobility is reported.
 */
package com.miverel.pti.immobility;

public interface ImmobilityListener {

    void onImmobilityDetected();
}
