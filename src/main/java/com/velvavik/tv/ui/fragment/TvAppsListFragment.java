/*
 * Shows a five-column Leanback grid of app cards for one category and fills it in pages of 75
 * fetched through WSHelper. onCreate reads the category from the host activity's intent and wires
 * the grid. onResume starts the first PageLoadTask while the grid is empty, and
 * ItemSelectedListener starts further pages as focus nears the end. The shared offset and loading
 * fields tie these together: each task advances offset once per parsed app and holds loading while
 * it runs, so a second request is not started while one is pending.
 */
package com.velvavik.tv.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.squareup.picasso.Picasso;
import com.velvavik.R;
import com.velvavik.models.AppInfo;
import com.velvavik.models.RespuestaJson;
import com.velvavik.tv.presenter.TvCardPresenter;
import com.velvavik.tv.ui.activity.TvBaseActivity;
import com.velvavik.util.WSHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvAppsListFragment extends VerticalGridSupportFragment
{
    /**
     * Intent extra keys read in onCreate; a missing id leaves categoryId at 0, which makes the
     * task load the recent list.
     */
    public static final String EXTRA_CATEGORY_ID = "categoryId";
    public static final String EXTRA_CATEGORY_NAME = "categoryName";
    private String categoryName;
    private int categoryId;
    /**
     * Count of apps parsed so far, used both as the server offset for the next page and as the
     * boundary for the near-end trigger.
     */
    private int offset;
    /**
     * True from a task's onPreExecute until its onPostExecute, and checked on the UI thread before
     * another task is started.
     */
    private boolean loading;
    private ArrayObjectAdapter adapter;

    /**
     * Matches the DialogInterface.OnClickListener signature so it can be passed as a method
     * reference for the OK button.
     */
    private static void dismissDialog(DialogInterface dialog, @SuppressWarnings("unused") int which)
    {
        dialog.dismiss();
    }

    //<editor-fold desc="AUXILIARY METHODS">
    private void addApps(ArrayList<AppInfo> apps)
    {
        // A null list, left by a failed or unparsed response, adds nothing but still reaches the
        // empty check below.
        for (int i = 0; apps != null && i < apps.size(); i++)
        {
            this.adapter.add(apps.get(i));
        }

        // Only an adapter still empty after adding shows the warning; an empty later page keeps
        // the loaded cards and stays silent.
        if (this.adapter.size() == 0)
            createAlertDialogMsg(getString(R.string.no_data_available));
    }

    private void setupGrid()
    {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(5);
        setGridPresenter(gridPresenter);

        // Pairs with prepareEntranceTransition in onCreate, starting the transition half a second
        // after setup on the main looper.
        new Handler().postDelayed(this::startEntranceTransition, 500);

        setOnItemViewClickedListener(new ItemClickedListener());
        setOnItemViewSelectedListener(new ItemSelectedListener());
    }

    private void createAlertDialogMsg(String msg)
    {
        Activity activity = getActivity();
        // Skips the dialog when the fragment is detached or its activity is finishing, since that
        // window can no longer show it.
        if (activity != null && !activity.isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, TvAppsListFragment::dismissDialog);
            builder.setCancelable(true);
            builder.create().show();
        }
    }
    //</editor-fold>

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter must exist before setAdapter and before any task runs, because addApps and
        // both listeners read it.
        this.adapter = new TvCardAdapter(new TvCardPresenter());
        setAdapter(adapter);

        Activity activity = getActivity();
        if (activity != null)
        {
            // Extras come from the host activity's intent, not fragment arguments; an absent key
            // leaves the field at its default.
            Bundle bundle = activity.getIntent().getExtras();
            if (bundle != null)
            {
                if (bundle.containsKey(EXTRA_CATEGORY_ID))
                {
                    this.categoryId = bundle.getInt(EXTRA_CATEGORY_ID);
                }
                if (bundle.containsKey(EXTRA_CATEGORY_NAME))
                {
                    this.categoryName = bundle.getString(EXTRA_CATEGORY_NAME);
                }
            }
        }

        setTitle(this.categoryName);
        // Only a fresh creation prepares the entrance transition; a restored instance skips it.
        if (savedInstanceState == null)
        {
            prepareEntranceTransition();
        }

        setupGrid();
    }

    @Override
    public void onResume()
    {
        // Because the check runs on every resume, a first load that yielded nothing is retried
        // each time the screen returns, showing the empty dialog again.
        super.onResume();

        // Load the first page of apps when the grid is still empty and no load is running
        if (!this.loading && this.adapter.size() == 0)
            new PageLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressWarnings("SameParameterValue")
    private static class PageLoadTask extends AsyncTask<Void, Void, Void>
    {
        private ArrayList<AppInfo> apps;
        /**
         * Held weakly so a running request does not keep a destroyed fragment alive; each step
         * checks for null before using it.
         */
        private WeakReference<TvAppsListFragment> fragmentRef;

        private PageLoadTask(TvAppsListFragment fragment)
        {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute()
        {
            // executeOnExecutor calls this synchronously on the UI thread, so loading is set
            // before the caller can start another task.
            TvAppsListFragment fragment = this.fragmentRef.get();
            if (fragment != null)
                fragment.loading = true;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                TvAppsListFragment fragment = this.fragmentRef.get();
                if (fragment != null)
                {
                    WSHelper wsHelper = new WSHelper(fragment.getActivity());
                    RespuestaJson respuestaJson;

                    // Category id 0 selects recent apps, 1 the top list, and any other id that
                    // category's top list; each asks for 75 items from the current offset.
                    if (fragment.categoryId == 0)
                    {
                        respuestaJson = wsHelper.getRecent(75, fragment.offset);
                    }
                    else if (fragment.categoryId == 1)
                    {
                        respuestaJson = wsHelper.getTop(75, fragment.offset);
                    }
                    else
                    {
                        respuestaJson = wsHelper.getTopByCategory(fragment.categoryId, 75, fragment.offset);
                    }

                    if (respuestaJson != null && !respuestaJson.getError() && respuestaJson.getJson() != null)
                    {
                        JSONObject jsonObject = new JSONObject(respuestaJson.getJson());

                        // A missing success field counts as 0 and a missing data array as null,
                        // leaving apps null so nothing is added.
                        int success = jsonObject.has("success")
                                ? jsonObject.getInt("success") : 0;
                        JSONArray data = jsonObject.has("data")
                                ? jsonObject.getJSONArray("data") : null;

                        if (success == 1 && data != null)
                        {
                            this.apps = new ArrayList<>();

                            // loop through all apps
                            for (int i = 0; i < data.length(); i++)
                            {
                                JSONObject c = data.getJSONObject(i);

                                AppInfo appInfo = AppInfo.Companion.fromJSONObject(c);
                                this.apps.add(appInfo);

                                // Prefetch the app icon to display it ASAP
                                Picasso.get().load(appInfo.getIconoWithParams()).fetch();

                                // offset grows per parsed app on this background thread; a full
                                // first page of 75 takes it from 0 to 75, matching the adapter
                                // size once posted.
                                fragment.offset++;
                            }
                        }
                    }
                }
            }
            catch (Exception | Error e)
            {
                // Any failure, including a parse error midway, is only logged; apps then holds the
                // items parsed before it, and offset already counts them.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            TvAppsListFragment fragment = this.fragmentRef.get();
            if (fragment != null)
            {
                try
                {
                    // Runs on the UI thread, so adapter changes and the empty-result dialog happen
                    // there.
                    fragment.addApps(this.apps);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Cleared even if addApps throws; otherwise no further page could ever be
                // requested.
                fragment.loading = false;
            }
        }
    }

    /**
     * ArrayObjectAdapter bound to TvCardPresenter, so each AppInfo added renders as a card.
     */
    private static class TvCardAdapter extends ArrayObjectAdapter
    {
        private TvCardAdapter(TvCardPresenter presenter)
        {
            super(presenter);
        }
    }

    private final class ItemClickedListener implements OnItemViewClickedListener
    {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row)
        {
            // The host activity must be a TvBaseActivity, because it is cast to one to open the
            // detail screen.
            if (item instanceof AppInfo && getActivity() != null)
            {
                // Show the selected app
                ((TvBaseActivity) getActivity()).startTvAppDetail(((AppInfo) item), itemViewHolder);
            }
        }
    }

    private class ItemSelectedListener implements OnItemViewSelectedListener
    {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row)
        {
            if (item != null)
            {
                // Load the next page when one of the last 5 loaded items is selected
                int position = adapter.indexOf(item);

                // Fires when the focused card lies among the last five loaded: with offset 75,
                // positions 70 to 74 start the next page, and loading blocks repeats while it
                // runs.
                if (position < offset && position >= offset - 5 && !loading)
                {
                    new PageLoadTask(TvAppsListFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }
}
