package com.torsavel.mobile.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IpCodeDecoderTest {

    @Test
    public void codeAndAddressMatchBothWays() {
        String ip = "192.168.1.20";
        StringBuilder code = new StringBuilder();
        for (String octet : ip.split("\\.")) {
            code.append(String.format("%02X", Integer.parseInt(octet)));
        }
        assertEquals("C0A80114", code.toString());
        assertEquals(ip, IpCodeDecoder.resolveAddress(code.toString()));
        assertEquals("127.0.0.1", IpCodeDecoder.resolveAddress("7F000001"));
    }

    @Test
    public void badCodeGivesNoAddress() {
        assertEquals("", IpCodeDecoder.resolveAddress("C0A8X114"));
        assertEquals("", IpCodeDecoder.resolveAddress("C0A801"));
    }
}
