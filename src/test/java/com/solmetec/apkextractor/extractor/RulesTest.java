/*
 * Robolectric tests of single rules of the app, each driving the activity and helpers inherited
 * from AppRunner, then checking the outcome through stored preferences, the list rows, the latest
 * dialog or the folder returned by folder(). The size and unknown-package checks call
 * FilePickerDialog and a plain ApkExtractor directly instead of going through the screen.
 */
package com.solmetec.apkextractor.extractor;

import android.app.Dialog;
import android.content.pm.PackageManager;

import com.solmetec.apkextractor.extractor.filepicker.FilePickerDialog;
import com.solmetec.apkextractor.extractor.utils.ApkExtractor;
import com.solmetec.apkextractor.extractor.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppRunner {
    @Test
    public void sizesAreShownInTheLargestWholeUnit() {
        // Zero is shown in KB although 500 stays in bytes; 1536 / 1024 = 1.5 keeps one decimal,
        // while 5 * 1024 * 1024 is a whole 5 MB with none.
        assertEquals("0 KB", FilePickerDialog.formatSize(0));
        assertEquals("500 Bytes", FilePickerDialog.formatSize(500));
        assertEquals("1.5 KB", FilePickerDialog.formatSize(1536));
        assertEquals("5 MB", FilePickerDialog.formatSize(5L * 1024 * 1024));
    }

    @Test
    public void closingTheSortDialogKeepsTheOrder() {
        activity.onOptionsItemSelected(toolbarItem(R.id.action_sort));
        Dialog sortDialog = ShadowDialog.getLatestDialog();
        // Picking Name and then closing must not apply the pick: the stored sort type stays Date
        // and Camera stays the first row.
        click(sortDialog, R.id.xfpsdRlCtvName);
        click(sortDialog, R.id.xfpspwLlIBtnClose);
        assertFalse(sortDialog.isShowing());
        assertEquals("Date", AppPreferences.getString(-1, "SORT_TYPE", null));
        assertTrue(rows(activity).startsWith("Camera"));
    }

    @Test
    public void cancelledConfirmationExtractsNothingAndKeepsAsking() {
        tapRow(1);
        // Cancelling must neither write an apk nor turn off the confirmation preference, so the
        // next tap asks again.
        click(ShadowDialog.getLatestDialog(), R.id.badBtnCancel);
        assertEquals(0, folder().list().length);
        assertTrue(AppPreferences.getBoolean(-1, "BackupConfirmationDialog", false));
    }

    @Test
    public void unknownPackageHasNoCopyAndCannotBeExtracted() throws Exception {
        ApkExtractor extractor = new ApkExtractor();
        assertFalse(extractor.hasExported(activity, "com.example.gone"));
        try {
            extractor.exportApkByName(activity, "com.example.gone");
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
            assertEquals(0, folder().list().length);
        }
    }
}
