/*
 * Plain holder for four settings: power-on, screen-off and register flags plus a periodic-register
 * integer. The no-argument constructor leaves them false, true, false and 0.
 */
package com.miverel.esafemepro.models;

public class ModeAcc {
    private boolean mPowerOn = false;
    /**
     * The only field that starts true, so a default ModeAcc has screen-off enabled.
     */
    private boolean mScreenOff = true;
    private boolean mRegister = false;
    private int mPeriodicRegister = 0;

    public ModeAcc() {
    }

    /**
     * Sets all four fields at once, in declaration order; argument order matters because three of
     * them are booleans.
     */
    public ModeAcc(boolean power_on, boolean screen_off, boolean register, int periodic_register) {
        this.mPowerOn = power_on;
        this.mScreenOff = screen_off;
        this.mRegister = register;
        this.mPeriodicRegister = periodic_register;
    }

    public boolean getPowerOn() {
        return mPowerOn;
    }

    public void setPowerOn(boolean power_on) {
        this.mPowerOn = power_on;
    }

    public boolean getScreenOff() {
        return mScreenOff;
    }

    public void setScreenOff(boolean screen_off) {
        this.mScreenOff = screen_off;
    }

    public boolean getRegister() {
        return mRegister;
    }

    public void setRegister(boolean register) {
        this.mRegister = register;
    }

    public int getPeriodicRegister() {
        return mPeriodicRegister;
    }

    public void setPeriodicRegister(int periodic_register) {
        this.mPeriodicRegister = periodic_register;
    }
}
