/*
 * Stand-in for the Huawei scan kit's OnResultCallback (com.huawei.hms:scan, which no registry here
 * serves): what RemoteView hands each decoded code to.
 */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
