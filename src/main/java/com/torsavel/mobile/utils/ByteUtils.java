/*
 * Little-endian conversions between ints and byte arrays; the 16-bit and unsigned reads delegate
 * to app.filetransfer.ByteUtils.readUnsigned.
 */
package com.torsavel.mobile.utils;

import java.util.Arrays;

/**
 * Little-endian helpers for the command and touch packets.
 */
public class ByteUtils {

    /**
     * Lowest byte first: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
     */
    public static byte[] intToBytesLE(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static boolean arraysEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * The cast makes values from 0x8000 up negative: bytes FF FF give -1.
     */
    public static short readInt16LE(byte[] data) {
        return (short) app.filetransfer.ByteUtils.readUnsigned(data, 0, 2);
    }

    /**
     * size is 2 or 4; see app.filetransfer.ByteUtils.readUnsigned.
     */
    public static int readUnsignedLE(byte[] data, int offset, int size) {
        return app.filetransfer.ByteUtils.readUnsigned(data, offset, size);
    }
}
