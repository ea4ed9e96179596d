/*
 * Drops the loader's cached app list on every package broadcast. For a removal it stops there; for
 * any other action it asks the live AppListFragment, if there is one, to reload.
 */
package com.solmetec.apkextractor.extractor.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmetec.apkextractor.extractor.loader.AppListLoader;
import com.solmetec.apkextractor.extractor.ui.AppListFragment;

/**
 * Receiver to handle install / uninstall events of any application and
 * update the main list accordingly.
 */
public class InstallUninstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppListLoader.init(context);
        AppListLoader.getInstance().clear();
        // Uninstalling
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
            return;

        // getInstance returns null when no list fragment instance is registered, and then no
        // reload happens here.
        AppListFragment appListFragment = AppListFragment.getInstance();
        if (appListFragment != null)
            appListFragment.loadApps();
    }

}
