/*
 * Keeps a wrapping cursor over a circular buffer of bufferSize slots (2 unless set), adding
 * bufferSize before each modulo so small negative positions and shifts still land in range.
 */
package com.miverel.pti.common;

public class RotatingBufferIndex {
    private int bufferSize = 2;
    private int currentBufferIndex = 0;

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setCurrent(int position) {
        this.currentBufferIndex = (bufferSize + position) % bufferSize;
    }

    public int current() {
        return currentBufferIndex;
    }

    public int shiftedIndex(int shift) {
        return (bufferSize + currentBufferIndex + shift) % bufferSize;
    }

    /**
     * With size 2 and current 1, this gives (2 + 1 + 1) % 2 = 0.
     */
    public int increment() {
        currentBufferIndex = shiftedIndex(1);
        return currentBufferIndex;
    }
}
