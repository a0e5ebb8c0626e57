/*
 * Fixed-size byte array paired with a count of how many bytes are in use.
 */
package com.torsavel.mobile.bean;

public final class ByteChunk {
    public int capacity;
    public byte[] data;
    public int length;

    public ByteChunk(int capacity) {
        this.data = new byte[capacity];
        this.capacity = capacity;
        this.length = 0;
    }
}
