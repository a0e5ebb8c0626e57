/*
 * Fixed-capacity ByteBuffer paired with a code, message, size, offset, count and timestamp
 * describing its contents.
 */
package com.torsavel.mobile.bean;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ReadBuffer {
    public ByteBuffer buffer;
    public int code;
    public int count;
    public String message;
    public int offset;
    public int size;
    public long timestamp;

    public ReadBuffer(int capacity) {
        this.buffer = ByteBuffer.allocate(capacity);
    }

    /**
     * clear() resets position and limit without zeroing the bytes. The message becomes an empty
     * string, though a new instance starts with null.
     */
    public void reset() {
        ((Buffer) this.buffer).clear();
        this.code = 0;
        this.message = "";
        this.size = 0;
        this.offset = 0;
        this.timestamp = 0;
        this.count = 0;
    }
}
