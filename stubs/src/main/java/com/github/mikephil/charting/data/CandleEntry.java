/*
 * Stand-in for the charting library: a candle entry (high, low, open, close) at an x index.
 */
package com.github.mikephil.charting.data;

/**
 * Keeps only the high, whereas the library's CandleEntry also keeps low, open and close.
 */
public class CandleEntry extends Entry {
    private float high;

    public CandleEntry(int xIndex, float high, float low, float open, float close) {
        super((high + low) / 2f, xIndex);
        this.high = high;
    }

    public float getHigh() {
        return high;
    }
}
