package com.torsavel.mobile.bean;

public class TransferStats {
    public long startTime;
    public int count;
    public int maxLevel;
    public float endValue;
    public float startValue;

    /**
     * maxLevel goes back to 3, not zero; every other field returns to zero.
     */
    public void reset() {
        this.startValue = 0.0f;
        this.endValue = 0.0f;
        this.maxLevel = 3;
        this.count = 0;
        this.startTime = 0;
    }
}
