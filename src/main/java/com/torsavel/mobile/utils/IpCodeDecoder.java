package com.torsavel.mobile.utils;

/**
 * The across-IP connect code: the receiver's IPv4 address as 8 hex digits, one pair per octet,
 * for example 192.168.1.20 is "C0A80114".
 */
public class IpCodeDecoder {

    /**
     * Returns the dotted address, or "" when the code is not 8 hex digits.
     */
    public static String resolveAddress(String code) {
        if (code == null || code.length() != 8) {
            return "";
        }
        StringBuilder ip = new StringBuilder();
        for (int i = 0; i < 8; i += 2) {
            int hi = Character.digit(code.charAt(i), 16);
            int lo = Character.digit(code.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                return "";
            }
            if (i > 0) {
                ip.append('.');
            }
            ip.append(hi * 16 + lo);
        }
        return ip.toString();
    }
}
