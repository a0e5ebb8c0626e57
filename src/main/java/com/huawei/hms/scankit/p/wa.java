/*
 * Decodes the data bit stream of a QR code into text by reading a 4-bit mode indicator and then
 * the segment it announces, until a terminator or fewer than 4 bits remain. The entry method loops
 * over segments and hands each one to the private dispatcher. The dispatcher either updates shared
 * decoder state (FNC1, structured append, ECI) or calls one of the segment readers: numeric,
 * alphanumeric, byte, Shift_JIS or GB2312. State passes between iterations through a four-slot int
 * array that the dispatcher writes and the loop copies back. A malformed value or a shortage of
 * bits ends decoding with the exception made by a_2.a().
 */
package com.huawei.hms.scankit.p;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.huawei.hms.scankit.aiscan.common.B;
import com.huawei.hms.scankit.aiscan.common.a_2;
import com.huawei.hms.scankit.aiscan.common.c_2;
import com.huawei.hms.scankit.aiscan.common.d;
import com.huawei.hms.scankit.aiscan.common.e;
import com.huawei.hms.scankit.util.b_2;

final class wa {
    /**
     * Alphanumeric code table. A 6-bit value, or each half of an 11-bit pair, indexes these 45
     * characters, so index 10 is 'A' and index 44 is ':'.
     */
    private static final char[] a = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:".toCharArray();

    static e a(byte[] bytes, Ia version, za errorCorrectionLevel, Map<d, ?> map) throws a_2 {
        j bitSource = new j(bytes);
        StringBuilder sb = new StringBuilder(50);
        List<byte[]> byteSegments = new ArrayList<>(1);
        // -1 marks a value that has not been seen. The ECI stays unset until a designator segment
        // is decoded, and from then on it applies to every later byte segment.
        int sequenceNumber = -1;
        int parityData = -1;
        int fnc1InEffect = 0;
        int eciValue = -1;
        try {
            Fa mode;
            do {
                // Fewer than 4 bits cannot hold a mode indicator, so the stream is treated as
                // ended instead of being read past its end.
                if (bitSource.a() < 4) {
                    mode = Fa.TERMINATOR;
                } else {
                    mode = Fa.a(bitSource.a(4));
                }
                // state: FNC1 flag, structured append sequence number, structured append parity,
                // ECI value
                int[] state = new int[]{fnc1InEffect, sequenceNumber, parityData, eciValue};
                // The ECI number becomes a character set only once one has been set. Until then
                // null is passed, and the byte reader chooses a character set itself.
                wa.a(mode, bitSource, sb, version, state, eciValue < 0 ? null : c_2.a(eciValue), byteSegments, map);
                // Only an exact 1 turns FNC1 on. Nothing resets it, so once set it lasts for the
                // rest of the stream.
                fnc1InEffect = state[0] == 1 ? 1 : 0;
                sequenceNumber = state[1];
                parityData = state[2];
                eciValue = state[3];
            } while (mode != Fa.TERMINATOR);
        } catch (IllegalArgumentException ex) {
            throw a_2.a();
        }
        String text = sb.toString();
        // The byte-segment list is passed as null when no byte segment was read, and the level as
        // null when none was given. Sequence number and parity stay -1 when no structured-append
        // header appeared.
        return new e(bytes, text, byteSegments.isEmpty() ? null : byteSegments, errorCorrectionLevel == null ? null : errorCorrectionLevel.toString(), sequenceNumber, parityData);
    }

