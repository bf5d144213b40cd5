/*
 * Detects falls from accelerometer samples with a four-stage state machine: free fall (all
 * denoised axes near zero for a minimum time), then an impact (an energy spike), then a turn of
 * the slow-filtered vector, then, optionally, a period of stillness. Each sample passes through
 * two low-pass filters into 100-slot rotating buffers that share the index sampleIndex. Energy and
 * pscalar are computed from the current slot before the state machine reads them. start must run
 * before samples arrive: it resets buffers, filters and state, then registers with the
 * accelerometer, and stop unregisters it. Listeners get a fall callback and one log line per
 * sample, both from inside onAccelerometerChanged.
 */
package com.miverel.pti.algofall2018;

import android.content.Context;
import android.util.Log;

import com.miverel.pti.common.AccLowPassFilter;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerParameters;
import com.miverel.pti.common.RotatingBufferIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * This class detects falls from the acceleration data of the mobile's accelerometer
 */
public class AlgoFall2018Detector implements Accelerometer.IAccelerometerListener {

    private final static String TAG = AlgoFall2018Detector.class.getSimpleName();

    /** The algorithm's parameters **/
    private AlgoFall2018Settings mParameters = new AlgoFall2018Settings();

    /** Listeners **/
    private final List<AlgoFall2018Listener> listeners = new ArrayList<>();

    /** To know the acceleration's values **/
    private Accelerometer mAccelerometerManager;

    /** The current state of the fall detection machine **/
    private int stateMachine;

    /** The machine state to reset fall detector **/
    private final static int SM_RESET_FALL_DETECTOR = 1 ; // 0b0001

    /** The machine state to check free fall **/
    private final static int SM_FREEFALL            = 2 ; // 0b0010

    /** The machine state after the free fall was detected Must know if a pscalar within th limit **/
    private final static int SM_PSCALAR             = 3 ; // 0b0011

    /** The machine state to detect immobility in the end of the Fall Detecting **/
    private final static int SM_IMMOBILITY          = 4 ; // 0b0100

    /** The number of samples to store accelerometer values **/
    private final static int NUMBER_OF_SAMPLES      = 100;

    /** The rotating buffer **/
    private RotatingBufferIndex sampleIndex = new RotatingBufferIndex();

    /** The scalar products **/
    private double[] pscalar = new double[NUMBER_OF_SAMPLES];

    /** The energy **/
    private double energy;

    /** The fall denoised acceleration samples buffer **/
    private AccSample[] denoisedSamples = new AccSample[NUMBER_OF_SAMPLES];

    /** The fall CC acceleration samples buffer **/
    private AccSample[] ccSamples = new AccSample[NUMBER_OF_SAMPLES];

    /** The LPF filter **/
    private AccLowPassFilter noiseFilter = new AccLowPassFilter(0.5);

    /** The CC LPF filter **/
    private AccLowPassFilter ccFilter = new AccLowPassFilter(0.001);

    /** Used to keep timestamp of the first sample below the free fall threshold **/
    private long freeFallStartTimestamp;

    /** Used to keep timestamp of the last detected free fall **/
    private long freeFallLastTimestamp;

    /**
     * Number of warm-up samples seen so far, capped at samplesBuffer. Detection stays off until it
     * reaches that cap.
     */
    private int countFirstIndexes;

    /** flag indicates, that free fall was started **/
    private boolean freeFallDetected;

    /**
     * Timestamp of the impact that moved the machine to SM_PSCALAR. 0 means no fall is in
     * progress. The rotation delay, the pscalar timeout and the overall fall timeout are all
     * counted from it.
     */
    private long fallStartedTimestamp;

    /**
     * 0L means "not started"; the comparisons below unbox it.
     */
    private Long immobilityStartTimestamp;

    /** The Context of the application's context **/
    private Context context;

    /**
     * Only creates its own Accelerometer; nothing is registered and no buffer is filled until
     * start.
     */
    public AlgoFall2018Detector(Context context) {
        this.context = context;
        this.mAccelerometerManager = new Accelerometer();
    }

