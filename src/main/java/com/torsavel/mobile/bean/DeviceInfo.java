package com.torsavel.mobile.bean;

import java.io.Serializable;

/**
 * One receiver found by discovery, keyed by ip in AppConfig. Travels in intents as "deviceInfo".
 */
public class DeviceInfo implements Serializable {

    public String ip;
    /** null when the receiver sent no name. */
    public String devname;
    public long responseTime;
    /** 1 when the receiver asks for a PIN. */
    public byte isUsePinCode;
    public byte receiverConfig;
    public int PINCODE;
    public int INI_PINCODE = 1;
    public byte receiverType;
    /** 6 and above connect over TCP. */
    public byte compatibleId = 7;
    /** Seconds without a reply before the device is dropped. */
    public byte androidDeviceConnectTimeOut;
    public int protocolConfig;
    /** Position in the recent-IP list, -1 when never connected. */
    public int sortFlag = -1;
    public byte[] pincodeBytes;
    public int isSupportAuth;

    public DeviceInfo(String ip, long responseTime) {
        this.ip = ip;
        this.responseTime = responseTime;
    }

    @Override
    public String toString() {
        return "DeviceInfo{ip=" + ip + ", devname=" + devname + ", compatibleId=" + compatibleId
                + ", isUsePinCode=" + isUsePinCode + ", protocolConfig=" + protocolConfig + "}";
    }
}
