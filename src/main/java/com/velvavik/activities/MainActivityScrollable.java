/*
 * Runs the main screen: a four-page ViewPager2 driven by tabs (home, top games, top downloads,
 * categories), a drill-down container over the pages for category browsing, and app-detail pages
 * pushed onto the FragmentManager back stack over the whole layout. Drill-down pages are tracked
 * by hand in backStackFragments, while app details use the real back stack, and onBackPressed and
 * getLastFragmentOnBackStack consult both in that order. On a configuration change the activity
 * saves the tab, drill-down categories, app details and any open dialog into pending fields, tears
 * down every fragment and rebuilds the pager. The saved state is reopened later through
 * dispatchPendingNavigation and dispatchRestoreDialog. An offline panel with its own refresh is
 * built lazily, and onCreate can route an incoming URI either to the installer or to an
 * app-details lookup.
 */
package com.velvavik.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.velvavik.R;
import com.velvavik.UptodownApp;
import com.velvavik.asyncTasks.AsyncTaskGetProgramByPackagename;
import com.velvavik.core.activities.InstallerActivity;
import com.velvavik.fragments.AppDetailsFragment;
import com.velvavik.fragments.CategoriesFragment;
import com.velvavik.fragments.HomeFragment;
import com.velvavik.fragments.ParentCategoryFragment;
import com.velvavik.fragments.TopByCategoryFragment;
import com.velvavik.listener.AsyncTaskGetProgramByPackagenameListener;
import com.velvavik.models.AppInfo;
import com.velvavik.models.Category;
import com.velvavik.models.Download;
import com.velvavik.util.CommonCode;
import com.velvavik.util.StaticResources;

import java.util.ArrayList;
import java.util.List;

/**
 * As the package-lookup listener it receives the result of the lookup started in onCreate in
 * onAppInfoReceived.
 */
public class MainActivityScrollable extends MainActivity implements AsyncTaskGetProgramByPackagenameListener {

    /**
     * onActivityResult drops results with this code and does not pass them on to the superclass.
     */
    public static final int REQUEST_CODE_APP_CACHED = 12345;

    /**
     * Stays null until showErrorNoConnection first runs, so the visibility checks treat null as
     * hidden.
     */
    private RelativeLayout errorNoConnectionContainer;
    private TextView toolbarTitle;

    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    /**
     * These four are set by createFragment when the adapter builds each page and are cleared on
     * configuration change, so each use checks for null first.
     */
    private HomeFragment homeFragment;
    private ParentCategoryFragment parentCategoryFragment;
    private TopByCategoryFragment topByCategoryFragment;
    private CategoriesFragment categoriesFragment;

    /**
     * Found inside the offline panel. refreshAllFragments uses its visibility as a guard against
     * starting a second reload, and showErrorNoConnection hides it again.
     */
    private ProgressBar progressBar;

    /**
     * Kept in fields so a repeated setupViewPager call can detach the old mediator and remove the
     * old listener before attaching new ones.
     */
    private TabLayoutMediator tabLayoutMediator;
    private TabLayout.OnTabSelectedListener tabSelectedListener;

    private void initViews() {
        // Computed only while the shared static value is 0, so later calls and rotations keep the
        // first result. getSize reports the current orientation, so height is used in landscape
        // and width in portrait. For example, 1080x2340 in portrait gives 1080*0.4 = 432, and
        // 2340x1080 in landscape also gives 432.
        if (StaticResources.heightFeatureLandscape == 0) {
            Display mDisplay = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            mDisplay.getSize(size);
            int mScreenWidth = size.x;
            int mScreenHeight = size.y;
            if (UptodownApp.Companion.isInLandscape()) {
                StaticResources.heightFeatureLandscape = (int) (mScreenHeight * 0.4);
            } else {
                StaticResources.heightFeatureLandscape = (int) (mScreenWidth * 0.4);
            }
        }

        viewPager = findViewById(R.id.view_pager);
        // The offscreen limit equals the page count, so all four pages stay alive. With swiping
        // turned off, pages change only through the tabs.
        viewPager.setOffscreenPageLimit(FRAGMENTS_NON_ON_BACK_STACK);
        viewPager.setUserInputEnabled(false);
        tabLayout = findViewById(R.id.tabs);

        toolbarTitle = findViewById(R.id.tv_title_main);
        toolbarTitle.setTypeface(UptodownApp.tfRobotoRegular);
    }

