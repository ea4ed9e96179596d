/*
 * Main screen: a navigation drawer swaps one of three fragments into container_body, either the
 * app list under a filter (all, system or installed), settings, or about. The fields sectionType,
 * appFilter and title are shared state. Drawer selections and Back set them before calling
 * showSection, which builds the fragment from them. onPrepareOptionsMenu uses sectionType to show
 * sort and search only on the list. The toolbar search and sort actions are forwarded to
 * AppListFragment. onStart reloads ads and resets to the all-apps list. onResume and each
 * successful remote-config fetch compare the installed version code with the remote one and may
 * show an update dialog.
 */
package com.solmetec.apkextractor.extractor.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.broadcastreceiver.NetworkChangeReceiver;
import com.solmetec.apkextractor.extractor.firebase.FirebaseManager;
import com.solmetec.apkextractor.extractor.utils.AppActions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, NetworkChangeReceiver.ConnectivityListener {

    private Handler handler = new Handler();
    /**
     * Set in onCreate and returned by getInstance to code outside this activity, such as
     * ApkExtractor.
     */
    private static MainActivity instance;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Section currently shown; first set in onStart, and switched on by onBackPressed,
     * onPrepareOptionsMenu and showSection.
     */
    private FragmentType sectionType;
    /**
     * Filter given to each new AppListFragment; Settings and About leave it unchanged, so Back can
     * rebuild the same list.
     */
    private AppFilter appFilter;
    private SearchView searchView;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Toolbar title that showSection applies for the list and refreshTitle reapplies; set before
     * showSection is called.
     */
    private String title = null;
    private NetworkChangeReceiver networkReceiver;
    private AdView adView;
    /**
     * Action-bar items visible only while the app list section is active.
     */
    private int[] menuIds = new int[]{R.id.action_sort, R.id.action_search};
    /**
     * Last menu passed to onPrepareOptionsMenu, kept so refreshOptionsMenu can reapply visibility;
     * null until the menu is first prepared.
     */
    private Menu optionsMenu = null;
    private Toast toast;
    private FirebaseRemoteConfig remoteConfig = null;
    /**
     * Filled only by a successful remote-config fetch; with updatedVersion at 0, no non-negative
     * version code is below it, so checkForUpdate shows nothing before a fetch succeeds.
     */
    private boolean isForceUpdate = false;
    private Integer updatedVersion = 0;
    private AlertDialog updateDialog = null;

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            switch (sectionType) {
                case AppFragment:
                    showExitToast();
                    break;
                case SettingFragment:
                case AboutFragment:
                    // The title is rebuilt from appFilter because Settings and About overwrote the
                    // title field, and showSection(AppFragment) uses that field as it stands.
                    switch (appFilter) {
                        case All:
                            title = getString(R.string.all_apps);
                            break;

                        case SystemApp:
                            title = getString(R.string.system_apps);
                            break;

                        case InstalledApp:
                            title = getString(R.string.installed_apps);
                            break;
                    }

                    sectionType = FragmentType.AppFragment;
                    showSection(sectionType);

                    break;

                default:
                    super.onBackPressed();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        drawerLayout.setDrawerListener(drawerToggle);

        drawerToggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        // setSupportActionBar must run before getSupportActionBar, which otherwise returns null.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A fetch is started here only if a network is available when the activity is created.
        if (AppActions.isNetworkAvailable(this)) {
            // FIREBASE REMOTE CONFIG

            fetchRemoteConfig();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // On collapse, if the list fragment is still visible 500 ms later, selection mode is
        // turned off and its progress indicator hidden.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppListFragment fragment = getAppListFragment();
                        if (fragment != null && fragment.isVisible()) {
                            fragment.setSelectionEnabled(false);
                            fragment.hideProgress();
                        }
                    }
                }, 500);
                return true;
            }
        });

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Losing focus with an empty query collapses the search action view.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (searchView.getQuery().length() < 1)
                        getSupportActionBar().collapseActionView();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // happens on each change below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change reaches the visible list fragment, found by the tag
                // showFragment gave it; while Settings or About is shown, the lookup returns null
                // and the text is ignored.
                AppListFragment fragment = getAppListFragment();
                if (fragment != null && fragment.isVisible()) {
                    fragment.setSelectionEnabled(true);
                    fragment.search(newText);
                }
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // The update dialog is dismissed before the activity is destroyed so it is not left
        // attached to a finished window.
        if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here
        drawerLayout.closeDrawer(GravityCompat.START);

        // Each list entry sets sectionType, appFilter and title before showSection, which reads
        // appFilter and title from the fields; Settings and About keep the previous appFilter.
        switch (menuItem.getItemId()) {
            case R.id.nav_all_apps:
                sectionType = FragmentType.AppFragment;
                appFilter = AppFilter.All;
                title = getString(R.string.all_apps);
                showSection(sectionType);


                break;

            case R.id.nav_system_apps:
                sectionType = FragmentType.AppFragment;
                appFilter = AppFilter.SystemApp;
                title = getString(R.string.system_apps);
                showSection(sectionType);
                break;

            case R.id.nav_installed_apps:
                sectionType = FragmentType.AppFragment;
                appFilter = AppFilter.InstalledApp;
                title = getString(R.string.installed_apps);
                showSection(sectionType);
                break;

            case R.id.nav_setting:
                sectionType = FragmentType.SettingFragment;
                title = getString(R.string.setting_fragment);
                showSection(sectionType);
                break;

            case R.id.nav_about_us:
                sectionType = FragmentType.AboutFragment;
                title = getString(R.string.about_us);
                showSection(sectionType);
                break;

            case R.id.nav_rate:
                // For closing drawer
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                // Open Play Store
                openStore();

                break;

            case R.id.nav_exit:
                // For closing drawer
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                // Finish activity
                finish();
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                // Sort reaches the list through AppListFragment.getInstance(), not through the tag
                // lookup in getAppListFragment.
                AppListFragment.getInstance().showSortDialog();
                break;

            case android.R.id.home:
                drawerLayout.openDrawer(Gravity.LEFT);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;

        // Sort and search are shown only on the app list; this method also runs directly from
        // refreshOptionsMenu, not just from the framework.
        switch (sectionType) {
            case AppFragment:
                for (int id : menuIds) {
                    menu.findItem(id).setVisible(true);
                }
                break;
            case SettingFragment:
            case AboutFragment:
                for (int id : menuIds) {
                    menu.findItem(id).setVisible(false);
                }
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        // Runs on every resume with the values of the last successful fetch, so a pending update
        // dialog is shown again whenever the user returns.
        checkForUpdate();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Called from onStart, so a new ad request is made on every start.
        initAds();

        // The receiver is created once and reused across starts; only its listener is set again
        // each time.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
        }
        networkReceiver.setListener(this);

        // Every start, including a return from the background, resets to the all-apps list and
        // drops the previous section and filter.
        sectionType = FragmentType.AppFragment;
        appFilter = AppFilter.All;
        title = getString(R.string.all_apps);
        showSection(sectionType);
    }

    /**
     * Replaces the container's fragment and tags it with its simple class name, which is the tag
     * getAppListFragment looks up.
     */
    private void showFragment(Fragment fragment, String title) {
        getFragmentManager().beginTransaction().
                replace(R.id.container_body, fragment, fragment.getClass().getSimpleName()).
                commit();

        getSupportActionBar().setTitle(title);
    }

    /**
     * Back dismisses the dialog; other keys do nothing, and the caller returns true, so every key
     * is consumed either way.
     */
    private void handleDialogKey(DialogInterface dialog, int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                dialog.dismiss();
                break;
        }
    }

    /**
     * AppFragment builds a fresh AppListFragment from the current appFilter and title fields and
     * logs the switch with the filter name. Settings and About set their own titles.
     */
    private void showSection(FragmentType sectionType) {
        this.sectionType = sectionType;

        switch (this.sectionType) {
            case AppFragment:
                AppListFragment appListFragment = new AppListFragment();
                appListFragment.setFilter(appFilter);
                showFragment(appListFragment, title);
                // The content id is the hash code of the MainActivity class object, so it is the
                // same for every instance.
                FirebaseManager.getInstance().logSelectContent("" + MainActivity.class.hashCode(), MainActivity.class.getSimpleName(), "replaceFragment", appFilter.name());
                break;

            case SettingFragment:
                title = getString(R.string.setting_fragment);
                showFragment(new SettingsFragment(), title);
                break;

            case AboutFragment:
                title = getString(R.string.about_us);
                showFragment(new AboutFragment(), title);
                break;
        }
    }

    private void setInstance(MainActivity instance) {
        MainActivity.instance = instance;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    private void initAds() {
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        updateAdVisibility();
    }

    /**
     * Ads are hidden while offline; onNetworkChanged reruns this when connectivity changes.
     */
    private void updateAdVisibility() {
        if (AppActions.isNetworkAvailable(getApplicationContext())) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    private void openStore() {

        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            // Tries the Play Store app's market URI first; if no activity can handle it, opens the
            // web store page for the same package.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Two-tap exit: the first Back shows the toast, and a second Back while that same toast is
     * still on screen finishes the activity. The toast is kept in a field so its view can be
     * checked on the next press.
     */
    private void showExitToast() {
        if (toast == null)
            toast = Toast.makeText(this, "Tap back once more to exit.", Toast.LENGTH_SHORT);

        if (toast.getView().isShown()) {
            finish();
        } else {
            toast.show();
        }
    }

    /**
     * Returns null when no fragment with that tag is attached, for example while Settings or About
     * has replaced the list.
     */
    private AppListFragment getAppListFragment() {
        return ((AppListFragment) getFragmentManager().findFragmentByTag(AppListFragment.class.getSimpleName()));
    }

    public enum FragmentType {
        AppFragment,
        SettingFragment,
        AboutFragment,
    }

    public enum AppFilter {
        All,
        SystemApp,
        InstalledApp,
    }

    /**
     * Example: installed versionCode 12 with remote version 14 shows a dialog, the forced one if
     * isForceUpdate is set; an installed version of 14 or higher shows nothing. Any exception,
     * such as a failed package lookup, is only printed.
     */
    private void checkForUpdate() {
        try {

            Log.d(TAG, " isForceUpdate ==>" + isForceUpdate + ", updatedVersion" + updatedVersion);

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;

            Log.d(TAG, "pInfo.versionCode : " + pInfo.versionCode);

            if (versionCode < updatedVersion) {
                if (isForceUpdate) {
                    showForceUpdateDialog();
                } else {
                    showUpdateDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by both update dialogs; it opens the store listing for this app.
     */
    private DialogInterface.OnClickListener updateClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            openStore();
        }
    };

    /**
     * Optional prompt: Back dismisses it through handleDialogKey and Cancel cancels it. Any
     * earlier dialog is dismissed first so repeated resumes do not stack dialogs.
     */
    private void showUpdateDialog() {
        dismissUpdateDialog();

        updateDialog = new AlertDialog.Builder(this)
                .setTitle("New update available")
                .setMessage("Please update from Play Store")
                .setPositiveButton("Update", updateClickListener)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        handleDialogKey(dialog, keyCode);
                        return true;
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setIcon(R.drawable.logo_icon)
                .show();
    }

    /**
     * Not cancelable, and its key listener consumes every key including Back, so Update is the
     * only way out; while the version is still old, the next onResume shows it again.
     */
    private void showForceUpdateDialog() {
        dismissUpdateDialog();

        updateDialog = new AlertDialog.Builder(this)
                .setTitle("New update available")
                .setMessage("Please update from Play Store")
                .setCancelable(false)
                .setPositiveButton("Update", updateClickListener)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return true;
                    }
                })
                .setIcon(R.drawable.logo_icon)
                .show();
    }

    /**
     * Clearing the field after dismissing keeps onDestroy's isShowing check and later dismiss
     * calls off an old dialog.
     */
    private void dismissUpdateDialog() {
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    @Override
    public void onNetworkChanged() {
        updateAdVisibility();
    }


    /**
     * Shows the current title and the sort and search items of the current section.
     */
    public void refreshTitle() {
        getSupportActionBar().setTitle(title);
        refreshOptionsMenu();
    }

    /**
     * Calls onPrepareOptionsMenu directly on the saved menu; it does nothing before the menu has
     * been prepared once.
     */
    public void refreshOptionsMenu() {
        if (optionsMenu != null)
            onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * The fetch is tied to this activity's lifecycle. On success it activates the fetched values,
     * stores the force flag and target version, and checks at once, so a prompt can appear without
     * waiting for the next resume. A failed fetch leaves the earlier values as they were.
     */
    public void fetchRemoteConfig() {
        remoteConfig = FirebaseManager.getInstance().getRemoteConfig();
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {

            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Once the config is successfully fetched it must be activated before newly fetched
                    // values are returned.
                    remoteConfig.activateFetched();
                    isForceUpdate = remoteConfig.getBoolean("is_force_update");
                    // "current_version" must parse as a decimal integer; any other string makes
                    // parseInt throw inside this callback.
                    updatedVersion = Integer.parseInt(remoteConfig.getString("current_version"));

                    checkForUpdate();

                }
            }
        });
    }
}