    /**
     * Synchronised on this so the sampling thread sees a settings object that start has replaced.
     * The object itself is returned, so changes a caller makes to it apply from the next sample
     * on.
     */
    public final AlgoFall2018Settings getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    /**
     * Guarded by the list's own lock, which every dispatch also holds. A call from another thread
     * therefore waits until the current dispatch ends.
     */
    public final void addListener(AlgoFall2018Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Takes the same lock as addListener and the dispatch loops, so a removal never interleaves
     * with an iteration running on another thread.
     */
    public final void removeListener(AlgoFall2018Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts, or restarts with new settings, from an empty history.
     */
    public void start(AlgoFall2018Settings settings) {

        Log.i(TAG, "Start fall detection by new algorithm");

        // Replaced under the same lock that getParameters takes, so the logging below and every
        // later sample read this object.
        synchronized (this) {
            mParameters = settings;
        }

        // Log
        Log.i(TAG,  "Parameters -" +
                " samplesBuffer: "              + getParameters().getSamplesBuffer() +
                " energyThreshold: "            + getParameters().getEnergyThreshold() +
                " pscalarInterval: "            + getParameters().getPscalarInterval() +
                " pscalarThreshold: "           + getParameters().getPscalarThreshold() +
                " pscalarTimeout: "             + getParameters().getPscalarTimeout() +
                " freeFallThreshold: "          + getParameters().getFreeFallThreshold() +
                " freeFallTimeout: "            + getParameters().getFreeFallTimeout() +
                " freeFallMinDuration: "        + getParameters().getFreeFallMinDuration() +
                " minDelayBeforeCheckRotation: "+ getParameters().getMinDelayBeforeCheckRotation() +
                " fallDetectionTimeout: "       + getParameters().getFallDetectionTimeout() +
                " immobilityThreshold: "        + getParameters().getImmobilityThreshold() +
                " immobilityMinDuration: "      + getParameters().getImmobilityMinDuration());

        // Every run starts from an empty history: new filter instances discard the previous run's
        // samples. This must happen before addListener, so the first callback sees initialised
        // buffers.
        sampleIndex.setBufferSize(NUMBER_OF_SAMPLES);
        // Slot 0 receives the first sample of the new run.
        sampleIndex.setCurrent(0);

        // Restarts the warm-up, so no energy, pscalar or state change is computed until
        // samplesBuffer new samples have passed through the new filters.
        this.countFirstIndexes = 0;

        freeFallDetected = false;

        // Cleared here as well; the reset state clears the remaining timers on the first sample
        // after warm-up.
        freeFallLastTimestamp = 0;

        this.noiseFilter = new AccLowPassFilter(0.5);

        this.ccFilter = new AccLowPassFilter(0.001);

        // The filters write their output into these objects in place, so every slot needs an
        // instance.
        for (int idx=0; idx < NUMBER_OF_SAMPLES; idx++) {
            this.denoisedSamples[idx] = new AccSample();
            this.ccSamples[idx] = new AccSample();
        }

        // The first sample after warm-up enters the reset case, which clears the timers before
        // looking for free fall.
        this.stateMachine = SM_RESET_FALL_DETECTOR;

        // Registered last, once all state is ready.
        if (mAccelerometerManager != null) {
            mAccelerometerManager.addListener(this);
            // The sampling period comes from the settings; the other arguments are fixed values
            // passed as given.
            mAccelerometerManager.startListen(context, getParameters().getSamplingPeriodUs(), new AccelerometerParameters().getSampling(), 0.5);
        }
    }

    public void stop() {

        Log.i(TAG, "Stop fall detection by new algorithm");

        // State is left as it is; the next start resets it.
        if (mAccelerometerManager != null) {
            mAccelerometerManager.removeListener(this);
            mAccelerometerManager.stopListen();
        }
    }

    /**
     * Only the raw sample is used. The accelerometer's filtered, gravity and dynamic components
     * are ignored, because this detector derives its own from the raw values.
     */
    @Override
    public void onAccelerometerChanged(AccSample sample, AccSample filtered, AccSample gravity, AccSample dynamic) {
        onAccelerometerChanged(sample.getX(), sample.getY(), sample.getZ(), sample.getTimestamp());
    }

    /**
     * Entry point for one sample, also callable directly with raw values. t must be in the same
     * unit as every duration setting, since all timing compares sample timestamp differences with
     * those settings.
     */
    public void onAccelerometerChanged(float x, float y, float z, long t) {

        // Wrapped once so both filters get the same input object.
        AccSample rawSample = new AccSample(x,y,z,t);

        // Both filters see the same raw sample. The 0.5 filter removes noise, and the 0.001 filter
        // keeps only the slowly changing component, and both write into the current slot.
        noiseFilter.setNewSamples(rawSample,denoisedSamples[sampleIndex.current()]);

        ccFilter.setNewSamples(rawSample,ccSamples[sampleIndex.current()]);

        // Warm-up lets the filters fill their history before any decision. The pscalar slots
        // written meanwhile hold the placeholder 100.
        if (countFirstIndexes < getParameters().getSamplesBuffer()) {
            countFirstIndexes++;
            pscalar[sampleIndex.current()] = 1e+2;
        }else{
            // Energy is the squared distance between the denoised and slow vectors. For example,
            // denoised (3, 4, 10) and slow (0, 0, 10) give 9 + 16 + 0 = 25.
            energy = Math.pow((denoisedSamples[sampleIndex.current()].getX() - ccSamples[sampleIndex.current()].getX()),2) +
                    Math.pow((denoisedSamples[sampleIndex.current()].getY() - ccSamples[sampleIndex.current()].getY()),2) +
                    Math.pow((denoisedSamples[sampleIndex.current()].getZ() - ccSamples[sampleIndex.current()].getZ()),2);

            // Scalar product between the current CC sample and the one "pscalarInterval" samples before
            int previous = sampleIndex.shiftedIndex(-getParameters().getPscalarInterval());
            // Only the last 100 slow samples are kept, so the interval must stay below 100 to
            // reach the intended sample.
            pscalar[sampleIndex.current()] =
                    ccSamples[sampleIndex.current()].getX() * ccSamples[previous].getX() +
                    ccSamples[sampleIndex.current()].getY() * ccSamples[previous].getY() +
                    ccSamples[sampleIndex.current()].getZ() * ccSamples[previous].getZ();

            // Dispatches on the state for this sample. Every case treats the current slot's
            // denoised timestamp as "now".
            switch (stateMachine){
                case SM_RESET_FALL_DETECTOR:
                    // No break at the end of this case: after clearing the timers it falls
                    // through, so the same sample is also checked for free fall.
                    stateMachine = SM_FREEFALL;
                    freeFallDetected = false;
                    freeFallStartTimestamp = 0;
                    freeFallLastTimestamp = 0;
                    fallStartedTimestamp = 0;

                    // Set to a boxed 0L here, so it is not null when SM_IMMOBILITY unboxes it:
                    // that state can only be reached after passing through this reset.
                    immobilityStartTimestamp = 0L;
                case SM_FREEFALL:
                    // Free fall means all three denoised axes are below the threshold in absolute
                    // value.
                    if((Math.abs(denoisedSamples[sampleIndex.current()].getX()) < getParameters().getFreeFallThreshold())&&
                            (Math.abs(denoisedSamples[sampleIndex.current()].getY()) < getParameters().getFreeFallThreshold())&&
                            (Math.abs(denoisedSamples[sampleIndex.current()].getZ()) < getParameters().getFreeFallThreshold())){ /** starting to catch Free Fall values **/
                        // Latched on the first sample under the threshold; any sample above it
                        // clears the latch.
                        if (freeFallStartTimestamp == 0)
                            freeFallStartTimestamp = denoisedSamples[sampleIndex.current()].getTimestamp();
                    }else{
                        // A single sample above the threshold restarts the minimum-duration count
                        // from zero.
                        freeFallStartTimestamp = 0;
                    }
                    // Example: with a 100 ms minimum and samples 15 ms apart, free fall is
                    // confirmed on the eighth consecutive sample, at start + 105 ms.
                    if((freeFallStartTimestamp != 0)&&
                            (denoisedSamples[sampleIndex.current()].getTimestamp() - freeFallStartTimestamp >= getParameters().getFreeFallMinDuration())){ //Free fall should stay at least "freeFallMinDuration"
                        freeFallDetected = true;
                        // Refreshed on every sample while confirmed free fall lasts, so the
                        // timeout below counts from its last sample.
                        freeFallLastTimestamp = denoisedSamples[sampleIndex.current()].getTimestamp();
                    }
                    // freeFallDetected stays true until reset. An impact (energy at or above the
                    // threshold) within freeFallTimeout of the last free fall sample therefore
                    // starts the fall.
                    if ((freeFallDetected)&&(energy>=getParameters().getEnergyThreshold())){
                        // The impact time is the anchor for the rotation delay, the pscalar
                        // timeout and the overall fall timeout.
                        fallStartedTimestamp = denoisedSamples[sampleIndex.current()].getTimestamp();
                        stateMachine = SM_PSCALAR;
                    }else if ((freeFallLastTimestamp != 0)&&
                            (denoisedSamples[sampleIndex.current()].getTimestamp() - freeFallLastTimestamp > getParameters().getFreeFallTimeout())){
                        // Example: freeFallTimeout 500 and the last free fall sample at t=1000. An
                        // impact at t=1400 still moves to SM_PSCALAR, but with no impact the
                        // sample at t=1501 resets. freeFallLastTimestamp stays 0 until free fall
                        // is confirmed, so short dips below the threshold never time out this way.
                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }
                    break;
                case SM_PSCALAR:
                    // A scalar product below the threshold means the slow vector has turned since
                    // pscalarInterval samples ago. This is checked only after
                    // minDelayBeforeCheckRotation since the impact.
                    if((pscalar[sampleIndex.current()] < getParameters().getPscalarThreshold())&&
                            (denoisedSamples[sampleIndex.current()].getTimestamp() - fallStartedTimestamp > getParameters().getMinDelayBeforeCheckRotation())) {
                        // An immobility duration of 0 skips the immobility stage and reports at
                        // once.
                        if (getParameters().getImmobilityMinDuration() != 0) {
                            // The immobility timer starts at entry; the first sample with energy
                            // at or above the threshold clears it.
                            immobilityStartTimestamp = denoisedSamples[sampleIndex.current()].getTimestamp();
                            stateMachine = SM_IMMOBILITY;
                            break;
                        } else {
                            // Listeners run on the sensor thread, with both this list lock and the
                            // accelerometer listener lock held.
                            synchronized (listeners) {
                                for (AlgoFall2018Listener listener : listeners)
                                    listener.onAlgoFall2018Detected();
                            }
                            // Back to reset, so the next sample clears the timers.
                            // fallStartedTimestamp stays set until then, so the timeout check
                            // below may also fire on this sample; it sets the same state.
                            stateMachine = SM_RESET_FALL_DETECTOR;
                            break;
                        }
                    } else if (denoisedSamples[sampleIndex.current()].getTimestamp() - fallStartedTimestamp >= getParameters().getPscalarTimeout()) {
                        // Example: pscalarTimeout 2000 and an impact at t=5000. If no rotation is
                        // found, the sample at t=7000 resets the detector.
                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }
                    break;
                case SM_IMMOBILITY:
                    // Immobility means energy stays below its threshold without interruption.
                    if(energy< getParameters().getImmobilityThreshold()){
                        // After an interruption, the next quiet sample begins a new count.
                        if (immobilityStartTimestamp == 0L)
                            immobilityStartTimestamp = denoisedSamples[sampleIndex.current()].getTimestamp();
                    }else{
                        immobilityStartTimestamp = 0L;
                    }
                    // Example: immobilityMinDuration 3000 and entry at t=8000 with no
                    // interruption: the sample at t=11000 reports the fall. Any interruption
                    // delays it, and fallDetectionTimeout, counted from the impact, may reset the
                    // machine first.
                    if((immobilityStartTimestamp != 0 &&
                            denoisedSamples[sampleIndex.current()].getTimestamp() - immobilityStartTimestamp >= getParameters().getImmobilityMinDuration())){
                        synchronized (listeners) {
                            for (AlgoFall2018Listener listener : listeners)
                                listener.onAlgoFall2018Detected();
                        }
                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }
                    break;
                default:
                    break;
            }
            //Fall detection timeout
            if((fallStartedTimestamp != 0)&&
                    (denoisedSamples[sampleIndex.current()].getTimestamp() - fallStartedTimestamp > getParameters().getFallDetectionTimeout())){
                // Checked after the switch, so it overrides any state set for this sample. It
                // keeps forcing a reset until the reset state clears fallStartedTimestamp on the
                // next sample.
                stateMachine = SM_RESET_FALL_DETECTOR;
            }
            // One CSV line per sample: t;x;y;z;energy;pscalar;state
            synchronized (listeners) {
                // Sent after the timeout check, so the state column shows the state the next
                // sample will start in.
                for (AlgoFall2018Listener listener : listeners)
                    listener.onAlgoFall2018Log(t + ";" + x + ";" + y + ";" + z + ";" + energy + ";" + pscalar[sampleIndex.current()] + ";" + stateMachine);
            }
        }
        // Advanced for every sample, warm-up included, so every sample occupies a slot.
        sampleIndex.increment();

    }
}
