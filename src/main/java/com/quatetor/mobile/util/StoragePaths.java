/*
 * Returns a base directory path ending in "/": the external storage root while it is mounted,
 * otherwise the device data directory. The path is worked out again on each call, so a change in
 * storage state shows up on the next call.
 */
package com.quatetor.mobile.util;

import android.Manifest;
import android.os.Environment;

public class StoragePaths {

    private static String rootPath;

    public static String getRootPath() {
        if (isExternalStorageMounted()) {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        } else {
            rootPath = Environment.getDataDirectory().getAbsolutePath() + "/";
        }
        return rootPath;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

}
