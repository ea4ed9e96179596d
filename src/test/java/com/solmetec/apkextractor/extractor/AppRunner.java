/*
 * Shared Robolectric base class and helpers for the app tests. launch prepares the run by putting
 * AsyncTasks on a direct executor, clearing statics and running Application.onCreate again. It
 * then builds MainActivity up to resumed and drains the main looper, so work started by the
 * activity is done when it returns. The sample apps are registered with the shadow package manager
 * before launch, so the first load sees them. The other helpers find views by id, click them and
 * idle, and turn the list into text for string comparisons.
 */
package com.solmetec.apkextractor.extractor;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solmetec.apkextractor.extractor.loader.AppListLoader;
import com.solmetec.apkextractor.extractor.ui.MainActivity;
import com.solmetec.apkextractor.extractor.utils.AppActions;
import com.solmetec.apkextractor.extractor.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does on a device with a few apps installed: MainApp, then MainActivity.
 * The app keeps its helpers in static fields, which outlive one Robolectric test, so they are
 * cleared before each start and after each test. Tests that extend it start on the app list.
 */
public class AppRunner {
    protected MainActivity activity;

    @Before
    public void launchWithSampleApps() throws Exception {
        installSample();
        activity = launch().get();
    }

    @After
    public void clearStatics() throws Exception {
        // Runs after every test, so later code, including tests that do not extend this class,
        // starts from null statics.
        resetStatics();
    }

    protected String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    protected void navigate(int id) {
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        // Triggers the drawer item as a tap would, then idles so the list reload has finished.
        navigationView.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected MenuItem toolbarItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected void tapRow(int position) {
        ListView listView = list(activity);
        // getView with a null convertView builds a new row to pass as the clicked view.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, 0);
        idle();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Every click is followed by idle, so posted work such as dialog changes or an extraction
        // has run before the asserts.
        idle();
    }

    public static void click(Dialog dialog, int id) {
        // A dialog's views live in its window's decor view, not in the activity.
        click(dialog.getWindow().getDecorView(), id);
    }

    /** The extraction folder */
    public static File folder() {
        // Reads the path stored under FolderPath, so AppPreferences must have been set up by
        // launch. A missing key makes new File(null) throw.
        return new File(AppPreferences.getString(-1, "FolderPath", null));
    }

    /**
     * The L suffix keeps sums with JUNE and other timestamps in long arithmetic.
     */
    public static final long DAY = 24L * 3600 * 1000;
    /** 1 June 2026, noon UTC */
    public static final long JUNE = 1780315200000L;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app whose APK is a real file of size bytes. */
    public static PackageInfo install(String packageName, String label, boolean system, long updated, int size) throws IOException {
        // Each APK is a file of size zero bytes in the cache dir, named after the package. The
        // size also sets the version: 1000 gives versionName 1.1000 and versionCode 1000.
        File apk = new File(app().getCacheDir(), packageName + ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[size]);
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1." + size;
        info.versionCode = size;
        // Install time is one DAY before update time, so the two dates in a row always differ by
        // one day.
        info.firstInstallTime = updated - DAY;
        info.lastUpdateTime = updated;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        // Only system apps get FLAG_SYSTEM; the drawer test lists Camera under System Apps and the
        // others under Installed Apps.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // Registers the package with the shadow package manager, so the app's package queries find
        // it.
        shadowOf(app().getPackageManager()).installPackage(info);
        return info;
    }

    /** Three apps: Camera (system), Notes and Zebra Game (installed). */
    public static void installSample() throws IOException {
        // Update times are a day apart, Camera newest and Zebra Game oldest, while the sizes are
        // 3000, 1000 and 2000, so date order and size order differ.
        install("com.example.camera", "Camera", true, JUNE + 6 * DAY, 3000);
        install("com.example.notes", "Notes", false, JUNE + 5 * DAY, 1000);
        install("com.example.zebra", "Zebra Game", false, JUNE + 4 * DAY, 2000);
    }

    public static void resetStatics() throws Exception {
        // The init of AppActions and AppPreferences sets its field only while it is null, so
        // without this they would keep the previous test's context.
        setStatic(AppPreferences.class, "prefs");
        setStatic(AppListLoader.class, "instance");
        setStatic(AppActions.class, "instance");
        setStatic(FirebaseRemoteConfig.class, "instance");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Passing null as the target sets the static field.
        field.set(null, null);
    }

    /** MainApp.onCreate again with the installed apps, then MainActivity up to resumed. */
    public static ActivityController<MainActivity> launch() throws Exception {
        // AsyncTasks then run inline on the calling thread, so loads and extractions finish inside
        // launch and each idle.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
        resetStatics();
        // Running onCreate again lets the application's init calls see the cleared fields.
        app().onCreate();
        // setup drives the activity through create, start, postCreate, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs everything queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.afLvList);
    }

    /** The rows the list shows, each as its text views joined by " | ". */
    public static String rows(MainActivity activity) {
        ListView listView = list(activity);
        StringBuilder text = new StringBuilder();
        // getView is called for every adapter position, not only for the children on screen, so no
        // row is left out.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            text.append(((TextView) row.findViewById(R.id.lciTvAppName)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.lciTvPackageName)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.lciTvInstallDate)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.lciTvUpdatedDate)).getText()).append('\n');
        }
        return text.toString();
    }
}
