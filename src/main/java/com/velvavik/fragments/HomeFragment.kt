/*
 * Shows the home screen as one vertical list built from several web-service calls, and turns
 * clicks in that list into navigation on the hosting MainActivityScrollable. onCreate makes the
 * HomeAdapter and starts loadHomeData in a coroutine. That load fetches each section in turn on
 * the IO dispatcher into the fragment's fields, then switches to the main thread to hand those
 * fields to the adapter, hide the loading indicators and tell the activity whether the connection
 * failed. Because loading starts before onCreateView, the view attaches the adapter itself when a
 * load has already filled it. Pull-to-refresh reruns the same load, but not while one is still
 * active.
 */
package com.velvavik.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velvavik.R
import com.velvavik.UptodownApp.Companion.preventClicksRepeated
import com.velvavik.UptodownApp.Companion.tfRobotoRegular
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.adapters.HomeAdapter
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.AppInfo
import com.velvavik.models.Category
import com.velvavik.models.ProgramDay
import com.velvavik.models.ProgramDay.Companion.fromJsonObjectData
import com.velvavik.models.RespuestaJson
import com.velvavik.models.TopByCategory
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The fields from programDay to floatingCategories are written by loadHomeData on a background
 * thread and read on the main thread once it finishes. The category lists are replaced with new
 * lists on each load, while a failed call for program day, recent, featured or top leaves that
 * field's previous value.
 */
class HomeFragment : Fragment() {
    var recyclerView: RecyclerView? = null
    var homeAdapter: HomeAdapter? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var progressBar: ProgressBar? = null
    private var noDataTextView: TextView? = null
    var programDay: ProgramDay? = null
    private var latestApps: ArrayList<AppInfo> = ArrayList()
    private var topApps: ArrayList<AppInfo> = ArrayList()
    var featuredApps: ArrayList<AppInfo> = ArrayList()
    var topByCategoryList: ArrayList<TopByCategory> = ArrayList()
    /**
     * onCreate sets this back to true and the first finished load clears it, so firstLoadFinished
     * is reported once per fragment instance.
     */
    var firstLoad = true
    var categories: ArrayList<Category> = ArrayList()
    var floatingCategories: ArrayList<Category> = ArrayList()
    /**
     * Holds the running load, if any: getData checks it to avoid overlapping loads, and onDestroy
     * cancels it.
     */
    private var loadJob: Job? = null

    /**
     * The listener is passed to the HomeAdapter in onCreate. onSeeMoreTop and onCategoryClicked
     * cast activity without a type check, so they need the host to be MainActivityScrollable.
     */
    private val clickListener: HomeClickListener = object : HomeClickListener {
        override fun onSeeMoreRecent(category: Category) {}
        override fun onSeeMoreTop(category: Category) {
            // The ids -2 and -1 match the rows loadHomeData builds for latest apps and top
            // downloads. Id 523 goes to tab 1, as in onCategoryClicked. Other ids split on
            // isFloating, which loadHomeData sets only for floating categories, so rows from the
            // categories call go to viewParentCategory.
            when (category.id) {
                -1 -> (activity as MainActivityScrollable).changeToTab(2)
                523 -> (activity as MainActivityScrollable).changeToTab(1)
                -2 -> (activity as MainActivityScrollable).viewCategory(category, true)
                else -> if (category.isFloating) {
                    (activity as MainActivityScrollable).viewCategory(category, false)
                } else {
                    (activity as MainActivityScrollable).viewParentCategory(
                        category
                    )
                }
            }
        }

        // Both overloads ignore the view and index and go through onAppClicked, which applies the
        // repeated-click check.
        override fun onAppInfoClicked(v: View, app: AppInfo) {
            onAppClicked(app)
        }

        override fun onAppInfoClicked(v: View, app: AppInfo, index: Int) {
            onAppClicked(app)
        }

        override fun onCategoryClicked(category: Category) {
            // Navigation happens only when preventClicksRepeated returns true.
            if (preventClicksRepeated()) {
                if (category.id == 523) {
                    (activity as MainActivityScrollable).changeToTab(1)
                } else {
                    (activity as MainActivityScrollable).viewParentCategory(category)
                }
            }
        }

        override fun onProgramDayClicked(view: View) {
            if (preventClicksRepeated()) {
                // programDay stays null until a load parses it, so a click before then does
                // nothing. The detail screen gets an AppInfo copied field by field from the
                // program day, with its id also passed separately.
                if (programDay != null) {
                    val appInfo = AppInfo()
                    appInfo.idPrograma = programDay!!.id
                    appInfo.nombre = programDay!!.nombre
                    appInfo.version = programDay!!.version
                    appInfo.descripcioncorta = programDay!!.descripcioncorta
                    appInfo.feature = programDay!!.imagen
                    appInfo.last_versioncode = programDay!!.versioncode
                    if (activity is MainActivityScrollable) {
                        (activity as MainActivityScrollable).viewAppDetail(
                            appInfo,
                            appInfo.idPrograma
                        )
                    }
                }
            }
        }
    }

