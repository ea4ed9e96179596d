/*
 * Builds Android intents for app actions and starts them from one stored application context. init
 * fills the singleton once and getInstance hands it out, returning null until then. Every instance
 * method builds an intent and passes it through start, which adds the new-task flag. The static
 * helpers read package data, network state and the platform level without the singleton.
 */
package com.solmetec.apkextractor.extractor.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.solmetec.apkextractor.extractor.R;

import java.io.File;

/**
 * Opens the system screens for an app (details, share, uninstall) and for this app (mail, store,
 * share). init keeps the first context, as AppListLoader does.
 */
public class AppActions {
    private static final String CONTACT_MAIL = "contact@example.com";
    private static final String PUBLISHER = "Solmetec";

    /**
     * Null until init runs; getInstance returns it as it is, so callers that run before init get
     * null.
     */
    private static AppActions instance = null;

    /**
     * Set once in init and used by every instance method to start activities and read string
     * resources.
     */
    private Context context;

    private AppActions() {

    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new AppActions();
            // The application context is stored rather than the one passed, so an Activity handed
            // to init is not kept alive by the singleton.
            instance.context = context.getApplicationContext();
        }
    }

    public static AppActions getInstance() {
        return instance;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // False, not an exception, when there is no active network: getActiveNetworkInfo then
        // returns null.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Null when no package of that name is installed.
     */
    public static String getAppName(String packageName, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // getApplicationInfo throws NameNotFoundException for an unknown package, and the
            // catch turns that into null.
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isOreo() {
        // True on API level 26 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static String getVersionText(Context context) {
        try {
            // Reads this app's own versionName; for example, versionName 2.3 gives "Version 2.3".
            // The empty string on failure lets a caller show nothing.
            return "Version " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // Activities started from the application context need a new task
    private void start(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void share(Intent intent, String title) {
        // The system chooser lets the user pick the target app each time. The chooser intent, not
        // the inner one, gets the new-task flag.
        start(Intent.createChooser(intent, title));
    }

    public void showAppInfo(ApplicationInfo appInfo) {
        // The package: URI tells the settings screen which app's details to open.
        start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + appInfo.packageName)));
    }

    public void shareApp(ApplicationInfo appInfo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/vnd.android.package-archive");
        // Shares the installed APK file itself, read from sourceDir and typed as an Android
        // package archive.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(appInfo.sourceDir)));
        share(intent, "Share " + getAppName(appInfo.packageName, context));
    }

    public void uninstallApp(ApplicationInfo appInfo) {
        // ACTION_DELETE with a package URI makes the system show its uninstall confirmation for
        // that app.
        start(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + appInfo.packageName)));
    }

    public void sendMail() {
        // SENDTO with a mailto URI limits the choice to mail apps. The subject is this app's name.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + CONTACT_MAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        start(intent);
    }

    public void openMoreApps() {
        try {
            // The store app first, the web page when no activity handles market links
            start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + PUBLISHER)));
        } catch (ActivityNotFoundException anfe) {
            // Only an ActivityNotFoundException from the first start reaches here. If no activity
            // handles the web link either, that exception goes on to the caller.
            start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:" + PUBLISHER)));
        }
    }

    public void tellFriends() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The text is the app name followed by a store link built from this app's own package
        // name.
        intent.putExtra(Intent.EXTRA_TEXT, "Try " + context.getString(R.string.app_name)
                + ": http://play.google.com/store/apps/details?id=" + context.getPackageName());
        share(intent, "Tell friends");
    }
}
