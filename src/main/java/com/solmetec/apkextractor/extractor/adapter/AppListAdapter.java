/*
 * Backs a list view of installed apps. It holds a working copy of AppInfo items, narrows it by a
 * case-insensitive label filter applied to a full list the caller passes in, and binds each row
 * with highlighted match text, dates, icon and selection colour. Selection is a position-keyed
 * sparse array that the caller toggles and reads back. A backup request from a row goes through a
 * confirmation dialog when that preference is on; otherwise it goes straight to ApkExtractor, with
 * a DuplicateApkDialog first for apps already exported, which answers through onResult. The
 * context is cast to Activity wherever dialogs are built, so it must be one.
 */
package com.solmetec.apkextractor.extractor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.dialogs.AppOptionDialog;
import com.solmetec.apkextractor.extractor.dialogs.BackupConfirmationDialog;
import com.solmetec.apkextractor.extractor.dialogs.DuplicateApkDialog;
import com.solmetec.apkextractor.extractor.model.AppInfo;
import com.solmetec.apkextractor.extractor.utils.ApkExtractor;
import com.solmetec.apkextractor.extractor.utils.IconLoader;
import com.solmetec.apkextractor.extractor.utils.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter implements DuplicateApkDialog.AppInfoDialogListener {

    private static final String TAG = AppListAdapter.class.getSimpleName();

    /**
     * Shared by all rows; format receives the long millisecond timestamps from AppInfo directly.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");

    private Context context = null;

    /**
     * Working list shown by the adapter; it is created once and only cleared and refilled by
     * setItems, so it is never null and callers' lists are copied in, not kept.
     */
    private List<AppInfo> items;

    /**
     * Lower-cased query set by applyFilter; null until then, which highlightText treats as no
     * highlighting.
     */
    private String filter;

    // For lazy loading of icons
    private IconLoader iconLoader;

    // To store selected items
    private SparseBooleanArray selected;

    private PackageManager packageManager;

    private Animation slideDownAnimation, slideUpAnimation;

    /**
     * Position of the last animated row, compared in getView to pick the slide direction; starts
     * at 0.
     */
    private int lastPosition;

    /**
     * When false, rows bind without animation and lastPosition is not updated.
     */
    private boolean animate;

    /**
     * Kept so a later request can dismiss or reuse the dialog already on screen instead of
     * stacking a new one.
     */
    private DuplicateApkDialog infoDialog;
    private AppOptionDialog optionsDialog;
    private BackupConfirmationDialog backupDialog;

    public AppListAdapter(Context context) {
        this.context = context;
        if (items == null) items = new ArrayList<>();

        if (iconLoader == null) {
            iconLoader = new IconLoader(this.context);
        }
        selected = new SparseBooleanArray();
        packageManager = this.context.getPackageManager();

        slideDownAnimation = AnimationUtils.loadAnimation(this.context, R.anim.down_from_top);
        slideUpAnimation = AnimationUtils.loadAnimation(this.context, R.anim.up_from_bottom);
    }

    /**
     * Exports the package's APK and reports the outcome by toast: the name returned by exportApk
     * on success, or "Failed" after printing the stack trace for any exception, so callers never
     * see an error thrown.
     */
    private void extractApp(PackageInfo packageInfo) {
        ApkExtractor extractor = new ApkExtractor();
        try {
            String extractedName = extractor.exportApk(packageInfo);
            Toast.makeText(context, String.format(context.getString(R.string.toast_extracted), extractedName), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the plain text, then colours each non-overlapping occurrence of the filter blue.
     * Matching runs on a lower-cased copy, so the filter must already be lower case, as
     * applyFilter ensures. Each pass rebuilds the spannable from the view's current text, which
     * keeps earlier spans. Example: for text "Chrome" and filter "r" there is a match at 2, span
     * 2–3 is coloured, and the next search starts at 3, finds nothing and ends the loop.
     */
    private void highlightText(TextView textView, String realString, String filter) {
        textView.setText(realString);
        if (filter != null && !filter.isEmpty()) {
            String text = realString.toLowerCase();
            int startPos = text.indexOf(filter, 0);
            int endPos;
            // The next search starts at the end of the previous match, so for "aaa" with filter
            // "aa" only positions 0–2 are coloured.
            for (int begin = 0; startPos >= 0 && begin < text.length();
                 begin = endPos, startPos = text.indexOf(filter, begin)) {
                endPos = startPos + filter.length();
                Spannable spanText = new SpannableString(textView.getText());
                spanText.setSpan(new ForegroundColorSpan(Color.BLUE), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spanText);
            }
        }
    }

    /**
     * Keeps the items whose lower-cased label contains the current filter and installs them via
     * setItems; it relies on this.filter being set, so it is only reached through applyFilter.
     */
    private void filterItems(ArrayList<AppInfo> filteredList) {
        ArrayList<AppInfo> resultList = new ArrayList<>();
        for (AppInfo infoItem : filteredList) {
            String name = infoItem.getPackageInfo().applicationInfo.loadLabel(packageManager).toString().toLowerCase();
            if (name.contains(filter.toLowerCase()))
                resultList.add(infoItem);
        }
        setItems(resultList);
    }

    /**
     * Closes a DuplicateApkDialog still on screen, then builds a new one for this package with
     * this adapter as its listener, so the user's answer arrives in onResult.
     */
    private void showInfoDialog(PackageInfo packageInfo) {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        infoDialog = new DuplicateApkDialog((Activity) context, this, packageInfo);
        infoDialog.createView();
        infoDialog.show();
    }

    /**
     * Copies the given list into items (null leaves it empty) and redraws; the selected positions
     * are left as they are.
     */
    public void setItems(List<AppInfo> items) {
        this.items.clear();
        if (items != null) this.items.addAll(items);
        notifyDataSetChanged();
    }

    public AppInfo getAppInfo(int pos) {
        return items.get(pos);
    }

    /**
     * Unselecting deletes the key instead of storing false, so selected.size() always equals the
     * number of selected rows, which isSelectionEmpty and toggleSelectAll rely on.
     */
    public void setSelected(int pos, boolean selection) {
        if (selection)
            selected.put(pos, selection);
        else
            selected.delete(pos);
        notifyDataSetChanged();
    }

    /**
     * Lower-cases the query before filtering, so filter must not be null; an empty query shows
     * unfilteredList unchanged.
     */
    public void applyFilter(String filter, ArrayList<AppInfo> unfilteredList) {
        this.filter = filter.toLowerCase();
        if (!this.filter.isEmpty()) filterItems(unfilteredList);
        else setItems(unfilteredList);
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    /**
     * Called by DuplicateApkDialog; only a true result extracts the APK again.
     */
    @Override
    public void onResult(boolean result, PackageInfo packageInfo) {
        if (result) extractApp(packageInfo);
    }

    public void clearSelection() {
        // Replaces the array rather than clearing it, so an array obtained earlier from
        // getSelectedItems keeps its old contents.
        selected = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Compares counts: with 5 items and 2 selected, positions 0–4 all become selected; once all 5
     * are selected, a second call clears them.
     */
    public void toggleSelectAll() {
        if (selected.size() != items.size()) {
            for (int i = 0; i < items.size(); i++) {
                selected.put(i, true);
            }
        } else {
            selected.clear();
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int pos) {
        // An absent key reads as false, so an unselected row becomes selected.
        setSelected(pos, !selected.get(pos));
    }

    public SparseBooleanArray getSelectedItems() {
        // Returns the live array, not a copy; later toggles show up in it until clearSelection
        // replaces it.
        return selected;
    }

    /**
     * With the "BackupConfirmationDialog" preference on (off by default), one reused dialog is
     * rebuilt for this package and shown. Otherwise the APK is extracted at once, unless
     * hasExported reports an earlier export, in which case the duplicate dialog asks first.
     */
    public void startBackup(int pos) {
        boolean confirmFirst = AppPreferences.getBoolean(-1, "BackupConfirmationDialog", false);
        Activity activity = (Activity) context;
        if (confirmFirst) {
            if (backupDialog == null)
                backupDialog = new BackupConfirmationDialog(activity);
            if (backupDialog.isShowing()) backupDialog.dismiss();
            backupDialog.createView(getAppInfo(pos).getPackageInfo());
            backupDialog.show();
        } else {
            AppInfo item = getAppInfo(pos);
            ApkExtractor extractor = new ApkExtractor();
            boolean isDuplicate = extractor.hasExported(activity, item.getPackageName());
            if (!isDuplicate)
                extractApp(item.getPackageInfo());
            else showInfoDialog(item.getPackageInfo());
        }
    }

    public boolean isSelectionEmpty() {
        return selected.size() == 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getAppInfo(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a new row is inflated and has its child views cached; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_child_item, parent, false);
            holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.lciLlParentHolder);
            holder.cardView = (CardView) convertView.findViewById(R.id.lciCardView);
            holder.packageNameView = (TextView) convertView.findViewById(R.id.lciTvPackageName);
            holder.iconView = (ImageView) convertView.findViewById(R.id.lciIvAppIcon);
            holder.appNameView = (TextView) convertView.findViewById(R.id.lciTvAppName);
            holder.moreButton = (ImageButton) convertView.findViewById(R.id.lciIBtnMoreOptions);
            holder.installDateView = (TextView) convertView.findViewById(R.id.lciTvInstallDate);
            holder.updateDateView = (TextView) convertView.findViewById(R.id.lciTvUpdatedDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final AppInfo appInfo = items.get(position);

        PackageInfo packageInfo = appInfo.getPackageInfo();
        String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        String version = "Version : " + appInfo.getVersionName();
        highlightText(holder.appNameView, appName + " (" + version + ")", filter);
        highlightText(holder.packageNameView, appInfo.getPackageName(), filter);
        String installDate = "Installed Date : " + DATE_FORMAT.format(appInfo.getInstallTime());
        highlightText(holder.installDateView, installDate, filter);
        String updateDate = "Updated Date : " + DATE_FORMAT.format(appInfo.getUpdateTime());
        highlightText(holder.updateDateView, updateDate, filter);
        // The icon view is tagged with its current position before the load starts, and the same
        // position is passed to loadIcon.
        holder.iconView.setTag(position);
        iconLoader.loadIcon(appInfo.getPackageInfo(), holder.iconView, position);
        if (animate) {
            // A position higher than the last animated row slides up from the bottom, any other
            // slides down from the top; for example, lastPosition 4 and position 5 gives
            // slideUpAnimation.
            holder.cardView.startAnimation(position > lastPosition ? slideUpAnimation : slideDownAnimation);
            lastPosition = position;
        }
        // The listener is set on every bind because rows are recycled, and it captures this row's
        // appInfo. The options dialog is created once and rebuilt with the new package on each
        // click.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = (Activity) context;
                if (optionsDialog == null)
                    optionsDialog = new AppOptionDialog(act);
                optionsDialog.createView();
                optionsDialog.setPackageInfo(appInfo.getPackageInfo());
                optionsDialog.show();
            }
        });
        // Both branches set a colour, so a recycled row never keeps the highlight of the row it
        // showed before.
        if (selected.get(position)) {
            holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryLightMost));
        } else {
            holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.card_view_color));
        }
        return convertView;
    }

    // ViewHolder for saving the time of calling findViewById()
    private static class ViewHolder {
        private LinearLayout rootLayout;
        private CardView cardView;
        private TextView packageNameView;
        private ImageView iconView;
        private TextView appNameView;
        private TextView updateDateView;
        private TextView installDateView;
        private ImageButton moreButton;
    }

}
