/*
 * Stand-in for the Huawei scan kit's HmsScanBase (com.huawei.hms:scan, which no registry here
 * serves): the scan format constant that RemoteView.Builder.setFormat takes.
 */
package com.huawei.hms.ml.scan;

public class HmsScanBase {
    public static final int QRCODE_SCAN_TYPE = 1;
}
