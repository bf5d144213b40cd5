/*
 * Declares a single callback method that receives an Android Context.
 */
package com.miverel.esafemepro.pti;

import android.content.Context;

public interface ISosListener {

    void onSosDetected(Context context);
}
