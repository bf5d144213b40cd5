/*
 * An immutable pair of a broadcast action and its "data" extra, fixed at construction. Neither
 * value is checked for null.
 */
package com.miverel.esafemepro.models;

/**
 * A broadcast that a menu entry sends: its action and the "data" extra.
 */
public class Intention {

    private final String action;
    private final String data;

    public Intention(String action, String data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }
}
