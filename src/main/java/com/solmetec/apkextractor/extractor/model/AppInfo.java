/*
 * Value holder pairing a PackageInfo with the package name, install and update timestamps, size
 * and system flag that the list needs; no field changes after construction, and only the version
 * name is read from the PackageInfo itself.
 */
package com.solmetec.apkextractor.extractor.model;

import android.content.pm.PackageInfo;

/**
 * An object wrapper for an application installed in the system. Contains
 * all relevant information to display the app item to list item
 */

public class AppInfo {

    private PackageInfo packageInfo;
    private String packageName;
    private String versionName;
    private long installTime;
    private long updateTime;
    private long sizeBytes;
    private boolean systemApp;

    public AppInfo(PackageInfo packageInfo, String packageName, long installTime, long updateTime, long sizeBytes, boolean systemApp) {
        this.packageInfo = packageInfo;
        this.packageName = packageName;
        // Read at construction, so packageInfo must not be null, and a later change to the
        // PackageInfo's versionName does not change this value.
        this.versionName = packageInfo.versionName;
        this.installTime = installTime;
        this.updateTime = updateTime;
        this.sizeBytes = sizeBytes;
        this.systemApp = systemApp;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getInstallTime() {
        return installTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public String getVersionName() {
        return versionName;
    }
}
