/*
 * Lists installed apps in a ListView and lets the user sort them, back one up with a tap, or
 * select several and extract them in the background. onStart pushes the restored sort to
 * AppListLoader and calls loadApps. loadApps either copies the loader's cached, filtered list into
 * apps or starts a load that answers through onAppsLoaded, and both paths end in updateAdapter,
 * which hides the progress bar. A long press starts a modal action mode whose done item copies the
 * adapter's selection into selectedApps and runs an ExtractTask over it.
 */
package com.solmetec.apkextractor.extractor.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.adapter.AppListAdapter;
import com.solmetec.apkextractor.extractor.firebase.FirebaseManager;
import com.solmetec.apkextractor.extractor.dialogs.SortDialog;
import com.solmetec.apkextractor.extractor.loader.AppListLoader;
import com.solmetec.apkextractor.extractor.utils.ApkExtractor;
import com.solmetec.apkextractor.extractor.utils.AppSorter;
import com.solmetec.apkextractor.extractor.utils.AppPreferences;
import com.solmetec.apkextractor.extractor.model.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class AppListFragment extends Fragment implements SortDialog.SortListener, AppListLoader.AppsLoadedListener {

    private static final String TAG = AppListFragment.class.getSimpleName();
    /**
     * Set in onCreateView, so getInstance returns null until this fragment's first view has been
     * created.
     */
    private static AppListFragment instance;
    private Activity activity;
    private AppListAdapter adapter;
    private ArrayList<AppInfo> apps = new ArrayList<>();

    private SortDialog sortDialog;
    private boolean ascending = true;
    /**
     * Placeholders until onCreateView restores the saved key and direction; the restored direction
     * defaults to descending when nothing is stored.
     */
    private AppSorter.SortKey sortType = AppSorter.SortKey.Date;
    private MainActivity.AppFilter filter = MainActivity.AppFilter.All;
    private ListView listView;
    private ProgressBar progressBar;
    private ArrayList<AppInfo> selectedApps = new ArrayList<>();
    /**
     * Used only to post the tooltip's delayed dismiss.
     */
    private Handler handler = new Handler();
    private ActionMode actionMode;
    private Dialog tooltipDialog;
    private ExtractTask extractTask;

    /**
     * Sorts in place by AppSorter's order, then reverses the whole list for descending, so
     * descending is the exact mirror of ascending, ties included.
     */
    private void sortList(ArrayList<AppInfo> apps) {
        Collections.sort(apps, new AppSorter(activity, sortType));
        if (!ascending) {
            Collections.reverse(apps);
        }
    }

    public static AppListFragment getInstance() {
        return instance;
    }

    /**
     * Selected positions are rows the adapter shows, after a search too. This must run before
     * finishActionMode, because ending the mode clears the adapter's selection.
     */
    private void collectSelectedApps() {
        if (selectedApps != null) {
            selectedApps.clear();
            selectedApps = null;
        }

        selectedApps = new ArrayList<>();
        SparseBooleanArray sb = adapter.getSelectedItems();

        // Each key in the sparse array is a row position, which the adapter maps back to its
        // AppInfo.
        for (int i = 0; i < sb.size(); i++) {
            selectedApps.add(adapter.getAppInfo(sb.keyAt(i)));
        }
        finishActionMode();
    }

    private void finishActionMode() {
        // Finishing the mode triggers onDestroyActionMode, which clears the adapter's selection.
        // Nulling the field keeps a later call from finishing the same mode twice.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private void runFirstTimeSetup() {
        // The flag reads false when never written. It is set to true before the defaults and
        // tooltip run, so later starts skip this block.
        boolean isFirstTime = AppPreferences.getBoolean(-1, "is_first_time", false);
        if (!isFirstTime) {
            AppPreferences.setBoolean(-1, "is_first_time", true);

            createDefaultSettings();
            showTooltip();
        }
    }

    private void createDefaultSettings() {
        // Creates an "Apk Extractor" folder at the external storage root when it is absent, and
        // stores its path as the output folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "Apk Extractor");
        if (!folder.exists())
            folder.mkdir();
        AppPreferences.setString(-1, "FolderPath", folder.getPath());
        AppPreferences.setBoolean(-1, "BackupNotificationOn", true);
        AppPreferences.setBoolean(-1, "BackupConfirmationDialog", true);
        // These defaults, descending by Date, match what onCreateView falls back to when the keys
        // are missing.
        AppPreferences.setBoolean(-1, "IS_ASCEN", false);
        AppPreferences.setString(-1, "SORT_TYPE", AppSorter.SortKey.Date.toString());
    }

    private void showTooltip() {
        // Drops any earlier tooltip first, so only one is on screen at a time.
        if (tooltipDialog != null) {
            if (tooltipDialog.isShowing()) {
                tooltipDialog.dismiss();
            }
            tooltipDialog = null;
        }
        // A full-screen translucent dialog with no title. A tap anywhere on its root layout closes
        // it; otherwise the handler closes it after a delay.
        tooltipDialog = new Dialog(activity, android.R.style.Theme_Translucent);
        tooltipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        tooltipDialog.setContentView(R.layout.tooltip_layout);
        RelativeLayout holder = (RelativeLayout) tooltipDialog.findViewById(R.id.tlRlParentHolder);
        tooltipDialog.show();
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tooltipDialog.dismiss();
            }
        });
        // Closes the tooltip 3000 ms, i.e. 3 seconds, after it appears, if a tap has not closed it
        // first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tooltipDialog.dismiss();
            }
        }, 3000);
    }

    private void updateAdapter() {
        // The adapter is created and attached to the list on the first call only; later calls just
        // replace its items.
        if (adapter == null) {
            adapter = new AppListAdapter(activity);
            listView.setAdapter(adapter);
        }
        adapter.setItems(apps);
        // This hides the progress bar that onCreateView made visible, once the first list arrives.
        hideProgress();
    }

    private void startExtractTask() {
        // Cancels a running extraction before starting a new one. With cancel(true), the old task
        // stops at its next isCancelled check or when its sleep is interrupted.
        if (extractTask != null) {
            extractTask.cancel(true);
            extractTask = null;
        }
        extractTask = new ExtractTask();
        extractTask.execute();
    }

    public void loadApps() {
        // While the loader holds no apps, the load runs through it and answers in onAppsLoaded.
        // Otherwise the loader's cached list, narrowed by the current filter, replaces apps at
        // once.
        if (AppListLoader.getInstance().isEmpty()) {
            AppListLoader.getInstance().load(this);
        } else {
            apps.clear();
            apps.addAll(AppListLoader.getInstance().getApps(filter));
            updateAdapter();
        }
    }

    @Override
    public void onSortChosen(AppSorter.SortKey sortKey, boolean ascending) {
        this.sortType = sortKey;
        this.ascending = ascending;
        // The new choice goes to the loader and to preferences, so later loads and the next
        // onCreateView use it; the list already loaded is re-sorted in place here.
        AppListLoader.getInstance().setSort(sortType, ascending);
        AppPreferences.setString(-1, "SORT_TYPE", sortType.toString());
        AppPreferences.setBoolean(-1, "IS_ASCEN", this.ascending);
        sortList(apps);
        updateAdapter();
    }

    public void setFilter(MainActivity.AppFilter filter) {
        // Takes effect on the next loadApps, from the cache or from a fresh load.
        this.filter = filter;
    }

    public void search(String query) {
        // Depends on the adapter, which exists only after updateAdapter has run once. The full
        // apps list is passed along with the query.
        adapter.applyFilter(query, apps);
    }

    @Override
    public void onAppsLoaded(ArrayList<AppInfo> apps) {
        // The list is taken from the loader through the current filter, the same way as the cached
        // branch of loadApps.
        this.apps.clear();
        this.apps.addAll(AppListLoader.getInstance().getApps(filter));
        updateAdapter();
    }

    public void setSelectionEnabled(boolean animate) {
        // The argument only sets the adapter's animate mode.
        adapter.setAnimate(animate);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void showSortDialog() {
        // An open sort dialog is hidden and dropped, then a new one opens with the current key and
        // direction. The user's choice comes back through onSortChosen.
        if (this.sortDialog != null) {
            if (this.sortDialog.isShowing()) {
                this.sortDialog.hide();
            }
            sortDialog = null;
        }
        sortDialog = new SortDialog();
        sortDialog.show(activity, this, sortType, ascending);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_fragment, container, false);
        FirebaseManager.getInstance().logSelectContent(AppListFragment.class.hashCode()+"", AppListFragment.class.getSimpleName(), "onCreateView", AppListFragment.class.getSimpleName());
        // Set first, so other classes can reach this fragment once its view exists. The activity
        // is cached for dialogs, sorting and the extraction task.
        instance = this;
        activity = getActivity();


        try {
            // A missing key keeps the field's current value. A stored name that matches no SortKey
            // constant makes valueOf throw, and the catch falls back to Date.
            String sortName = AppPreferences.getString(-1, "SORT_TYPE", null);
            if (sortName != null) {
                sortType = AppSorter.SortKey.valueOf(sortName);
            }
            if (sortType == null)
                sortType = AppSorter.SortKey.Date;
        } catch (Exception e) {
            e.printStackTrace();
            sortType = AppSorter.SortKey.Date;
        }

        // A missing key gives descending order, matching the first-run defaults.
        ascending = AppPreferences.getBoolean(-1, "IS_ASCEN", false);


        progressBar = (ProgressBar) rootView.findViewById(android.R.id.progress);
        // Stays visible until updateAdapter runs after the apps are loaded.
        progressBar.setVisibility(View.VISIBLE);
        listView = (ListView) rootView.findViewById(R.id.afLvList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A single tap backs up that row through the adapter. Because of the modal choice
                // mode set next, a long press starts the selection mode instead.
                adapter.startBackup(position);
            }
        });
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title counts the ListView's checked rows, while the adapter keeps its own
                // selection through toggleSelection. The done and select-all items read the
                // adapter's selection.
                mode.setTitle(listView.getCheckedItemCount() + " Selected");
                adapter.toggleSelection(position);
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_done:
                        // collectSelectedApps also ends the mode, so the selection is copied
                        // before it is cleared. No task starts when nothing was selected.
                        collectSelectedApps();
                        if (!selectedApps.isEmpty()) {
                            startExtractTask();
                        }
                        break;
                    case R.id.action_select_all:
                        // If toggling leaves nothing selected, the mode closes. Otherwise the
                        // title shows the adapter's count; after selecting five rows it reads "5
                        // Selected".
                        adapter.toggleSelectAll();
                        if (adapter.isSelectionEmpty()) {
                            finishActionMode();
                        } else {
                            mode.setTitle(adapter.getSelectedItems().size() + " Selected");
                        }
                        break;
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.contexual_menu, menu);
                // Kept so that finishActionMode can close the mode from code.
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter's selection however the mode ends, by back press or by
                // finishActionMode.
                adapter.clearSelection();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The restored sort reaches the loader before loadApps asks it for apps.
        MainActivity.getInstance().refreshTitle();
        AppListLoader.getInstance().setSort(sortType, ascending);
        loadApps();
        // Runs after the list load has started. On first run it writes the default settings and
        // shows the tooltip over the list.
        runFirstTimeSetup();
    }

    /**
     * Extracts selectedApps one by one. A failing app is logged and the loop moves on. Cancelling
     * stops the loop between apps. At the end "Failed" is shown if any app failed.
     */
    private class ExtractTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        /**
         * Set by extractPackage on the background thread, and read in onFinished on the main
         * thread after the loop.
         */
        private boolean failed;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Please wait...");
            // A back press cancels the dialog, and through the listener it also cancels the task;
            // touches outside the dialog do not.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ExtractTask.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        private void extractPackage(PackageInfo pInfo) {
            // Each app gets its own ApkExtractor. An exception marks the run failed but returns
            // normally, so the loop goes on to the next app.
            ApkExtractor extractor = new ApkExtractor();
            try {
                extractor.exportApk(pInfo);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
        }

        protected Void doInBackground(Void... params) {
            try {
                for (int i = 0; i < selectedApps.size(); i++) {
                    // Checked before each app, so a cancel lets the current export finish and then
                    // stops before the next one.
                    if (isCancelled())
                        break;
                    PackageInfo pInfo = selectedApps.get(i).getPackageInfo();
                    extractPackage(pInfo);
                    // Publishes the count done so far. After the first of 3 apps the message reads
                    // "Completed 1/3".
                    publishProgress(i + 1);
                    // A 50 ms pause between apps. cancel(true) interrupts the thread, and the
                    // InterruptedException from sleep lands in the catch below and ends the loop.
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread, so the dialog can be updated here.
         */
        protected void onProgressUpdate(Integer... progress) {
            updateMessage(progress);
        }

        private void updateMessage(Integer[] values) {
            // values[0] is the count sent by publishProgress, and the total is the size of
            // selectedApps.
            progressDialog.setMessage("Completed " + values[0] + "/" + selectedApps.size());
        }

        protected void onPostExecute(Void result) {
            // AsyncTask calls this only for a task that was not cancelled; a cancel from the
            // dialog has already closed it.
            onFinished(result);
        }

        private void onFinished(Void result) {
            progressDialog.dismiss();
            // One toast covers the whole run, however many apps failed.
            if (failed) Toast.makeText(activity, "Failed", Toast.LENGTH_LONG).show();
        }
    }
}
