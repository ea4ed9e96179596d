/*
 * Lets the user pick a sort key (name, date or size) and a direction, and reports both through
 * SortListener. It wraps a Dialog instead of being one, and each show call builds a new Dialog
 * with fresh views and listeners. Clicking a key changes only the pending sortKey and the check
 * marks. The ascending or descending button commits that key with its direction and closes the
 * dialog, while the close button discards the choice.
 */
package com.solmetec.apkextractor.extractor.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.utils.AppSorter.SortKey;

public class SortDialog implements
    View.OnClickListener {

    private SortListener listener;
    private Activity activity;
    private Dialog dialog = null;
    private CheckedTextView nameCheck, dateCheck, sizeCheck;
    private Button ascendingButton, descendingButton;
    private ImageButton closeButton;
    /**
     * The pending key is seeded by show, changed by the key entries, and read only when a
     * direction button is clicked.
     */
    private SortKey sortKey;

    /**
     * Does nothing when show was never called or the dialog is already closed.
     */
    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void updateChecks(View view) {
        // All three entries are unchecked and then the clicked one is checked, so exactly one of
        // the three known ids ends up checked.
        CheckedTextView ctv = (CheckedTextView) view;
        nameCheck.setChecked(false);
        dateCheck.setChecked(false);
        sizeCheck.setChecked(false);
        switch (view.getId()) {
            case R.id.xfpsdRlCtvName:
            case R.id.xfpsdRlCtvDate:
            case R.id.xfpsdRlCtvSize:
                ctv.setChecked(true);
                break;
        }
    }

    public void show(Activity activity, SortListener listener,
                     SortKey key, boolean ascending) {
        this.activity = activity;
        this.listener = listener;

        dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sort_dialog);

        nameCheck = (CheckedTextView) dialog
            .findViewById(R.id.xfpsdRlCtvName);
        dateCheck = (CheckedTextView) dialog
            .findViewById(R.id.xfpsdRlCtvDate);
        sizeCheck = (CheckedTextView) dialog
            .findViewById(R.id.xfpsdRlCtvSize);
        ascendingButton = (Button) dialog
            .findViewById(R.id.xfpspwAscenBtn);
        descendingButton = (Button) dialog
            .findViewById(R.id.xfpspwDesBtn);
        closeButton = (ImageButton) dialog
            .findViewById(R.id.xfpspwLlIBtnClose);
        nameCheck.setOnClickListener(this);
        dateCheck.setOnClickListener(this);
        sizeCheck.setOnClickListener(this);
        ascendingButton.setOnClickListener(this);
        descendingButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        sortKey = key;
        // If the key matches none of the three, no entry starts checked.
        if (sortKey == SortKey.Name)
            nameCheck.setChecked(true);
        else if (sortKey == SortKey.Date)
            dateCheck.setChecked(true);
        else if (sortKey == SortKey.Size)
            sizeCheck.setChecked(true);

        // The tick icon marks the current direction on just one of the two buttons.
        if (ascending)
            ascendingButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.tick_icon, 0, 0, 0);
        else
            descendingButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.tick_icon, 0, 0, 0);

        dialog.show();
    }

    /**
     * Returns false before the first show as well as after closing.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.xfpspwDesBtn:
                // The listener receives the pending key, which may differ from the key passed to
                // show.
                listener.onSortChosen(sortKey, false);
                hide();
                break;
            case R.id.xfpspwAscenBtn:
                listener.onSortChosen(sortKey, true);
                hide();
                break;
            case R.id.xfpspwLlIBtnClose:
                hide();
                break;
            case R.id.xfpsdRlCtvName:
                sortKey = SortKey.Name;
                updateChecks(v);
                break;
            case R.id.xfpsdRlCtvDate:
                sortKey = SortKey.Date;
                updateChecks(v);
                break;
            case R.id.xfpsdRlCtvSize:
                sortKey = SortKey.Size;
                updateChecks(v);
                break;
        }
    }

    public interface SortListener {
        void onSortChosen(SortKey key, boolean ascending);
    }
}
