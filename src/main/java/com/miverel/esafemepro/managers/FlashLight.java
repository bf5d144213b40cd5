/*
 * Torch contract: call open first, then turnOn or turnOff, and close when done.
 */
package com.miverel.esafemepro.managers;

/**
 * The camera torch.
 */
public interface FlashLight {
    void open();

    void turnOn();

    void turnOff();

    void close();
}
