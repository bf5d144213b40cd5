/*
 * Smooths three-axis accelerometer samples with a 51-tap moving weighted sum, one weight table per
 * supported cutoff value. The constructor picks the weight table and sets up the rotating index.
 * Each call to setNewSamples stores the new sample in the current slot and sums the weighted
 * history into the output sample. It then advances the index, so the buffers and index carry state
 * from one call to the next.
 */
package com.miverel.pti.common;

public class AccLowPassFilter {
    /**
     * Number of weights and of buffered samples per axis; each weight table below holds exactly
     * this many entries.
     */
    public final static int FILTER_DEEP = 51;
    /**
     * Weights chosen once in the constructor; b[i] multiplies the sample i steps back from the
     * newest one.
     */
    private double[] b;
    /**
     * Per-axis history, zero-initialised by Java, so slots not yet written add 0.0 to the sums.
     */
    private double[] accXBuf = new double[FILTER_DEEP];
    private double[] accYBuf = new double[FILTER_DEEP];
    private double[] accZBuf = new double[FILTER_DEEP];
    private RotatingBufferIndex sampleIndex = new RotatingBufferIndex();

    /**
     * The cutoff must match one of 0.001, 0.2, 0.5 or 0.9 exactly, or b stays empty.
     */
    public AccLowPassFilter (double lpCutOffFreq){
        b = setLpCoef(lpCutOffFreq);
        sampleIndex.setBufferSize(FILTER_DEEP);
        sampleIndex.setCurrent(0);
    }

    /**
     * Results go into the caller's accSampleOut rather than a new object; the output keeps the
     * input's timestamp.
     */
    public void setNewSamples(final AccSample accSampleIn, AccSample accSampleOut){
        // The newest sample is written into the current slot before summing, so the i = 0 term
        // uses it.
        accXBuf[sampleIndex.current()]=accSampleIn.getX();
        accYBuf[sampleIndex.current()]=accSampleIn.getY();
        accZBuf[sampleIndex.current()]=accSampleIn.getZ();
        float fsumX = 0;
        float fsumY = 0;
        float fsumZ = 0;
        for (int i = 0; i < FILTER_DEEP; i++) {
            // Steps i places back from the current slot, pairing older samples with
            // higher-numbered weights.
            int idx = sampleIndex.shiftedIndex(-i) ;
            fsumX += b[i] * accXBuf[idx];
            fsumY += b[i] * accYBuf[idx];
            fsumZ += b[i] * accZBuf[idx];
        }
        // Advancing only after the sum lets the next call write into a fresh slot without losing
        // this sample from the sum.
        sampleIndex.increment();
        accSampleOut.setTimestamp(accSampleIn.getTimestamp());
        accSampleOut.setX(fsumX);
        accSampleOut.setY(fsumY);
        accSampleOut.setZ(fsumZ);
    }

    /**
     * Selects by exact double equality, so a computed cutoff can miss its table: 0.7 + 0.2
     * evaluates to 0.8999999999999999, not 0.9. If no table matches, this returns the empty array,
     * and b[0] in setNewSamples throws ArrayIndexOutOfBoundsException.
     */
    private double[] setLpCoef(double lpCutOffFreq){
        double[] b ={};
        if (0.001 == lpCutOffFreq) {
            double[] lpCoefInd001 ={
                    0.0029542,  0.0030882,  0.0034879,  0.0041471,
                    0.0050554,  0.0061984,  0.0075581,  0.0091132,
                    0.010839,   0.0127083,  0.0146917,  0.0167579,
                    0.0188743,  0.0210075,  0.0231239,  0.0251901,
                    0.0271735,  0.0290428,  0.0307686,  0.0323237,
                    0.0336834,  0.0348265,  0.0357348,  0.036394,
                    0.0367937,  0.0369276,  0.0367937,  0.036394,
                    0.0357348,  0.0348265,  0.0336834,  0.0323237,
                    0.0307686,  0.0290428,  0.0271735,  0.0251901,
                    0.0231239,  0.0210075,  0.0188743,  0.0167579,
                    0.0146917,  0.0127083,  0.010839,   0.0091132,
                    0.0075581,  0.0061984,  0.0050554,  0.0041471,
                    0.0034879,  0.0030882,  0.0029542
            };
            b = lpCoefInd001;

        }
        if (0.2 == lpCutOffFreq) {
            double[] lpCoefInd02 ={
                    7.7744e-05,   0.00071325,   0.0012635,   0.0015021,
                    0.0011049,   -0.00016326,  -0.0021661,  -0.0042044,
                    -0.0051144,  -0.0037357,    0.00038724,  0.0063983,
                    0.012012,     0.01413,      0.010122,   -0.00066428,
                    -0.015831,   -0.029911,    -0.035682,   -0.026532,
                    0.00088852,   0.044744,     0.097698,    0.14851,
                    0.18518,      0.19854,      0.18518,     0.14851,
                    0.097698,     0.044744,     0.00088852, -0.026532,
                    -0.035682,   -0.029911,    -0.015831,   -0.00066428,
                    0.010122,     0.01413,      0.012012,    0.0063983,
                    0.00038724,  -0.0037357,   -0.0051144,  -0.0042044,
                    -0.0021661,  -0.00016326,   0.0011049,   0.0015021,
                    0.0012635,    0.00071325,   7.7744e-05
            };
            b = lpCoefInd02;
        }
        if (0.5 == lpCutOffFreq) {
            double[] lpCoefInd05 ={
                    0.0010157,  -8.1593e-05,  -0.0013038,   0.00010957,   0.0020703,  -0.00016377,
                    -0.003422,   0.00024078,   0.0054859,  -0.00033577,  -0.0084291,   0.00044277,
                    0.012497,   -0.00055505,  -0.018097,    0.00066556,   0.025996,   -0.00076735,
                    -0.037849,   0.00085404,   0.058012,   -0.00092016,  -0.10258,     0.00096158,
                    0.31687,     0.49857,      0.31687,     0.00096158,  -0.10258,    -0.00092016,
                    0.058012,    0.00085404,  -0.037849,   -0.00076735,   0.025996,    0.00066556,
                    -0.018097,  -0.00055505,   0.012497,    0.00044277,  -0.0084291,  -0.00033577,
                    0.0054859,   0.00024078,  -0.003422,   -0.00016377,   0.0020703,   0.00010957,
                    -0.0013038, -8.1593e-05,   0.0010157
            };
            b = lpCoefInd05;
        }
        if (0.9 == lpCutOffFreq) {
            double[] lpCoefInd09 ={
                    0.0010137,  -0.0010752,   0.0011071,  -0.0010398,   0.00076565,  -0.00016348,
                    -0.0008666,  0.002363,   -0.0042659,   0.0063911,  -0.0084227,    0.0099282,
                    -0.010397,   0.0093019,  -0.0061706,   0.00066523,  0.0073479,   -0.017748,
                    0.030136,   -0.043848,    0.058003,   -0.071584,    0.083535,    -0.092882,
                    0.098834,    0.89814,     0.098834,   -0.092882,    0.083535,    -0.071584,
                    0.058003,   -0.043848,    0.030136,   -0.017748,    0.0073479,    0.00066523,
                    -0.0061706,  0.0093019,  -0.010397,    0.0099282,  -0.0084227,    0.0063911,
                    -0.0042659,  0.002363,   -0.0008666,  -0.00016348,  0.00076565,  -0.0010398,
                    0.0011071,  -0.0010752,   0.0010137
            };
            b = lpCoefInd09;
        }
        // The four checks exclude one another, so at most one table is assigned.
        return b;
    }
}
