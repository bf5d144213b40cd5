package com.miverel.esafemepro.utils.blurlockview;

/**
 * Kind of password a BlurLockView takes.
 */
public enum Password {
    /**
     * Digits, typed on a numeric keypad.
     */
    NUMBER
}
