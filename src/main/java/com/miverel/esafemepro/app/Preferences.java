/*
 * Static accessors for the app's persisted settings and state, all read and written through one
 * SharedPreferences file obtained from App's context on each call. Getters fall back to a fixed
 * default when a key was never written. Setters write synchronously with commit, so a value is on
 * disk when the setter returns.
 */
package com.miverel.esafemepro.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept between runs, in the default shared preferences file of the application
 * (&lt;package&gt;_preferences). Each key is named after its getter. String getters never return
 * null.
 */
public class Preferences {

    /**
     * These strings are the on-disk key names. Renaming one leaves values stored under the old
     * name unreachable, and the getter then reads back its default.
     */
    private static final String HYPER_LOG = "hyperLog";
    private static final String LICENCE = "licence";
    private static final String REGISTRATION_ID = "registrationId";
    private static final String IMEI = "imei";
    /**
     * URL of the login web service. No address is built in: it is empty until this key is set.
     */
    private static final String LOGIN_SERVER = "loginServer";
    private static final String TIMEOUT_SPLASH_SCREEN = "timeoutSplashScreen";
    private static final String SERVER_IP = "serverIp";
    private static final String SERVER_PORT = "serverPort";
    private static final String TOKEN = "token";
    private static final String INDOOR_OUTDOOR_STATE = "indoorOutdoorState";
    private static final String PTI_STATUS = "ptiStatus";
    private static final String LOCK_BP1 = "lockBp1";
    private static final String POWER_ON = "powerOn";
    private static final String SCREEN_OFF = "screenOff";
    private static final String REGISTER = "register";
    private static final String PERIODIC_REGISTER = "periodicRegister";
    private static final String FORCED_GPS = "forcedGps";
    private static final String FIRST_TIME_LAUNCH = "firstTimeLaunch";
    private static final String LAUNCH_FROM_BOOT_COMPLETED = "launchFromBootCompleted";
    private static final String PERMISSIONS_OK = "permissionsOk";
    private static final String START_SERVICE_AT_BOOT = "startServiceAtBoot";
    private static final String ACCESSIBILITY_SERVICE = "accessibilityService";
    private static final String MEDALLION_SOS = "medallionSos";
    private static final String SMARTBAND_SOS = "smartbandSos";
    private static final String NAME_SMARTBAND_SOS = "nameSmartbandSos";
    private static final String POSITION_BADGE_SOS = "positionBadgeSos";
    private static final String SIZE_BADGE_SOS = "sizeBadgeSos";
    private static final String ALPHA_BADGE_SOS = "alphaBadgeSos";
    private static final String ALGO_FALL_LOG = "algoFallLog";

