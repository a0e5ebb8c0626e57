package com.torsavel.mobile.bean;

public class TransferStats {
    public long eventTime;
    public int count;
    public int action;
    public float y;
    public float x;

    /**
     * action goes back to 3, not zero; every other field returns to zero.
     */
    public void reset() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.action = 3;
        this.count = 0;
        this.eventTime = 0;
    }
}
