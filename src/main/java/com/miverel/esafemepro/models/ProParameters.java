/*
 * Exposes the general settings as typed getters over an XML document held in inherited
 * SettingsManageable state. Each getter passes one top-level element name and a typed default to
 * an inherited reader, and this class keeps no copy of any value. One lazily created instance is
 * shared by all callers, so all of them read the same loaded document.
 */
package com.miverel.esafemepro.models;

import android.content.Context;

import com.miverel.esafemepro.utils.SettingsManageable;

/**
 * General settings, from pro.xml. Elements are named after the getters
 * (getGpsEnable reads &lt;gpsEnable&gt;).
 */
public class ProParameters extends SettingsManageable {

    private static ProParameters proParameters = null;

    /**
     * Private, so getInstance's shared object is the only instance.
     */
    private ProParameters() {
    }

    public static synchronized ProParameters getInstance() {
        if (proParameters == null) {
            proParameters = new ProParameters();
        }
        return proParameters;
    }

    /**
     * The context is not used; same as getInstance().
     */
    public static synchronized ProParameters getInstance(Context context) {
        return getInstance();
    }

    /**
     * Percent.
     */
    public int getBatteryThreshold() {
        // The default is 20 percent.
        return getIntFromJdomParser(new String[]{"batteryThreshold"}, 20);
    }

    public int getGpsAccuracy() {
        return getIntFromJdomParser(new String[]{"gpsAccuracy"}, 0);
    }

    public boolean getGpsEnable() {
        return getBooleanFromJdomParser(new String[]{"gpsEnable"}, false);
    }

    /**
     * Seconds.
     */
    public int getGpsTimeInterval() {
        // The default of 60 seconds is one minute.
        return getIntFromJdomParser(new String[]{"gpsTimeInterval"}, 60);
    }

    public boolean getGpsWarningGpsOff() {
        return getBooleanFromJdomParser(new String[]{"gpsWarningGpsOff"}, false);
    }

    public boolean getHyperLog() {
        return getBooleanFromJdomParser(new String[]{"hyperLog"}, false);
    }

    public String getMqttPassword() {
        return getStringFromJdomParser(new String[]{"mqttPassword"}, "");
    }

    public int getMqttPort() {
        // The default of 8883 is the registered port for MQTT over TLS.
        return getIntFromJdomParser(new String[]{"mqttPort"}, 8883);
    }

    /**
     * "" for no MQTT link.
     */
    public String getMqttServer() {
        return getStringFromJdomParser(new String[]{"mqttServer"}, "");
    }

    public String getMqttUser() {
        return getStringFromJdomParser(new String[]{"mqttUser"}, "");
    }

    /**
     * PTI status after boot: 0 off, 1 on, 2 unchanged.
     */
    public int getOthersPtiStatusAfterBoot() {
        // The default of 2 leaves the status unchanged after boot.
        return getIntFromJdomParser(new String[]{"othersPtiStatusAfterBoot"}, 2);
    }

    public int getOthersTimer() {
        return getIntFromJdomParser(new String[]{"othersTimer"}, 0);
    }

    public boolean getPushAlarmEnableWhenCharging() {
        // Both this switch and getReportingGprs pass true as the default, unlike the other boolean
        // getters here.
        return getBooleanFromJdomParser(new String[]{"pushAlarmEnableWhenCharging"}, true);
    }

    public boolean getReportingGprs() {
        return getBooleanFromJdomParser(new String[]{"reportingGprs"}, true);
    }

    /**
     * Below 5 in minutes, otherwise in seconds.
     */
    public int getServerFailTimeInterval() {
        // The default of 60 means 60 seconds. A value of 3 would mean 3 minutes, and a value of 5
        // would mean 5 seconds.
        return getIntFromJdomParser(new String[]{"serverFailTimeInterval"}, 60);
    }

    public boolean getTagEnable() {
        return getBooleanFromJdomParser(new String[]{"tagEnable"}, false);
    }

    /**
     * 0 for none.
     */
    public int getWarningSound() {
        return getIntFromJdomParser(new String[]{"warningSound"}, 0);
    }
}
