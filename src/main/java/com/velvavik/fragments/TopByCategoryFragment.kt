/*
 * Shows a paged list of apps for one category in a RecyclerView, fetching each page from WSHelper
 * on the IO dispatcher and handing the results to the adapter on the main thread. onCreate reads
 * the category and isRecent from the arguments, sets up the click listener and starts the first
 * fetch through getData. fetchApps builds a fresh adapter for page one, and scrolling near the end
 * calls loadMoreApps, which appends the next page using the adapter's current counts. Both fetches
 * share the loading flag with the scroll listener, and all their coroutines run under fetchJob,
 * which onDestroy cancels.
 */
package com.velvavik.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.adapters.TopByCategoryAdapter
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.AppInfo
import com.velvavik.models.Category
import com.velvavik.models.TopByCategory
import com.velvavik.util.WSHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TopByCategoryFragment : Fragment() {

    /**
     * Replaced in onCreate from the arguments. Its id picks the request: a positive id goes by
     * category kind, -1 means overall top and -2 overall recent, while any other id leaves both
     * lists empty.
     */
    var category: Category = Category()
    /**
     * Only used for a positive id whose category is neither floating nor child, where it picks the
     * recent list instead of top and skips the featured list.
     */
    var isRecent: Boolean = false

    private var recyclerView: RecyclerView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var noDataView: TextView? = null

    private var adapter: TopByCategoryAdapter? = null
    /**
     * Set true before a fetch and cleared on the main thread once results are applied; while it is
     * true, the scroll listener starts no new page.
     */
    private var loading: Boolean = false
    private lateinit var homeListener: HomeClickListener

    // Number of apps requested per page
    private val pageSize = 40

    /**
     * Parent of every fetch coroutine, so cancelling it in onDestroy stops any request still
     * running.
     */
    private val fetchJob = Job()

    companion object {

        // isRecent is set on the instance for immediate use.
        fun newInstance(category: Category, recent: Boolean): TopByCategoryFragment {
            val fragment = TopByCategoryFragment()
            fragment.arguments = category.saveIntoBundle()
            // isRecent is also kept in the arguments bundle, so a fragment rebuilt from its
            // arguments keeps it.
            fragment.isRecent = recent
            fragment.arguments?.putBoolean("isRecent", recent)
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = this.arguments
        if (bundle != null) {
            category = Category()
            category.loadFromBundle(bundle)
            isRecent = bundle.getBoolean("isRecent", isRecent)
            // An id of 0 skips both the listener setup and the fetch, so no list is ever loaded.
            if (category.id != 0) {
                // Must run before getData, because fetchApps passes homeListener to the adapter it
                // creates.
                initHomeListener()
                getData()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (activity != null) {
            val view = inflater.inflate(R.layout.top_by_category_fragment, container, false)
            initLayout(view)
            return view
        }
        // Falls back to the default Fragment view when there is no activity to inflate for.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun initLayout(view: View) {
        noDataView = view.findViewById(R.id.tv_no_data_top_cat)
        recyclerView = view.findViewById(R.id.recyclerview_top_cat)

        noDataView?.typeface = UptodownApp.tfRobotoRegular
        noDataView?.visibility = View.GONE

        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Still null before the first fetch finishes; fetchApps sets the adapter on the view again
        // when it builds one.
        recyclerView?.adapter = adapter
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolling can trigger paging.
                if (dy > 0 && !loading) {
                    if (recyclerView.layoutManager != null) {
                        val visibleItemCount = recyclerView.layoutManager!!.childCount
                        val totalItemCount = recyclerView.layoutManager!!.itemCount
                        val pastVisibleItem = (recyclerView.layoutManager as LinearLayoutManager)
                            .findFirstVisibleItemPosition()

                        // Loads more once the last visible row is within 10 of the end; for
                        // example, 8 visible rows starting at position 25 of 40 gives 33 >= 30, so
                        // the next page is requested.
                        if (visibleItemCount + pastVisibleItem >= totalItemCount - 10) {
                            // Set here, before the coroutine starts, so the scroll events that
                            // follow cannot launch a second request.
                            loading = true
                            CoroutineScope(Dispatchers.IO + fetchJob).launch {
                                loadMoreApps()
                            }
                        }
                    }
                }
            }
        })

        refreshLayout = view.findViewById(R.id.swipeRefreshLayout_top_cat)
        refreshLayout?.setOnRefreshListener { onRefresh() }
    }

    private fun onRefresh() {
        getData()
    }

    private fun initHomeListener() {
        homeListener = object : HomeClickListener {
            override fun onProgramDayClicked(view: View) {
                // nothing
            }

            override fun onCategoryClicked(category: Category) {
                // nothing
            }

            override fun onSeeMoreTop(category: Category) {
                // nothing
            }

            override fun onAppInfoClicked(v: View, app: AppInfo, pos: Int) {
                openAppDetail(app)
            }

            override fun onAppInfoClicked(v: View, app: AppInfo) {
                openAppDetail(app)
            }

            override fun onSeeMoreRecent(category: Category) {
                // nothing
            }
        }
    }

    /**
     * Mirrors fetchApps, but passes the adapter's itemCount where fetchApps passes 0. For featured
     * apps it passes countAppsFeatured + 1, so with 4 featured apps already shown the next request
     * asks for 4 more with 5 as that argument.
     */
    private suspend fun loadMoreApps() = withContext(Dispatchers.IO) {
        loading = true
        val activity = requireActivity()
        val ws = WSHelper(activity)
        var apps = ArrayList<AppInfo>()
        var featured: ArrayList<AppInfo> = ArrayList()
        // The branches are checked in order, floating, then child, then isRecent. A featured list
        // is only fetched for the plain top list and for ids -1 and -2.
        if (category.id > 0) {
            if (category.isFloating) {
                apps = ws.parseResponseApps(
                    ws.getTopByFloatingCategory(
                    category.id, pageSize, adapter?.itemCount!!))
            } else if (category.isChild) {
                apps = ws.parseResponseApps(
                    ws.getTopByChildCategory(
                    category.id, pageSize, adapter?.itemCount!!))
            } else if (isRecent) {
                apps = ws.parseResponseApps(
                    ws.getRecentByCategory(
                    category.id, pageSize, adapter?.itemCount!!))
            } else {
                apps = ws.parseResponseApps(
                    ws.getTopByCategory(
                    category.id, pageSize, adapter?.itemCount!!))
                featured = ws.parseResponseApps(
                    ws.getTopFeaturedByCategory(
                    category.id, pageSize / 10, adapter?.countAppsFeatured!! + 1))
            }
        } else if (category.id == -1) {
            apps = ws.parseResponseApps(ws.getTop(pageSize, adapter?.itemCount!!))
            featured = ws.parseResponseApps(ws.getTopFeatured(pageSize / 10, adapter?.countAppsFeatured!! + 1))
        } else if (category.id == -2) {
            apps = ws.parseResponseApps(ws.getRecent(pageSize, adapter?.itemCount!!))
            featured = ws.parseResponseApps(ws.getRecentFeatured(pageSize / 10, adapter?.countAppsFeatured!! + 1))
        }
        // Adapter changes and the flag reset happen on the main thread, after the network calls
        // finish.
        withContext(Dispatchers.Main) {
            adapter?.let { adapter ->
                adapter.addData(apps, featured)
            }
            loading = false
        }
    }

    private fun openAppDetail(appInfo: AppInfo) {
        val activity = this.activity
        // Opens the detail only when preventClicksRepeated allows it and the host is a
        // MainActivityScrollable; otherwise the click does nothing.
        if (UptodownApp.preventClicksRepeated()) {
            if (activity is MainActivityScrollable) {
                activity.viewAppDetail(appInfo, appInfo.idPrograma)
            }
        }
    }


    /**
     * Also used by pull to refresh. It always reloads from the first page.
     */
    fun getData() {
        CoroutineScope(Dispatchers.IO + fetchJob).launch {
            fetchApps()
        }
    }

    override fun onDestroy() {
        fetchJob.cancel()
        super.onDestroy()
    }

    /**
     * Requests every list with 0 as its third argument and pageSize / 10 = 4 featured apps. It
     * then builds a new adapter, so a refresh discards the pages appended before.
     */
    private suspend fun fetchApps() = withContext(Dispatchers.IO) {
        loading = true
        val activity = requireActivity()
        val ws = WSHelper(activity)
        var apps = ArrayList<AppInfo>()
        var featured: ArrayList<AppInfo> = ArrayList()
        if (category.id > 0) {
            if (category.isFloating) {
                apps = ws.parseResponseApps(ws.getTopByFloatingCategory(
                    category.id, pageSize, 0))
            } else if (category.isChild) {
                apps = ws.parseResponseApps(ws.getTopByChildCategory(
                    category.id, pageSize, 0))
            } else if (isRecent) {
                apps = ws.parseResponseApps(ws.getRecentByCategory(
                    category.id, pageSize, 0))
            } else {
                apps = ws.parseResponseApps(ws.getTopByCategory(
                    category.id, pageSize, 0))
                featured = ws.parseResponseApps(
                    ws.getTopFeaturedByCategory(
                        category.id, pageSize / 10, 0))
            }
        } else if (category.id == -1) {
            apps = ws.parseResponseApps(ws.getTop(pageSize, 0))
            featured = ws.parseResponseApps(ws.getTopFeatured(pageSize / 10, 0))
        } else if (category.id == -2) {
            apps = ws.parseResponseApps(ws.getRecent(pageSize, 0))
            featured = ws.parseResponseApps(ws.getRecentFeatured(pageSize / 10, 0))
        }
        withContext(Dispatchers.Main) {
            val categories = TopByCategory(category, apps)
            adapter = TopByCategoryAdapter(homeListener)
            adapter?.apply {
                buildData(categories, featured)
            }
            recyclerView?.adapter = adapter
            // Stops the pull to refresh spinner, which is only running when the fetch came from a
            // swipe.
            refreshLayout?.isRefreshing = false
            loading = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results for request code 12345 are handled here. They carry the updated app under
        // "AppCached" and its row under "appInfoPosition".
        if (requestCode == 12345) {
            if (data != null) {
                if (data.hasExtra("AppCached")) {
                    val appInfo = data.getParcelableExtra<Parcelable>("AppCached") as AppInfo
                    val appInfoPosition = data.getIntExtra("appInfoPosition", -1)

                    // A missing position defaults to -1, so no row is updated.
                    if (appInfoPosition > -1) {
                        adapter?.updateItem(appInfoPosition, appInfo)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun scrollToTop() {
        // Scrolls smoothly back to the first row; this does nothing before the view is created.
        recyclerView?.smoothScrollToPosition(0)
    }
}
