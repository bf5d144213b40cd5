/*
 * A lazily created, shared holder for the type and start time of the running alarm. Both values
 * start at 0, and each setter overwrites its value rather than adding to it.
 */
package com.miverel.esafemepro.models;

/**
 * The alarm in progress: its event type and the time it started (ms), as reported when it ends.
 */
public class ModeAlarmInfo {

    private static ModeAlarmInfo instance;

    private int type;
    /**
     * Milliseconds. It reads 0 until setSysDate is first called.
     */
    private long sysDate;

    public static synchronized ModeAlarmInfo getInstance() {
        if (instance == null)
            instance = new ModeAlarmInfo();
        return instance;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSysDate() {
        return sysDate;
    }

    public void setSysDate(long sysDate) {
        this.sysDate = sysDate;
    }
}
