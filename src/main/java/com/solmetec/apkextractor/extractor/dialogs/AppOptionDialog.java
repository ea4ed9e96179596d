/*
 * Shows a small per-app menu with info, share and uninstall entries; each entry passes the chosen
 * app's ApplicationInfo to the AppActions singleton and then closes the dialog. createView must
 * run before setPackageInfo, because setPackageInfo changes the uninstall view that createView
 * binds. setPackageInfo must also run before any entry is clicked. The uninstall entry is hidden
 * for system apps.
 */
package com.solmetec.apkextractor.extractor.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.utils.AppActions;

public class AppOptionDialog extends Dialog implements
    View.OnClickListener {

    private Activity activity;
    private TextView infoView, shareView, uninstallView;
    private PackageInfo packageInfo;
    private LinearLayout holderLayout;

    public AppOptionDialog(Activity activity) {
        super(activity, R.style.MyMaterialThemeDialog);
        this.activity = activity;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void bindViews() {
        holderLayout = (LinearLayout) findViewById(R.id.adLlParentHolder);
        infoView = (TextView) findViewById(R.id.adLlTvInfo);
        shareView = (TextView) findViewById(R.id.adLlTvShare);
        uninstallView = (TextView) findViewById(R.id.adLlTvUninstall);
    }

    private void setListeners() {
        infoView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        uninstallView.setOnClickListener(this);
    }

    // dialog width: 70% of the shorter screen side
    private void resizeDialog() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int min = Math.min(metrics.widthPixels, metrics.heightPixels);
        // For example, a 1080 by 1920 display gives min 1080 and a width of (int)(0.7 * 1080) =
        // 756 pixels, and the cast drops any fraction.
        int width = (int) (0.7 * min);
        holderLayout.getLayoutParams().width = width;
    }

    /**
     * The order matters: listeners and resizing both need the views that bindViews looks up first.
     */
    public View createView() {
        View view = View.inflate(activity, R.layout.app_option_dialog, null);
        setContentView(view);
        bindViews();
        setListeners();
        resizeDialog();
        return view;
    }

    public void setPackageInfo(PackageInfo pInfo) {
        packageInfo = pInfo;
        // A set FLAG_SYSTEM bit marks a system app, and its uninstall entry is removed from the
        // layout. Otherwise the entry is made visible again, so a reused dialog does not keep a
        // hidden entry from an earlier app.
        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            uninstallView.setVisibility(View.GONE);
        } else {
            uninstallView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.adLlTvInfo:
                AppActions.getInstance().showAppInfo(packageInfo.applicationInfo);
                break;
            case R.id.adLlTvShare:
                AppActions.getInstance().shareApp(packageInfo.applicationInfo);
                break;
            case R.id.adLlTvUninstall:
                AppActions.getInstance().uninstallApp(packageInfo.applicationInfo);
                break;
        }
        // Each handled entry closes the dialog, and the isShowing check skips dismissing one that
        // is already gone.
        if (isShowing()) {
            dismiss();
        }
    }
}
