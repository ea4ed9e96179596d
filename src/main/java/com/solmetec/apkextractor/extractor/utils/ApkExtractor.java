/*
 * Copies an installed app's APK from its sourceDir to the folder saved under the "FolderPath"
 * preference. The copy is named label_package_versionName_versionCode.apk, with a numbered suffix
 * when that name is taken. hasExported rebuilds the same unsuffixed name and reports whether that
 * file exists, so suffixed copies are not seen by it.
 */
package com.solmetec.apkextractor.extractor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solmetec.apkextractor.extractor.ui.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ApkExtractor {
    // Debugging
    private static final String TAG = ApkExtractor.class.getSimpleName();

    /**
     * Example: if MyApp.apk exists, it tries MyApp-0.apk, then MyApp-1.apk, and returns the first
     * that does not exist. The name must contain a dot, and every name built here ends in .apk.
     */
    private File uniqueFile(File file) {
        if (file.exists()) {
            String ext;
            String name = file.getName();
            int dot = name.lastIndexOf(".");
            ext = name.substring(dot);
            name = name.substring(0, dot);
            int index = 0;
            File candidate = file;
            while (candidate.exists()) {
                candidate = new File(file.getParentFile(), name + "-" + index++ + ext);
            }
            file = candidate;
        }
        return file;
    }

    /**
     * transferTo copies from offset 0 for the source's size; an existing destination is
     * overwritten. Both streams are closed in finally even when the copy throws, and the output
     * stream only if it was opened.
     */
    private void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            inStream.close();
            if (outStream != null) outStream.close();
        }
    }

    /**
     * Returns an empty string when the lookup fails, so the file name then begins with an
     * underscore.
     */
    private String getAppLabel(Context context, String packageName) {
        String name = "";

        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            name = pm.getApplicationLabel(ai).toString();
        } catch (Exception e) {
        }

        return name;
    }

    public String exportApkByName(Context context, String packageName) throws PackageManager.NameNotFoundException, IOException {
        final PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        File srcFile = new File(pInfo.applicationInfo.sourceDir);

        // The target folder comes from preferences and may be null if the key was never set.
        String extDir = AppPreferences.getString(-1, "FolderPath", null);
        File apkFile = new File(extDir, getAppLabel(context, packageName) + "_" + pInfo.packageName + "_" + pInfo.versionName + "_" + pInfo.versionCode + ".apk");
        apkFile = uniqueFile(apkFile);
        copyFile(srcFile, apkFile);

        return apkFile.toString();
    }

    /**
     * Like exportApkByName, but reads the source path from the given PackageInfo and uses
     * MainActivity.getInstance() as the context, so that activity must have been created first.
     */
    public String exportApk(final PackageInfo info) throws PackageManager.NameNotFoundException, IOException {
        final PackageInfo pInfo = MainActivity.getInstance().getPackageManager().getPackageInfo(info.packageName, 0);
        File srcFile = new File(info.applicationInfo.sourceDir);

        String extDir = AppPreferences.getString(-1, "FolderPath", null);
        File apkFile = new File(extDir, getAppLabel(MainActivity.getInstance(), pInfo.packageName) + "_" + pInfo.packageName + "_" + pInfo.versionName + "_" + pInfo.versionCode + ".apk");
        apkFile = uniqueFile(apkFile);
        copyFile(srcFile, apkFile);

        return apkFile.toString();
    }

    public boolean hasExported(Context context, String packageName) {
        boolean isExported = false;
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            String extDir = AppPreferences.getString(-1, "FolderPath", null);
            File apkFile = new File(extDir, getAppLabel(context, packageName) + "_" + pInfo.packageName + "_" + pInfo.versionName + "_" + pInfo.versionCode + ".apk");
            isExported = apkFile.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isExported;
    }
}
