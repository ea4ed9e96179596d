/*
 * Initialises process-wide services when the application starts, in this order: the mobile ads SDK
 * with the banner ad unit string, Crashlytics through Fabric, and the FirebaseManager singleton.
 * It then sets up the AppListLoader, AppActions and AppPreferences helpers with this application.
 */
package com.solmetec.apkextractor.extractor.app;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.firebase.FirebaseManager;
import com.solmetec.apkextractor.extractor.loader.AppListLoader;
import com.solmetec.apkextractor.extractor.utils.AppActions;
import com.solmetec.apkextractor.extractor.utils.AppPreferences;
import com.google.android.gms.ads.MobileAds;

import io.fabric.sdk.android.Fabric;

public class MainApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, getString(R.string.banner_ad_unit_id));
        Fabric.with(this, new Crashlytics());
        FirebaseManager.getInstance().init(getApplicationContext());

        AppListLoader.init(this);
        AppActions.init(this);
        AppPreferences.init(this);
    }
}
