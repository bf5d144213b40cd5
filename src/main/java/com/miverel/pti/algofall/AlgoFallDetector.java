/*
 * Detects falls from accelerometer samples kept in circular buffers of 101 slots. Each sample
 * yields an energy value, the squared difference between vector length and 9.81, plus running
 * means of each axis and of that energy. The dot product of the current mean vector with the one
 * from 99 samples earlier shows how far orientation has turned. Listeners get a CSV log line per
 * sample, and onAlgoFallDetected when high mean energy is followed within DELAY by a dot product
 * below the stage's threshold.
 */
package com.miverel.pti.algofall;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;

import java.util.ArrayList;
import java.util.List;

public class AlgoFallDetector implements Accelerometer.IAccelerometerListener {

    private static final String TAG = AlgoFallDetector.class.getSimpleName();

    private AlgoFallSettings mParameters = new AlgoFallSettings();
    // nombre d'échantillons pour le calcul des moyennes
    private static final int[] N = new int [] {100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    /**
     * Every table has ten entries indexed by the settings' scale, so the scale must lie between 0
     * and 9; any other value throws ArrayIndexOutOfBoundsException on the next sample.
     */
    private static final int[] N_ENERGY = new int [] {15, 15, 15, 15, 15, 15, 15, 15, 15, 15};
    private static final int[] GAP_VECTOR = new int [] {99, 99, 99, 99, 99, 99, 99, 99, 99, 99};
    private static final int[] ENERGY_THRESHOLD1 = new int [] {60, 70, 75, 80, 81, 82, 83, 84, 85, 85};
    private static final int[] ENERGY_THRESHOLD2 = new int [] {80, 85, 90, 95, 100, 100, 100, 102, 105, 105};
    private static final int[] DELAY = new int [] {3000, 2500, 2500, 2500, 2500, 2500, 2500, 2500, 2500, 2000};
    private static final int[] PSCALAR_THRESHOLD1 = new int [] {25, 25, 20, 17, 15, 12, 5, 0, -5, -10};
    private static final int[] PSCALAR_THRESHOLD2 = new int [] {45, 42, 40, 37, 35, 35, 35, 30, 25, 25};

    private final List<AlgoFallListener> listeners = new ArrayList<>();
    private Accelerometer mAccelerometerManager;

    // taille du vecteur d'enregistrement
    private final int TAB_SIZE = 100 + 1;
    /**
     * Each buffer has one slot more than N, so the slot after writeIndex holds the sample written
     * N samples earlier.
     */
    private float accX[] = new float[TAB_SIZE];
    private float accY[] = new float[TAB_SIZE];
    private float accZ[] = new float[TAB_SIZE];
    private double energyAcc[] = new double[TAB_SIZE];
    private float meanAccX[] = new float[TAB_SIZE], meanAccY[] = new float[TAB_SIZE], meanAccZ[] = new float[TAB_SIZE];
    private double meanEnergyAcc[] = new double[TAB_SIZE];
    private float sumMeanAccX, sumMeanAccY, sumMeanAccZ;
    private double sumMeanEnergyAcc;

    private int writeIndex = 0, i = 0, iMeanEnergy = 0;
    private long i_num_ech = 0;
    private double pscalar;
    /**
     * Detection stage: 0 idle, 1 after mean energy exceeded ENERGY_THRESHOLD1, 2 after it exceeded
     * ENERGY_THRESHOLD2; stage 2 cannot drop back to 1 while the delay runs.
     */
    private int Debut_de_chute = 0;
    public int pscalarThreshold = 0;
    private long Compteur_debut_de_chute = 0;

    private Context context;

    public AlgoFallDetector(Context context) {
        this.context = context;
        this.mAccelerometerManager = new Accelerometer();
    }

    public final AlgoFallSettings getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    public final void addListener(AlgoFallListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(AlgoFallListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts, or restarts with new settings, from a fresh warm-up.
     */
    public void start(AlgoFallSettings settings) {
        Log.i(TAG, "Start fall detection by algorithm");

        synchronized (this) {
            mParameters = settings;
        }
        // Zeroing the counter sends the next sample through the initialisation branch and restarts
        // warm-up, while the buffers keep their old contents.
        i_num_ech = 0;
        Debut_de_chute = 0;
        if (mAccelerometerManager != null) {
            mAccelerometerManager.addListener(this);
            mAccelerometerManager.startListen(context, SensorManager.SENSOR_DELAY_GAME, settings.getSampling(), 0.5);
        }
    }

    public void stop() {
        Log.i(TAG, "Stop fall detection by algorithm");

        if (mAccelerometerManager != null) {
            mAccelerometerManager.removeListener(this);
            mAccelerometerManager.stopListen();
        }
    }

    @Override
    public void onAccelerometerChanged(AccSample sample, AccSample filtered, AccSample gravity, AccSample dynamic) {
        onAccelerometerChanged(sample.getX(), sample.getY(), sample.getZ(), sample.getTimestamp());
    }

    public void onAccelerometerChanged(float ax, float ay, float az, long timestamp) {

        // indice de tableau
        writeIndex %= TAB_SIZE;
        // With scale 0 and writeIndex 10: readIndex is 9, iMoins_N is 11 (written 100 samples
        // ago), iGAP is 12 (99 ago) and iMoins_N_ENERGY is 96 (15 ago).
        int readIndex = (writeIndex + TAB_SIZE - 1) % TAB_SIZE;
        int iMoins_N = (writeIndex + TAB_SIZE - N[mParameters.getScale()]) % TAB_SIZE;
        int iGAP = (writeIndex + TAB_SIZE - GAP_VECTOR[mParameters.getScale()]) % TAB_SIZE;
        int iMoins_N_ENERGY = (writeIndex + TAB_SIZE - N_ENERGY[mParameters.getScale()]) % TAB_SIZE;

        // mémorisation des accéléromètres sur les 3 axes
        accX[writeIndex] = ax;
        accY[writeIndex] = ay;
        accZ[writeIndex] = az;

        // initialisation au premier échantillon
        if (i_num_ech == 0)
        {
            // Runs on the first sample after each start and each reported fall, which reset
            // i_num_ech to 0; writeIndex then holds wherever the previous samples stopped.
            meanAccX[writeIndex] = meanAccY[writeIndex] = meanAccZ[writeIndex] = 0;
            sumMeanAccX = accX[writeIndex];
            sumMeanAccY = accY[writeIndex];
            sumMeanAccZ = accZ[writeIndex];
            // A reading of (0, 0, 19.81) gives (19.81 - 9.81)^2 = 100, and a device at rest
            // reading (0, 0, 9.81) gives 0.
            energyAcc[writeIndex] = Math.pow(Math.sqrt(accX[writeIndex] * accX[writeIndex] + accY[writeIndex] * accY[writeIndex] + accZ[writeIndex] * accZ[writeIndex]) - 9.81, 2);
            meanEnergyAcc[writeIndex] = energyAcc[writeIndex];
            sumMeanEnergyAcc = meanEnergyAcc[writeIndex];
            pscalar = 0.0f;
        } else {

            //*********************************************************
            // Calcul de la moyenne
            //*********************************************************
            energyAcc[writeIndex] = Math.pow(Math.sqrt(accX[writeIndex] * accX[writeIndex] + accY[writeIndex] * accY[writeIndex] + accZ[writeIndex] * accZ[writeIndex]) - 9.81, 2);
            sumMeanAccX += accX[writeIndex];
            sumMeanAccY += accY[writeIndex];
            sumMeanAccZ += accZ[writeIndex];

            // Axis means exist only once N samples have passed since the last counter reset;
            // before that they and pscalar are held at 0.
            if (i_num_ech >= N[mParameters.getScale()]) {
                // When counter i reaches N the mean comes from the sum accumulated since the
                // previous block and the sum restarts at 0; otherwise the newest sample is added
                // and the one N samples older removed.
                if (i >= N[mParameters.getScale()]) {
                    i = 0;// réinitialisation du compteur
                    meanAccX[writeIndex] = sumMeanAccX / N[mParameters.getScale()];
                    meanAccY[writeIndex] = sumMeanAccY / N[mParameters.getScale()];
                    meanAccZ[writeIndex] = sumMeanAccZ / N[mParameters.getScale()];
                    sumMeanAccX = sumMeanAccY = sumMeanAccZ = 0;
                } else {
                    meanAccX[writeIndex] = meanAccX[readIndex] + (accX[writeIndex] - accX[iMoins_N]) / N[mParameters.getScale()];
                    meanAccY[writeIndex] = meanAccY[readIndex] + (accY[writeIndex] - accY[iMoins_N]) / N[mParameters.getScale()];
                    meanAccZ[writeIndex] = meanAccZ[readIndex] + (accZ[writeIndex] - accZ[iMoins_N]) / N[mParameters.getScale()];
                }
                // iGAP points 99 samples back at every scale, so the current mean vector is
                // compared with the one from about a window earlier.
                pscalar = Pscalar(meanAccX[writeIndex], meanAccY[writeIndex], meanAccZ[writeIndex], meanAccX[iGAP], meanAccY[iGAP], meanAccZ[iGAP]);
            } else {
                meanAccX[writeIndex] = meanAccY[writeIndex] = meanAccZ[writeIndex] = 0;
                pscalar = 0;
            }

            //*********************************************************
            // Calcul de la moyenne glissante de l'énergie
            //*********************************************************
            sumMeanEnergyAcc += energyAcc[writeIndex];
            if (i_num_ech >= N_ENERGY[mParameters.getScale()]) {
                if (iMeanEnergy >= N_ENERGY[mParameters.getScale()]) {
                    iMeanEnergy = 0;// réinitialisation du compteur
                    meanEnergyAcc[writeIndex] = sumMeanEnergyAcc / N_ENERGY[mParameters.getScale()];
                    sumMeanEnergyAcc = 0;
                } else {
                    meanEnergyAcc[writeIndex] = meanEnergyAcc[readIndex] + (energyAcc[writeIndex] - energyAcc[iMoins_N_ENERGY])
                            / N_ENERGY[mParameters.getScale()];
                }
            } else {
                meanEnergyAcc[writeIndex] = 0;
            }
        }

        // One CSV line per sample: t;x;y;z;mean energy;pscalar
        synchronized (listeners) {
            for (AlgoFallListener listener : listeners)
                listener.onAlgoFallLog(timestamp + ";" + ax + ";" + ay + ";" + az + ";" + meanEnergyAcc[writeIndex] + ";" + pscalar);
        }

        //*********************************************************
        // CHUTE
        //*********************************************************
        if ((i_num_ech > N[mParameters.getScale()] + GAP_VECTOR[mParameters.getScale()])
                && (meanEnergyAcc[writeIndex] > ENERGY_THRESHOLD1[mParameters.getScale()])
                && (Debut_de_chute != 2)) {

            // Each sample above the first threshold restarts the delay from its own timestamp;
            // with scale 0 a mean energy of 65 enters stage 1 with a pscalar threshold of 25.
            Debut_de_chute = 1;
            Compteur_debut_de_chute = timestamp;
            pscalarThreshold = PSCALAR_THRESHOLD1[mParameters.getScale()];
        }

        if ((i_num_ech > N[mParameters.getScale()] + GAP_VECTOR[mParameters.getScale()])
                && (meanEnergyAcc[writeIndex] > ENERGY_THRESHOLD2[mParameters.getScale()])) {

            // With scale 0 a mean energy of 100 passes both tests, so stage 1 is set and then
            // overridden by stage 2 with a pscalar threshold of 45.
            Debut_de_chute = 2;
            Compteur_debut_de_chute = timestamp;
            pscalarThreshold = PSCALAR_THRESHOLD2[mParameters.getScale()];
        }

        // A stage stays active only while the time since the last high-energy sample is under
        // DELAY, in sample-timestamp units; otherwise, or before more than N + GAP_VECTOR samples
        // (199), it returns to 0.
        if ((i_num_ech > N[mParameters.getScale()] + GAP_VECTOR[mParameters.getScale()])
                && (Debut_de_chute > 0)
                && ((timestamp - Compteur_debut_de_chute) < DELAY[mParameters.getScale()])) {

            // (0, 0, 9.81) against itself gives about 96.2, against (9.81, 0, 0) it gives 0, below
            // both 25 and 45.
            if (pscalar < pscalarThreshold) {

                // Resetting the counter restarts warm-up, so the stage drops to 0 on the next
                // sample and no fall is reported until more than 199 new samples arrive.
                i_num_ech = 0;

                synchronized (listeners) {
                    for (AlgoFallListener listener : listeners)
                        listener.onAlgoFallDetected();
                }
            }
        } else
            Debut_de_chute = 0;

        writeIndex++;
        i++;
        iMeanEnergy++;
        if (i_num_ech < 100000000) i_num_ech++;

    }

    //*********************************************************
    // Produit scalaire
    //*********************************************************
    private double Pscalar(float x1, float y1, float z1, float x2, float y2, float z2)
    {
        // The product is not normalised by vector lengths, so thresholds depend on the magnitude
        // of the means as well as their angle.
        return (x1*x2 + y1*y2 + z1*z2);
    }
}
