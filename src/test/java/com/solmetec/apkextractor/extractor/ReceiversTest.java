/*
 * Robolectric tests of the broadcast receivers, each called directly through onReceive while the
 * app is running. A package-added event gives a backup offer notification whose actions open
 * NotificationActivity. The list receiver reloads the visible list on install and empties the
 * loader cache on removal. The network receiver shows or hides the banner. Package events carry
 * the package name in a package: URI, built the way the system builds it.
 */
package com.solmetec.apkextractor.extractor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import com.solmetec.apkextractor.extractor.broadcastreceiver.AppInfoReceiver;
import com.solmetec.apkextractor.extractor.broadcastreceiver.InstallUninstallReceiver;
import com.solmetec.apkextractor.extractor.broadcastreceiver.NetworkChangeReceiver;
import com.solmetec.apkextractor.extractor.dialogs.BackupNotificationDialog;
import com.solmetec.apkextractor.extractor.ui.NotificationActivity;
import com.solmetec.apkextractor.extractor.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends AppRunner {
    private Intent packageEvent(String action, String packageName) {
        // The package name is the URI's scheme-specific part, as in the system's package
        // broadcasts.
        return new Intent(action, Uri.parse("package:" + packageName));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private NotificationActivity openNotificationAction(Notification notification, int index) {
        PendingIntent backUp = notification.actions[index].actionIntent;
        // Robolectric does not send a PendingIntent here, so the activity is built from the intent
        // saved in the action; setup and idle let it act on that intent.
        NotificationActivity opened = Robolectric.buildActivity(NotificationActivity.class, shadowOf(backUp).getSavedIntent()).setup().get();
        idle();
        return opened;
    }

    @Test
    public void installOffersABackupThatExtractsAndClearsTheNotification() throws Exception {
        // Installed before the broadcast, because the receiver looks the package up to build its
        // text.
        install("com.example.maps", "Maps", false, JUNE, 500);
        new AppInfoReceiver().onReceive(app(), packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.maps"));
        Notification notification = notifications().getNotification(0);
        assertEquals("Can I take backup of Maps App ?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Action 0 is Dismiss and action 1 is BackUp; openNotificationAction uses these indexes.
        assertEquals("Dismiss", notification.actions[0].title.toString());
        assertEquals("BackUp", notification.actions[1].title.toString());

        openNotificationAction(notification, 0);
        // Dismiss cancels the notification and extracts nothing.
        assertEquals(0, notifications().size());
        assertEquals(0, folder().list().length);
        // The notification object from before still carries its BackUp intent after the cancel.
        openNotificationAction(notification, 1);
        assertTrue(new File(folder(), "Maps_com.example.maps_1.500_500.apk").exists());

        // With a copy there, it asks first and stays open until the answer
        new AppInfoReceiver().onReceive(app(), packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.maps"));
        NotificationActivity asking = openNotificationAction(notifications().getNotification(0), 1);
        // The activity stays open while the duplicate dialog waits for an answer, and finishes
        // after Backup or after Skip.
        assertFalse(asking.isFinishing());
        click(ShadowDialog.getLatestDialog(), R.id.dadBtnBackup);
        assertTrue(new File(folder(), "Maps_com.example.maps_1.500_500-0.apk").exists());
        assertTrue(asking.isFinishing());
        new AppInfoReceiver().onReceive(app(), packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.maps"));
        asking = openNotificationAction(notifications().getNotification(0), 1);
        click(ShadowDialog.getLatestDialog(), R.id.dadBtnSkip);
        assertTrue(asking.isFinishing());
    }

    @Test
    public void noOfferWhenTheSettingIsOffOrThePackageIsGone() throws Exception {
        // No notification for a package that is not installed.
        new AppInfoReceiver().onReceive(app(), packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.gone"));
        assertEquals(0, notifications().size());
        // With the setting off, even an installed package gets no offer.
        AppPreferences.setBoolean(-1, "BackupNotificationOn", false);
        new AppInfoReceiver().onReceive(app(), packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.notes"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void backupNotificationDialogExtractsTheNamedPackage() {
        // Built on the application context, not an activity; createView names the package before
        // show.
        BackupNotificationDialog dialog = new BackupNotificationDialog(app());
        dialog.createView("com.example.notes");
        dialog.show();
        dialog.findViewById(R.id.bdoBtnOk).performClick();
        // Ok extracts at once, with no idle, into the folder set up by launch.
        assertTrue(new File(folder(), "Notes_com.example.notes_1.1000_1000.apk").exists());
    }

    @Test
    public void installReloadsTheVisibleListAndRemovalClearsTheCache() throws Exception {
        // Updated at JUNE + 9 days, later than every sample app, so Maps heads the date-ordered
        // list.
        install("com.example.maps", "Maps", false, JUNE + 9 * DAY, 500);
        new InstallUninstallReceiver().onReceive(app(), packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.maps"));
        // idle lets the reload the receiver starts reach the list.
        idle();
        assertTrue(rows(activity).startsWith("Maps (Version : 1.500)"));

        shadowOf(app().getPackageManager()).deletePackage("com.example.maps");
        new InstallUninstallReceiver().onReceive(app(), packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps"));
        // Removal empties the loader's cached list but does not reload the screen, so the adapter
        // still holds the five rows it showed, Maps included.
        assertTrue(com.solmetec.apkextractor.extractor.loader.AppListLoader.getInstance().isEmpty());
        assertEquals(5, list(activity).getAdapter().getCount());
    }

    @Test
    public void reloadedListKeepsOnlyTheChosenKind() throws Exception {
        navigate(R.id.nav_system_apps);
        install("com.example.maps", "Maps", false, JUNE + 9 * DAY, 500);
        new InstallUninstallReceiver().onReceive(app(), packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.maps"));
        idle();
        // The reload after an install keeps the System Apps filter, so the new user app stays
        // hidden and only Camera is listed.
        assertEquals("System Apps", title());
        assertTrue(rows(activity).startsWith("Camera (Version : 1.3000)"));
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void bannerShowsOnlyWhileOnline() {
        View adView = activity.findViewById(R.id.ad_view);
        // Visible at start because the shadow network is connected by default.
        assertEquals(View.VISIBLE, adView.getVisibility());
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isNetworkAvailable is false, and the receiver hides the banner.
        shadowOf(manager).setActiveNetworkInfo(null);
        new NetworkChangeReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(View.GONE, adView.getVisibility());
        // A connected Wi-Fi network makes it true again, and the banner comes back.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new NetworkChangeReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(View.VISIBLE, adView.getVisibility());
    }
}
