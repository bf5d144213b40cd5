/*
 * Callbacks that PolarOH1Monitor fires for heart-rate alarms, link changes and low battery. The
 * lost and timeout calls follow a dropped link, and a reconnect that comes first cancels them.
 */
package com.miverel.pti.polaroh1;

public interface PolarOH1Listener {

    /** The heart rate has reached the SOS threshold **/
    void onStressDetected();

    /** The heart rate has fallen under the cardiac arrest threshold **/
    void onCardiacArrestDetected();

    void onPolarOH1Connected();

    /** The link has just dropped **/
    void onPolarOH1Disconnected();

    void onPolarOH1BatteryLow();

    /** The band has not come back within one interval after the link dropped **/
    void onPolarOH1Lost();

    /** The band has not come back within the loss delay after the link dropped **/
    void onPolarOH1ConnectionLostTimeout();
}
