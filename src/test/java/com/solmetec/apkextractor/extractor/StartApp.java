/*
 * Runs as a JUnit test only to print, asserting nothing, so it passes whatever the screen holds;
 * it calls AppRunner's static helpers, installing the sample before launching, instead of
 * inheriting from it.
 */
package com.solmetec.apkextractor.extractor;

import android.app.AlertDialog;
import android.app.Dialog;

import com.solmetec.apkextractor.extractor.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app on a device with a few apps installed and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRunner.installSample();
        MainActivity activity = AppRunner.launch().get();
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        System.out.print(AppRunner.rows(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The newest dialog may be null, of another kind or already dismissed; instanceof also
        // rules out null, and only a showing alert has its title and message printed.
        if (dialog instanceof AlertDialog && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " - "
                    + shadowOf((AlertDialog) dialog).getMessage());
    }
}
