/*
 * Lets the user search apps from a text field. Typing, the keyboard's search key, a voice result,
 * a picked recent search and an ACTION_SEARCH intent all end in runSearch, which starts a
 * SearchTask on the thread pool. Each task waits briefly, requests one page of 30 results from
 * WSHelper at an offset equal to the current list size, and appends the page to the shared appList
 * on the main thread before updateResultsView refreshes the RecyclerView. Scrolling to the end
 * starts another task on the same list to fetch the next page, guarded by loadingMore. Recent
 * searches are stored through DBManager and shown as suggestions by RecentSearchAdapter, whose
 * filter queries the database on each pass.
 */
package com.velvavik.activities;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.velvavik.R;
import com.velvavik.UptodownApp;
import com.velvavik.adapters.SearchAdapter;
import com.velvavik.listener.HomeClickListener;
import com.velvavik.models.AppInfo;
import com.velvavik.models.Category;
import com.velvavik.models.RecentSearch;
import com.velvavik.models.RespuestaJson;
import com.velvavik.util.DBManager;
import com.velvavik.util.WSHelper;
import com.velvavik.views.InstantAutoCompleteTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

    private InstantAutoCompleteTextView autoCompleteSearchBar;
    private ProgressBar progressBar;
    private RelativeLayout loadingLayout;
    private TextView emptyMessage;
    private ImageView clearButton, voiceButton;
    private RecyclerView resultsRecycler;
    private LinearLayoutManager layoutManager;
    private SearchAdapter searchAdapter;
    /**
     * True while a scroll-triggered page load is running; it blocks a second load until
     * hideLoadingState or onPostExecute clears it.
     */
    private boolean loadingMore;
    /**
     * Task started by runSearch, kept so that the next search can cancel it; page loads started by
     * scrolling are not stored here.
     */
    private SearchTask searchTask;
    /**
     * Results of the current search. SearchTask appends pages to it, and replacing it with null or
     * a new list marks older tasks as stale so that their pages are dropped.
     */
    private ArrayList<AppInfo> appList;

    private RecentSearchAdapter recentSearchAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1234 is the one startVoiceRecognition uses. The first recognized phrase
        // goes into the field, which fires the TextWatcher and so starts a search when the
        // phrase's length allows.
        if (requestCode == 1234 && resultCode == RESULT_OK && data != null) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);
            autoCompleteSearchBar.setText(spokenText);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The text is read before initViews re-inflates the layout and replaces every view field,
        // then written back so the new field keeps it; that setText also runs the TextWatcher
        // again.
        String text = autoCompleteSearchBar.getText().toString();

        initViews();

        autoCompleteSearchBar.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        // Filtering with the field's current text, usually empty at creation, loads every saved
        // recent search into the suggestion adapter.
        recentSearchAdapter.getFilter().filter(autoCompleteSearchBar.getText().toString());

        Intent intent = getIntent();
        // A launching ACTION_SEARCH intent runs its query at once.
        if (intent != null) handleIntent(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE	);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Keeps the SearchView expanded instead of shown as an icon.
            searchView.setIconifiedByDefault(false);
        }

        return true;
    }

    /**
     * Has no effect; handleNoopClick uses it.
     */
    private static void doNothing(View v) {
    }

    /**
     * This and the static methods below only forward to the matching private instance method of
     * the given activity.
     */
    public static boolean handleEditorAction(SearchActivity activity, TextView v, int actionId, KeyEvent event) {
        return activity.onEditorSearchAction(v, actionId, event);
    }

    public static void handleBackClick(SearchActivity activity, View v) {
        activity.closeScreen(v);
    }

    public static void handleVoiceClick(SearchActivity activity, View v) {
        activity.startVoiceInput(v);
    }

    public static void handleClearClick(SearchActivity activity, View v) {
        activity.clearQueryText(v);
    }

    public static void handleNoopClick(View v) {
        doNothing(v);
    }

    public static void handleRecentItemClick(SearchActivity activity, AdapterView adapterView, View view, int position, long id) {
        activity.onRecentItemSelected(adapterView, view, position, id);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Mostrar el teclado
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard on every resume; onPause hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    @Override
    public boolean onSearchRequested() {
        // Starts the system search UI with no initial query and an empty app-data bundle;
        // returning true marks the request as handled.
        startSearch(null, false, new Bundle(), false);
        return true;
    }

    private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH intents are acted on, and their query is passed on without removing
        // slashes.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            runSearch(intent.getStringExtra(SearchManager.QUERY));
    }

    private void closeScreen(@SuppressWarnings("unused") View v) {
        finish();
    }

    private boolean onEditorSearchAction(TextView v, int actionId, @SuppressWarnings("unused") KeyEvent event) {
        // Only the keyboard's search action is handled; other actions return false so that default
        // handling goes on.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String query = v.getText().toString();
            // An empty field still returns true, which consumes the key without searching.
            if (query.length() > 0) {
                hideKeyboard();
                // The search gets the query with slashes removed, while analytics and the
                // recent-search store get the text as typed.
                runSearch(cleanQuery(query));

                Bundle bundle = new Bundle();
                bundle.putString("text", query);
                FirebaseAnalytics mFirebaseAnalytics = getFirebaseAnalytics();
                if (mFirebaseAnalytics != null)
                    mFirebaseAnalytics.logEvent("search", bundle);

                saveRecentSearch(query);

                autoCompleteSearchBar.dismissDropDown();
            }

            return true;
        }

        return false;
    }

    private void clearQueryText(@SuppressWarnings("unused") View v) {
        autoCompleteSearchBar
                .setText("");
    }

    private void startVoiceInput(@SuppressWarnings("unused") View v) {
        startVoiceRecognition();
    }

    private void onRecentItemSelected(AdapterView adapterView, View view, int position, long id) {
        // Looks up the tapped suggestion by position; a null item or null query is ignored.
        RecentSearch recentSearch = (RecentSearch) adapterView.getItemAtPosition(position);
        if (recentSearch != null && recentSearch.getQuery() != null)
            runSearch(cleanQuery(recentSearch.getQuery()));
    }

    /**
     * Builds the adapter over the current appList reference. Both click variants open
     * AppDetailActivity with the app's idPrograma as an extra; the other callbacks do nothing on
     * this screen.
     */
    private void createSearchAdapter() {

        HomeClickListener homeClickListener = new HomeClickListener() {
            @Override
            public void onAppInfoClicked(@NotNull View view, @NotNull AppInfo appInfo) {
                Intent mainIntent = new Intent(getApplicationContext(), AppDetailActivity.class);
                mainIntent.putExtra("idPrograma", appInfo.getIdPrograma());
                startActivity(mainIntent);
                overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
            }

            @Override
            public void onAppInfoClicked(@NonNull View view, @NonNull AppInfo appInfo, int position) {
                Intent mainIntent = new Intent(getApplicationContext(), AppDetailActivity.class);
                mainIntent.putExtra("idPrograma", appInfo.getIdPrograma());
                startActivity(mainIntent);
                overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
            }

            @Override
            public void onProgramDayClicked(@NotNull View view) {

            }

            @Override
            public void onSeeMoreRecent(@NonNull Category category) {

            }

            @Override
            public void onSeeMoreTop(@NotNull Category category) {

            }

            @Override
            public void onCategoryClicked(@NotNull Category category) {

            }
        };
        searchAdapter = new SearchAdapter(appList, homeClickListener, this);
    }

    /**
     * Runs after every result update and on task cancellation. INVISIBLE keeps the progress bar's
     * space in the layout, and clearing loadingMore lets scrolling request the next page again.
     */
    private void hideLoadingState() {

        if (loadingLayout != null)
            loadingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        loadingMore = false;
    }

    private void updateResultsView() {
        try {
            // The first call creates and attaches the adapter; later calls hand it the new list.
            if (searchAdapter == null) {
                createSearchAdapter();
                resultsRecycler.setAdapter(searchAdapter);
            } else {
                // After a configuration change the RecyclerView is a new one with no adapter, so
                // the existing adapter is attached again.
                if (resultsRecycler != null && resultsRecycler.getAdapter() == null) {
                    resultsRecycler.setAdapter(searchAdapter);
                }
                searchAdapter.setData(appList);
            }

            // A null or empty list shows the message in place of the list.
            if (appList == null || appList.size() == 0){
                emptyMessage.setVisibility(View.VISIBLE);
                resultsRecycler.setVisibility(View.GONE);
            }else{
                emptyMessage.setVisibility(View.GONE);
                resultsRecycler.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when the update throws, so the spinner and loadingMore are reset on every
            // path.
            hideLoadingState();
        }
    }

    /**
     * Removes every slash; for example "a/b/c" becomes "abc". The length checks in the TextWatcher
     * and the scroll listener apply to this cleaned text.
     */
    private String cleanQuery(String query){
        return query.replace("/", "");
    }

    /**
     * Stores the query as typed, with the current time in milliseconds as a string. The database
     * is opened with abrir before the insert and closed with cerrar after it.
     */
    private void saveRecentSearch(String query){
        RecentSearch recentSearch = new RecentSearch();
        recentSearch.setQuery(query);
        recentSearch.setTimestamp(String.valueOf(System.currentTimeMillis()));

        DBManager dbManager = DBManager.getInstance(SearchActivity.this);
        dbManager.abrir();

        dbManager.insertRecentSearch(recentSearch);
        dbManager.cerrar();
    }

    private void runSearch(String query){

        // Clearing appList first makes the new task start at offset 0 on a fresh list. It also
        // makes any older task's onPostExecute see a different list and drop its page.
        appList = null;
        // cancel(true) interrupts a task still in its 400 ms sleep, so during fast typing only the
        // last keystroke's task reaches the network.
        if (searchTask != null)
            searchTask.cancel(true);

        searchTask = new SearchTask(query,  this);
        searchTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads one page of results in the background into its own page list, then merges it into the
     * activity's list on the main thread. The activity is held through a WeakReference, so the
     * task does not keep a finished activity alive.
     */
    private static class SearchTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<SearchActivity> activityRef;
        private final String query;
        private final ArrayList<AppInfo> list;
        private final int start;
        private final ArrayList<AppInfo> page = new ArrayList<>();

        /**
         * Runs on the main thread. It creates appList if runSearch cleared it, then records that
         * list and its size as the request offset; for example, after a 30-item first page a
         * scroll load starts at 30.
         */
        private SearchTask(String query, SearchActivity activity){
            this.query = query;
            activityRef = new WeakReference<>(activity);
            if (activity.appList == null)
                activity.appList = new ArrayList<>();
            list = activity.appList;
            start = list.size();
        }

        @Override
        protected void onPreExecute() {
            SearchActivity activity = activityRef.get();
            if (activity != null)
                activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            SearchActivity activity = activityRef.get();
            if (activity != null)
                activity.hideLoadingState();
            super.onCancelled(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                SearchActivity activity = activityRef.get();
                if (activity != null){
                    // Together with cancel(true) in runSearch, this pause lets rapid input cancel
                    // a request before it is sent; the interrupt ends in the catch below.
                    Thread.sleep(400);

                    WSHelper mWSHelper = new WSHelper(activity.getApplicationContext());

                    int paginations = 30;

                    // Requests 30 results starting at the offset taken when the task was created.
                    RespuestaJson response = mWSHelper.search(query, paginations, start);

                    if (!response.getError() && response.getJson() != null) {
                        JSONObject json = new JSONObject(response.getJson());
                        // A missing "success" key counts as 0, so only a body with success 1 and a
                        // data.results array adds entries.
                        int success = 0;
                        if (json.has("success"))
                            success = json.getInt("success");
                        JSONObject data = json.has("data") ? json.getJSONObject("data") : null;
                        JSONArray results = data != null && data.has("results") ? data.getJSONArray("results") : null;

                        if (success == 1 && results != null) {
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject obj = results.getJSONObject(i);

                                AppInfo info = AppInfo.Companion.fromJSONObject(obj);

                                page.add(info);

                                // Loads each icon into Picasso's cache ahead of display.
                                Picasso.get().load(info.getIconoWithParams()).fetch();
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
            SearchActivity activity = activityRef.get();
            if (activity != null) {
                // Identity check: only a task whose list is still the activity's appList appends
                // its page. For example, a page for a query that newer typing replaced is
                // discarded, and only loadingMore is reset.
                if (activity.appList == list) {
                    list.addAll(page);
                    activity.updateResultsView();
                } else
                    activity.loadingMore = false;
            }
        }
    }

    private void hideKeyboard(){
        //Ocultamos el teclado
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && autoCompleteSearchBar != null)
            imm.hideSoftInputFromWindow(autoCompleteSearchBar.getWindowToken(), 0);
    }

    /**
     * Inflates the layout and rewires every view and listener. It is called from onCreate and
     * again on each configuration change, so all view fields and recentSearchAdapter must end up
     * pointing at the new views.
     */
    private void initViews(){
        setContentView(R.layout.search_activity);


        ImageView backButton = findViewById(R.id.iv_back_search_bar);
        if (backButton != null)
            backButton.setOnClickListener(new SearchActivityViewListener(this));

        progressBar = findViewById(R.id.pb_search_bar);
        clearButton = findViewById(R.id.iv_delete_search_bar);
        autoCompleteSearchBar = findViewById(R.id.actv_search_bar);
        voiceButton = findViewById(R.id.iv_voice_search_bar);

        clearButton.setOnClickListener(new SearchActivityOpenListener(this));

        voiceButton.setOnClickListener(new SearchActivityTapListener(this));

        // Focuses the field so that the keyboard opened in onResume types into it.
        autoCompleteSearchBar.requestFocus();

        autoCompleteSearchBar.setTypeface(UptodownApp.tfRobotoRegular);
        autoCompleteSearchBar.setOnEditorActionListener(new SearchActivityEditorListener(this));
        recentSearchAdapter = new RecentSearchAdapter(this);
        autoCompleteSearchBar.setAdapter(recentSearchAdapter);
        autoCompleteSearchBar.setOnItemClickListener(new SearchActivityItemClickListener(this));
        autoCompleteSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s != null) {
                    String searchQuery = cleanQuery(s.toString());
                    // Only cleaned queries of 2 to 39 characters start a search. A single
                    // character such as "a", or text of 40 or more characters, cancels the running
                    // task and empties the results.
                    if (searchQuery.length() > 1 && searchQuery.length() < 40){
                        runSearch(searchQuery);
                    }else{
                        if (searchTask != null)
                            searchTask.cancel(true);
                        appList = null;
                        if (searchAdapter != null)
                            searchAdapter.setData(null);
                    }

                    // Uses the raw text length, so a field holding only "/" still shows the clear
                    // button.
                    if (s.length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                        voiceButton.setVisibility(View.GONE);
                    } else {
                        clearButton.setVisibility(View.INVISIBLE);
                        voiceButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        resultsRecycler = findViewById(R.id.rv_search_activity);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        resultsRecycler.setLayoutManager(layoutManager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        resultsRecycler.setItemAnimator(itemAnimator);

        resultsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull  RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a page load.
                if (dy > 0){
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    String query = cleanQuery(autoCompleteSearchBar.getText().toString());

                    if (!loadingMore) {
                        // Loads more once the last item is in view; for example, 10 visible items
                        // starting at position 20 of 30 give 30 >= 30. The cleaned query must be
                        // longer than 2 characters, stricter than the TextWatcher's minimum of 2.
                        if (query.length() > 2 && visibleItemCount + pastVisibleItems >= totalItemCount) {

                            loadingMore = true;
                            // This task is not stored in searchTask, so runSearch does not cancel
                            // it; if a new search replaces appList, its page is dropped in
                            // onPostExecute.
                            new SearchTask(query,  SearchActivity.this)
                                    .executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        });

        loadingLayout = findViewById(R.id.rl_cargando_search);
        loadingLayout.setOnClickListener(SearchActivityBackListener.instance);

        emptyMessage = findViewById(R.id.tv_msg_search_activity);
        emptyMessage.setTypeface(UptodownApp.tfRobotoLight);
    }

    /**
     * Fire an intent to start the speech recognition activity.
     */
    private void startVoiceRecognition() {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        try {
            // The request code 1234 is matched in onActivityResult.
            startActivityForResult(intent, 1234);
        } catch (ActivityNotFoundException anfe) {
            // When no app handles speech recognition, the error is logged and a toast reports the
            // feature as unsupported.
            anfe.printStackTrace();
            Toast.makeText(SearchActivity.this, getString(R.string.feature_not_supported), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Suggestion adapter for the search field; each filter pass replaces its contents wholesale.
     */
    class RecentSearchAdapter extends ArrayAdapter<RecentSearch>{

        private final LayoutInflater inflater;

        private RecentSearchAdapter(Context context) {
            super(context, -1);
            this.inflater = LayoutInflater.from(context);
        }

        public static void handleDeleteClick(RecentSearchAdapter adapter, View view) {
            adapter.deleteRecentSearch(view);
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // A new Filter is built on every call. performFiltering runs on the Filter's worker
            // thread, reads every saved search from the database and, for a non-empty constraint,
            // keeps those whose query contains it, case-sensitively. For example, "map" matches
            // "maps" but not "Maps".
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    DBManager dbManager = DBManager.getInstance(getApplicationContext());
                    dbManager.abrir();

                    ArrayList<RecentSearch> items = dbManager.getRecentSearches();

                    dbManager.cerrar();

                    if (constraint != null && constraint.length() > 0) {
                        ArrayList<RecentSearch> filteredItems = new ArrayList<>();

                        for (int i = 0; i < items.size(); ++i) {
                            String query = items.get(i).getQuery();

                            if (query != null && query.contains(constraint))
                                filteredItems.add(items.get(i));
                        }

                        items = filteredItems;
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = items;
                    filterResults.count = items.size();

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // On the main thread, replaces the adapter's items; with no matches it
                    // invalidates the data set instead of reporting a change.
                    clear();

                    List<RecentSearch> items = (List<RecentSearch>) results.values;

                    for (RecentSearch item : items)
                        add(item);

                    if (results.count > 0)
                        recentSearchAdapter.notifyDataSetChanged();
                    else
                        recentSearchAdapter.notifyDataSetInvalidated();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Supplies the text the field receives when a suggestion is picked; a null
                    // item gives an empty string.
                    return resultValue == null ? "" : ((RecentSearch) resultValue).getQuery();
                }
            };
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            RecentSearch recentSearch = getItem(position);

            LinearLayout layout;
            if (recentSearch != null) {
                // Reuses convertView when one is given. The delete button is tagged with the row's
                // query so that deleteRecentSearch knows which entries to remove.
                if (convertView != null)
                    layout = (LinearLayout) convertView;
                else
                    layout = (LinearLayout) inflater.inflate(R.layout.recent_search_item, parent, false);

                TextView query = layout.findViewById(R.id.tv_query_recent_search_item);
                ImageView deleteButton = layout.findViewById(R.id.iv_delete_recent_search_item);

                deleteButton.setTag(recentSearch.getQuery());
                deleteButton.setOnClickListener(new SearchActivityHandlerClickListener(this));

                query.setTypeface(UptodownApp.tfRobotoLight);
                query.setText(recentSearch.getQuery());
            } else
                layout = (LinearLayout) inflater.inflate(R.layout.recent_search_item, parent, false);

            // A null item gets an empty inflated row.
            return layout;
        }

        /**
         * Deletes all stored entries with the tagged query. Only when at least one row was removed
         * does it filter again with the field's text, so the dropdown updates.
         */
        private void deleteRecentSearch(View view){
            String query = (String) view.getTag();

            if (query != null) {
                DBManager dbManager = DBManager.getInstance(getApplicationContext());
                dbManager.abrir();

                int deletes = dbManager.deleteRecentSearches(query);

                dbManager.cerrar();

                if (deletes > 0)
                    recentSearchAdapter.getFilter().filter(autoCompleteSearchBar.getText().toString());
            }
        }
    }
}
