/*
 * Turns notification taps into actions. Static factories build PendingIntents that open this
 * activity, with extras telling it whether to extract a package. onCreate reads those extras and
 * either extracts at once or first shows a DuplicateApkDialog when ApkExtractor reports the
 * package as already exported. It then cancels the notification by the id in the extras.
 * Extraction runs on the main thread through ApkExtractor and reports the path or a failure in a
 * toast.
 */
package com.solmetec.apkextractor.extractor.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.dialogs.DuplicateApkDialog;
import com.solmetec.apkextractor.extractor.utils.ApkExtractor;

/**
 * Opened only through the PendingIntents built below; it acts on the intent extras, cancels the
 * notification and then finishes itself, or, when it asks first, once the dialog closes.
 */
public class NotificationActivity extends Activity {
    /**
     * Non-null only after a dialog has been shown. onCreate uses this to decide whether to finish
     * now or wait for the dialog to close.
     */
    private DuplicateApkDialog extractDialog;

    public static PendingIntent createNotificationIntent(int notificationId, Context context) {
        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        // NEW_TASK combined with CLEAR_TASK clears any existing task for this activity before
        // starting it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("IS_EXTRACTOR", false);
        notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
        // Request code 0 here and 1 in createExtractIntent keep the two kinds apart.
        // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with the same code, so for each
        // kind only the newest extras remain usable.
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent createExtractIntent(int notificationId, Context context, String appPackageName) {
        Intent extractIntent = new Intent(context, NotificationActivity.class);
        extractIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        extractIntent.putExtra("IS_EXTRACTOR", true);
        extractIntent.putExtra("PACKAGE_NAME", appPackageName);
        extractIntent.putExtra("NOTIFICATION_ID", notificationId);
        return PendingIntent.getActivity(context, 1, extractIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void showExtractDialog(PackageInfo pInfo) {
        if (extractDialog != null && extractDialog.isShowing()) {
            extractDialog = null;
        }
        extractDialog = new DuplicateApkDialog(this, new DuplicateApkDialog.AppInfoDialogListener() {
            @Override
            public void onResult(boolean isSelected, PackageInfo pInfo) {
                // A confirmed choice extracts the app. Either way the dialog is dismissed, and its
                // dismiss listener then finishes the activity.
                if (isSelected) {
                    extractApp(pInfo.packageName);
                }
                extractDialog.dismiss();
            }
        }, pInfo);
        extractDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        extractDialog.createView();
        extractDialog.show();
    }

    private void extractApp(String appPackage) {
        ApkExtractor extractor = new ApkExtractor();
        try {
            // exportApkByName returns the file path shown in the toast. If it fails, the toast says
            // "Failed".
            String path = extractor.exportApkByName(this, appPackage);
            // toast_extracted is a format string whose placeholder receives the path.
            Toast.makeText(this, String.format(getString(R.string.toast_extracted), path), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (getIntent() != null) {
                Intent nIntent = getIntent();
                // A missing extra reads false, so intents from createNotificationIntent only
                // cancel the notification and close the activity.
                boolean isExtractor = nIntent.getBooleanExtra("IS_EXTRACTOR", false);
                if (isExtractor) {
                    String appPackage = nIntent.getStringExtra("PACKAGE_NAME");
                    ApkExtractor extractor = new ApkExtractor();
                    // Ask the user first when confirmation is needed, otherwise extract right away
                    if (extractor.hasExported(getApplicationContext(), appPackage)) {
                        // getPackageInfo throws NameNotFoundException when the package is not
                        // installed; the outer catch handles that.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(appPackage, 0);
                        showExtractDialog(pInfo);
                    } else {
                        extractApp(appPackage);
                    }
                }
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The id defaults to -1 when the extra is missing.
            notificationManager.cancel(getIntent().getIntExtra("NOTIFICATION_ID", -1));

            // A dialog on screen finishes the activity when it closes.
            if (extractDialog == null) this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
