/*
 * Sends an infrared code through the platform ConsumerIrManager. A hex string is turned into bits,
 * the bit order is reversed, and each bit becomes an on/off pulse pair placed between a fixed
 * header and trailer. The comma-joined text is then parsed into the microsecond pattern that
 * transmit expects. canTransmit combines the emitter check with the code saved under the
 * preference key that getSavedCode reads.
 */
package com.quatetor.mobile.util;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;
import android.text.TextUtils;

public class IrTransmitter {
    private static String zeroPulse = "560,560";
    private static String onePulse = "560,1680";

    private static String headerPulse = "9000,4500";
    private static String trailerPulse = "560";


    public static boolean canTransmit(Context ctx) {
        String codeVal = getSavedCode();
        return isIrEmitterPresent(ctx) && !TextUtils.isEmpty(codeVal) && !"0".equals(codeVal);
    }

    /**
     * For code "A1", the bits are 10100001, reversed to 10000101. The pattern is 9000,4500, then
     * 560,1680 for each 1 and 560,560 for each 0, then 560: 19 values in all.
     */
    private static int[] buildPattern(String code) {
        String dataString = hexToBits(code);
        StringBuilder revDataString = new StringBuilder(dataString).reverse();
        dataString = revDataString.toString();
        StringBuilder pattern = new StringBuilder();
        if(!headerPulse.isEmpty()) pattern.append(headerPulse);
        for (int i = 0; i < dataString.length(); i++) {
            if (dataString.charAt(i) == '0') {
                pattern.append(",").append(zeroPulse);
            }
            else {
                pattern.append(",").append(onePulse);
            }
        }

        if(!trailerPulse.isEmpty()) pattern.append(",").append(trailerPulse);

        return parseIntArray(pattern.toString());
    }

    public static String getSavedCode() {
        return PrefsHelper.getStringPref("spkey_ir_code");
    }

    public static boolean isIrEmitterPresent(Context context) {
        ConsumerIrManager irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);

        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && irManager != null)
                ? irManager.hasIrEmitter() : false;

    }

    /**
     * Each hex digit becomes exactly four bits, zero-padded on the left, so '1' gives 0001; a
     * non-hex character makes parseInt throw.
     */
    private static String hexToBits(String hex) {
        StringBuilder binary = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            int k = Integer.parseInt(String.valueOf(hex.charAt(i)), 16);
            String binary4B = String.format("%4s", Integer.toBinaryString(k)).replace(' ', '0');
            binary.append(binary4B);
        }
        return binary.toString();
    }

    /**
     * Any failure, such as a bad hex digit or a missing IR manager, is caught and only printed, so
     * nothing is sent and the caller is not told.
     */
    public static void sendCode(Context context, String code) {
        int[] pattern = null;
        try {
            pattern = buildPattern(code);
            ConsumerIrManager irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
            irManager.transmit(38000, pattern);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static int[] parseIntArray(String arrayString) {

        String[] parts = arrayString.split(",");
        int[] result = new int[parts.length];

        for (int i = 0; i < parts.length; ++i) {
            result[i] = Integer.parseInt(parts[i]);
        }

        return result;
    }
}
