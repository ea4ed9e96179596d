/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config is not served). The
 * remote server is a properties file named by the system property "remoteconfig.file": fetch
 * reads it unless the last good fetch is younger than the cache expiration, activateFetched makes
 * the fetched values current, and the getters answer the current value, else the default.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final String FILE_PROPERTY = "remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> defaults = new HashMap<>();
    private Properties fetched = null;
    private Properties active = new Properties();
    private long lastFetchMillis = -1;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        configSettings = settings;
    }

    public void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(configSettings);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        // No fetch throttling exists here, so developer mode in the settings changes nothing;
        // outside developer mode the real service rejects fetches made too often.
        if (lastFetchMillis >= 0 && now - lastFetchMillis < cacheExpirationSeconds * 1000)
            return Tasks.forResult(null);

        String path = System.getProperty(FILE_PROPERTY);
        if (path == null)
            return Tasks.forException(new IOException("No remote config file: set -D" + FILE_PROPERTY));
        Properties values = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            values.load(in);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        fetched = values;
        lastFetchMillis = now;
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        if (fetched == null)
            return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public String getString(String key) {
        String value = active.getProperty(key);
        if (value == null)
            value = defaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, reads as true here; the real Remote Config also takes values
        // such as 1, yes and on.
        return Boolean.parseBoolean(getString(key).trim());
    }
}
