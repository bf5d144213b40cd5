/*
 * Exposes the device-management settings as typed getters over an XML document held in inherited
 * SettingsManageable state. Each getter passes one top-level element name and a default to an
 * inherited reader. One lazily created instance is shared by all callers.
 */
package com.miverel.esafemepro.models;

import android.content.Context;

import com.miverel.esafemepro.utils.SettingsManageable;

/**
 * Device management settings, from mdm.xml. Elements are named after the getters
 * (getWhiteList reads &lt;whiteList&gt;).
 */
public class MdmParameters extends SettingsManageable {

    private static MdmParameters mdmParameters = null;

    /**
     * Private, so getInstance's shared object is the only instance.
     */
    private MdmParameters() {
    }

    public static synchronized MdmParameters getInstance() {
        if (mdmParameters == null) {
            mdmParameters = new MdmParameters();
        }
        return mdmParameters;
    }

    /**
     * The context is not used; same as getInstance().
     */
    public static synchronized MdmParameters getInstance(Context context) {
        return getInstance();
    }

    /**
     * Comma-separated package names.
     */
    public String getBlockedPackages() {
        return getStringFromJdomParser(new String[]{"blockedPackages"}, "");
    }

    /**
     * Returned exactly as stored, with an empty string as the default.
     */
    public String getPassword() {
        return getStringFromJdomParser(new String[]{"password"}, "");
    }

    /**
     * Comma-separated phone numbers.
     */
    public String getWhiteList() {
        return getStringFromJdomParser(new String[]{"whiteList"}, "");
    }

    /**
     * The switch and the list are separate elements. The switch defaults to false, and the list to
     * an empty string.
     */
    public boolean getWhiteListEnable() {
        return getBooleanFromJdomParser(new String[]{"whiteListEnable"}, false);
    }
}
