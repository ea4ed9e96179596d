/*
 * Loads the installed packages into a list of AppInfo records on a background AsyncTask, then
 * sorts them and hands them to an AppsLoadedListener on the main thread. init creates the
 * singleton from a Context and fetches the package list. load starts the task, setSort picks the
 * ordering, and getApps returns filtered, sorted views of the loaded list. Loading only appends to
 * the shared apps list, so clear empties it and drops the cached package list before a fresh load.
 */
package com.solmetec.apkextractor.extractor.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.solmetec.apkextractor.extractor.model.AppInfo;
import com.solmetec.apkextractor.extractor.utils.AppSorter;
import com.solmetec.apkextractor.extractor.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListLoader {
    private static final String TAG = AppListLoader.class.getSimpleName();

    public interface AppsLoadedListener {
        void onAppsLoaded(ArrayList<AppInfo> apps);
    }

    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    private static AppListLoader instance = null;

    private AppsLoadedListener listener;
    private LoadAppsTask loadTask;
    private Context context;
    private ArrayList<AppInfo> apps = new ArrayList<>();
    private List<PackageInfo> installedPackages;
    private AppSorter.SortKey sortKey;
    private boolean ascending;
    private PackageManager packageManager;

    /**
     * load sets this to stop a running loop early, and each new task resets it when its background
     * work starts.
     */
    private boolean cancelled = false;

    private AppListLoader() {

    }

    public static AppListLoader getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new AppListLoader();
            instance.context = context;
            instance.initPackageManager();
        }
    }

    /**
     * Sorts in place with AppSorter on the current key, then reverses the list for descending
     * order.
     */
    private void sortApps(ArrayList<AppInfo> apps) {
        Collections.sort(apps, new AppSorter(context, sortKey));
        if (!ascending) {
            Collections.reverse(apps);
        }
    }

    /**
     * All sorts the shared apps list itself and returns that same object. The other filters copy
     * matching entries into a new list before sorting, and an unlisted filter returns an empty
     * list.
     */
    private ArrayList<AppInfo> filterApps(MainActivity.AppFilter filter) {
        ArrayList<AppInfo> filteredApps = new ArrayList<>();

        switch (filter) {
            case All:
                sortApps(apps);
                filteredApps = apps;
                break;
            case SystemApp:
                for (AppInfo appInfo : apps) {
                    if (appInfo.isSystemApp()) {
                        filteredApps.add(appInfo);
                    }
                }
                sortApps(filteredApps);
                break;
            case InstalledApp:
                for (AppInfo appInfo : apps) {
                    if (!appInfo.isSystemApp()) {
                        filteredApps.add(appInfo);
                    }
                }
                sortApps(filteredApps);
                break;
            default:
                break;
        }

        return filteredApps;
    }

    private void initPackageManager() {
        packageManager = context.getPackageManager();
        installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
    }

    private void loadApps() {
        try {
            // After clear the package list is fetched again here, on the background thread.
            if (installedPackages == null) installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < installedPackages.size(); i++) {
                if (cancelled) break;

                PackageInfo packageInfo = installedPackages.get(i);
                String packageName = packageInfo.packageName;
                // The size is the length of the package's public source file.
                // A package removed since the list was fetched is skipped.
                File file;
                try {
                    file = new File(packageManager.getApplicationInfo(packageInfo.packageName, 0).publicSourceDir); //Get Public source directory
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                long size = file.length();
                // A package counts as a system app when FLAG_SYSTEM is set in its application
                // flags.
                boolean systemApp = ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                AppInfo appInfo = new AppInfo(packageInfo,
                        packageName,
                        packageInfo.firstInstallTime,
                        packageInfo.lastUpdateTime,
                        size,
                        systemApp);
                apps.add(appInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<AppInfo> getApps(MainActivity.AppFilter filter) {
        return filterApps(filter);
    }

    /**
     * Restarting cancels any earlier task and raises cancelled; the new task lowers it again when
     * it begins, so its own loop runs. The listener is replaced, so only the latest caller is
     * notified.
     */
    public void load(AppsLoadedListener listener) {
        this.listener = listener;

        if (loadTask != null) {
            loadTask.cancel(true);
            cancelled = true;
            loadTask = null;
        }

        loadTask = new LoadAppsTask();
        loadTask.execute();
    }

    public void setSort(AppSorter.SortKey sortKey, boolean ascending) {
        this.sortKey = sortKey;
        this.ascending = ascending;
    }

    public void clear() {
        if (apps != null) {
            apps.clear();
        }
        installedPackages = null;
    }

    public boolean isEmpty() {
        return apps.isEmpty();
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                cancelled = false;
                loadApps();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread, sorting the full list with the current setSort values
            // before passing it on.
            sortApps(apps);
            listener.onAppsLoaded(apps);
        }
    }
}
