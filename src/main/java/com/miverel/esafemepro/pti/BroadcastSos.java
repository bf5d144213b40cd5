/*
 * Collects SOS triggers from broadcasts and passes each to registered listeners as an Sos value.
 * start() registers two receivers. An exported one takes the external SOS action, plus the
 * SOS-down action on two device models. A not-exported one takes the badge and menu actions sent
 * from inside the app. stop() unregisters both. External SOS intents are counted and reported only
 * once a configured count is reached, while a CountDownTimer resets the count after a configured
 * quiet gap; badge and menu intents are reported at once.
 */
package com.miverel.esafemepro.pti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;

import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class BroadcastSos {

    private static final String TAG = BroadcastSos.class.getSimpleName();

    private static final String ACTION_ESAFEME_SOS = "com.miverel.esafeme.loneworker.SOS";
    /**
     * Action received only on the two device models checked in start().
     */
    private static final String ACTION_SOS_DOWN = "android.intent.action.SOS.down";

    /**
     * Guarded by synchronizing on the list itself; listeners are called while it is locked, so a
     * listener must not add or remove listeners from inside onBroadcastSosDetected, since that
     * would change the list during iteration.
     */
    private final List<BroadcastSosListener> listeners = new ArrayList<BroadcastSosListener>();

    private final Context context;
    private BroadcastSosReceiver broadcastSosReceiver;
    private BroadcastSosReceiver internalSosReceiver;
    private boolean running = false;
    /**
     * Number of external SOS intents in the current window; it returns to 0 on reaching the
     * threshold or when the timer finishes.
     */
    private int cntIntentEsafemeSos = 0;
    private CountDownTimer timer;

    public interface BroadcastSosListener {
        void onBroadcastSosDetected(Sos sos);
    }

    public BroadcastSos(Context context) {
        this.context = context;
    }
    public final void addListener(BroadcastSosListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(BroadcastSosListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        Log.d(TAG, "Start SOS by broadcast");
        // The null checks make a repeated start() register nothing twice.
        if (broadcastSosReceiver == null) {
            broadcastSosReceiver = new BroadcastSosReceiver();
            IntentFilter filter = new IntentFilter(ACTION_ESAFEME_SOS);
            if(Build.MODEL.equals("TE580P"))
            {
                filter.addAction(ACTION_SOS_DOWN);
            }
            if(Build.MODEL.equals("TE620G"))
            {
                filter.addAction(ACTION_SOS_DOWN);
            }
            // Exported because these actions come from outside the app.
            ContextCompat.registerReceiver(context, broadcastSosReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        }
        if (internalSosReceiver == null) {
            internalSosReceiver = new BroadcastSosReceiver();
            IntentFilter internalFilter = new IntentFilter(BadgeSos.ACTION_BADGE_SOS);
            internalFilter.addAction(MenuParameters.ACTION_MENU_SOS);
            // Not exported: the badge and menu actions are only sent from within this app.
            ContextCompat.registerReceiver(context, internalSosReceiver, internalFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        running = true;
    }

    public void stop() {
        Log.d(TAG, "Stop SOS by broadcast");
        if (broadcastSosReceiver != null) {
            // unregisterReceiver throws for a receiver that is not registered, hence the null
            // checks and clearing the fields after use.
            context.unregisterReceiver(broadcastSosReceiver);
            broadcastSosReceiver = null;
        }
        if (internalSosReceiver != null) {
            context.unregisterReceiver(internalSosReceiver);
            internalSosReceiver = null;
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    private class BroadcastSosReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null) {
                if (intent.getAction().equals(ACTION_ESAFEME_SOS) || intent.getAction().equals(ACTION_SOS_DOWN)) {
                    // An SOS is raised only after the configured number of intents within the timeout
                    if (LoneWorkerParameters.getInstance().getEsafemeSosCounter() > 0) {
                        cntIntentEsafemeSos++;
                        Log.d(TAG, "counter of intents from eSafeMe SOS = " + cntIntentEsafemeSos);
                        // Example with count 3 and timeout 2000: the first intent gives 1 and
                        // starts the timer, the second within 2 s gives 2 and restarts it, and the
                        // third reaches 3, so listeners get ESAFEME_SOS and the count returns to
                        // 0.
                        if (cntIntentEsafemeSos >= LoneWorkerParameters.getInstance().getEsafemeSosCounter()) {
                            cntIntentEsafemeSos = 0;
                            synchronized (listeners) {
                                for (BroadcastSosListener l : listeners) {
                                    l.onBroadcastSosDetected(Sos.ESAFEME_SOS);
                                }
                            }
                        } else {
                            // Each non-final intent restarts the timer, so the timeout measures
                            // the gap since the last intent, not the time since the first.
                            startTimer(LoneWorkerParameters.getInstance().getEsafemeSosTimeout());
                        }
                    }
                } else if (intent.getAction().equals(MenuParameters.ACTION_MENU_SOS)) {
                    // Menu and badge triggers skip the counter and reach listeners on every
                    // intent.
                    synchronized (listeners) {
                        for (BroadcastSosListener l : listeners) {
                            l.onBroadcastSosDetected(Sos.MENU);
                        }
                    }
                } else if (intent.getAction().equals(BadgeSos.ACTION_BADGE_SOS)) {
                    synchronized (listeners) {
                        for (BroadcastSosListener l : listeners) {
                            l.onBroadcastSosDetected(Sos.BADGE);
                        }
                    }
                }
            }
        }
    }

    private void startTimer(int timeout) {
        if (timer != null) {
            timer.cancel();
        }
        // The timeout is in milliseconds; the 500 ms ticks do nothing, and only onFinish, which
        // clears the count, matters.
        timer = new CountDownTimer(timeout, 500) {
            @Override
            public void onTick(long milliseconds) {

            }

            @Override
            public void onFinish() {
                cntIntentEsafemeSos = 0;
                Log.d(TAG, "counter of intents from eSafeMe SOS = " + cntIntentEsafemeSos + "(timeout)");
            }
        }.start();
    }
}
