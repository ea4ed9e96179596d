/*
 * Robolectric tests of the main app list, run against the sample apps AppRunner installs plus an
 * app labelled Apk Extractor. Each test drives the screen as a user would, through the drawer, the
 * toolbar search, the sort dialog, row taps and the multi-select action mode. It then checks the
 * visible rows, the stored preferences and the APK files written to the extraction folder. Rows
 * are flattened by AppRunner.rows and cut down to labels here, so an order check is one string
 * comparison.
 */
package com.solmetec.apkextractor.extractor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetec.apkextractor.extractor.ui.AppListFragment;
import com.solmetec.apkextractor.extractor.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppListTest extends AppRunner {
    /**
     * Cuts each row at " (Version" to keep the label and joins the labels with ';'. For example, a
     * row starting "Camera (Version : 1.3000) | ..." gives "Camera;". split drops the trailing
     * empty element left by the last newline. An empty list yields one empty row, where indexOf
     * returns -1 and substring throws.
     */
    private String names() {
        String[] rows = rows(activity).split("\n");
        StringBuilder names = new StringBuilder();
        for (String row : rows) {
            names.append(row.substring(0, row.indexOf(" (Version"))).append(';');
        }
        return names.toString();
    }

    @Test
    public void firstStartListsEveryAppWithDefaultsAndTooltip() {
        assertEquals("All Apps", title());
        String rows = rows(activity);
        // The version text is "1." plus the sample APK size from AppRunner.install. The two dates
        // are one day apart because install sets firstInstallTime one DAY before lastUpdateTime.
        assertTrue(rows, rows.startsWith("Camera (Version : 1.3000) | com.example.camera | "
                + "Installed Date : 06 Jun 2026 | Updated Date : 07 Jun 2026\n"));
        // The default order is newest update first. Camera is updated at JUNE + 6 days, Notes at +
        // 5 and Zebra Game at + 4, and Apk Extractor comes after all three.
        assertEquals("Camera;Notes;Zebra Game;Apk Extractor;", names());
        ImageView icon = (ImageView) list(activity).getChildAt(0).findViewById(R.id.lciIvAppIcon);
        assertNotNull(icon.getDrawable());

        // The first start creates the extraction folder and stores its path under FolderPath,
        // which folder() reads.
        assertTrue(folder().isDirectory());
        assertEquals("Apk Extractor", folder().getName());
        // Each default passed in these asserts is the opposite of the expected value, so a pass
        // proves the first start really stored the key.
        assertTrue(AppPreferences.getBoolean(-1, "BackupNotificationOn", false));
        assertTrue(AppPreferences.getBoolean(-1, "BackupConfirmationDialog", false));
        assertEquals("Date", AppPreferences.getString(-1, "SORT_TYPE", null));
        assertFalse(AppPreferences.getBoolean(-1, "IS_ASCEN", true));
        // The first start shows a tooltip dialog, recognised by its parent layout.
        Dialog tooltip = ShadowDialog.getLatestDialog();
        assertTrue(tooltip.isShowing());
        assertNotNull(tooltip.findViewById(R.id.tlRlParentHolder));
    }

    @Test
    public void drawerShowsOnlyTheChosenKind() {
        navigate(R.id.nav_system_apps);
        assertEquals("System Apps", title());
        assertEquals("Camera;", names());
        navigate(R.id.nav_installed_apps);
        assertEquals("Installed Apps", title());
        assertEquals("Notes;Zebra Game;Apk Extractor;", names());
        navigate(R.id.nav_all_apps);
        assertEquals("All Apps", title());
        assertEquals("Camera;Notes;Zebra Game;Apk Extractor;", names());
    }

    @Test
    public void searchKeepsMatchingLabelsAndColoursTheMatch() {
        MenuItem searchItem = toolbarItem(R.id.action_search);
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Matching ignores case: "GAM" finds "Zebra Game".
        searchView.setQuery("GAM", false);
        idle();
        assertEquals("Zebra Game;", names());
        ListView listView = list(activity);
        TextView name = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.lciTvAppName);
        Spanned text = (Spanned) name.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The span covers the match inside the label. In "Zebra Game", "Gam" starts at index 6 and
        // ends before index 9.
        assertEquals(6, text.getSpanStart(spans[0]));
        assertEquals(9, text.getSpanEnd(spans[0]));

        // Every match is coloured: "camera (version : 1.3000)"
        searchView.setQuery("e", false);
        idle();
        text = (Spanned) ((TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.lciTvAppName)).getText();
        // Both the e of Camera and the e of Version get a span, so the version text is searched
        // and coloured as well.
        assertEquals(2, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);

        searchView.setQuery("", false);
        idle();
        // An empty query brings back the full list in date order.
        assertEquals("Camera;Notes;Zebra Game;Apk Extractor;", names());
        // Leaving the empty search view closes it
        View query = searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // Focus is first gained, so that clearFocus causes a real loss of focus.
        query.requestFocus();
        query.clearFocus();
        idle();
        assertFalse(searchItem.isActionViewExpanded());
    }

    @Test
    public void sortChoiceReordersAndIsUsedOnNextStart() throws Exception {
        // Calls the menu handler directly instead of clicking the toolbar item; the sort dialog is
        // then the latest dialog.
        activity.onOptionsItemSelected(toolbarItem(R.id.action_sort));
        Dialog sortDialog = ShadowDialog.getLatestDialog();
        click(sortDialog, R.id.xfpsdRlCtvName);
        // Picking a field and then a direction button applies the sort and closes the dialog. Name
        // ascending puts Apk Extractor first.
        click(sortDialog, R.id.xfpspwAscenBtn);
        assertFalse(sortDialog.isShowing());
        assertEquals("Apk Extractor;Camera;Notes;Zebra Game;", names());

        activity.onOptionsItemSelected(toolbarItem(R.id.action_sort));
        sortDialog = ShadowDialog.getLatestDialog();
        click(sortDialog, R.id.xfpsdRlCtvSize);
        click(sortDialog, R.id.xfpspwDesBtn);
        // The choice is stored as SORT_TYPE Size with IS_ASCEN false, which the next start reads.
        assertEquals("Size", AppPreferences.getString(-1, "SORT_TYPE", null));
        assertFalse(AppPreferences.getBoolean(-1, "IS_ASCEN", true));

        activity = launch().get();
        // After a fresh launch the stored sort applies: Camera's 3000-byte APK comes before Zebra
        // Game's 2000 and Notes' 1000.
        assertEquals("Apk Extractor;Camera;Zebra Game;Notes;", names());
    }

    @Test
    public void tappedRowIsExtractedAfterConfirmationThenAsACopyOrSkipped() {
        // Row 1 is Notes in the default date order.
        tapRow(1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Can I take backup of Notes App ?", ((TextView) confirm.findViewById(R.id.badTvInfo)).getText().toString());
        click(confirm, R.id.badBtnOk);
        // The name is label_package_versionName_versionCode.apk. The 1000-byte sample APK is
        // copied whole, so the length is 1000.
        File apk = new File(folder(), "Notes_com.example.notes_1.1000_1000.apk");
        assertEquals(1000, apk.length());
        assertEquals("Extracted to " + apk.getPath(), ShadowToast.getTextOfLatestToast());

        tapRow(1);
        click(ShadowDialog.getLatestDialog(), R.id.badBtnOk);
        // The second extraction finds a copy and asks what to do. Skip leaves the folder with only
        // the first file.
        click(ShadowDialog.getLatestDialog(), R.id.dadBtnSkip);
        assertEquals(1, folder().list().length);

        tapRow(1);
        confirm = ShadowDialog.getLatestDialog();
        // Ticking this box turns the confirmation off for later taps, as the
        // BackupConfirmationDialog check below shows.
        confirm.findViewById(R.id.badCboxAlert).performClick();
        click(confirm, R.id.badBtnOk);
        Dialog duplicate = ShadowDialog.getLatestDialog();
        click(duplicate, R.id.dadBtnBackup);
        // Backup on the duplicate dialog writes a new file with -0 before the extension and keeps
        // the first file as it is.
        assertTrue(new File(folder(), "Notes_com.example.notes_1.1000_1000-0.apk").exists());
        assertFalse(AppPreferences.getBoolean(-1, "BackupConfirmationDialog", true));

        // The confirmation is off: a tap on an app without a copy extracts at once
        tapRow(2);
        // No new dialog appeared: the latest one is still the duplicate dialog from before.
        assertEquals(duplicate, ShadowDialog.getLatestDialog());
        assertTrue(new File(folder(), "Zebra Game_com.example.zebra_1.2000_2000.apk").exists());

        // A folder that cannot be written to: the tap says so
        AppPreferences.setString(-1, "FolderPath", new File(folder(), "missing").getPath());
        tapRow(0);
        // Row 0 is Camera, which has no copy, so with the confirmation off the tap extracts at
        // once and reports Failed for the missing folder.
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses the row and returns the contextual action mode it starts. */
    private ActionMode selectRow(int position) throws Exception {
        // Checking a row starts the contextual action mode. The fragment holds it only in a
        // private actionMode field, read here through reflection on the fragment's singleton.
        list(activity).setItemChecked(position, true);
        Field modeField = AppListFragment.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        return (ActionMode) modeField.get(AppListFragment.getInstance());
    }

    @Test
    public void selectedAppsAreExtractedTogether() throws Exception {
        ActionMode mode = selectRow(0);
        assertEquals("1 Selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        // Select all checks every row, so the title counts all four apps.
        assertEquals("4 Selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_done, 0);
        // idle lets the batch extraction and its progress dialog finish, since launch makes
        // AsyncTasks run on a direct executor.
        idle();

        assertEquals(4, folder().list().length);
        assertTrue(new File(folder(), "Camera_com.example.camera_1.3000_3000.apk").exists());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // A progress dialog was shown for the batch and is dismissed when it ends.
        assertFalse(progress.isShowing());
    }

    @Test
    public void rowChosenInASearchedListIsTheOneExtracted() throws Exception {
        MenuItem searchItem = toolbarItem(R.id.action_search);
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery("zebra", false);
        idle();
        selectRow(0).getMenu().performIdentifierAction(R.id.action_done, 0);
        idle();
        // The selected position is taken from the filtered list: position 0 of the search result
        // is Zebra Game, while in the full list it is Camera.
        assertEquals("[Zebra Game_com.example.zebra_1.2000_2000.apk]", java.util.Arrays.toString(folder().list()));
    }
}
