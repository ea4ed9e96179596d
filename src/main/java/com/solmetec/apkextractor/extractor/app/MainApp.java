package com.solmetec.apkextractor.extractor.app;

import a.a.a.a.c;

import android.app.Application;

import com.a.a.a_2;
import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.d.FirebaseManager;
import com.solmetec.apkextractor.extractor.f.AppListLoader;
import com.solmetec.apkextractor.extractor.utils.AppActions;
import com.solmetec.apkextractor.extractor.utils.Logger;
import com.google.android.gms.ads.MobileAds;

public class MainApp extends Application {

    /**
     * The shared helpers are initialized once here with the application context, before any
     * activity or receiver calls getInstance or reads preferences.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, getString(R.string.banner_ad_unit_id));
        c.a(this, new a_2());
        FirebaseManager.getInstance().init(getApplicationContext());

        AppListLoader.init(this);
        AppActions.init(this);
        Logger.init(this);
    }
}
