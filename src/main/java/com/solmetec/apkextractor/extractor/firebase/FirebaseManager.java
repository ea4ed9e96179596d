/*
 * Keeps one shared Firebase Analytics handle and a Remote Config instance with local defaults.
 * init must be called with a Context before logSelectContent or getRemoteConfig is used, since
 * both fields stay null until then.
 */
package com.solmetec.apkextractor.extractor.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;

public class FirebaseManager {
    /**
     * Created eagerly when the class loads; the private constructor prevents other instances.
     */
    private static FirebaseManager instance = new FirebaseManager();
    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;

    private FirebaseManager() {

    }

    public static FirebaseManager getInstance() {
        return instance;
    }

    private void applyRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build();

        remoteConfig.setConfigSettings(configSettings);

        // Default Remote Config parameter values
        HashMap<String, Object> defaults = new HashMap<>();
        // These are the values Remote Config returns for these keys until fetched values are
        // activated; both are stored as strings.
        defaults.put("current_version", "233");
        defaults.put("is_force_update", String.valueOf(false));

        remoteConfig.setDefaults(defaults);
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
        applyRemoteConfig();
    }

    /**
     * Sends a select_content event whose bundle keys match Firebase's standard item and content
     * parameter names.
     */
    public void logSelectContent(String id, String name, String category, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", id);
        bundle.putString("item_name", name);
        bundle.putString("item_category", category);
        bundle.putString("content_type", contentType);

        analytics.logEvent("select_content", bundle);
    }
}
