package com.miverel.esafemepro.models;

/**
 * Plain holder with no validation: any interval or filter string is stored as given.
 */
public class WifiParameters {
    /** The scanning interval for the WIFI **/
    private int scanInterval = 0;

    /** The filters for the Wifi's names, used to filter the list of detected networks **/
    private String filters = "";

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

    public int getScanInterval() {
        return scanInterval;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getFilters() {
        return filters;
    }
}
