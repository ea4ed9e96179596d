/*
 * Robolectric tests that walk the app's screens through the activity from AppRunner: the per-app
 * options dialog, the settings page with its folder picker and switches, About, Rate, and back and
 * exit handling. Each action is a click on a view or a navigation call, and its result is read
 * from the next intent the app started, the newest dialog, the title, toolbar items or stored
 * preferences. Started intents come off a queue one at a time, so each check must follow the click
 * that produced it.
 */
package com.solmetec.apkextractor.extractor;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetec.apkextractor.extractor.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppRunner {
    /**
     * Takes the oldest activity start recorded for the application that has not been read yet, so
     * each call consumes one; with none waiting it gives null.
     */
    private Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Builds a fresh row view from the adapter for that position instead of finding the row on
     * screen, clicks its more-options button and returns whatever dialog opened last.
     */
    private Dialog optionsOf(int position) {
        ListView listView = list(activity);
        click(listView.getAdapter().getView(position, null, listView), R.id.lciIBtnMoreOptions);
        return ShadowDialog.getLatestDialog();
    }

    private boolean menuItemVisible(int id) {
        return toolbarItem(id).isVisible();
    }

    @Test
    public void appOptionsOpenDetailsShareAndUninstall() {
        // Camera, a system app, then Notes, an installed one, in the same dialog
        assertEquals(View.GONE, optionsOf(0).findViewById(R.id.adLlTvUninstall).getVisibility());
        Dialog options = optionsOf(1);
        click(options, R.id.adLlTvInfo);
        Intent intent = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), intent.getData());
        assertFalse(options.isShowing());

        options = optionsOf(1);
        click(options, R.id.adLlTvShare);
        intent = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        Intent share = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared file must be named after the package plus .apk and sit in the app's cache
        // directory, not in the chosen extraction folder.
        assertEquals(Uri.fromFile(new File(app().getCacheDir(), "com.example.notes.apk")),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        options = optionsOf(1);
        assertEquals(View.VISIBLE, options.findViewById(R.id.adLlTvUninstall).getVisibility());
        click(options, R.id.adLlTvUninstall);
        intent = nextStarted();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), intent.getData());
    }

    @Test
    public void settingsPickFolderAndSwitchesAreKept() {
        File root = Environment.getExternalStorageDirectory();
        // A nested folder is made first so the picker has two levels to step through.
        new File(root, "Backups/Old").mkdirs();
        navigate(R.id.nav_setting);
        assertEquals("Settings", title());
        assertFalse(menuItemVisible(R.id.action_sort));
        assertFalse(menuItemVisible(R.id.action_search));
        View settings = activity.findViewById(R.id.sfLlFolderHolder).getRootView();
        TextView path = (TextView) settings.findViewById(R.id.sfLlTvFolderPath);
        // With no folder chosen yet, the path shown defaults to Apk Extractor under external
        // storage.
        assertEquals(new File(root, "Apk Extractor").getPath(), path.getText().toString());

        click(settings, R.id.sfLlFolderHolder);
        Dialog picker = ShadowDialog.getLatestDialog();
        TextView current = (TextView) picker.findViewById(R.id.xfpevTvCurrentPath);
        // The picker opens at the storage root, not inside the folder currently chosen.
        assertEquals(root.getAbsolutePath(), current.getText().toString());
        ListView folders = (ListView) picker.findViewById(R.id.xfpevLvFileList);
        // Folders only, by name: "Apk Extractor", "Backups"
        assertEquals(2, folders.getAdapter().getCount());
        // Position 1 is Backups; inside it the only entry, position 0, is Old.
        folders.performItemClick(null, 1, 0);
        folders.performItemClick(null, 0, 0);
        assertEquals(new File(root, "Backups/Old").getPath(), current.getText().toString());
        // Back inside the picker climbs one level instead of closing it, leaving Backups current.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        picker.dispatchKeyEvent(back);
        assertEquals(new File(root, "Backups").getPath(), current.getText().toString());
        // Done saves the folder being shown, Backups rather than Old, as an absolute path and
        // updates the settings label at once.
        click(picker, R.id.xfpevBtnDone);
        assertFalse(picker.isShowing());
        assertEquals(new File(root, "Backups").getAbsolutePath(), AppPreferences.getString(-1, "FolderPath", null));
        assertEquals(new File(root, "Backups").getAbsolutePath(), path.getText().toString());

        // Clicking the holder row, not only the switch, turns the confirmation off; passing true
        // as the default in the check makes sure a false was really stored.
        click(settings, R.id.sfLlAlertDialogHolder);
        assertFalse(AppPreferences.getBoolean(-1, "BackupConfirmationDialog", true));
        assertFalse(((SwitchCompat) settings.findViewById(R.id.sfRlTvScBtnAlertDialog)).isChecked());
        // The notification switch and its holder row flip the same preference: the switch turns it
        // off and the row turns it back on.
        click(settings, R.id.sfRlScNotificationBackup);
        assertFalse(AppPreferences.getBoolean(-1, "BackupNotificationOn", true));
        click(settings, R.id.sfLlBgBackupHolder);
        assertTrue(AppPreferences.getBoolean(-1, "BackupNotificationOn", false));
    }

    @Test
    public void aboutShowsVersionAndOpensMailStoreAndShare() {
        navigate(R.id.nav_about_us);
        assertEquals("About Us", title());
        View about = activity.findViewById(R.id.afLlTvVersion).getRootView();
        assertEquals("Version 2.3.3", ((TextView) about.findViewById(R.id.afLlTvVersion)).getText().toString());

        // Contact opens a mail composer with the app name as subject; the links below are checked
        // by action and scheme only.
        click(about, R.id.afLlTvContactUs);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
        assertEquals("Apk Extractor", intent.getStringExtra(Intent.EXTRA_SUBJECT));

        click(about, R.id.afLlTvMoreApps);
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market", intent.getData().getScheme());

        click(about, R.id.afLlTvTellFriends);
        // Tell friends starts a chooser, so the text is read from the send intent wrapped inside
        // it.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "play.google.com/store/apps/details?id=com.solmetec.apkextractor.extractor"));
    }

    @Test
    public void rateOpensTheStoreOrItsWebPage() {
        navigate(R.id.nav_rate);
        // The market link is tried first when nothing blocks it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.solmetec.apkextractor.extractor"), intent.getData());

        // No store app: the web page
        shadowOf(app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.solmetec.apkextractor.extractor"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        navigate(R.id.nav_rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backReturnsToTheListAndExitCloses() {
        navigate(R.id.nav_system_apps);
        navigate(R.id.nav_about_us);
        // Back from About returns to the list shown last, System Apps, not the first list, and
        // brings the sort action back.
        activity.onBackPressed();
        idle();
        assertEquals("System Apps", title());
        assertTrue(menuItemVisible(R.id.action_sort));
        // The sample has exactly one system app.
        assertEquals(1, list(activity).getAdapter().getCount());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // With the drawer open, back only closes it: no toast appears and the screen does not
        // change.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("System Apps", title());

        // Exit from the drawer finishes the activity.
        navigate(R.id.nav_exit);
        assertTrue(activity.isFinishing());
    }
}
