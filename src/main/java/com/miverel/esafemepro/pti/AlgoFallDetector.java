package com.miverel.esafemepro.pti;

/**
 * This class is the abstract class for concrete fall detection algorithms
 */
public abstract class AlgoFallDetector {
    public abstract AlgoFallParameters getParameters();

    public abstract void addListener(IFallListener listener);
    public abstract void removeListener(IFallListener listener);

    /**
     * AlgoFallDetectorNew subscribes to accelerometer samples in start and unsubscribes in stop.
     */
    public abstract void start();
    public abstract void stop();
}
