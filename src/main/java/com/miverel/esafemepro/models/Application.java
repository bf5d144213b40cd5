/*
 * An immutable record of one launch target: a label, a package, an activity, a service and a data
 * string, all fixed at construction. Nothing checks the values, so any of them may be null.
 */
package com.miverel.esafemepro.models;

/**
 * An application that a menu entry launches (not android.app.Application).
 */
public class Application {

    /**
     * All five fields are final and set once in the constructor, so an instance never changes
     * after it is built.
     */
    private final String label;
    private final String packageName;
    private final String activity;
    private final String service;
    private final String data;

    public Application(String label, String packageName, String activity, String service, String data) {
        this.label = label;
        this.packageName = packageName;
        this.activity = activity;
        this.service = service;
        this.data = data;
    }

    public String getPackage() {
        return packageName;
    }

    public String getData() {
        return data;
    }
}
