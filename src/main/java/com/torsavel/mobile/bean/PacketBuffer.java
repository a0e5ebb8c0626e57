package com.torsavel.mobile.bean;

import java.nio.ByteBuffer;

public class PacketBuffer {
    public ByteBuffer buffer;
    public int length;
    public int markPos;
    public int readPos;
    public StringBuilder text;
    public long timestamp;
    public int type;
    public int writePos;
    public int state = 0;

    /**
     * type starts at -1 and length at 0; size fixes the ByteBuffer capacity.
     */
    public PacketBuffer(int size) {
        this.type = -1;
        this.length = 0;
        this.timestamp = 0;
        this.text = new StringBuilder();
        this.buffer = ByteBuffer.allocate(size);
        this.readPos = 0;
        this.writePos = 0;
        this.markPos = 0;
        this.timestamp = 0;
    }

    /**
     * Clears positions, state, text, timestamp, type and length, so a recycled exit marker
     * (length 1) does not come back as one; the ByteBuffer contents and position stay as they were.
     */
    public void reset() {
        this.type = -1;
        this.length = 0;
        this.text.delete(0, this.text.length());
        this.state = 0;
        this.readPos = 0;
        this.writePos = 0;
        this.markPos = 0;
        this.timestamp = 0;
    }
}
