/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics is not served): once started,
 * it logs each uncaught exception and hands it on to the handler that was there before.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = Crashlytics.class.getSimpleName();

    @Override
    protected void onStart(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Only logs to logcat; the real Crashlytics also records the crash and reports it
                // to its service.
                Log.e(TAG, "Uncaught exception in " + thread.getName(), throwable);
                if (previous != null)
                    previous.uncaughtException(thread, throwable);
            }
        });
    }
}
