/*
 * Keeps an approximate moving average over about capacity samples without storing them; each
 * sample is blended into the single stored average.
 */
package com.radiusnetworks.flybuy.sdk.util;

public final class RunningAverage {
    private int count;
    private float average;
    private final int capacity;

    public RunningAverage(int capacity) {
        this.capacity = capacity;
    }

    private final void setAverage(float average) {
        this.average = average;
    }

    public final float getAverage() {
        return this.average;
    }

    public final void addSample(float newData) {
        // Weight the previous average by at most capacity - 1 samples
        float size = Math.min(this.count, this.capacity - 1);
        // With capacity 3 and samples 6, 9, 3: the averages are 6, then (6+9)/2=7.5, then
        // (7.5*2+3)/3=6. After that, each new sample always gets weight 1/3.
        this.setAverage((this.average * size + newData) / (size + 1));
        ++this.count;
    }
}
