package com.miverel.pti.tracker;

import android.os.CountDownTimer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Fires a track periodically, either until stop() or, when started for a limited time, for a given
 * number of tracks.
 */
public class Tracker {
    private static final String TAG = Tracker.class.getSimpleName();

    private CountDownTimer timer;
    private final List<TrackerListener> listeners = new ArrayList<TrackerListener>();
    /** The track interval in seconds **/
    private int timesInterval;
    /** The tracks still to fire when started for a limited time, 0 otherwise **/
    private int remainingTracks;

    public Tracker() {
    }

    public final void addListener(TrackerListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(TrackerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Fires one track immediately, then repeats every interval. The interval is in seconds, so 60
     * becomes a 60000 ms timer. A new start replaces the running one.
     *
     * @return false when the interval is not positive; a running track is then stopped
     */
    public boolean start(int s) {
        // Start a timer if time interval is enabled
        if (s > 0) {
            timesInterval = s;
            remainingTracks = 0;
            Log.i(TAG, "Start periodic track " + timesInterval + "s");
            synchronized (listeners) {
                for (TrackerListener listener : listeners)
                    listener.onTrackDetected();
            }
            startTimer(timesInterval * 1000);
            return true;
        }
        stop();
        return false;
    }

    /**
     * Fires a track at the end of each interval of time seconds, count times, then ends. Nothing
     * fires at once, so the first track comes after one interval.
     *
     * @return false when the interval or the count is not positive
     */
    public boolean startForALimitedTime(int time, int count) {
        if (time <= 0 || count <= 0)
            return false;
        timesInterval = time;
        remainingTracks = count;
        Log.i(TAG, "Start periodic track " + timesInterval + "s for " + count + " tracks");
        startTimer(timesInterval * 1000);
        return true;
    }

    public void stop() {
        Log.i(TAG, "Stop tracker");

        if (timer != null) {
            timer.cancel();
        }
    }

    private void startTimer(int referenceTime) {
        if (timer != null) {
            timer.cancel();
        }
        // The 1 s ticks are unused. Only onFinish matters, and it re-arms a new timer, which makes
        // the countdown periodic until stop() cancels it.
        timer = new CountDownTimer(referenceTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "Timeout for periodic track is triggered");
                synchronized (listeners) {
                    for (TrackerListener listener : listeners)
                        listener.onTrackDetected();
                }
                if (remainingTracks > 0 && --remainingTracks == 0) {
                    Log.i(TAG, "Periodic track is ended");
                    synchronized (listeners) {
                        for (TrackerListener listener : listeners)
                            listener.onTrackEnded();
                    }
                    return;
                }
                startTimer(timesInterval * 1000);
            }
        }.start();
    }
}
