/*
 * Builds the TV home browse screen: two fixed rows (latest and top downloads), then categories
 * fetched from the web service, each a row of app cards ending in a see-more card, and finally a
 * manage-apps row. onActivityCreated sets up the browse chrome and seeds the categories
 * SparseArray, then starts CategoriesLoader. That loader fills the map off the main thread and, in
 * onPostExecute, calls setupRows to create the row adapters before filling them with apps and the
 * five manage-apps items. Selecting an item swaps the window background through
 * BackgroundImageLoader. Clicking opens app details, fetching them first with AppDetailLoader when
 * the card is uncached, or starts the screen tied to the item.
 */
package com.velvavik.tv.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.squareup.picasso.Picasso;
import com.velvavik.R;
import com.velvavik.UptodownApp;
import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.models.AppInfo;
import com.velvavik.models.RespuestaJson;
import com.velvavik.models.Update;
import com.velvavik.tv.model.TvCategory;
import com.velvavik.tv.model.TvCustomHeaderItem;
import com.velvavik.tv.model.TvManageAppsItem;
import com.velvavik.tv.model.TvSeeMoreItem;
import com.velvavik.tv.presenter.TvCardPresenter;
import com.velvavik.tv.presenter.TvHeaderItemPresenter;
import com.velvavik.tv.presenter.TvManageAppsItemPresenter;
import com.velvavik.tv.ui.activity.TvAppsListActivity;
import com.velvavik.tv.ui.activity.TvBaseActivity;
import com.velvavik.tv.ui.activity.TvMyAppsActivity;
import com.velvavik.tv.ui.activity.TvMyDownloadsActivity;
import com.velvavik.tv.ui.activity.TvRollbackActivity;
import com.velvavik.tv.ui.activity.TvSearchActivity;
import com.velvavik.tv.ui.activity.TvUpdatesActivity;
import com.velvavik.util.DBManager;
import com.velvavik.util.StaticResources;
import com.velvavik.util.WSHelper;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own selection and click listener for every row, so both callbacks dispatch
 * on the runtime type of the item: AppInfo, TvManageAppsItem or TvSeeMoreItem.
 */
public class TvMainFragment extends BrowseSupportFragment implements OnItemViewSelectedListener, OnItemViewClickedListener {

    /**
     * Obtained in setupBackground only when an activity is attached. It is released in onStop,
     * cleared in onDestroy, and written both by selection and by BackgroundImageLoader.
     */
    private BackgroundManager backgroundManager;
    /**
     * Shown whenever the selected item is not an app with a feature image URL.
     */
    private Drawable defaultBackground;
    /**
     * Keyed by row position: 0 and 1 are the fixed rows, server categories follow at 2, 3 and so
     * on, and setupRows adds manage apps at size+1. Every loop reads it with get(i) for i from 0,
     * so the keys must stay contiguous from 0.
     */
    private SparseArray<TvCategory> categories;
    /**
     * Set by setupRows and reused in CategoriesLoader.onPostExecute to suffix the updates item
     * name, so a count of 3 gives " (3)".
     */
    private int numUpdatesAvailable;