    /**
     * Empties the drill-down list and puts the categories list back into the drill-down container.
     * If the categories page hasn't been created yet, only the list is reset. A commit is skipped
     * while finishing or after the manager is destroyed. A commit that throws, as one made after
     * state is saved does, is printed and ignored.
     */
    private void showCategoriesFragment() {
        backStackFragments = new ArrayList<>();

        if (null != categoriesFragment) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_parent_fragments, categoriesFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (!isFinishing() && !getSupportFragmentManager().isDestroyed()) {
                try {
                    transaction.commit();

                    // The title is only changed when the categories tab is the one showing, so a
                    // reset from another tab leaves that tab's title alone.
                    if (tabLayout.getSelectedTabPosition() == 3) {
                        setTitleToolbar(getString(R.string.categories_title));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Positions 0 to 2 get their own icons, and every other position, including negatives, gets
     * the categories icon.
     */
    public static void dispatchTabIcon(TabLayout.Tab tab, int position) {
        if (position == 0) {
            tab.setIcon(R.drawable.selector_icon_tab_home);
        } else if (position == 1) {
            tab.setIcon(R.drawable.selector_icon_tab_games);
        } else if (position == 2) {
            tab.setIcon(R.drawable.selector_icon_tab_top);
        } else {
            tab.setIcon(R.drawable.selector_icon_tab_categories);
        }
    }

    private void setupViewPager() {
        // The adapter calls createFragment lazily. Each branch stores the new instance in its
        // field so that reselect, refresh and back handling can reach the page. The final else
        // covers position 3 and any larger count.
        FragmentStateAdapter viewPagerAdapter = new FragmentStateAdapter(getSupportFragmentManager(), getLifecycle()) {

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                if (position == 0) {
                    homeFragment = new HomeFragment();
                    return homeFragment;
                } else if (position == 1) {
                    Category category = new Category();
                    category.setId(523);
                    category.setName(getString(R.string.top_games_title));
                    parentCategoryFragment = ParentCategoryFragment.Companion.newInstance(category);
                    return parentCategoryFragment;
                } else if (position == 2) {
                    Category category = new Category();
                    category.setId(-1);
                    category.setName(getString(R.string.top_downloads_title));
                    topByCategoryFragment = TopByCategoryFragment.Companion.newInstance(category, false);
                    return topByCategoryFragment;
                } else {
                    categoriesFragment = new CategoriesFragment();
                    return categoriesFragment;
                }
            }

            @Override
            public int getItemCount() {
                return FRAGMENTS_NON_ON_BACK_STACK;
            }
        };
        viewPager.setAdapter(viewPagerAdapter);

        // Without this, a second call would leave the old mediator and listener attached to the
        // same tabs, and every selection would run twice.
        if (null != tabLayoutMediator) {
            tabLayoutMediator.detach();
        }
        if (null != tabSelectedListener) {
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        }
        tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, ScrollableTabConfigurator.instance);
        tabLayoutMediator.attach();
        tabLayout.addOnTabSelectedListener(tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Any selection closes app-detail pages and returns the drill-down to the
                // categories list, so switching tabs always starts from each page's top level.
                popAllFragmentsOnBackStack();
                showCategoriesFragment();

                int posSelected = tabLayout.getSelectedTabPosition();
                // The drill-down container lies over every page, so it shows only under the
                // categories tab; elsewhere a categories list put back into it would cover the page.
                findViewById(R.id.fl_parent_fragments).setVisibility(posSelected == 3 ? View.VISIBLE : View.GONE);
                if (posSelected == 0) {
                    setTitleToolbar("");
                    setAppBarTransparent();
                } else {
                    if (posSelected == 1) setTitleToolbar(getString(R.string.top_games_title));
                    else if (posSelected == 2)
                        setTitleToolbar(getString(R.string.top_downloads_title));
                    else setTitleToolbar(getString(R.string.categories_title));

                    setAppBarOpaque();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Re-tapping the current tab scrolls that page to its top, or on the categories
                // tab backs out of any drill-down to the list.
                if (tab.getPosition() == 0) { // Home
                    if (null != homeFragment) {
                        homeFragment.scrollToTop();
                    }
                } else {
                    if (tab.getPosition() == 1) { // Top games
                        if (null != parentCategoryFragment) {
                            parentCategoryFragment.scrollToTop();
                        }
                    } else if (tab.getPosition() == 2) { // Most downloaded
                        if (null != topByCategoryFragment) {
                            topByCategoryFragment.scrollToTop();
                        }
                    } else if (tab.getPosition() == 3) { // Categories
                        showCategoriesFragment();
                    }
                }
            }
        });
    }

    /**
     * Out-of-range or already-selected positions are ignored, and getTabAt returns null for a
     * negative index. Selecting a tab fires onTabSelected, which pops app details and resets the
     * drill-down as a side effect.
     */
    public void changeToTab(int tabPosition) {
        if (tabPosition < tabLayout.getTabCount() && tabLayout.getSelectedTabPosition() != tabPosition) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
            if (tab != null) {
                tab.select();
            }
        }
    }

