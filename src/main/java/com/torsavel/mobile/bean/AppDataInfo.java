/*
 * Serializable record describing an installed app: its label, package name, icon image bytes and
 * version. The no-argument constructor starts the strings empty, the icon null and the version
 * code zero.
 */
package com.torsavel.mobile.bean;

import java.io.Serializable;

public class AppDataInfo implements Serializable {
    public String appName;
    public String pkgName;
    public byte[] iconBytes;
    public String versionName;
    public int versionCode;

    public AppDataInfo() {
        this.appName = "";
        this.pkgName = "";
        this.iconBytes = null;
        this.versionName = "";
        this.versionCode = 0;
    }

    @Override // java.lang.Object
    public String toString() {
        // Only the app name and package name are printed; the icon bytes and version fields are
        // left out.
        return "appName = " + this.appName + " , pkgName = " + this.pkgName;
    }

    public void reset() {
    }
}
