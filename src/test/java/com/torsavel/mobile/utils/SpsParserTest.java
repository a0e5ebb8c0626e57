/*
 * Builds H.264 SPS bitstreams bit by bit and checks the return value of SpsParser.analyzeSps and
 * what it writes into its output arrays. Bits writes fixed-width and Exp-Golomb fields MSB first
 * and closes with RBSP stop bits; the builders wrap the result in Annex B start codes followed by
 * a PPS header.
 */
package com.torsavel.mobile.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SpsParserTest {

    /** MSB-first bit writer with Exp-Golomb codes, enough to lay out an SPS. */
    private static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * cur gathers the bits of the byte being built and n counts them, 0 to 7; a full byte goes
         * to out.
         */
        int cur, n;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | ((value >> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            // Writes len-1 zeros, then value+1 in len bits: for ue(4), value+1 = 5 = 101, so
            // 00101.
            int len = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(len - 1, 0).u(len, value + 1);
        }

        byte[] rbsp() {
            // A stop bit of 1, then zeros up to the byte boundary, so the last partial byte is
            // flushed.
            u(1, 1);
            while (n != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }
    }

    /**
     * A Main-profile 1920x1080 SPS up to its VUI flag: 120x68 macroblocks, bottom crop 4 (in 4:2:0
     * units).
     */
    private static Bits mainProfile1080pSps() {
        // 120 macroblocks × 16 = 1920 wide and 68 × 16 = 1088 high; a bottom crop of 4 two-row
        // units removes 8 rows, giving 1080.
        return new Bits()
                .u(8, 0x67).u(8, 77).u(8, 0x40).u(8, 40).ue(0)
                .ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue(119).ue(67)
                .u(1, 1).u(1, 1)
                .u(1, 1).ue(0).ue(0).ue(0).ue(4);
    }

    /** A Main-profile 1920x1080 stream without VUI. */
    private static byte[] mainProfile1080p() {
        byte[] sps = mainProfile1080pSps().u(1, 0).rbsp();
        byte[] stream = new byte[4 + sps.length + 5];
        stream[3] = 1;
        System.arraycopy(sps, 0, stream, 4, sps.length);
        int pps = 4 + sps.length;
        stream[pps + 3] = 1;
        stream[pps + 4] = 0x68;
        return stream;
    }

    @Test
    public void mainProfileSpsGivesTheCroppedSize() {
        int[] resolution = new int[2];
        int[] crop = new int[4];
        int[] parse = new int[5];

        // 7 is the NAL type of the 0x67 header (0x67 & 0x1F).
        assertEquals(7, SpsParser.analyzeSps(mainProfile1080p(), resolution, crop, parse));

        assertEquals(1920, parse[0]);
        assertEquals(1088, parse[1]);
        assertEquals(1920, parse[2]);
        assertEquals(1080, parse[3]);
        assertEquals(1920, resolution[0]);
        assertEquals(1080, resolution[1]);
    }

    @Test
    public void escapedTimingInfoIsReadAsTheRawBits() {
        // The Main-profile 1080p SPS with VUI timing 1/60: its zero runs must be escaped.
        byte[] rbsp = mainProfile1080pSps()
                .u(1, 1).u(4, 0).u(1, 1).u(32, 1).u(32, 60).u(1, 1).u(4, 0)
                .rbsp();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[] {0, 0, 0, 1}, 0, 4);
        int zeros = 0;
        for (byte value : rbsp) {
            // After two zero bytes, any byte from 0 to 3 gets a 0x03 inserted before it; the
            // 32-bit timing fields produce such runs.
            if (zeros == 2 && (value & 0xFF) <= 3) {
                stream.write(3);
                zeros = 0;
            }
            stream.write(value);
            zeros = (value == 0) ? zeros + 1 : 0;
        }
        stream.write(new byte[] {0, 0, 0, 1, 0x68}, 0, 5);
        int[] resolution = new int[2];
        int[] parse = new int[5];

        assertEquals(7, SpsParser.analyzeSps(stream.toByteArray(), resolution, new int[4], parse));

        assertEquals(1920, resolution[0]);
        assertEquals(1080, resolution[1]);
        assertEquals(30, parse[4]);
    }

    @Test
    public void anotherNalTypeIsReportedUnparsed() {
        byte[] pps = {0, 0, 0, 1, 0x68, 0x11, 0, 0, 0, 1, 0x65};
        // 0x68 & 0x1F = 8, a PPS, so that type is returned and nothing is parsed.
        assertEquals(8, SpsParser.analyzeSps(pps, new int[2], new int[4], new int[5]));
    }
}