    @Override
    public void finish() {
        // Every finish call, including the restart in onActivityResult, goes through
        // finishWithoutTransition.
        finishWithoutTransition();
    }

    public void firstLoadFinished() {
        removeSplashView();
    }

    @Override
    protected Fragment getLastFragmentOnBackStack() {
        // While app details sit on the FragmentManager back stack, this returns the most recently
        // added fragment in the manager. Otherwise it returns the deepest drill-down page, or null
        // when both are empty.
        Fragment fragment = null;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            final List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            fragment = fragmentList.get(fragmentList.size() - 1);
        } else if (backStackFragments.size() > 0) {
            fragment = backStackFragments.get(backStackFragments.size() - 1);
        }
        return fragment;
    }

    public void hideErrorNoConnection() {
        if (errorNoConnectionContainer != null && errorNoConnectionContainer.getVisibility() == View.VISIBLE) {
            errorNoConnectionContainer.setVisibility(View.GONE);
        }
    }

    public void homeFragmentLoaded() {
        // The runnable is queued on the current thread's looper, so it runs after the current
        // message finishes instead of inside this call.
        new Handler().post(new MainActivityScrollableTask(this));
    }

    // Reopens the tab, categories and app details saved before a configuration change.
    public static void dispatchPendingNavigation(MainActivityScrollable activity) {
        activity.restorePendingState();
    }

    private void restorePendingState() {
        // Tab 0 is the default after rebuilding, so only a later tab is reselected. The order
        // matters: the tab is chosen first (which resets the drill-down), then the parent category
        // and then the category are appended on top, and app details are pushed last over them.
        // Each pending field is cleared after use so the page is not opened twice.
        if (savedTabPosition > 0) {
            changeToTab(savedTabPosition);
        }
        if (null != pendingParentCategory) {
            viewParentCategory(pendingParentCategory);
            pendingParentCategory = null;
        }
        if (null != pendingCategory) {
            viewCategory(pendingCategory, false);
            pendingCategory = null;
        }
        if (null != pendingAppInfo) {
            viewAppDetail(pendingAppInfo, pendingAppInfo.getIdPrograma());
            pendingAppInfo = null;
        }
    }

    public boolean isErrorNoConnectionVisible() {
        return errorNoConnectionContainer != null && errorNoConnectionContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1002 refreshes the downloads queue indicator, and a result code of 1003
        // restarts the activity by finishing and relaunching its own intent. Only other codes
        // reach the superclass.
        if (requestCode == REQUEST_CODE_APP_CACHED) {
            // Intentionally ignored.
        } else if (requestCode == 1002) {
            updateFloatingDownloadsQueueVisibility();

            if (resultCode == 1003) {
                finish();
                startActivity(this.getIntent());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onAppInfoReceived(AppInfo appInfo) {
        // A null result means the lookup found nothing, so the screen stays as it is.
        if (null != appInfo) {
            viewAppDetail(appInfo, appInfo.getIdPrograma());
        }
    }

    /**
     * The dispatch helpers forward a click to the matching parent navigation method and ignore the
     * view argument.
     */
    public static void dispatchDownloadsClick(MainActivityScrollable activity, View v) {
        activity.verMyDownloads();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the drawer, pop an app-detail page, step back one
        // drill-down page, return to the home tab, and finally the default behaviour.
        if (!closeDrawerLayout()) {
            final boolean result = getSupportFragmentManager().popBackStackImmediate();
            final int backStackFragmentsCount = getSupportFragmentManager().getBackStackEntryCount();

            if (result && backStackFragmentsCount >= 0) {
                return;
            } else {
                // This local count, taken before removal, shadows the list field, which is why the
                // list is reached through this. For example, with [Parent A, Top B] the count is
                // 2: B is removed and A is shown with its name as the title. With a count of 1 the
                // list becomes empty and the categories list returns.
                final int backStackFragments = this.backStackFragments.size();

                if (backStackFragments > 0) {
                    this.backStackFragments.remove(backStackFragments - 1);

                    if (backStackFragments == 1) { // Show categories fragment.
                        if (null != categoriesFragment) {
                            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fl_parent_fragments, categoriesFragment);
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            if (!isFinishing() && !getSupportFragmentManager().isDestroyed()) {
                                try {
                                    transaction.commit();

                                    setTitleToolbar(getString(R.string.categories_title));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        final Fragment fragment = this.backStackFragments.get(this.backStackFragments.size() - 1);
                        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fl_parent_fragments, fragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                        // Only these two types supply a title. For any other fragment the current
                        // title is left unchanged.
                        String title = null;
                        if (fragment instanceof ParentCategoryFragment) {
                            title = ((ParentCategoryFragment) fragment).getParentCategory().getName();
                        } else if (fragment instanceof TopByCategoryFragment) {
                            final TopByCategoryFragment topByCategoryFragment = (TopByCategoryFragment) fragment;
                            title = topByCategoryFragment.getCategory().getName();
                        }

                        if (!isFinishing() && !getSupportFragmentManager().isDestroyed()) {
                            try {
                                transaction.commit();

                                if (null != title) {
                                    setTitleToolbar(title);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    if (viewPager.getCurrentItem() != 0) {
                        changeToTab(0);
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    /**
     * A value of -1 or null means nothing is pending. restoreDialogState checks pendingDialogType
     * > 0 and restorePendingState checks savedTabPosition > 0.
     */
    private int savedTabPosition = -1;
    private AppInfo pendingAppInfo = null;
    private Category pendingCategory = null;
    private Category pendingParentCategory = null;
    private int pendingDialogType = -1;
    private String pendingDialogMsg = null;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The tab is read before super runs and before the pager is rebuilt, because
        // setupViewPager starts over at page 0.
        savedTabPosition = viewPager.getCurrentItem();

        super.onConfigurationChanged(newConfig);

        Fragment fragment = getLastFragmentOnBackStack();
        if (fragment instanceof AppDetailsFragment) {
            AppDetailsFragment appDetailsFragment = (AppDetailsFragment) fragment;

            pendingAppInfo = appDetailsFragment.getAppInfo();

            AlertDialog dialog = appDetailsFragment.getDialog();
            // An open dialog is dismissed here and its type and message are kept, so
            // restoreDialogState can show it again on the new app-details page.
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
                pendingDialogType = appDetailsFragment.getDialogType();
                pendingDialogMsg = appDetailsFragment.getDialogMsg();
            }
        }

        if (backStackFragments.size() > 0) {
            // Only the last page of each type survives. For example, [Parent A, Top B, Parent C]
            // leaves parent C and category B, which restorePendingState reopens as [C, B], so A is
            // lost.
            for(Fragment backStackFragment : backStackFragments) {
                if (backStackFragment instanceof TopByCategoryFragment) {
                    pendingCategory = ((TopByCategoryFragment) backStackFragment).getCategory();
                } else if (backStackFragment instanceof ParentCategoryFragment) {
                    pendingParentCategory = ((ParentCategoryFragment) backStackFragment).getParentCategory();
                }
            }
        }

        // Every fragment, including the pager pages, is removed and the references are nulled.
        // initViews and setupViewPager then rebuild the pager so that fresh fragments are created
        // for the new configuration.
        popAllFragmentsOnBackStack();
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        homeFragment = null;
        topByCategoryFragment = null;
        parentCategoryFragment = null;
        categoriesFragment = null;
        backStackFragments = new ArrayList<>();
        for (Fragment fg : fragments)
            if (null != fg)
                getSupportFragmentManager().beginTransaction().remove(fg).commit();

        initViews();
        setupViewPager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A launch from the recents list carries the old intent, so its URI is skipped rather than
        // handled again.
        if (intent != null && !wasLaunchedFromRecents(intent)) {
            Uri data = intent.getData();
            if (data != null) {
                String realName = StaticResources.getRealNameFromURI(data, this);
                // APK and XAPK files go to InstallerActivity. Other URIs, on non-TV devices, are
                // turned into a package name and looked up on the thread pool, and the activity,
                // as the listener, gets the result in onAppInfoReceived.
                if (realName != null && (realName.endsWith(".xapk") || realName.endsWith(".apk"))) {
                    Intent installerIntent = new Intent(getApplicationContext(), InstallerActivity.class);
                    installerIntent.setData(data);
                    startActivity(installerIntent);
                } else {
                    if (!isTvDevice()) {
                        final String realPackagename = new CommonCode().getPackagenameFromUri(data);
                        new AsyncTaskGetProgramByPackagename(this, realPackagename, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
        initViews();
        setupViewPager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the offline panel is showing, returning to the activity retries loading every
        // page.
        if (isErrorNoConnectionVisible()) {
            refreshAllFragments();
        }
    }

    /**
     * Wraps refreshAllFragments as a Runnable so a refresh can be posted or run later.
     */
    public class RefreshIfNotConnected implements Runnable {

        @Override
        public void run() {
            refreshAllFragments();
        }
    }

    public static void dispatchRefreshClick(MainActivityScrollable activity, View v) {
        activity.refreshAllFragments();
    }

    private void refreshAllFragments() {
        // This does nothing before the offline panel exists or while a reload is already showing
        // its spinner. Otherwise it shows the spinner and asks each page that exists to fetch its
        // data again.
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            if (null != homeFragment) {
                homeFragment.getData();
            }
            if (null != parentCategoryFragment) {
                parentCategoryFragment.getData();
            }
            if (null != topByCategoryFragment) {
                topByCategoryFragment.getData();
            }
            if (null != categoriesFragment) {
                categoriesFragment.getData();
            }
        }
    }

    public static void dispatchSettingsClick(MainActivityScrollable activity, View v) {
        activity.verSettings();
    }

    public static void dispatchMyAppsClick(MainActivityScrollable activity, View v) {
        activity.verMyApps();
    }

    public static void dispatchUpdatesClick(MainActivityScrollable activity, View v) {
        activity.verUpdates();
    }

    @Override
    public void openAppDetail(Download appInfo) {
        // A download carries only the program id, so the details page is opened with a null
        // AppInfo and the id.
        viewAppDetail(null, appInfo.getIdPrograma());
    }

    public void popAllFragmentsOnBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // A null name with the inclusive flag pops every entry. The immediate pop means code
            // that runs next sees an empty back stack.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // Swallows clicks on the progress overlay.
    public static void dispatchProgressBarClick(View v) {
    }

    public void reloadAppDetailsFragment() {
        // Reloads only when an app-details page is on top; in any other case nothing happens.
        final Fragment fragment = getLastFragmentOnBackStack();
        if (fragment instanceof AppDetailsFragment) {
            final AppDetailsFragment appDetailsFragment = (AppDetailsFragment) fragment;
            appDetailsFragment.reloadFragment();
        }
    }

    /**
     * Drill-down pages in the parent container, oldest first. These transactions never use
     * addToBackStack, so this list is their only history. The categories list itself is never
     * added to it.
     */
    private ArrayList<Fragment> backStackFragments = new ArrayList<Fragment>();

    public static void dispatchRestoreDialog(MainActivityScrollable activity) {
        activity.restoreDialogState();
    }

    private void restoreDialogState() {
        // The pending dialog is cleared even when the top fragment is not app details, so in that
        // case the dialog is dropped.
        if (pendingDialogType > 0) {
            final Fragment fragment = getLastFragmentOnBackStack();
            if (fragment instanceof AppDetailsFragment) {
                final AppDetailsFragment appDetailsFragment = (AppDetailsFragment) fragment;
                appDetailsFragment.restoreAlertDialog(pendingDialogType, pendingDialogMsg);
            }
            pendingDialogType = -1;
            pendingDialogMsg = null;
        }
    }

    public void restoreAlertDialog() {
        // Posted so the restore runs after the current message finishes instead of inside this
        // call.
        new Handler().post(new MainActivityScrollableRefreshTask(this));
    }

    public void setTitleToolbar(String title) {
        // toolbarTitle is null until initViews has run, so earlier calls are ignored.
        if (null != toolbarTitle) {
            toolbarTitle.setText(title);
        }
    }

    public void showErrorNoConnection() {
        // The panel is inflated and wired once, on the first call. Inflating with attachToRoot
        // false and then calling addView puts exactly one copy into the container.
        if (errorNoConnectionContainer == null) {
            errorNoConnectionContainer = findViewById(R.id.rl_container_error_no_connection);
            final View errorNoConnection = LayoutInflater.from(this).inflate(R.layout.error_no_connection, errorNoConnectionContainer, false);
            errorNoConnectionContainer.addView(errorNoConnection);

            final TextView tvMsg = errorNoConnectionContainer.findViewById(R.id.tv_msg_enc);
            tvMsg.setTypeface(UptodownApp.tfRobotoRegular);

            final TextView tvUpdatesAvailable = errorNoConnectionContainer.findViewById(R.id.tv_updates_available_enc);
            tvUpdatesAvailable.setTypeface(UptodownApp.tfRobotoRegular);
            final RelativeLayout rlUpdates = errorNoConnectionContainer.findViewById(R.id.rl_container_updates_enc);
            rlUpdates.setOnClickListener(new MainActivityScrollableUpdatesClickListener(this));

            final TextView tvMyApps = errorNoConnectionContainer.findViewById(R.id.tv_my_apps_enc);
            tvMyApps.setTypeface(UptodownApp.tfRobotoRegular);
            final RelativeLayout rlMyApps = errorNoConnectionContainer.findViewById(R.id.rl_container_my_apps_enc);
            rlMyApps.setOnClickListener(new MainActivityScrollableMyAppsClickListener(this));

            final TextView tvDownloads = errorNoConnectionContainer.findViewById(R.id.tv_downloads_enc);
            tvDownloads.setTypeface(UptodownApp.tfRobotoRegular);
            final RelativeLayout rlDownloads = errorNoConnectionContainer.findViewById(R.id.rl_container_downloads_enc);
            rlDownloads.setOnClickListener(new MainActivityScrollableDownloadsClickListener(this));

            final TextView tvSettings = errorNoConnectionContainer.findViewById(R.id.tv_settings_enc);
            tvSettings.setTypeface(UptodownApp.tfRobotoRegular);
            final RelativeLayout rlSettings = errorNoConnectionContainer.findViewById(R.id.rl_container_settings_enc);
            rlSettings.setOnClickListener(new MainActivityScrollableSettingsClickListener(this));

            final TextView tvRefresh = errorNoConnectionContainer.findViewById(R.id.tv_refresh_enc);
            tvRefresh.setTypeface(UptodownApp.tfRobotoBold);
            tvRefresh.setOnClickListener(new MainActivityScrollableRefreshClickListener(this));

            progressBar = errorNoConnectionContainer.findViewById(R.id.pb_loading_refresh_enc);

            final RelativeLayout rlContainerProgressBar = errorNoConnectionContainer.findViewById(R.id.rl_container_progressbar_enc);
            rlContainerProgressBar.setOnClickListener(ScrollableClickListener.instance);
        }

        // Each call shows the panel and hides the spinner, which ends the waiting state of any
        // refresh started from the panel.
        errorNoConnectionContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void updateFragment(int position, Download download) {
        final Fragment fragment = getLastFragmentOnBackStack();
        if (fragment instanceof AppDetailsFragment) {
            final AppDetailsFragment appDetailsFragment = (AppDetailsFragment) fragment;
            // runOnUiThread makes the view update run on the main thread, whichever thread reports
            // the download.
            runOnUiThread(appDetailsFragment.new UpdateUI(position, download));
        }
    }

    public void viewAppDetail(AppInfo appInfo, int idProgram) {
        final Fragment fragment = getLastFragmentOnBackStack();
        // When app details are already on top, a new page is pushed only if the current one has an
        // AppInfo with a different id. For example, with id 10 showing, a request for 10 is
        // ignored and a request for 20 is pushed. If getAppInfo() returns null, nothing is pushed.
        if (fragment instanceof AppDetailsFragment) {
            final AppDetailsFragment currentFragment = (AppDetailsFragment) fragment;
            if (currentFragment.getAppInfo() != null && currentFragment.getAppInfo().getIdPrograma() != idProgram) {
                final AppDetailsFragment appDetailsFragment = AppDetailsFragment.Companion.newInstance(appInfo, idProgram);
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.rl_main_scrollable, appDetailsFragment);
                transaction.addToBackStack(null);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                if (!isFinishing() && !getSupportFragmentManager().isDestroyed()) {
                    try {
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            final AppDetailsFragment appDetailsFragment = AppDetailsFragment.Companion.newInstance(appInfo, idProgram);
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.rl_main_scrollable, appDetailsFragment);
            // The back-stack entry is what lets onBackPressed and popAllFragmentsOnBackStack
            // remove this page.
            transaction.addToBackStack(null);

            if (!isFinishing() && !getSupportFragmentManager().isDestroyed()) {
                try {
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void viewCategory(Category category, boolean mostSearchedApps) {
        // The tab is switched first, because a switch resets the drill-down and shows the
        // categories list. The title is set afterwards so the listener's categories title does not
        // overwrite it. If tab 3 is already selected, nothing is reset and the new page is stacked
        // on the existing list.
        changeToTab(3);
        final TopByCategoryFragment fragment = TopByCategoryFragment.Companion.newInstance(category, mostSearchedApps);
        setTitleToolbar(category.getName());
        setAppBarOpaque();

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_parent_fragments, fragment);
        backStackFragments.add(fragment);
        if (!isFinishing() && !getSupportFragmentManager().isDestroyed()) {
            try {
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void viewParentCategory(Category category) {
        // Follows the same order as viewCategory, but opens a parent-category page instead.
        changeToTab(3);
        final ParentCategoryFragment fragment = ParentCategoryFragment.Companion.newInstance(category);
        setTitleToolbar(category.getName());
        setAppBarOpaque();

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_parent_fragments, fragment);
        backStackFragments.add(fragment);
        if (!isFinishing() && !getSupportFragmentManager().isDestroyed()) {
            try {
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true if this activity was launched from history (the recent apps list).
     */
    protected boolean wasLaunchedFromRecents(Intent intent) {
        // Only that one flag bit is tested, so other flags on the intent do not change the result.
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
    }

    /**
     * The page count, used both as the adapter's item count and as the offscreen limit.
     * createFragment and dispatchTabIcon give every position from 3 up the categories page and
     * icon.
     */
    public int FRAGMENTS_NON_ON_BACK_STACK = 4;

}
