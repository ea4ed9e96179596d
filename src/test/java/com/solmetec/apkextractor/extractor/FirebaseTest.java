/*
 * Robolectric tests of the Firebase-driven parts: the update dialog fed by remote config values,
 * push messages that post notifications, token refresh logging, and the select_content events each
 * screen logs. Remote values are written to a properties file whose path goes into a system
 * property before AppRunner.launch. tearDown clears that property and the app's statics so nothing
 * reaches the next test. Analytics events are caught by a Robolectric shadow of
 * FirebaseAnalytics.logEvent, active only in the test that configures it.
 */
package com.solmetec.apkextractor.extractor;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import android.support.design.widget.NavigationView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solmetec.apkextractor.extractor.service.FireBaseIDService;
import com.solmetec.apkextractor.extractor.service.FireBaseMessagingService;
import com.solmetec.apkextractor.extractor.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    @After
    public void tearDown() throws Exception {
        // The system property is global to the JVM and would otherwise outlive this test.
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        AppRunner.resetStatics();
    }

    private MainActivity launchWithRemoteValues(String values) throws Exception {
        File file = new File(AppRunner.app().getCacheDir(), "remote.properties");
        FileWriter writer = new FileWriter(file);
        writer.write(values);
        writer.close();
        // Set before launch, because the remote values are read while the app starts.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
        return AppRunner.launch().get();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newerRemoteVersionAsksForAnUpdateThatOpensTheStore() throws Exception {
        // 234 is newer than the version the app compares against, so a cancelable update dialog
        // shows.
        MainActivity activity = launchWithRemoteValues("current_version=234\n");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New update available", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        // The positive button opens the store page for this package; the activity's next started
        // intent records it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertEquals("market://details?id=com.solmetec.apkextractor.extractor",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void forcedUpdateCannotBeCancelled() throws Exception {
        // is_force_update=true makes the dialog non-cancelable, so back or a tap outside cannot
        // close it.
        launchWithRemoteValues("current_version=300\nis_force_update=true\n");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void noUpdateDialogForTheSameVersionOrWithoutValues() throws Exception {
        // 233 counts as the current version, so even a forced update shows no dialog.
        launchWithRemoteValues("current_version=233\nis_force_update=true\n");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        AppRunner.launch();
        // Without the property there are no remote values at all, and again no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void versionUpdateMessagePostsANotificationThatOpensTheApp() {
        // create runs the service's onCreate; onMessageReceived is then called directly, not
        // through the messaging stack.
        FireBaseMessagingService service = Robolectric.buildService(FireBaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        // These bundle keys give the RemoteMessage a notification part whose body is the text on
        // the next line.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.body", "Version 2.4 is out");
        data.putString("VersionUpdate", "234");
        service.onMessageReceived(new RemoteMessage(data));
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Version 2.4 is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's content intent opens MainActivity.
        assertEquals(new ComponentName(AppRunner.app(), MainActivity.class), opened.getComponent());

        data.remove("VersionUpdate");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, shadowOf(notificationManager()).size());

        // A data-only message has no notification part
        notificationManager().cancelAll();
        Bundle versionOnly = new Bundle();
        versionOnly.putString("VersionUpdate", "234");
        service.onMessageReceived(new RemoteMessage(versionOnly));
        // cancelAll emptied the manager, so a count of 1 shows that VersionUpdate alone posts a
        // notification, even without a notification part.
        assertEquals(1, shadowOf(notificationManager()).size());
    }

    @Test
    public void tokenRefreshReadsTheNewToken() {
        // Sets up the default FirebaseApp before the instance ID service starts.
        FirebaseApp.initializeApp(AppRunner.app(), new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("test-api-key")
                .setProjectId("test-project")
                .build());
        // An ACTION_INSTANCE_ID_EVENT intent delivered with startCommand hands the service a token
        // refresh.
        Robolectric.buildService(FireBaseIDService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 1);
        // The service logs under the tag FireBaseIDService, and the first entry is the one
        // checked.
        assertEquals("Refreshed token received", ShadowLog.getLogsForTag("FireBaseIDService").get(0).msg);
    }

    /** Records the events that reach FirebaseAnalytics, which sends none here without a google_app_id. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        /**
         * Static, so every shadow instance the runtime creates writes to the same list. The test
         * that reads it clears it first.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        public void logEvent(String name, Bundle params) {
            // Each event is kept as name:item_name/item_category/content_type, the three params
            // the app sets.
            events.add(name + ":" + params.getString("item_name") + "/" + params.getString("item_category")
                    + "/" + params.getString("content_type"));
        }
    }

    @Test
    @Config(shadows = RecordingAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
    public void eachScreenLogsSelectContent() throws Exception {
        RecordingAnalytics.events.clear();
        MainActivity activity = AppRunner.launch().get();
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        // Screens are visited in order: the app list on launch, then settings, then about, then
        // the tell-friends button. The settings screen also logs the state of its two options.
        navigationView.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        AppRunner.idle();
        navigationView.getMenu().performIdentifierAction(R.id.nav_about_us, 0);
        AppRunner.idle();
        activity.findViewById(R.id.afLlTvTellFriends).performClick();
        // The list must match exactly and in order, so an extra, missing or moved event fails the
        // test.
        assertEquals(Arrays.asList("select_content:MainActivity/replaceFragment/All",
                "select_content:AppListFragment/onCreateView/AppListFragment",
                "select_content:SettingsFragment/onCreateView/SettingsFragment",
                "select_content:SettingsFragment/NotificationBackup/true",
                "select_content:SettingsFragment/AlertDialogUpdate/true",
                "select_content:AboutFragment/onCreateView/AboutFragment",
                "select_content:AboutFragment/onClick/tellFriends"), RecordingAnalytics.events);
    }
}
