/*
 * Asks the user, from an Activity, whether to back up one app's APK. On confirmation it exports
 * the APK with ApkExtractor and shows the saved path or a failure in a toast. If the app has
 * already been exported, it opens a DuplicateApkDialog and acts as its listener, so the export
 * then happens only through onResult. createView must be called with the PackageInfo before the
 * dialog is shown. Each dismissal writes the inverted state of the alert checkbox to
 * AppPreferences.
 */
package com.solmetec.apkextractor.extractor.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.utils.ApkExtractor;
import com.solmetec.apkextractor.extractor.utils.AppPreferences;

public class BackupConfirmationDialog extends Dialog implements
    DialogInterface.OnDismissListener,
    View.OnClickListener,
    DuplicateApkDialog.AppInfoDialogListener {

    private Activity activity;
    private PackageInfo packageInfo;
    private Button okButton, cancelButton;
    private CheckBox alertCheckBox;
    private TextView infoText;
    private DuplicateApkDialog duplicateDialog;

    public BackupConfirmationDialog(final Activity activity) {
        super(activity, R.style.MyMaterialThemeDialog);
        this.activity = activity;
        // Touching outside does not close the prompt, so the user answers through a button.
        // setOnDismissListener sends every close to onDismiss.
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Any failure, including an unknown package, yields an empty
     * string rather than null.
     */
    private String getAppLabel(String packageName) {
        PackageManager pm;
        try {
            Context context = this.activity.getApplicationContext();
            pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return pm.getApplicationLabel(ai).toString();
        } catch (Exception e) {

        }
        return "";
    }

    private void bindViews() {
        infoText = (TextView) findViewById(R.id.badTvInfo);
        okButton = (Button) findViewById(R.id.badBtnOk);
        cancelButton = (Button) findViewById(R.id.badBtnCancel);
        alertCheckBox = (CheckBox) findViewById(R.id.badCboxAlert);
    }

    private void setListeners() {
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The checkbox starts unchecked, so onDismiss stores true unless the user ticks it.
        alertCheckBox.setChecked(false);
    }

    private void showPackageInfo(PackageInfo pInfo) {
        this.packageInfo = pInfo;
        // getAppLabel returns an empty string on failure, and in that case the prompt shows no app
        // name between its words.
        String appName = getAppLabel(packageInfo.packageName);
        if (appName != null) {
            infoText.setText("Can I take backup of " + appName + " App ?");
        }
    }

    private void setupDefaults() {

    }

    private void extractApk(PackageInfo pInfo) {
        ApkExtractor extractor = new ApkExtractor();
        String path = null;
        try {
            // toast_extracted is used as a format string that receives the exported path.
            path = extractor.exportApk(pInfo);
            Toast.makeText(activity, String.format(activity.getString(R.string.toast_extracted), path), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Failed", Toast.LENGTH_LONG).show();
        }
    }

    private void showDuplicateDialog(PackageInfo pInfo) {
        // Any duplicate dialog still on screen is closed before a fresh one is created, so only
        // one is shown at a time.
        if (duplicateDialog != null && duplicateDialog.isShowing()) {
            duplicateDialog.dismiss();
            duplicateDialog = null;
        }
        duplicateDialog = new DuplicateApkDialog(activity, this, pInfo);
        duplicateDialog.createView();
        duplicateDialog.show();
    }

    public View createView(PackageInfo pInfo) {
        View view = View.inflate(activity,
            R.layout.backup_confirmation_dialog, null);
        setContentView(view);
        bindViews();
        setListeners();
        setupDefaults();
        showPackageInfo(pInfo);
        return view;
    }

    @Override
    public void onResult(boolean takeBackup, PackageInfo pInfo) {
        // DuplicateApkDialog calls this only when Backup is picked, with takeBackup true. By then
        // this dialog has already been dismissed, so the export relies only on the activity field.
        if (takeBackup) {
            extractApk(pInfo);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.badBtnOk:
                boolean isDuplicate = false;
                if (packageInfo != null) {
                    ApkExtractor extractor = new ApkExtractor();
                    try {
                        // hasExported chooses the path. If an export already exists, the duplicate
                        // prompt opens with freshly loaded PackageInfo; otherwise the APK is
                        // exported at once. A NameNotFoundException from that lookup is only
                        // logged, with no toast and no export.
                        isDuplicate = extractor.hasExported(activity,
                            packageInfo.packageName);
                        if (isDuplicate) {
                            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(packageInfo.packageName, 0);
                            showDuplicateDialog(pInfo);
                        } else {
                            extractApk(packageInfo);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(activity, " Sry Backup failed, try again :(", Toast.LENGTH_SHORT).show();
                }
                // OK closes this dialog whatever the outcome, including when the duplicate prompt
                // has just opened on top of it.
                dismiss();
                break;

            case R.id.badBtnCancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        boolean stopAlert = alertCheckBox.isChecked();
        // Stores true unless the checkbox is ticked, under the key BackupConfirmationDialog. Both
        // Cancel and OK reach this through dismiss.
        AppPreferences.setBoolean(-1, "BackupConfirmationDialog", !stopAlert);
    }
}
