/*
 * Contract for controller states: message handling, with or without a payload, and disposal.
 */
package com.miverel.esafemepro.controllers;

/**
 * Interface for state of a controller
 */
public interface ControllerState {
    boolean handleMessage(int code, Object object);
    boolean handleMessage(int code);
    void dispose();
}
