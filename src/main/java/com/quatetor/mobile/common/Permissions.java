/*
 * Groups Android permission names into public static string arrays, one per feature, each holding
 * the permissions that feature needs together.
 */
package com.quatetor.mobile.common;

import android.Manifest;

/**
 * NEARBY_WIFI_DEVICES and the READ_MEDIA_* permissions exist only from Android 13.
 * READ/WRITE_EXTERNAL_STORAGE and the location pair cover earlier releases. So STORAGE and MEDIA,
 * like LOCATION and NEARBY_WIFI, are alternatives for different API levels.
 */
public class Permissions {
    /**
     * 照相权限
     */
    public static String CAMERA_PERMISSIONS[] = new String[] {
            "android.permission.CAMERA"
    };

    /**
     * 录音权限
     */
    public static String RECORD_AUDIO_PERMISSIONS[] = new String[] {
            "android.permission.RECORD_AUDIO"
    };

    /**
     * 网络权限
     */
    public static String NETWORK_STATE_PERMISSIONS[] = new String[] {
            "android.permission.ACCESS_NETWORK_STATE"
    };

    /**
     * 电话状态权限
     */
    public static String PHONE_STATE_PERMISSIONS[] = new String[] {
            "android.permission.READ_PHONE_STATE"
    };

    /**
     * 位置权限
     */
    public static String LOCATION_PERMISSIONS[] = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * 附近Wi-Fi设备权限
     */
    public static String NEARBY_WIFI_PERMISSIONS[] = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            "android.permission.NEARBY_WIFI_DEVICES",
    };

    /**
     * 存储权限
     */
    public static String STORAGE_PERMISSIONS[] = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * 多媒体存储权限
     */
    public static String MEDIA_PERMISSIONS[] = new String[] {
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_AUDIO",
    };

}
