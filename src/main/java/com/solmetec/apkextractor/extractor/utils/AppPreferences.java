/*
 * Keeps one SharedPreferences file, named after the package, in a static field and offers typed
 * get and set calls over it. Setters write each change with commit, so a later getter in the same
 * process sees the new value at once.
 */
package com.solmetec.apkextractor.extractor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static wrapper over the app's private SharedPreferences; init must run before any get or put, or
 * prefs is null.
 */
public class AppPreferences {
    private static SharedPreferences prefs;


    /**
     * privateMode is not used by any of these methods.
     */
    public static String getString(int privateMode, String key, String defValue) {

        // Returns defValue when the key was never written.
        return prefs.getString(key, defValue);
    }

    public static void init(Context context) {
        // Only the first call sets prefs; later contexts are ignored.
        if (prefs == null)
            prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(int privateMode, String key, boolean defValue) {

        return prefs.getBoolean(key, defValue);
    }

    public static void setString(int privateMode, String key, String value) {
        // Each setter opens its own editor, so every call is a separate synchronous write.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes to disk on the calling thread before returning.
        editor.commit();

    }

    public static void setBoolean(int privateMode, String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();

    }

}
