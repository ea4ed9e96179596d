/*
 * Asks whether to export an app again when a copy already exists. It keeps the PackageInfo it was
 * built with and hands it back unchanged. Only the Backup button reports to the listener, with
 * takeBackup true; Skip just closes, so the listener never receives a false result from here.
 * createView must run before show, and the system-alert window type lets callers without an
 * Activity display it.
 */
package com.solmetec.apkextractor.extractor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.solmetec.apkextractor.extractor.R;

public class DuplicateApkDialog extends Dialog implements
    View.OnClickListener {

    private Context context;
    private AppInfoDialogListener listener;
    private Button skipButton, backupButton;
    private RelativeLayout holderLayout;
    private PackageInfo packageInfo;

    /**
     * The listener and pInfo are stored as given and are used only when Backup is clicked.
     */
    public DuplicateApkDialog(Context context, AppInfoDialogListener listener, PackageInfo pInfo) {
        super(context, R.style.MyMaterialThemeDialog);
        this.context = context;
        this.listener = listener;
        this.packageInfo = pInfo;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }

    private void bindViews() {
        holderLayout = (RelativeLayout) findViewById(R.id.dadRlParentHolder);
        skipButton = (Button) findViewById(R.id.dadBtnSkip);
        backupButton = (Button) findViewById(R.id.dadBtnBackup);
    }

    private void setListeners() {
        backupButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
    }

    // dialog width: 70% of the shorter screen side
    private void resizeDialog() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int min = Math.min(metrics.widthPixels, metrics.heightPixels);
        // For example, a 720 by 1280 screen gives (int)(0.7 * 720) = 504 pixels.
        int width = (int) (0.7 * min);
        holderLayout.getLayoutParams().width = width;
    }

    public View createView() {
        View view = View.inflate(context,
            R.layout.duplicate_apk_dialog, null);
        setContentView(view);
        bindViews();
        setListeners();
        resizeDialog();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dadBtnBackup:
                // The listener runs before dismiss, so its work starts while this dialog is still
                // on screen.
                listener.onResult(true, packageInfo);
                dismiss();
                break;

            case R.id.dadBtnSkip:
                dismiss();
                break;
        }
    }

    public interface AppInfoDialogListener {
        void onResult(boolean takeBackup, PackageInfo pInfo);
    }
}