    /**
     * getSharedPreferences caches the instance per file name within the process, so calling this
     * on every access does not reread the file. App.getContext must return a non-null context
     * before any accessor runs.
     */
    private static SharedPreferences get() {
        Context context = App.getContext();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Applies def again if the lookup yields null, so callers get def rather than null as long as
     * def itself is non-null.
     */
    private static String getString(String key, String def) {
        String value = get().getString(key, def);
        return value == null ? def : value;
    }

    /**
     * Writes are committed at once, as the process may be ended right after (System.exit).
     */
    private static void putString(String key, String value) {
        get().edit().putString(key, value).commit();
    }

    /**
     * commit is synchronous, as in putString. A key written here must always be read back with
     * getInt; reading it with another type throws ClassCastException.
     */
    private static void putInt(String key, int value) {
        get().edit().putInt(key, value).commit();
    }

    /**
     * Same synchronous commit. Boolean defaults are set per getter: screenOff and firstTimeLaunch
     * default to true, all the others to false.
     */
    private static void putBoolean(String key, boolean value) {
        get().edit().putBoolean(key, value).commit();
    }

    public static boolean isHyperLog() {
        return get().getBoolean(HYPER_LOG, false);
    }

    public static void setHyperLog(boolean hyperLog) {
        putBoolean(HYPER_LOG, hyperLog);
    }

    public static String getLicence() {
        return getString(LICENCE, "");
    }

    public static void setLicence(String licence) {
        putString(LICENCE, licence);
    }

    public static String getRegistrationId() {
        return getString(REGISTRATION_ID, "");
    }

    public static void setRegistrationId(String registrationId) {
        putString(REGISTRATION_ID, registrationId);
    }

    public static String getImei() {
        return getString(IMEI, "");
    }

    public static String getLoginServer() {
        return getString(LOGIN_SERVER, "");
    }

    /**
     * Delay of the splash screen in ms.
     */
    public static int getTimeoutSplashScreen() {
        // 2000 ms, that is two seconds, when never set.
        return get().getInt(TIMEOUT_SPLASH_SCREEN, 2000);
    }

    public static void setTimeoutSplashScreen(int timeout) {
        putInt(TIMEOUT_SPLASH_SCREEN, timeout);
    }

    public static String getServerIp() {
        return getString(SERVER_IP, "");
    }

    public static void setServerIp(String serverIp) {
        putString(SERVER_IP, serverIp);
    }

    public static int getServerPort() {
        // 9003 until setServerPort stores another value.
        return get().getInt(SERVER_PORT, 9003);
    }

    public static void setServerPort(int serverPort) {
        putInt(SERVER_PORT, serverPort);
    }

    public static String getToken() {
        return getString(TOKEN, "");
    }

    public static void setToken(String token) {
        putString(TOKEN, token);
    }

    /**
     * 1 indoor, 0 outdoor, -1 unknown.
     */
    public static int getIndoorOutdoorState() {
        // -1 until the first setIndoorOutdoorState, so a fresh install reads as unknown rather
        // than outdoor.
        return get().getInt(INDOOR_OUTDOOR_STATE, -1);
    }

    public static void setIndoorOutdoorState(int state) {
        putInt(INDOOR_OUTDOOR_STATE, state);
    }

    public static boolean getPtiStatus() {
        return get().getBoolean(PTI_STATUS, false);
    }

    public static void setPtiStatus(boolean ptiStatus) {
        putBoolean(PTI_STATUS, ptiStatus);
    }

    public static boolean isLockBp1() {
        return get().getBoolean(LOCK_BP1, false);
    }

    public static void setLockBp1(boolean lockBp1) {
        putBoolean(LOCK_BP1, lockBp1);
    }

    public static boolean getPowerOn() {
        return get().getBoolean(POWER_ON, false);
    }

    public static void setPowerOn(boolean powerOn) {
        putBoolean(POWER_ON, powerOn);
    }

    /**
     * True by default: the screen may go off in detection mode.
     */
    public static boolean getScreenOff() {
        return get().getBoolean(SCREEN_OFF, true);
    }

    public static void setScreenOff(boolean screenOff) {
        putBoolean(SCREEN_OFF, screenOff);
    }

    public static boolean getRegister() {
        return get().getBoolean(REGISTER, false);
    }

    public static void setRegister(boolean register) {
        putBoolean(REGISTER, register);
    }

    public static int getPeriodicRegister() {
        return get().getInt(PERIODIC_REGISTER, 0);
    }

    public static void setPeriodicRegister(int periodicRegister) {
        putInt(PERIODIC_REGISTER, periodicRegister);
    }

    public static boolean getForcedGps() {
        return get().getBoolean(FORCED_GPS, false);
    }

    public static void setForcedGps(boolean forcedGps) {
        putBoolean(FORCED_GPS, forcedGps);
    }

    public static boolean isFirstTimeLaunch() {
        // Reads true on a fresh install until setFirstTimeLaunch(false) is called.
        return get().getBoolean(FIRST_TIME_LAUNCH, true);
    }

    public static void setFirstTimeLaunch(boolean firstTimeLaunch) {
        putBoolean(FIRST_TIME_LAUNCH, firstTimeLaunch);
    }

    public static boolean isLaunchFromBootCompleted() {
        return get().getBoolean(LAUNCH_FROM_BOOT_COMPLETED, false);
    }

    public static void setLaunchFromBootCompleted(boolean launchFromBootCompleted) {
        putBoolean(LAUNCH_FROM_BOOT_COMPLETED, launchFromBootCompleted);
    }

    public static void setPermissionsOk(boolean permissionsOk) {
        putBoolean(PERMISSIONS_OK, permissionsOk);
    }

    public static boolean getStartServiceAtBoot() {
        return get().getBoolean(START_SERVICE_AT_BOOT, false);
    }

    public static void setStartServiceAtBoot(boolean startServiceAtBoot) {
        putBoolean(START_SERVICE_AT_BOOT, startServiceAtBoot);
    }

    public static void setAccessibilityService(boolean accessibilityService) {
        putBoolean(ACCESSIBILITY_SERVICE, accessibilityService);
    }

    /**
     * Bluetooth address of the SOS medallion, "" when none is paired.
     */
    public static String getMedallionSos() {
        return getString(MEDALLION_SOS, "");
    }

    /**
     * Address of the smartband; its display name is kept separately under nameSmartbandSos.
     */
    public static String getSmartbandSos() {
        return getString(SMARTBAND_SOS, "");
    }

    public static String getNameSmartbandSos() {
        return getString(NAME_SMARTBAND_SOS, "");
    }

    public static void setMedallionSos(String address) {
        putString(MEDALLION_SOS, address);
    }

    public static void setSmartbandSos(String address) {
        putString(SMARTBAND_SOS, address);
    }

    public static void setNameSmartbandSos(String name) {
        putString(NAME_SMARTBAND_SOS, name);
    }

    /**
     * Row then column: 11, 12 top, 21, 22 middle, 31, 32 bottom (1 left, 2 right).
     */
    public static int getPositionBadgeSos() {
        // The tens digit picks the row and the units digit the column. For example, the default 22
        // is the middle row, right column, and 31 is row 3, column 1, bottom left.
        return get().getInt(POSITION_BADGE_SOS, 22);
    }

    public static void setPositionBadgeSos(int position) {
        // Stored as given; a value outside the six listed positions is not rejected here.
        putInt(POSITION_BADGE_SOS, position);
    }

    /**
     * 0 to 2.
     */
    public static int getSizeBadgeSos() {
        // Default 0, the first of the three sizes.
        return get().getInt(SIZE_BADGE_SOS, 0);
    }

    public static void setSizeBadgeSos(int size) {
        putInt(SIZE_BADGE_SOS, size);
    }

    /**
     * 0 to 10, 10 being opaque.
     */
    public static int getAlphaBadgeSos() {
        // Default 10, so the badge is fully opaque until it is changed.
        return get().getInt(ALPHA_BADGE_SOS, 10);
    }

    public static void setAlphaBadgeSos(int alpha) {
        // No clamping is done: values outside 0 to 10 are stored as given.
        putInt(ALPHA_BADGE_SOS, alpha);
    }

    public static boolean isAlgoFallLog() {
        return get().getBoolean(ALGO_FALL_LOG, false);
    }
}
