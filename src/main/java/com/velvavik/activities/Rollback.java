/*
 * Lists installed user apps so that one can be picked and opened in OldVersionsActivity. Each
 * onResume starts LoadAppsTask, which loads the installed apps off the main thread; its
 * onPostExecute replaces apps, filters and sorts it through filterInstalledApps, and hands it to
 * the adapter through updateAdapter. setupViews inflates the layout and looks up the views that
 * the task and adapter use. It runs again on configuration changes, so those fields are rebound to
 * the new layout.
 */
package com.velvavik.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvavik.R;
import com.velvavik.UptodownApp;
import com.velvavik.adapters.RollbackAdapter;
import com.velvavik.listener.RecyclerViewItemClickListener;
import com.velvavik.models.App;
import com.velvavik.util.StaticResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class Rollback extends BaseActivity implements RecyclerViewItemClickListener {

    /**
     * Replaced rather than mutated by each load; onRowClicked indexes into it, so positions match
     * the adapter only because updateAdapter passes this same list.
     */
    private ArrayList<App> apps = new ArrayList<>();
    private RecyclerView recyclerView;
    private RollbackAdapter adapter;
    private TextView noItemsView;
    private RelativeLayout loadingView;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // setupViews replaces the content view, so the new RecyclerView has no adapter until the
        // existing one is set on it again; the loaded list is kept.
        setupViews();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh task per resume reloads the list, so returning from another screen refreshes it.
        LoadAppsTask loadAppsTask = new LoadAppsTask(this);
        loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRowClicked(int position) {
        // Ignores clicks for a position that the current list no longer has.
        if (apps != null && position < apps.size()) {
            Intent rollbackIntent = new Intent(getApplicationContext(), OldVersionsActivity.class);
            rollbackIntent.putExtra("app", apps.get(position));
            startActivity(rollbackIntent);
            overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
        }
    }

    private void updateAdapter() {
        // Created once with this activity as both context and click listener; later loads only
        // swap its data.
        if (adapter == null) {
            adapter = new RollbackAdapter(apps, this, this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setData(apps);
        }
    }

    /**
     * Keeps apps whose package is not this app's own (case-insensitive), that
     * StaticResources.isAppDisabled does not flag and that are not system apps, then sorts them.
     * If an exception is thrown before the assignment, apps keeps the unfiltered list.
     */
    private void filterInstalledApps(Context context) {
        try {
            ArrayList<App> appsFiltered = new ArrayList<>();
            for (int i = 0; i < apps.size(); i++) {
                if (!getPackageName().equalsIgnoreCase(apps.get(i).getPackagename()) && !StaticResources.isAppDisabled(context, apps.get(i).getPackagename())) {
                    if (!apps.get(i).isSystemApp()) {
                        appsFiltered.add(apps.get(i));
                    }
                }
            }
            apps = appsFiltered;
            Collections.sort(apps, RollbackAppComparator.instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // apps without a name go to the end of the list
    static int compareAppsByName(App app1, App app2) {
        if (app1.getName() == null) {
            return app2.getName() == null ? 0 : 1;
        }
        if (app2.getName() == null) {
            return -1;
        }
        // Named apps compare case-insensitively, so "apple" sorts before "Banana"; a null name
        // compared with "Zoom" returns 1 and so sorts after it.
        return app1.getName().compareToIgnoreCase(app2.getName());
    }
    
    /**
     * Finishes the given activity; the view argument is not used.
     */
    static void onBackClicked(Rollback rollback, View view) {
        rollback.finish();
    }

    /**
     * Does nothing with the click.
     */
    static void onEmptyClick(View view) {
    }

    private static class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Rollback> rollbackRef;
        private ArrayList<App> loadedApps;

        private LoadAppsTask(Rollback context) {
            rollbackRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            Rollback rollback = rollbackRef.get();
            if (rollback != null && rollback.loadingView != null) {
                rollback.loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The activity is resolved inside the try; if it is gone, loadedApps stays null
                // and onPostExecute keeps the previous list.
                Rollback rollback = rollbackRef.get();
                if (rollback != null) {
                    // Runs off the main thread and keeps the loaded list in the task. Errors are
                    // caught as well as exceptions.
                    loadedApps = StaticResources.loadAppsInstalled(rollback);
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            Rollback rollback = rollbackRef.get();
            if (rollback != null) {
                try {
                    // The loaded list is filtered and assigned on the main thread.
                    if (loadedApps != null) {
                        rollback.apps = loadedApps;
                        rollback.filterInstalledApps(rollback);
                    }
                    // Runs even when nothing was loaded, so the adapter always exists after the
                    // first load, showing whatever apps currently holds.
                    rollback.updateAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block hides the overlay and chooses between the empty message
                    // and the list even if filtering or adapter setup threw.
                    if (rollback.loadingView != null) {
                        rollback.loadingView.setVisibility(View.GONE);
                    }
                    if (rollback.apps == null || rollback.apps.size() == 0) {
                        rollback.noItemsView.setVisibility(View.VISIBLE);
                    } else {
                        rollback.noItemsView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void setupViews() {
        // Inflating first replaces any earlier layout, so each field below has to be looked up
        // again.
        setContentView(R.layout.rollback_activity);

        // If any lookup or setup step throws, the exception is printed, the steps after it are
        // skipped and the fields they would set keep their earlier values.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar_rollback);
            if (toolbar != null) {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.vector_arrow_angle_left_color_adaptable);
                if (drawable != null) {
                    toolbar.setNavigationIcon(drawable);
                }
                toolbar.setNavigationOnClickListener(new RollbackClickListener(this));

                TextView title = findViewById(R.id.tv_title_rollback);
                title.setTypeface(UptodownApp.tfRobotoLight);
            }

            recyclerView = findViewById(R.id.recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
            recyclerView.setItemAnimator(itemAnimator);

            noItemsView = findViewById(R.id.tv_no_items);
            noItemsView.setTypeface(UptodownApp.tfRobotoRegular);

            loadingView = findViewById(R.id.rl_cargando_rollback);
            // swallow clicks while the loading overlay is shown
            loadingView.setOnClickListener(RollbackViewListener.instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
