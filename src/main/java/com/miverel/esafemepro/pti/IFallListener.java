/*
 * Callback for FreeFallDetector, which passes its own Context when a fall is reported.
 */
package com.miverel.esafemepro.pti;

import android.content.Context;

public interface IFallListener {

    void onFallDetected(Context context);
}
