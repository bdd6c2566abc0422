/*
 * Shows one parent category's home screen as a single list: links to child categories, a featured
 * app banner, and app sections for the latest apps, the top downloads and the top apps of each
 * child category. onCreate reads the category back from the arguments bundle and calls getData,
 * which runs loadCategoryData in an IO coroutine. loadCategoryData makes its web-service calls one
 * after another and rebuilds the shared fields childCategories, sections and featuredApps. It then
 * switches to the Main thread to hand those fields to the HomeAdapter and to update the loading
 * and error views. Taps reach the hosting MainActivityScrollable through clickListener.
 */
package com.velvavik.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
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
import com.velvavik.UptodownApp
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.adapters.HomeAdapter
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.AppInfo
import com.velvavik.models.Category
import com.velvavik.models.ProgramDay
import com.velvavik.models.TopByCategory
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class ParentCategoryFragment : Fragment() {
    internal var progressBar: ProgressBar? = null
    private var noDataView: TextView? = null
    internal var recyclerView: RecyclerView? = null
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null
    internal var adapter: HomeAdapter? = null
    /**
     * Set only in onCreate, and only when arguments exist, so the fragment has to be created
     * through newInstance before loadCategoryData reads its id.
     */
    lateinit var parentCategory: Category
    private var topDownloadApps: ArrayList<AppInfo> = ArrayList()
    private var recentApps: ArrayList<AppInfo> = ArrayList()
    internal var childCategories: ArrayList<Category> = ArrayList()
    internal var sections: ArrayList<TopByCategory> = ArrayList()
    /**
     * Built from the first featured app of a load; a later load that returns no featured apps
     * leaves the earlier value in place.
     */
    internal var featuredProgram: ProgramDay? = null
    internal var featuredApps: ArrayList<AppInfo> = ArrayList()

    /**
     * Kept across view destruction so that onCreateView can return the same view, with its list,
     * when the fragment comes back from the back stack.
     */
    private var rootView: View? = null
    /**
     * Lets getData refuse to start a second load while one is running, and lets onDestroy cancel
     * the load.
     */
    private var loadJob: Job? = null

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param category The parent category for this fragment.
         * @return A new instance of fragment ParentCategoryFragment.
         */
        fun newInstance(category: Category): ParentCategoryFragment {
            val fragment = ParentCategoryFragment()
            // Storing the category in the arguments bundle lets onCreate restore it when the
            // system recreates the fragment.
            fragment.arguments = category.saveIntoBundle()
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            parentCategory = Category()
            parentCategory.loadFromBundle(it)
        }
        // The adapter is created before any view exists, because the load started on the next line
        // can finish before onCreateView runs.
        adapter = HomeAdapter(clickListener)
        // Loading here rather than in onCreateView means a view rebuilt from the back stack does
        // not trigger a new request.
        getData()
    }

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.parent_category_fragment, container, false)

            // Init layout components
            progressBar = rootView!!.findViewById(R.id.pb_loading_fragment)
            noDataView = rootView!!.findViewById(R.id.tv_no_data_frv)
            recyclerView = rootView!!.findViewById(R.id.recycler_view)

            // Set up components
            noDataView?.typeface = UptodownApp.tfRobotoRegular

            noDataView?.visibility = View.GONE

            recyclerView?.setItemAnimator(DefaultItemAnimator())

            // A vertical list that is not reversed, so position 0 is the top that scrollToTop
            // scrolls to.
            val mLayoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
            recyclerView?.layoutManager = mLayoutManager
            // A load that ended before this view existed left its rows in the adapter alone.
            if ((adapter?.itemCount ?: 0) > 0) recyclerView?.adapter = adapter

            // Set up swipe layout refresher
            swipeRefreshLayout = rootView!!.findViewById(R.id.swipeRefreshLayout)
            // Pulling down reloads every section through the same path as the first load.
            swipeRefreshLayout?.setOnRefreshListener { refreshData() }
        } else {
            // The view is being reused, so any load has already updated it or will update it when
            // it finishes; the spinners are cleared here.
            progressBar?.visibility = View.GONE
            swipeRefreshLayout?.isRefreshing = false
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()
        Log.d("utd_debug","ParentCategoryFragment onResume")
    }

    override fun onDestroy() {
        // The blocking web calls are not interrupted; cancellation takes effect at the coroutine's
        // suspension points, such as the switch to the Main dispatcher.
        loadJob?.cancel()
        super.onDestroy()
    }

    private fun refreshData() {
        getData()
    }

    fun getData() {
        // A swipe during a running load is ignored, and that load's Main step stops the refresh
        // indicator when it finishes.
        if (loadJob?.isActive == true) return
        // This scope is not tied to the fragment's lifecycle, so loadJob is the only handle for
        // stopping the load.
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            loadCategoryData()
        }
    }

    private suspend fun loadCategoryData() {
        withContext(Dispatchers.IO) {
            // Counts failed steps. Each of the three single-request steps can add at most one, the
            // child-category request adds at most one, and each child category adds one more if
            // its request fails.
            var errors = 0
            // The lists are replaced rather than cleared, so a refresh starts from empty sections.
            sections = ArrayList()
            // requireActivity throws if the fragment is no longer attached when the load starts.
            val wsHelper = WSHelper(requireActivity())

            val childrenResponse = wsHelper.getCategoryChildren(parentCategory.id)
            childCategories = ArrayList()
            val childrenJson = childrenResponse.json
            if (!childrenResponse.error && childrenJson != null) {
                if (childrenJson.isNotEmpty()) {
                    // Malformed JSON counts as one error and continues with an empty object, so
                    // success becomes 0 and no child categories are added.
                    val jObj = try { JSONObject(childrenJson) } catch (e: JSONException) { errors++; JSONObject() }
                    val success = if (jObj.has("success")) {
                        jObj.getInt("success")
                    } else {
                        0
                    }
                    // A success value other than 1 leaves childCategories empty without adding an
                    // error.
                    if (success == 1) {
                        if (jObj.has("data")) {
                            val jData = jObj.getJSONArray("data")
                            for (i in 0 until jData.length()) {
                                val jCategory = jData.getJSONObject(i)
                                val category = Category()
                                if (jCategory.has("nombre")) {
                                    category.name = jCategory.getString("nombre")
                                }
                                if (jCategory.has("id")) {
                                    category.id = jCategory.getInt("id")
                                }
                                // Marking the category as a child and recording its parent id goes
                                // with it to viewCategory when the category is tapped.
                                category.isChild = true
                                category.parentCategoryId = parentCategory.id
                                childCategories.add(category)
                            }
                        }
                    }
                } else {
                    errors++
                }
            } else {
                errors++
            }

            // Get the latest apps per category
            val dataResponse =
                wsHelper.getRecentByCategory(parentCategory.id, 10, 0)
            val dataJson = dataResponse.json
            if (!dataResponse.error && dataJson != null) {
                if (dataJson.isNotEmpty()) {

                    recentApps = wsHelper.parseResponseApps(dataResponse)
                    var title = ""
                    try {
                        // getString needs an attached context; if the fragment has been detached
                        // during the IO work, it throws and the English literal is used instead.
                        title = getString(R.string.the_latest_title)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        title = "The latest"
                    }
                    val recent =
                        Category(parentCategory.id, title)
                    // This section is always added first, ahead of the top downloads and then the
                    // sections for each child category.
                    sections.add(TopByCategory(recent, recentApps, true))

                } else {
                    errors++
                }
            } else {
                errors++
            }

            // Get the top featured apps per category
            val dataResponseFeatured =
                wsHelper.getTopFeaturedByCategory(
                    parentCategory.id,
                    10,
                    0
                )
            var featuredLoaded = false
            val dataJsonFeatured = dataResponseFeatured.json
            if (!dataResponseFeatured.error && dataJsonFeatured != null) {
                if (dataJsonFeatured.isNotEmpty()) {
                    // featuredApps is replaced only when the request succeeds, so a failed request
                    // keeps the apps from the previous load.
                    featuredApps = wsHelper.parseResponseApps(dataResponseFeatured)
                    featuredLoaded = true
                } else {
                    errors++
                }
            } else {
                errors++
            }


            // Get the top apps per category
            val dataResponseTop =
                wsHelper.getTopByCategory(parentCategory.id, 10, 0)
            val dataJsonTop = dataResponseTop.json
            if (!dataResponseTop.error && dataJsonTop != null) {
                if (dataJsonTop.isNotEmpty()) {

                    topDownloadApps = wsHelper.parseResponseApps(dataResponseTop)
                    var title = ""
                    try {
                        title = getString(R.string.top_downloads_title)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        title = "Top Downloads"
                    }
                    val top =
                        Category(parentCategory.id, title)
                    sections.add(TopByCategory(top, topDownloadApps))
                } else {
                    errors++
                }


            } else {
                errors++
            }

            // One request per child category, made in sequence, so the load takes longer as the
            // number of children grows.
            for (category in childCategories) {
                val childTopRecentResponse = wsHelper.getTopByChildCategory(
                        category.id,
                        10,
                        0
                    )
                val data = childTopRecentResponse.json
                // A child whose request fails or returns empty JSON gets no section and adds one
                // error.
                if (!childTopRecentResponse.error && data != null && data.isNotEmpty()) {
                    val programArray = wsHelper.parseResponseApps(childTopRecentResponse)

                    sections.add(TopByCategory(category, programArray))
                } else {
                    errors++
                }
            }

            withContext(Dispatchers.Main) {
                // Parsing data results
                if (errors <= 1) {
                    if (featuredLoaded && featuredApps.isNotEmpty()) {
                        // The first featured app moves into the banner, so ten featured apps
                        // become one banner and nine list items.
                        val appInfo = featuredApps.removeAt(0)
                        featuredProgram = ProgramDay().apply {
                            nombre = appInfo.nombre
                            id = appInfo.idPrograma
                            version = appInfo.version
                            descripcioncorta = appInfo.descripcioncorta
                            imagen = appInfo.feature
                            versioncode = appInfo.last_versioncode
                        }
                    }
                    adapter?.buildData(
                        featuredProgram,
                        childCategories,
                        sections,
                        featuredApps
                    )

                    // Setting the adapter here covers a view that was created while the adapter
                    // was still empty and therefore left without one.
                    recyclerView?.adapter = adapter
                }

                // The spinners stop whether or not the data was accepted.
                progressBar?.visibility = View.GONE
                swipeRefreshLayout?.isRefreshing = false

                val activityScrollable = activity
                // The connection error follows the same threshold, so it is shown exactly when the
                // adapter is not rebuilt.
                if (activityScrollable is MainActivityScrollable) {
                    if (errors > 1) {
                        activityScrollable.showErrorNoConnection()
                    } else {
                        activityScrollable.hideErrorNoConnection()
                    }
                }
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only requestCode 12345 is handled here. Its result carries an updated AppInfo and its
        // adapter position, and a missing position defaults to -1, which leaves the list
        // unchanged.
        if (requestCode == 12345) {
            if (data != null) {
                if (data.hasExtra("AppCached")) {
                    val app = data.getParcelableExtra<AppInfo>("AppCached")!!
                    val appInfoPosition = data.getIntExtra("appInfoPosition", -1)
                    if (appInfoPosition > -1) {
                        adapter?.updateItem(appInfoPosition, app)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Initialised when the fragment is constructed, so it already exists when onCreate passes it
     * to HomeAdapter.
     */
    private val clickListener = object: HomeClickListener {
        override fun onAppInfoClicked(v: View, app: AppInfo) {
            onAppClicked(app)
        }

        override fun onAppInfoClicked(v: View, app: AppInfo, i: Int) {
            onAppClicked(app)
        }

        override fun onCategoryClicked(category: Category) {
            // preventClicksRepeated gates the taps so that a quick double tap does not open the
            // category twice.
            if (UptodownApp.preventClicksRepeated()) {
                val activity = this@ParentCategoryFragment.activity
                (activity as MainActivityScrollable).viewCategory(category, false)
            }
        }

        override fun onProgramDayClicked(view: View) {
            if (UptodownApp.preventClicksRepeated()) {
                if (featuredProgram != null) {
                    // Rebuilds an AppInfo from the banner fields, reversing the mapping that
                    // loadCategoryData uses to create featuredProgram.
                    val appInfo = AppInfo()
                    appInfo.idPrograma = featuredProgram!!.id
                    appInfo.nombre = featuredProgram!!.nombre
                    appInfo.version = featuredProgram!!.version
                    appInfo.descripcioncorta = featuredProgram!!.descripcioncorta
                    appInfo.feature = featuredProgram!!.imagen
                    appInfo.last_versioncode = featuredProgram!!.versioncode
                    val activity = this@ParentCategoryFragment.activity
                    if (activity is MainActivityScrollable) {
                        activity.viewAppDetail(appInfo, appInfo.idPrograma)
                    }
                }
            }
        }

        // Top sections open their category with false as the second argument, and recent sections
        // pass true.
        override fun onSeeMoreTop(category: Category) {
            val activity = this@ParentCategoryFragment.activity
            (activity as MainActivityScrollable).viewCategory(category, false)
        }

        override fun onSeeMoreRecent(category: Category) {
            val activity = this@ParentCategoryFragment.activity
            (activity as MainActivityScrollable).viewCategory(category, true)
        }
    }

    fun onAppClicked(appInfo: AppInfo) {
        val activity = activity
        // The activity is checked with is, so a tap made while the fragment is detached or hosted
        // elsewhere does nothing.
        if (UptodownApp.preventClicksRepeated() && activity is MainActivityScrollable) {
            activity.viewAppDetail(appInfo, appInfo.idPrograma)
        }
    }

    fun scrollToTop() {
        // Always targets the first row, which is the banner when a featured app was loaded.
        recyclerView?.smoothScrollToPosition(0)
    }
}
