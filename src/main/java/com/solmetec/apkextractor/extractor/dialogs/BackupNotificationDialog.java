/*
 * Offers to back up an app known only by its package name, from any Context rather than an
 * Activity, in a system-alert window. On OK it asks ApkExtractor whether the app was exported
 * before. If so, it opens a DuplicateApkDialog and exports through onResult; otherwise it exports
 * by name at once. createView must be called with the package name before the dialog is shown,
 * because clicks read the stored name.
 */
package com.solmetec.apkextractor.extractor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.utils.ApkExtractor;
import com.solmetec.apkextractor.extractor.utils.AppActions;

public class BackupNotificationDialog extends Dialog implements
    DialogInterface.OnDismissListener,
    View.OnClickListener,
    DuplicateApkDialog.AppInfoDialogListener {

    private Context context;
    private Button okButton, cancelButton;
    private TextView infoText;
    private String packageName;
    private DuplicateApkDialog duplicateDialog;

    public BackupNotificationDialog(Context context) {
        super(context, R.style.MyMaterialThemeDialog);
        this.context = context;
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // TYPE_SYSTEM_ALERT makes this a system-level window, so it can appear without an Activity
        // window to attach to. The duplicate dialog uses the same type.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }

    private void bindViews() {
        infoText = (TextView) findViewById(R.id.bdoTvInfo);
        okButton = (Button) findViewById(R.id.bdoBtnOk);
        cancelButton = (Button) findViewById(R.id.bdoBtnCancel);
    }

    private void showDuplicateDialog(PackageInfo pInfo) {
        if (duplicateDialog != null && duplicateDialog.isShowing()) {
            duplicateDialog.dismiss();
            duplicateDialog = null;
        }
        duplicateDialog = new DuplicateApkDialog(context, this, pInfo);
        duplicateDialog.createView();
        duplicateDialog.show();
    }

    private void setListeners() {
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void showInfo(String packageName) {
        this.packageName = packageName;
        // AppActions.getAppName looks up the label from the package name, and the prompt text is
        // set only when the result is non-null.
        String appName = AppActions.getAppName(this.packageName, context);
        if (appName != null) {
            infoText.setText("Can I take backup of " + appName
                + " App ?");
        }
    }

    private void setupDefaults() {

    }

    /**
     * Reports the result as a toast, as the activity variant does: the extracted path, or "Failed".
     */
    private void extractApk(String packageName) {
        ApkExtractor extractor = new ApkExtractor();
        String path = null;
        try {
            // Unlike the activity variant, the export works from the package name and the Context,
            // not from a PackageInfo.
            path = extractor.exportApkByName(context, packageName);
            Toast.makeText(context, String.format(context.getString(R.string.toast_extracted), path), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed", Toast.LENGTH_LONG).show();
        }
    }

    public View createView(String packageName) {
        View view = View.inflate(context,
            R.layout.backup_notification_dialog, null);
        setContentView(view);
        bindViews();
        setListeners();
        showInfo(packageName);
        setupDefaults();
        return view;
    }

    /**
     * Nothing happens on dismissal; unlike the activity variant, no preference is stored.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onResult(boolean takeBackup, PackageInfo pInfo) {
        if (takeBackup) {
            extractApk(pInfo.packageName);
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bdoBtnOk:
                boolean isDuplicate = false;
                // packageName is null when createView was given null or never called, and then the
                // user only sees a failure toast.
                if (packageName != null) {
                    ApkExtractor extractor = new ApkExtractor();
                    try {
                        isDuplicate = extractor.hasExported(context,
                            packageName);
                        if (isDuplicate) {
                            // For a duplicate, PackageInfo is loaded for the duplicate dialog. A
                            // NameNotFoundException from that lookup is only logged, and no export
                            // happens.
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                            showDuplicateDialog(pInfo);
                        } else {
                            extractApk(packageName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, " Sry Backup failed, try again :(", Toast.LENGTH_SHORT).show();
                }
                // OK closes this dialog every time, even while the duplicate prompt opens on top
                // of it.
                dismiss();
                break;

            case R.id.bdoBtnCancel:
                dismiss();
                break;
        }
    }
}
