/*
 * Comparator that orders AppInfo items in ascending order by one of three keys chosen at
 * construction: app label ignoring case, last update time, or size in bytes. Any exception while
 * comparing is printed, and the two items are then treated as equal.
 */
package com.solmetec.apkextractor.extractor.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.solmetec.apkextractor.extractor.model.AppInfo;

import java.util.Comparator;

public class AppSorter implements Comparator<AppInfo> {

    private Context context;
    private SortKey sortOrder;
    private PackageManager packageManager;

    public AppSorter(Context context, SortKey sortOrder) {
        this.context = context;
        this.sortOrder = sortOrder;
        packageManager = this.context.getPackageManager();
    }

    public int compareApps(AppInfo appInfo1, AppInfo appInfo2) {

        // Stays 0 when a lookup throws, for example a null time or size, so such items compare as
        // equal.
        int compare = 0;
        try {

            switch (sortOrder) {
                case Name:
                    // Labels are loaded from PackageManager on every comparison, so sorting n apps
                    // does about n log n label lookups.
                    String appName1 = packageManager.getApplicationLabel(appInfo1.getPackageInfo().applicationInfo).toString();
                    String appName2 = packageManager.getApplicationLabel(appInfo2.getPackageInfo().applicationInfo).toString();
                    compare = appName1.compareToIgnoreCase(appName2);
                    break;
                case Date:
                    Long date1 = appInfo1.getUpdateTime();
                    Long date2 = appInfo2.getUpdateTime();
                    // Long.compareTo gives -1, 0 or 1 directly, with no subtraction that could
                    // overflow on large values.
                    compare = date1.compareTo(date2);
                    break;
                case Size:
                    Long size1 = appInfo1.getSizeBytes();
                    Long size2 = appInfo2.getSizeBytes();
                    compare = size1.compareTo(size2);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return compare;
    }

    @Override
    public int compare(AppInfo lhs, AppInfo rhs) {
        return compareApps(lhs, rhs);
    }

    public enum SortKey {
        Name,
        Date,
        Size,
    }
}