    /**
     * The calls run one after another: program day, categories, recent, featured, top, floating
     * categories, then one top list per floating category and per regular category.
     * connectionErrors counts failures of the categories, recent, featured and top calls and of
     * each regular category's top call. With at most 1 error the adapter is rebuilt; if recent and
     * featured both fail the count is 2, so the adapter keeps its old rows and the activity shows
     * the no-connection error.
     */
    private suspend fun loadHomeData() {
        withContext(Dispatchers.IO) {
            // Rows are appended in this order: latest (-2), top downloads (-1), each floating
            // category, then each regular category, and buildData receives them in that order.
            topByCategoryList = ArrayList()
            var wsResponse: RespuestaJson
            var jsonObject: JSONObject
            var jsonArray: JSONArray
            var i: Int
            var n: Int
            // requireActivity throws if the fragment is no longer attached when the job runs.
            val helper = WSHelper(requireActivity())
            //PROGRAMDAY
            wsResponse = helper.programDay
            if (!wsResponse.error && wsResponse.json != null && wsResponse.json!!.isNotEmpty()) {
                try {
                    // A missing success key counts as 0, so the body is used only when success is
                    // exactly 1. Malformed JSON throws JSONException, which is caught below and
                    // leaves programDay unchanged.
                    if (JSONObject(wsResponse.json!!)
                            .let { if (it.has("success")) it.getInt("success") else 0 } == 1
                    ) {
                        val jsonData = JSONObject(wsResponse.json!!)
                        if (jsonData.has("data")) {
                            jsonObject = jsonData.getJSONObject("data")
                            programDay = fromJsonObjectData(jsonObject)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            var connectionErrors = 0
            //CATEGORIES
            wsResponse = helper.categories
            categories = ArrayList()
            // Here name and id are read only when present, so an entry that lacks one keeps the
            // Category default for it. A JSONException partway through keeps the categories parsed
            // so far.
            if (!wsResponse.error && wsResponse.json != null && wsResponse.json!!.isNotEmpty()) {
                try {
                    if (JSONObject(wsResponse.json!!)
                            .let { if (it.has("success")) it.getInt("success") else 0 } == 1
                    ) {
                        val jsonData = JSONObject(wsResponse.json!!)
                        if (jsonData.has("data")) {
                            jsonArray = jsonData.getJSONArray("data")
                            i = 0
                            n = jsonArray.length()
                            while (i < n) {
                                jsonObject = jsonArray.getJSONObject(i)
                                val categoria = Category()
                                if (jsonObject.has("nombre")) {
                                    categoria.name = jsonObject.getString("nombre")
                                }
                                if (jsonObject.has("id")) {
                                    categoria.id = jsonObject.getInt("id")
                                }
                                categories.add(categoria)
                                i++
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else {
                // Only a transport error or an empty body counts as a connection error; an
                // unsuccessful or malformed reply just leaves the list empty.
                connectionErrors++
            }
            wsResponse = helper.getRecent(10, 0)
            //RECENT
            if (!wsResponse.error && wsResponse.json != null && wsResponse.json!!.isNotEmpty()) {
                latestApps = helper.parseResponseApps(wsResponse)
                //add top item
                var title: String
                // The fallback title covers getString throwing, for example when the fragment is
                // detached while this runs on the IO thread.
                try {
                    title = getString(R.string.the_latest_title)
                } catch (e: Exception) {
                    e.printStackTrace()
                    title = "The latest"
                }
                val latestAppsCategory = Category(-2, title)
                val topByCategory = TopByCategory(latestAppsCategory, latestApps)
                topByCategoryList.add(topByCategory)
            } else {
                connectionErrors++
            }
            //FEATURED
            wsResponse = helper.getRecentFeatured(10, 0)
            if (!wsResponse.error && wsResponse.json != null && wsResponse.json!!.isNotEmpty()) {
                // Featured apps get no row in topByCategoryList; they go to buildData as a
                // separate argument.
                featuredApps = helper.parseResponseApps(wsResponse)
            } else {
                connectionErrors++
            }
            //TOP DOWNLOADS
            wsResponse = helper.getTop(10, 0)
            if (!wsResponse.error && wsResponse.json != null && wsResponse.json!!.isNotEmpty()) {
                topApps = helper.parseResponseApps(wsResponse)
                //add top item
                var title: String
                try {
                    title = getString(R.string.top_downloads_title)
                } catch (e: Exception) {
                    e.printStackTrace()
                    title = "Top Downloads"
                }
                // Id -1 marks the top-downloads row, which onSeeMoreTop answers by switching to
                // tab 2.
                val topAppsCategory = Category(-1, title)
                val topByCategory = TopByCategory(topAppsCategory, topApps)
                topByCategoryList.add(topByCategory)
            } else {
                connectionErrors++
            }
            //LoadFloatingCategories
            floatingCategories = ArrayList()
            wsResponse = helper.floatingCategories
            if (!wsResponse.error && wsResponse.json != null && wsResponse.json!!.isNotEmpty()) {
                try {
                    // Unlike the categories parse, nombre and id are required here: a missing key
                    // throws, which ends the loop and keeps only the entries already added.
                    if (JSONObject(wsResponse.json!!)
                            .let { if (it.has("success")) it.getInt("success") else 0 } == 1
                    ) {
                        val jsonData = JSONObject(wsResponse.json!!)
                        if (jsonData.has("data")) {
                            jsonArray = jsonData.getJSONArray("data")
                            i = 0
                            n = jsonArray.length()
                            while (i < n) {
                                jsonObject = jsonArray.getJSONObject(i)
                                val category = Category()
                                category.name = jsonObject.getString("nombre")
                                category.id = jsonObject.getInt("id")
                                category.isFloating = true
                                floatingCategories.add(category)
                                i++
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // A failed call in this loop only drops that category's row and is not counted as a
            // connection error.
            if (floatingCategories.isNotEmpty()) {
                for (category in floatingCategories) {
                    wsResponse = helper.getTopByFloatingCategory(category.id, 10, 0)
                    if (!wsResponse.error && wsResponse.json != null && wsResponse.json!!.isNotEmpty()) {
                        val categoryApps = helper.parseResponseApps(wsResponse)
                        topByCategoryList.add(TopByCategory(category, categoryApps))
                    }
                }
            }
            // One request is made per category from the categories call, so an empty or failed
            // categories call means no requests here. Each failure adds one error, so with many
            // categories two failed calls are enough to keep the whole result off screen.
            for (category in categories) {
                wsResponse = helper.getTopByCategory(category.id, 10, 0)
                if (!wsResponse.error && wsResponse.json != null && wsResponse.json!!.isNotEmpty()) {
                    val categoryApps = helper.parseResponseApps(wsResponse)
                    topByCategoryList.add(TopByCategory(category, categoryApps))
                } else {
                    connectionErrors++
                }
            }
            // View changes must run on the main thread. The view fields are null if the load ends
            // before onCreateView, hence the safe calls.
            withContext(Dispatchers.Main) {

                if (connectionErrors <= 1) {
                    homeAdapter?.buildData(
                        programDay,
                        categories,
                        topByCategoryList,
                        featuredApps
                    )
                    // Setting the adapter here covers a view created before the data arrived;
                    // onCreateView covers the reverse order.
                    recyclerView?.adapter = homeAdapter
                }
                // Both indicators are hidden whatever the outcome, so a failed load does not leave
                // the spinner or the refresh animation running.
                progressBar?.visibility = View.GONE
                swipeRefreshLayout?.isRefreshing = false
                if (activity is MainActivityScrollable) {
                    if (firstLoad) {
                        firstLoad = false
                        (activity as MainActivityScrollable).firstLoadFinished()
                    }
                    if (connectionErrors > 1) {
                        (activity as MainActivityScrollable).showErrorNoConnection()
                    } else {
                        (activity as MainActivityScrollable).hideErrorNoConnection()
                    }
                }
            }
        }
    }

    /**
     * The HomeFragment argument is not used. A refresh goes through getData, so its active-job
     * check applies.
     */
    private fun refreshData(view: HomeFragment?) {
        getData()
    }

    fun getData() {
        // If a load is still running, the call does nothing, and that running load stops the
        // refresh indicator when it ends.
        if (loadJob?.isActive == true) return
        // The scope is created here and is not tied to the fragment lifecycle, which is why
        // onDestroy cancels the job itself.
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            loadHomeData()
        }
    }

    override fun onDestroy() {
        // Cancellation only takes effect at suspension points, such as the withContext calls in
        // loadHomeData.
        loadJob?.cancel()
        super.onDestroy()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Reports to the activity once it exists; the cast needs the host to be
        // MainActivityScrollable.
        super.onActivityCreated(savedInstanceState)
        (activity as MainActivityScrollable).homeFragmentLoaded()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result for request code 12345 can carry an updated AppInfo under AppCached, and that
        // adapter row is then replaced. A missing appInfoPosition defaults to -1, which skips the
        // update.
        if (requestCode == 12345) {
            if (data != null) {
                if (data.hasExtra("AppCached")) {
                    val appInfo = data.getParcelableExtra<Parcelable>("AppCached") as AppInfo
                    val position = data.getIntExtra("appInfoPosition", -1)
                    if (position > -1) {
                        homeAdapter?.updateItem(position, appInfo)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Shared by both onAppInfoClicked overloads. It opens the detail screen only when the
     * repeated-click check passes and the host is MainActivityScrollable.
     */
    fun onAppClicked(appInfo: AppInfo) {
        if (preventClicksRepeated()) {
            if (activity != null) {
                if (activity is MainActivityScrollable) {
                    (activity as MainActivityScrollable).viewAppDetail(
                        appInfo,
                        appInfo.idPrograma
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firstLoad = true
        // The adapter is made here and not in onCreateView, so it and its rows outlive a destroyed
        // and recreated view. The load starts before any view exists.
        homeAdapter = HomeAdapter(clickListener)
        getData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.home_fragment, container, false)
        progressBar = view.findViewById(R.id.pb_loading_fragment)
        noDataTextView = view.findViewById(R.id.tv_no_data_frv)
        recyclerView = view.findViewById(R.id.recycler_view)
        noDataTextView?.typeface = tfRobotoRegular
        noDataTextView?.visibility = View.GONE
        recyclerView?.itemAnimator = DefaultItemAnimator()
        // The list scrolls vertically and is not reversed, so row 0, the first row built by
        // buildData, is at the top.
        recyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // A load that ended before this view existed, or before it was made again, left its rows in the adapter alone.
        if ((homeAdapter?.itemCount ?: 0) > 0) recyclerView?.adapter = homeAdapter
        //SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        // Pulling to refresh calls getData, and the end of the load clears isRefreshing.
        swipeRefreshLayout?.setOnRefreshListener { refreshData(this) }
        return view
    }

    fun scrollToTop() {
        // Does nothing before onCreateView has set recyclerView.
        recyclerView?.smoothScrollToPosition(0)
    }
}
