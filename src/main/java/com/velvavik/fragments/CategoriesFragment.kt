/*
 * Loads a category list from a web service in a background coroutine, turns the JSON reply into
 * Category objects and shows them in a vertical RecyclerView. onCreate starts the load through
 * getData before any view exists. The loaded adapter is kept in a field, so whichever of
 * onCreateView and the load finishes last attaches it to the list. Category clicks are passed to
 * the host activity, and onDestroy cancels pending loads through the shared job.
 */
package com.velvavik.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.adapters.CategoriesAdapter
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.AppInfo
import com.velvavik.models.Category
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class CategoriesFragment : Fragment() {
    var recyclerView: RecyclerView? = null
    private var noItemsView: TextView? = null
    private var categoriesAdapter: CategoriesAdapter? = null
    /**
     * Parent of every load coroutine. Cancelling its children in onDestroy stops them all, and
     * being a SupervisorJob, one failed child does not cancel its siblings.
     */
    private val loadJob = SupervisorJob()
    private val clickListener = object : HomeClickListener {
        override fun onAppInfoClicked(view: View, app: AppInfo) {}
        override fun onAppInfoClicked(view: View, app: AppInfo, related: Int) {}
        override fun onCategoryClicked(category: Category) {
            // The click is forwarded only when preventClicksRepeated returns true.
            if (UptodownApp.preventClicksRepeated()) {
                (activity as MainActivityScrollable).viewParentCategory(category)
            }
        }

        override fun onSeeMoreTop(category: Category) {}
        override fun onSeeMoreRecent(category: Category) {}
        override fun onProgramDayClicked(view: View) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The load starts here, so results may arrive before or after onCreateView runs.
        getData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no attached activity, no layout is inflated and the base implementation's result is
        // returned.
        if (activity != null) {
            val view = inflater.inflate(R.layout.categories_fragment, container, false)
            noItemsView = view.findViewById(R.id.tv_no_items)
            recyclerView = view.findViewById(R.id.recyclerview_categories)
            noItemsView?.typeface = UptodownApp.tfRobotoRegular
            noItemsView?.visibility = View.GONE
            recyclerView?.itemAnimator = DefaultItemAnimator()
            recyclerView?.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            // This stays null until the first load finishes, and loadCategories sets the adapter
            // again then.
            recyclerView?.adapter = categoriesAdapter
            return view
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private suspend fun loadCategories() {
        withContext(Dispatchers.IO) {
            // requireActivity throws IllegalStateException while the fragment is detached. In that
            // case nothing is loaded and no adapter is set.
            val wsHelper: WSHelper? = try {
                WSHelper(requireActivity())
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                null
            }

            if (wsHelper != null) {
                val result = wsHelper.categories
                val categories = ArrayList<Category>()
                try {
                result.json?.let { json ->
                    if (!result.error && json.isNotEmpty()) {
                        val jCat = JSONObject(json)
                        // A missing "success" key counts as failure, since success stays 0.
                        // Example: {"success":1,"data":[{"nombre":"X","id":7}]} yields one
                        // Category named "X" with id 7.
                        var success = 0
                        if (jCat.has("success")) {
                            success = jCat.getInt("success")
                        }
                        if (success == 1) {
                            if (jCat.has("data")) {
                                val jCategories = jCat.getJSONArray("data")
                                val numCat = jCategories.length()
                                for (i in 0 until numCat) {
                                    val jCategory = jCategories.getJSONObject(i)
                                    val category = Category()
                                    // Missing keys keep the Category defaults.
                                    if (jCategory.has("nombre")) {
                                        category.name = jCategory.getString("nombre")
                                    }
                                    if (jCategory.has("id")) {
                                        category.id = jCategory.getInt("id")
                                    }
                                    categories.add(category)
                                }
                            }
                        }
                    }
                }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // The adapter is swapped on the main thread. If the view is not created yet,
                // recyclerView is null, and onCreateView later picks up the stored adapter.
                withContext(Dispatchers.Main) {
                    categoriesAdapter = CategoriesAdapter(
                        categories,
                        clickListener
                    )
                    recyclerView?.adapter = categoriesAdapter
                }
            }
        }
    }

    fun getData() {
        // Each call creates a new scope on IO tied to loadJob. Repeated calls run side by side and
        // are all cancelled together.
        CoroutineScope(Dispatchers.IO + loadJob).launch {
            loadCategories()
        }
    }

    override fun onDestroy() {
        loadJob.cancelChildren()
        super.onDestroy()
    }
}
