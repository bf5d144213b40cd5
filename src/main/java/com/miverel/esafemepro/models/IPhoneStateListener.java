package com.miverel.esafemepro.models;

import android.content.Context;
import android.telephony.PhoneStateListener;

/**
 * This class contains overriding of the PhoneStateListener object
 */
public class IPhoneStateListener extends PhoneStateListener {

    /** The context **/
    private Context mContext;

    /**
     * The constructor
     *
     * @param context The current context application
     */
    public IPhoneStateListener(Context context) {
        mContext = context;
    }

    /**
     * Returns the context given to the constructor; it is never replaced afterwards.
     */
    public Context getContext() {
        return mContext;
    }

}
