/*
 * Stand-in for com.android.internal.telephony.ITelephony (not served): the hidden phone service
 * interface of Android 8.1 and older, reduced to endCall(), the member IncomingCallAutoPickUp calls
 * on the object TelephonyManager.getITelephony() returns. The android-all jar used here holds the
 * Android 15 interface, which no longer declares it. At run time the platform's own interface is
 * the one loaded.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
    /**
     * Ends the current call; true when a call was ended.
     */
    boolean endCall() throws RemoteException;
}