    /**
     * The two fixed categories are seeded before CategoriesLoader starts, because the loader puts
     * server categories from key 2 upward and loads apps for every key starting at 0.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Context context = getContext();

        // Branding, header state and listeners are set only when a context exists; without one the
        // fragment still seeds categories and starts loading.
        if (context != null) {

            setBrandColor(ContextCompat.getColor(context, R.color.azul_xapk));

            // Headers are shown, and pressing back from the rows returns focus to them.
            setHeadersState(BrowseSupportFragment.HEADERS_ENABLED);
            setHeadersTransitionOnBackEnabled(true);

            setOnItemViewClickedListener(this);
            setOnItemViewSelectedListener(this);

            setSearchAffordanceColor(ContextCompat.getColor(context, R.color.tv_search_opaque));
            setOnSearchClickedListener(this::onSearchClicked);
            setBadgeDrawable(ContextCompat.getDrawable(context, R.drawable.logo_uptodown));
        }

        setupBackground();

        // Every header uses the same custom presenter, so a new one is returned whatever the
        // header object is.
        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object o) {
                return new TvHeaderItemPresenter();
            }
        });

        this.categories = new SparseArray<>();

        TvCategory category = new TvCategory();
        category.setName(getString(R.string.the_latest_title));
        category.setId(0);
        this.categories.put(0, category);

        category = new TvCategory();
        category.setName(getString(R.string.top_downloads_title));
        category.setId(1);
        this.categories.put(1, category);

        // Runs on the shared thread pool. The loader holds the fragment only weakly, so a
        // collected fragment is skipped rather than kept alive.
        new CategoriesLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {

        this.backgroundManager = null;
        super.onDestroy();
    }

    /**
     * Shows the app's feature image as the background when it has one. Any other item, or an app
     * without a feature URL, restores defaultBackground at once.
     */
    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row) {

        if (item instanceof AppInfo) {
            AppInfo appInfo = (AppInfo) item;

            if (appInfo.getFeatureWithParams() != null) {
                Uri uri = Uri.parse(appInfo.getFeatureWithParams());

                if (uri != null) {
                    // The image loads in the background. Until it arrives the previous background
                    // stays, and a failed load leaves it unchanged.
                    new BackgroundImageLoader(this, uri.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    this.backgroundManager.setDrawable(this.defaultBackground);
                }

            } else {
                this.backgroundManager.setDrawable(this.defaultBackground);
            }
        } else {
            this.backgroundManager.setDrawable(this.defaultBackground);
        }
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {

        if (item instanceof AppInfo) {
            AppInfo appInfo = (AppInfo) item;

            // A cached value of 0 sends the click through AppDetailLoader, which fetches details
            // and opens the detail screen in its onPostExecute; any other value opens the screen
            // at once. Both paths require the host activity to be a TvBaseActivity.
            if (appInfo.getCached() == 0) {
                new AppDetailLoader(this, appInfo, itemViewHolder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            else if (getActivity() != null) {
                ((TvBaseActivity) getActivity()).startTvAppDetail(appInfo, itemViewHolder);
            }

        } else if (item instanceof TvManageAppsItem) {
            TvManageAppsItem manageAppsItem = (TvManageAppsItem) item;

            // These ids match the ones given to the manage-apps items in
            // CategoriesLoader.onPostExecute: 0 updates, 1 my apps, 2 rollback, 3 downloads, 4
            // settings. Any other id does nothing.
            if (manageAppsItem.getId() == 0) {
                Intent intentUpdates = new Intent(getContext(), TvUpdatesActivity.class);
                // Same extra that onUpdatesClicked sends, so the row item and the dialog open the
                // updates screen identically.
                intentUpdates.putExtra("updates",true);
                startActivity(intentUpdates);
            }

            else if (manageAppsItem.getId() == 1) {
                startActivity(new Intent(getContext(), TvMyAppsActivity.class));
            }

            else if (manageAppsItem.getId() == 2) {
                Intent intentRollback = new Intent(getContext(), TvRollbackActivity.class);
                intentRollback.putExtra("rollback",true);
                startActivity(intentRollback);
            }

            else if (manageAppsItem.getId() == 3) {
                startActivity(new Intent(getContext(), TvMyDownloadsActivity.class));
            }

            else if (manageAppsItem.getId() == 4) {
                startActivity(new Intent(getContext(), SettingsPreferences.class));
            }
        } else if (item instanceof TvSeeMoreItem) {
            // A see-more card carries its row's category id and name, which the list screen
            // receives as categoryId and categoryName.
            Intent intent = new Intent(getContext(), TvAppsListActivity.class);
            TvSeeMoreItem seeMoreItem = (TvSeeMoreItem) item;
            intent.putExtra("categoryId", seeMoreItem.getCategoryId());
            intent.putExtra("categoryName", seeMoreItem.getCategoryName());
            startActivity(intent);
        }
    }

    /**
     * Releases the window background held by the manager before the fragment stops.
     */
    @Override
    public void onStop() {

        this.backgroundManager.release();
        super.onStop();
    }

    /**
     * Attaches the background manager to the host window. Without an activity the manager stays
     * null, while the default drawable is still loaded.
     */
    private void setupBackground() {
        Activity activity = getActivity();
        if (activity != null) {
            this.backgroundManager = BackgroundManager.getInstance(activity);
            this.backgroundManager.attach(activity.getWindow());
        }
        this.defaultBackground = getResources().getDrawable(R.drawable.feature_tv);
    }

    private void onSearchClicked(View view) {
        startActivity(new Intent(getActivity(), TvSearchActivity.class));
    }

    /**
     * doInBackground fetches the category list and then up to 15 apps per category, storing
     * everything in the fragment's categories map. onPostExecute builds and fills the rows on the
     * main thread.
     */
    private static class CategoriesLoader extends AsyncTask<Void, Void, Void> {

        private WeakReference<TvMainFragment> fragmentRef;

        private CategoriesLoader(TvMainFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If the fragment was collected, nothing is fetched, and onPostExecute finds no
            // fragment either.
            TvMainFragment fragment = this.fragmentRef.get();

            if (fragment != null) {
                try {
                    WSHelper wsHelper = new WSHelper(fragment.getActivity());

                    RespuestaJson respuestaJson = wsHelper.getCategories();
                    // The category list is used only when the response is non-empty, not flagged
                    // as an error, and reports success 1. Otherwise only the two fixed rows are
                    // loaded.
                    if (respuestaJson != null && !respuestaJson.getError() && respuestaJson.getJson() != null &&
                            respuestaJson.getJson().length() > 0) {

                        JSONObject jsonObject = new JSONObject(respuestaJson.getJson());
                        int success = 0;
                        if (jsonObject.has("success")) {
                            success = jsonObject.getInt("success");
                        }
                        if (success == 1) {
                            if (jsonObject.has("data")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject category = jsonArray.getJSONObject(i);

                                    TvCategory categoryObject = new TvCategory();
                                    if (category.has("nombre")) {
                                        categoryObject.setName(category.getString("nombre"));
                                    }
                                    if (category.has("id")) {
                                        categoryObject.setId(category.getInt("id"));
                                    }
                                    // Server entries go after the two fixed keys: the first
                                    // becomes key 2, the second key 3, which keeps the keys
                                    // contiguous.
                                    fragment.categories.put(i + 2, categoryObject);
                                }
                            }
                        }
                    }

                    // One request per stored category; i serves as both the map key and the row
                    // position.
                    for (int i = 0; i < fragment.categories.size(); i++) {
                        RespuestaJson respuestaJsonApps = null;
                        // The current app count is passed as the offset, so on this first load
                        // every request starts at 0 and asks for 15 apps.
                        int lastItemPosition = fragment.categories.get(i).getApps().size();

                        // Keys 0 and 1 use the recent and top endpoints. Every other key asks for
                        // the top apps of its server category id.
                        if (i == 0) {
                            respuestaJsonApps = wsHelper.getRecent(15, lastItemPosition);
                        }
                        else if (i == 1) {
                            respuestaJsonApps = wsHelper.getTop(15, lastItemPosition);
                        }
                        else {
                            respuestaJsonApps = wsHelper.getTopByCategory(fragment.categories.get(i).getId(), 15,
                                    lastItemPosition);
                        }
                        if (respuestaJsonApps != null && !respuestaJsonApps.getError() && respuestaJsonApps.getJson() != null) {
                            JSONObject datosJson = new JSONObject(respuestaJsonApps.getJson());
                            int success = 0;
                            if (datosJson.has("success")) {
                                success = datosJson.getInt("success");
                            }
                            JSONArray jsonArray = null;
                            if (datosJson.has("data")) {
                                jsonArray = datosJson.getJSONArray("data");
                            }
                            if (success == 1 && jsonArray != null) {
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject appJson = jsonArray.getJSONObject(j);
                                    AppInfo appInfo = AppInfo.Companion.fromJSONObject(appJson);
                                    fragment.categories.get(i).getApps().add(appInfo);
                                    // Prefetches each icon into Picasso's cache, so cards can show
                                    // it without a fresh download.
                                    Picasso.get().load(appInfo.getIconoWithParams()).fetch();
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including a JSON error in one category, ends the whole load.
                    // Categories and apps already stored are still shown by onPostExecute.
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Runs only after doInBackground has finished writing categories. setupRows creates one
         * row per stored category, and the loops below fill the adapters it creates.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                TvMainFragment fragment = this.fragmentRef.get();

                if (fragment != null && fragment.getContext() != null) {
                    // One tinted plus drawable is shared by every see-more card.
                    Drawable seeMore = ContextCompat.getDrawable(fragment.getContext(), R.drawable.vector_plus);
                    int color = ContextCompat.getColor(fragment.getContext(), R.color.azul_xapk);

                    // Tinting uses DrawableCompat from Lollipop on and a SRC_IN color filter on a
                    // mutated copy before it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        DrawableCompat.setTint(seeMore, color);
                    } else {
                        seeMore.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }

                    // setupRows gives each category a fresh adapter and adds the manage-apps
                    // category, so it must run before any adapter.add call here.
                    fragment.setupRows();

                    // The bound excludes the manage-apps entry setupRows just added. With 8
                    // categories the size is now 9, so i runs 0 to 7 and each row gets its apps
                    // plus a trailing see-more card.
                    for (int i = 0; i < fragment.categories.size() - 1; i++) {
                        TvCategory category = fragment.categories.get(i);
                        for (int j = 0; j < fragment.categories.get(i).getApps().size(); j++) {
                            category.getAdapter().add(fragment.categories.get(i).getApps().get(j));
                        }

                        TvSeeMoreItem seeMoreObject = new TvSeeMoreItem();
                        seeMoreObject.setCategoryId(category.getId());
                        seeMoreObject.setCategoryName(category.getName());
                        seeMoreObject.setDrawable(seeMore);
                        category.getAdapter().add(seeMoreObject);
                    }

                    int iconId;

                    // setupRows stores the manage apps row under the key that equals the new size
                    TvCategory manageApps = fragment.categories.get(fragment.categories.size());
                    TvManageAppsItem updatesItem = new TvManageAppsItem();
                    updatesItem.setId(0);

                    String updatesNumString = "";

                    // Uses the count stored by setupRows, so this item and the manage-apps row
                    // title show the same number.
                    if (fragment.numUpdatesAvailable > 0) {
                        updatesNumString = " (" + fragment.numUpdatesAvailable + ")";
                    }

                    updatesItem.setName(fragment.getString(R.string.updates) + updatesNumString);

                    // Each manage-apps item uses a vector icon from Lollipop on and a bitmap icon
                    // before it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        iconId = R.drawable.vector_refresh_page_arrow_button;
                    } else {
                        iconId = R.drawable.tv_ic_updates;
                    }

                    updatesItem.setDrawableId(iconId);
                    manageApps.getAdapter().add(updatesItem);

                    TvManageAppsItem myApps = new TvManageAppsItem();
                    myApps.setId(1);
                    myApps.setName(fragment.getString(R.string.mis_apps_title));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        iconId = R.drawable.vector_wrapped_gift;
                    } else {
                        iconId = R.drawable.tv_ic_myapps;
                    }
                    myApps.setDrawableId(iconId);
                    manageApps.getAdapter().add(myApps);

                    TvManageAppsItem rollbackItem = new TvManageAppsItem();
                    rollbackItem.setId(2);
                    rollbackItem.setName(fragment.getString(R.string.rollback_title));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        iconId = R.drawable.vector_rollback;
                    } else {
                        iconId = R.drawable.tv_ic_rollback;
                    }
                    rollbackItem.setDrawableId(iconId);
                    manageApps.getAdapter().add(rollbackItem);

                    TvManageAppsItem downloads = new TvManageAppsItem();
                    downloads.setId(3);
                    downloads.setName(fragment.getString(R.string.downloads_title));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        iconId = R.drawable.vector_download_arrow;
                    } else {
                        iconId = R.drawable.tv_ic_downloads;
                    }
                    downloads.setDrawableId(iconId);
                    manageApps.getAdapter().add(downloads);

                    TvManageAppsItem settings = new TvManageAppsItem();
                    settings.setId(4);
                    settings.setName(fragment.getString(R.string.settings));

		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        iconId = R.drawable.vector_settings;
                    } else {
                        iconId = R.drawable.tv_ic_confi_app;
                    }
                    settings.setDrawableId(iconId);
                    manageApps.getAdapter().add(settings);
                }
            } catch (Exception e) {
                // An exception here, for example from setupRows, stops filling the remaining rows
                // but keeps the items already added.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches full program data for an uncached app, merges it into the same AppInfo, then opens
     * the detail screen.
     */
    private static class AppDetailLoader extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the success flag from the response; it stays 0 unless the response carries
         * success.
         */
        private int success;
        private AppInfo appInfo;
        private WeakReference<TvMainFragment> fragmentRef;
        private int programId;
        private Presenter.ViewHolder viewHolder;

        private AppDetailLoader(TvMainFragment fragment, AppInfo appInfo, Presenter.ViewHolder viewHolder) {
            this.success = 0;
            this.fragmentRef = new WeakReference<>(fragment);
            this.appInfo = appInfo;
            // Construction needs a non-null appInfo, because its program id is read immediately.
            this.programId = appInfo.getIdPrograma();
            this.viewHolder = viewHolder;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                TvMainFragment fragment = this.fragmentRef.get();
                if (fragment != null) {
                    WSHelper wsHelper = new WSHelper(fragment.getContext());
                    RespuestaJson respuesta = wsHelper.getProgram(this.programId);

                    if (respuesta != null && !respuesta.getError() && respuesta.getJson() != null) {
                        JSONObject datos = new JSONObject(respuesta.getJson());

                        if (datos.has("success")) {
                            success = datos.getInt("success");
                        }

                        JSONObject data = null;
                        if (datos.has("data")) {
                            data = datos.getJSONObject("data");
                        }

                        // Data merges into the object held by the clicked card, so the card's item
                        // gains the added fields too.
                        if (this.success == 1 && data != null) {
                            if (appInfo != null) {
                                appInfo.addDataFromJSONObject(data);
                            } else {
                                appInfo = AppInfo.Companion.fromJSONObject(data);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            TvMainFragment fragment = this.fragmentRef.get();

            // The detail screen opens even when the fetch failed or returned a success other than
            // 1, using the data the card already had.
            if (fragment != null && fragment.getActivity() != null && this.appInfo != null) {
                try {
                    ((TvBaseActivity) fragment.getActivity()).startTvAppDetail(this.appInfo, this.viewHolder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Downloads the feature image for a selected app and installs it as the window background.
     */
    private static class BackgroundImageLoader extends AsyncTask<Void, Void, Bitmap> {

        private WeakReference<TvMainFragment> fragmentRef;
        private String imageUrl;

        private BackgroundImageLoader(TvMainFragment fragment, String imageUrl) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            TvMainFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                try {
                    // Picasso's get() loads synchronously, which is why it runs in doInBackground;
                    // any failure returns null.
                    return Picasso.get().load(this.imageUrl).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            TvMainFragment fragment = this.fragmentRef.get();
            // A null bitmap leaves the current background in place.
            if (fragment != null && bitmap != null) {
                try {
                    fragment.backgroundManager.setBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one ListRow per stored category, keyed 0 to size-1, each with a header icon chosen by
     * category id and a fresh card adapter. It then appends the manage-apps row and installs
     * everything as the browse adapter. Every call replaces the category adapters, so items must
     * be added afterwards.
     */
    private void setupRows() {
        Context context = getContext();
        if (context != null) {
            ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
            for (int i = 0; i < this.categories.size(); i++) {
                TvCategory cat = this.categories.get(i);
                TvCustomHeaderItem titleHeaderItem = new TvCustomHeaderItem(cat.getId(), cat.getName());

                Drawable drawable;
                // Ids 0 and 1 are the fixed rows, and the listed server ids get dedicated icons.
                // Any other id gets the generic circle icon.
                if (cat.getId() == 0) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.latest);
                } else if (cat.getId() == 1) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.top);
                } else if (cat.getId() == 521) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.communication);
                } else if (cat.getId() == 607) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.lifestyle);
                } else if (cat.getId() == 522) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.tools);
                } else if (cat.getId() == 523) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.games);
                } else if (cat.getId() == 524) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.multimedia);
                } else if (cat.getId() == 525) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.productivity);
                } else {
                    drawable = ContextCompat.getDrawable(context, R.drawable.vector_circular_shape);
                }

                titleHeaderItem.setIcon(drawable);
                cat.setAdapter(new ArrayObjectAdapter(new TvCardPresenter()));

                ListRow row = new ListRow(titleHeaderItem, cat.getAdapter());
                rowsAdapter.add(row);
            }

            TvCategory manageApps = new TvCategory();
            // The stored update count sets the row title suffix. The dialog opens only when the
            // count is positive and this app itself has a newer version recorded.
            this.numUpdatesAvailable = StaticResources.getNumUpdatesAvailable(context);

            String updatesNumString = "";
            if (numUpdatesAvailable > 0) {
                updatesNumString = " (" + numUpdatesAvailable + ")";
                if (hasUpdatesAvailable()) {
                    showUpdatesDialog();
                }
            }

            manageApps.setName(getString(R.string.manage_apps) + updatesNumString);
            // With 8 categories keyed 0 to 7, the id becomes 9 and the map size becomes 9, which
            // is the key CategoriesLoader.onPostExecute reads back.
            manageApps.setId(this.categories.size() + 1);
            this.categories.put(manageApps.getId(), manageApps);
            TvCustomHeaderItem titleHeaderItem = new TvCustomHeaderItem(manageApps.getId(), manageApps.getName());
            titleHeaderItem.setIcon(ContextCompat.getDrawable(context, R.drawable.ico_confi_app));
            TvManageAppsItemPresenter cardPresenter = new TvManageAppsItemPresenter();
            manageApps.setAdapter(new ArrayObjectAdapter(cardPresenter));
            ListRow row = new ListRow(titleHeaderItem, manageApps.getAdapter());
            rowsAdapter.add(row);

            setAdapter(rowsAdapter);
        }
    }

    /**
     * Offers to open the updates screen. The dialog is always built but shown only while the host
     * activity exists and is not finishing.
     */
    private void showUpdatesDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.dialog_updates_available));
        builder.setPositiveButton(R.string.updates, (dialog, id) -> onUpdatesClicked(dialog, id));
        builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> onDismissClicked(dialog, id));
        builder.setCancelable(true);

        AlertDialog alertDialog = builder.create();
        if (getActivity() != null && !getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Opens the same updates screen, with the same extra, as the updates item in the manage-apps
     * row.
     */
    private void onUpdatesClicked(DialogInterface dialog, int id) {

        dialog.dismiss();
        Intent intentUpdates = new Intent(getContext(), TvUpdatesActivity.class);
        intentUpdates.putExtra("updates",true);
        startActivity(intentUpdates);
    }

    /**
     * Only closes the dialog; cancelling by back also closes it, since the dialog is cancelable.
     */
    private static void onDismissClicked(DialogInterface dialog, int id) {

        dialog.dismiss();
    }

    /**
     * Compares the update record stored for this app's own package with the version code from
     * UptodownApp.getVersionCode. The database is opened and closed around the single read. A
     * stored code of 120 against 118 returns true; an equal or missing code returns false. A
     * non-numeric stored code throws from parseLong, which in the load flow lands in
     * onPostExecute's catch.
     */
    private boolean hasUpdatesAvailable() {

        Context context = getContext();
        boolean hasUpdatesAvailable = false;
        if (context != null) {
            DBManager dbManager = DBManager.getInstance(context);
            dbManager.abrir();
            Update update = dbManager.getUpdate(context.getPackageName());
            dbManager.cerrar();
            long currentVersionCode = UptodownApp.getVersionCode(context);

            if (update != null && update.getVersionCode() != null && Long.parseLong(update.getVersionCode()) > currentVersionCode) {
                hasUpdatesAvailable = true;
            }
        }
        return hasUpdatesAvailable;
    }
}
