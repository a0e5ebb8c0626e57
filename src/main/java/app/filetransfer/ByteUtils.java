/*
 * Converts little-endian integers between byte arrays and int or long values, renders bytes as
 * lowercase hex text, and reports free space on the data partition. FileReceiver uses toHexString
 * to turn its MD5 digest into text and getAvailableStorage for its free-space check before a file
 * starts.
 */
package app.filetransfer;

import android.os.Environment;
import android.os.StatFs;

public class ByteUtils {
    /**
     * Reads a 2- or 4-byte little-endian value at offset, and any other fieldType returns 0. For
     * example, bytes 34 12 with fieldType 2 give 0x1234 (4660), and a 4-byte value with the top
     * bit set comes back negative.
     */
    public static int readUnsigned(byte[] data, int offset, int fieldType) {
        if (fieldType == 2) {
            return (data[offset + 1] << 8 & 65280) | (data[offset] & 255);
        } else {
            return fieldType == 4 ? (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16
                    | (data[offset + 1] & 255) << 8 | data[offset] & 255 : 0;
        }
    }

    /**
     * Assembles eight bytes, lowest first, so byte i supplies bits 8i to 8i+7 of the result.
     */
    public static long readLong(byte[] data, int offset) {
        long value = 0L;

        for (int i = 0; i < 8; ++i) {
            value |= (long) (data[i + offset] & 255) << i * 8;
        }

        return value;
    }

    /**
     * Each byte becomes two hex digits, with a leading 0 for values under 16, so byte 10 gives
     * "0a". Null data or a non-positive length gives an empty string.
     */
    public static String toHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder("");
        if (data != null && length > 0) {
            for (int i = offset; i < offset + length; ++i) {
                String stmp = Integer.toHexString(data[i] & 255);
                if (stmp.length() < 2) {
                    sb.append(0);
                }

                sb.append(stmp);
            }

            return sb.toString().toLowerCase();
        } else {
            return "";
        }
    }

    /**
     * Multiplies the free block count by the block size for the partition that holds the data
     * directory.
     */
    public static long getAvailableStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blocks = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();
        return blockSize * blocks;
    }

    /**
     * Mirror of readUnsigned: writes the low 2 or 4 bytes of value, lowest first. Any other
     * fieldType leaves data untouched.
     */
    public static void writeUnsigned(byte[] data, int offset, int fieldType, int value) {
        if (fieldType == 2) {
            data[offset] = (byte) (value & 255);
            data[offset + 1] = (byte) ((65280 & value) >> 8);
        } else {
            if (fieldType == 4) {
                data[offset] = (byte) (value & 255);
                data[offset + 1] = (byte) (value >> 8 & 255);
                data[offset + 2] = (byte) (value >> 16 & 255);
                data[offset + 3] = (byte) (value >> 24 & 255);
            }
        }
    }

    /**
     * Mirror of readLong: writes bits 0 to 63 as eight bytes, lowest first.
     */
    public static void writeLong(byte[] data, int offset, long value) {
        data[offset] = (byte) ((int) (value & 255L));
        data[offset + 1] = (byte) ((int) (value >> 8 & 255L));
        data[offset + 2] = (byte) ((int) (value >> 16 & 255L));
        data[offset + 3] = (byte) ((int) (value >> 24 & 255L));
        data[offset + 4] = (byte) ((int) (value >> 32 & 255L));
        data[offset + 5] = (byte) ((int) (value >> 40 & 255L));
        data[offset + 6] = (byte) ((int) (value >> 48 & 255L));
        data[offset + 7] = (byte) ((int) (value >> 56 & 255L));
    }
}
