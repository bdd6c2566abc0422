/*
 * Shows a paged list of reviews for one app and lets the user like a review or open its replies.
 * onCreate reads the program id and AppInfo from the intent extras, sets up the toolbar and
 * RecyclerView, and requests the first page. A scroll listener requests further pages when the end
 * of the list comes into view. Each page is fetched through WSHelper on an IO coroutine, using the
 * current list size as the offset. The results are appended to the shared reviews list on the main
 * thread, and the adapter is created on the first load and notified after that. The loadingMore
 * and hasMoreReviews flags decide whether another request may start.
 */
package com.velvavik.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.adapters.ReviewAdapter
import com.velvavik.listener.ReviewClickListener
import com.velvavik.models.AppInfo
import com.velvavik.models.Review
import com.velvavik.util.SpacesItemDecorationReview
import com.velvavik.util.StaticResources
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ReviewsActivity : BaseActivity(), ReviewClickListener {
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var progressBar: ProgressBar? = null
    private var loadingLayout: RelativeLayout? = null
    /**
     * Assigned only from the "appInfo" extra; onCreate reads its name for the header, and
     * onReplyToReviewClicked forwards it to RepliesActivity.
     */
    private lateinit var appInfo: AppInfo
    /**
     * Null until the first fetch creates it; the adapter is built on this same list, and its size
     * is the offset for the next page request.
     */
    private var reviews: ArrayList<Review>? = null
    private var programId = 0
    /**
     * True from the moment a page is requested until the main-thread part of fetchReviews
     * finishes, so the scroll listener cannot start overlapping requests.
     */
    private var loadingMore = false
    /**
     * Cleared when a request returns an error or no JSON, after which loadNextPage does nothing.
     */
    private var hasMoreReviews = true
    private var adapter: ReviewAdapter? = null

    companion object {
        @JvmStatic
        fun onNavigationClick(activity: ReviewsActivity, v: View) {
            activity.onBackPressed()
        }

        @JvmStatic
        fun onLoadingLayoutClick(view: View) {}
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reviews_activity)
        try {
            // Each extra is read only if present, so programId stays 0 when "idPrograma" is
            // absent.
            val extras = intent
            if (extras != null) {
                if (extras.extras != null) {
                    if (extras.extras!!.containsKey("idPrograma")) {
                        programId = extras.extras!!.getInt("idPrograma")
                    }
                    if (extras.extras!!.containsKey("appInfo")) {
                        appInfo = extras.extras!!.getParcelable("appInfo")!!
                    }
                }
            }
            val tb = findViewById<Toolbar>(R.id.toolbar_reviews)
            if (tb != null) {
                val icon = ContextCompat.getDrawable(
                    this,
                    R.drawable.vector_arrow_angle_left_color_adaptable
                )
                if (icon != null) {
                    tb.navigationIcon = icon
                }
                tb.setNavigationOnClickListener(ReviewsActivityClickListener(this))
            }
            val tvAppName = findViewById<TextView>(R.id.tv_app_name_reviews)
            tvAppName.typeface = UptodownApp.tfRobotoLight
            tvAppName.text = appInfo.nombre
            recyclerView = findViewById(R.id.rv_reviews) as RecyclerView
            layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            recyclerView!!.layoutManager = layoutManager
            recyclerView!!.addItemDecoration(
                SpacesItemDecorationReview(
                    StaticResources.dpToPx(10),
                    StaticResources.dpToPx(10),
                    StaticResources.dpToPx(45),
                    StaticResources.dpToPx(45)
                )
            )
            recyclerView!!.itemAnimator = DefaultItemAnimator()
            // Requests the next page once the end of the list is reached while scrolling down
            recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Only downward scrolls are considered, so scrolling back up never triggers a
                    // request.
                    if (dy > 0) {
                        val pastVisiblesItems = layoutManager!!.findFirstVisibleItemPosition()
                        val visibleItemCount = layoutManager!!.childCount
                        val totalItemCount = layoutManager!!.itemCount
                        if (!loadingMore) {
                            // Example: with 10 items loaded, the first visible position 4 and 6
                            // children attached, 4 + 6 >= 10 and the next page is requested.
                            if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                                // The flag is set before the call, so if hasMoreReviews is already
                                // false it stays true and later scrolls skip this check.
                                loadingMore = true
                                loadNextPage()
                            }
                        }
                    }
                }
            })
            progressBar = findViewById(R.id.pb_loading) as ProgressBar?
            loadingLayout = findViewById(R.id.rl_loading_reviews) as RelativeLayout
            loadingLayout!!.setOnClickListener(ReviewsClickListener.instance)
            // Requests the first page; loadReviews sets loadingMore itself, so scrolling during
            // this load cannot start a second request.
            loadNextPage()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onReviewLikeClicked(position: Int) {
        // Proceeds only when UptodownApp.preventClicksRepeated() returns true.
        if (UptodownApp.preventClicksRepeated()) {
            // Likes already recorded in StaticResources show a snackbar instead of sending another
            // request.
            if (!StaticResources.isReviewLiked(reviews!![position].id)) {
                likeReview(reviews!![position])
            } else {
                Snackbar.make(recyclerView!!, R.string.review_already_liked, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    override fun onReplyToReviewClicked(position: Int) {
        val intent = Intent(this@ReviewsActivity, RepliesActivity::class.java)
        // The review and app info travel to RepliesActivity as intent extras.
        intent.putExtra("review", reviews!![position])
        intent.putExtra("appInfo", appInfo)
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    private fun likeReview(review: Review) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            sendLike(review)
        }
    }

    private fun loadReviews() {
        loadingMore = true
        // The full loading layout covers the first page, while later pages show only the smaller
        // progress bar below the existing items.
        if (reviews == null || reviews!!.isEmpty()) {
            loadingLayout!!.visibility = View.VISIBLE
        } else {
            progressBar!!.visibility = View.VISIBLE
        }
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            fetchReviews()
        }
    }

    private suspend fun sendLike(review: Review) {
        withContext(Dispatchers.IO) {
            // Stays 0 on a request error, a missing "success" key or a parse exception, so all of
            // these lead to the generic error snackbar.
            var success = 0
            val wsController = WSHelper(this@ReviewsActivity)
            val result = wsController.likeReview(review.id)
            try {
                if (!result.error && result.json != null) {
                    val json = JSONObject(result.json!!)
                    if (json.has("success")) {
                        success = json.getInt("success")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // UI and liked-state updates are switched to the main thread.
            withContext(Dispatchers.Main) {
                if (success == 1) {
                    StaticResources.addToReviewsLiked(review.id)
                    // The count shown is updated locally rather than reloaded from the server.
                    review.likes = review.likes + 1
                    adapter?.updateElement(review)
                } else {
                    Snackbar.make(recyclerView!!, R.string.error_generico, Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun loadNextPage() {
        if (hasMoreReviews) {
            loadReviews()
        }
    }

    private suspend fun fetchReviews() {
        withContext(Dispatchers.IO) {
            val loaded = ArrayList<Review>()
            try {
                if (reviews == null) {
                    reviews = ArrayList<Review>()
                }
                val wsController = WSHelper(this@ReviewsActivity)
                // Pages of 10 use the loaded count as the offset; for example, after two full
                // pages the offset is 20.
                val result = wsController.getReviews(programId, 10, reviews!!.size)
                var success = 0
                var data: JSONArray? = null
                if (!result.error && result.json != null) {
                    val json = JSONObject(result.json!!)
                    if (json.has("success")) {
                        success = json.getInt("success")
                    }
                    if (json.has("data")) {
                        data = json.getJSONArray("data")
                    }
                    // The loop sits inside its own try, so a review that fails to parse ends the
                    // page but keeps the reviews parsed before it.
                    if (success == 1 && data != null) {
                        try {
                            for (i in 0 until data.length()) {
                                loaded.add(Review.Companion.fromJson(data.getJSONObject(i)))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // Only a request error or a missing body ends paging; a successful but empty
                    // page leaves hasMoreReviews true.
                    hasMoreReviews = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The list is appended on the main thread so that the adapter's view of it changes
            // only together with the notify call.
            withContext(Dispatchers.Main) {
                if (reviews != null) {
                    reviews!!.addAll(loaded)
                    // The first completed fetch creates the adapter even when it loaded nothing;
                    // later fetches only notify it.
                    if (adapter == null) {
                        setupAdapter()
                        recyclerView!!.adapter = adapter
                    } else {
                        adapter!!.notifyDataSetChanged()
                    }
                }
                // Both indicators are hidden whichever one was shown, and clearing the flag allows
                // the next scroll-triggered request.
                loadingMore = false
                loadingLayout?.visibility = View.GONE
                progressBar?.visibility = View.GONE
            }
        }
    }

    fun setupAdapter() {
        // The adapter receives the reviews list itself, so later additions through addAll show up
        // after notifyDataSetChanged.
        adapter = ReviewAdapter(reviews, this,this)
    }
}