    // Shift_JIS (Kanji) segment
    private static void b(j bitSource, StringBuilder sb, int count) throws a_2 {
        int encoded;
        // Every character needs 13 bits, so a short stream fails before any byte is written. For
        // example, 3 characters need 39 bits.
        if (count * 13 <= bitSource.a()) {
            byte[] buffer = new byte[(count * 2)];
            int offset = 0;
            while (count > 0) {
                int twoBytes = bitSource.a(13);
                // Each 13-bit value splits into a high byte (value / 192) and a low byte (value %
                // 192), and one of two offsets is added. Example: 193 gives (1 << 8) | 1 = 257,
                // which is below 7936, so 257 + 33088 = 33345, written as bytes 0x82 and 0x41.
                int assembled = (twoBytes / 192) << 8;
                assembled |= twoBytes % 192;
                if (assembled < 7936) {
                    encoded = assembled + 33088;
                } else {
                    encoded = assembled + 49472;
                }
                try {
                    // Both b_2.a checks must pass before the pair is written. Otherwise the catch
                    // rethrows the ArrayIndexOutOfBoundsException unchanged, so it leaves this
                    // method as an unchecked exception and not as a_2.
                    if (b_2.a(buffer, offset) && b_2.a(buffer, offset + 1)) {
                        buffer[offset] = (byte) (encoded >> 8);
                        buffer[offset + 1] = (byte) encoded;
                        offset += 2;
                        count--;
                    } else {
                        throw new ArrayIndexOutOfBoundsException();
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    throw ex;
                }
            }
            try {
                // The filled buffer is decoded in one call, so each 2-byte pair becomes one
                // character. A runtime without the SJIS charset produces the a_2 failure.
                sb.append(new String(buffer, "SJIS"));
                return;
            } catch (UnsupportedEncodingException ex) {
                throw a_2.a();
            }
        } else {
            throw a_2.a();
        }
    }

    // Numeric segment
    private static void c(j bitSource, StringBuilder sb, int count) throws a_2 {
        // Digits come in groups of three packed into 10 bits, and a value of 1000 or more cannot
        // be three digits. Example: 407 appends "4", "0", "7".
        while (count >= 3) {
            if (bitSource.a() >= 10) {
                int threeDigits = bitSource.a(10);
                if (threeDigits < 1000) {
                    sb.append(a(threeDigits / 100));
                    sb.append(a(threeDigits / 10 % 10));
                    sb.append(a(threeDigits % 10));
                    count -= 3;
                } else {
                    throw a_2.a();
                }
            } else {
                throw a_2.a();
            }
        }
        // Two leftover digits are packed into 7 bits (below 100) and one leftover digit into 4
        // bits (below 10). A count of 0 appends nothing.
        if (count == 2) {
            if (bitSource.a() >= 7) {
                int twoDigits = bitSource.a(7);
                if (twoDigits < 100) {
                    sb.append(a(twoDigits / 10));
                    sb.append(a(twoDigits % 10));
                    return;
                }
                throw a_2.a();
            }
            throw a_2.a();
        } else if (count == 1) {
            if (bitSource.a() >= 4) {
                int digit = bitSource.a(4);
                if (digit < 10) {
                    sb.append(a(digit));
                    return;
                }
                throw a_2.a();
            }
            throw a_2.a();
        }
    }

    /**
     * Control modes update state in place and data modes append text. Because the caller copies
     * state back after each call, a change made here reaches the next segment.
     */
    private static void a(Fa mode, j bitSource, StringBuilder sb, Ia version, int[] state, c_2 characterSetECI, List<byte[]> collection, Map<d, ?> map) throws a_2 {
        int[] modeIndex = va.$SwitchMap$com$huawei$hms$scankit$p$Fa;
        // Cases follow the va switch map, keyed by the mode's ordinal. Case 5 reads no bits at
        // all.
        switch (modeIndex[mode.ordinal()]) {
            case 5:
                break;
            case 6:
            case 7:
                state[0] = 1;
                break;
            // Structured append needs 16 bits: 8 for the sequence number, then 8 for the parity.
            case 8:
                if (bitSource.a() < 16) {
                    throw a_2.a();
                }
                state[1] = bitSource.a(8);
                state[2] = bitSource.a(8);
                break;
            case 9:
                // The designator is checked for validity and kept for later segments.
                int eci = a(bitSource);
                if (c_2.a(eci) == null) {
                    throw a_2.a();
                }
                state[3] = eci;
                break;
            // This mode puts a 4-bit subset before the count. Only subset 1 is decoded as GB2312.
            // Any other subset reads the count and appends nothing.
            case 10: {
                int subset = bitSource.a(4);
                int count = bitSource.a(mode.a(version));
                if (subset == 1) {
                    a(bitSource, sb, count);
                }
                break;
            }
            default: {
                // The width of the count field is whatever mode.a(version) returns, so it depends
                // on the version passed in.
                int count = bitSource.a(mode.a(version));
                switch (modeIndex[mode.ordinal()]) {
                    case 1:
                        c(bitSource, sb, count);
                        return;
                    case 2:
                        a(bitSource, sb, count, state[0] == 1);
                        return;
                    case 3:
                        a(bitSource, sb, count, characterSetECI, collection, map);
                        return;
                    case 4:
                        b(bitSource, sb, count);
                        return;
                    // A mode that matches none of the handled cases is a format error.
                    default:
                        throw a_2.a();
                }
            }
        }
    }

    // GB2312 (Hanzi) segment
    private static void a(j bitSource, StringBuilder sb, int count) throws a_2 {
        int encoded;
        // As in the Shift_JIS reader, 13 bits per character are checked before anything is
        // written.
        if (count * 13 <= bitSource.a()) {
            byte[] buffer = new byte[(count * 2)];
            int offset = 0;
            while (count > 0) {
                int twoBytes = bitSource.a(13);
                // Example: 97 gives (1 << 8) | 1 = 257. Because 257 is below 2560, it becomes 257 +
                // 41377 = 41634.
                int assembled = (twoBytes / 96) << 8;
                assembled |= twoBytes % 96;
                // Value 960 gives (10 << 8) | 0 = 2560, which is not below 2560, so it takes the
                // second offset: 2560 + 42657 = 45217, written as bytes 0xB0 and 0xA1.
                if (assembled < 2560) {
                    encoded = assembled + 41377;
                } else {
                    encoded = assembled + 42657;
                }
                try {
                    if (b_2.a(buffer, offset) && b_2.a(buffer, offset + 1)) {
                        buffer[offset] = (byte) ((encoded >> 8) & 0xff);
                        buffer[offset + 1] = (byte) (encoded & 0xff);
                        offset += 2;
                        count--;
                    } else {
                        throw new ArrayIndexOutOfBoundsException();
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    throw ex;
                }
            }
            try {
                sb.append(new String(buffer, "GB2312"));
                return;
            } catch (UnsupportedEncodingException ex) {
                throw a_2.a();
            }
        } else {
            throw a_2.a();
        }
    }

    /**
     * Needs 8 bits per byte. The bytes are decoded with the ECI character set when one is active,
     * or else with the set B.a returns for these bytes and hints.
     */
    private static void a(j bitSource, StringBuilder sb, int i, c_2 characterSetECI, Collection<byte[]> collection, Map<d, ?> map) throws a_2 {
        if (i * 8 <= bitSource.a()) {
            byte[] readBytes = new byte[i];
            for (int index = 0; index < i; index++) {
                readBytes[index] = (byte) bitSource.a(8);
            }
            String name = characterSetECI == null ? B.a(readBytes, map) : characterSetECI.name();
            try {
                sb.append(new String(readBytes, name));
                // Raw bytes are stored only after decoding succeeds, so a failed segment leaves
                // the list unchanged.
                collection.add(readBytes);
            } catch (UnsupportedEncodingException ex) {
                throw a_2.a();
            }
        } else {
            throw a_2.a();
        }
    }

    /**
     * An index at or past 45 is a format error. Example: the 11-bit pair 2047 gives 2047 / 45 =
     * 45, which is past the end and is rejected.
     */
    private static char a(int i) throws a_2 {
        char[] table = wa.a;
        if (i < table.length) {
            return table[i];
        }
        throw a_2.a();
    }

    // Alphanumeric segment; with FNC1 in effect '%' becomes GS and "%%" becomes '%'
    private static void a(j bitSource, StringBuilder sb, int i, boolean fnc1InEffect) throws a_2 {
        // Records where this segment's text starts, so the FNC1 rewrite below touches only
        // characters appended here.
        int length = sb.length();
        // Each 11 bits hold two characters, pair / 45 and pair % 45. Example: 461 gives 10 and 11,
        // which appends "AB".
        while (i > 1) {
            if (bitSource.a() >= 11) {
                int pair = bitSource.a(11);
                sb.append(a(pair / 45));
                sb.append(a(pair % 45));
                i -= 2;
            } else {
                throw a_2.a();
            }
        }
        // An odd count leaves one last character, read from 6 bits.
        if (i == 1) {
            if (bitSource.a() >= 6) {
                sb.append(a(bitSource.a(6)));
            } else {
                throw a_2.a();
            }
        }
        if (fnc1InEffect) {
            while (length < sb.length()) {
                if (sb.charAt(length) == '%') {
                    // In a "%%" pair the second '%' is deleted and the loop steps past the first.
                    // Example: "%%%" becomes "%" followed by GS.
                    if (length >= sb.length() - 1 || sb.charAt(length + 1) != '%') {
                        sb.setCharAt(length, '\u001d');
                    } else {
                        sb.deleteCharAt(length + 1);
                    }
                }
                length++;
            }
        }
    }

    // ECI designator, one to three bytes long
    private static int a(j bitSource) throws a_2 {
        // The top bits of the first byte set the length. 0xxxxxxx is a 7-bit value, 10xxxxxx adds
        // the next byte for 14 bits, 110xxxxx adds two more bytes for 21 bits, and anything else
        // is rejected. Example: 0x81 then 0x05 gives (0x01 << 8) | 0x05 = 261.
        int firstByte = bitSource.a(8);
        if ((firstByte & 0x80) == 0) {
            return firstByte & 0x7f;
        }
        if ((firstByte & 0xc0) == 128) {
            return bitSource.a(8) | (firstByte & 0x3f) << 8;
        }
        if ((firstByte & 0xe0) != 192) {
            throw a_2.a();
        }
        return bitSource.a(16) | (firstByte & 0x1f) << 16;
    }
}
