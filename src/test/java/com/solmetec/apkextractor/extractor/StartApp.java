package com.solmetec.apkextractor.extractor;

import com.solmetec.apkextractor.extractor.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    }
}
