/*
 * Shows one review, pages in its replies, lets a signed-in user post a reply, and lets replies be
 * liked. loadReplies fetches pages of 20 on an IO coroutine and appends them to the list the
 * ReplyAdapter shares. loadingReplies and reloadPending serialize these loads, so a load requested
 * during another runs once after it ends. sendReply posts and then reloads to pick up new replies.
 * onResume chooses between the reply field and the login prompt each time the screen returns.
 */
package com.velvavik.activities

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.adapters.ReplyAdapter
import com.velvavik.listener.ReplyClickListener
import com.velvavik.models.AppInfo
import com.velvavik.models.Review
import com.velvavik.models.User
import com.velvavik.util.StaticResources
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A review (extra "review") of an app (extra "appInfo") and its replies. A signed-in user gets the
 * reply field; anyone else gets a prompt that opens the login screen.
 */
class RepliesActivity : BaseActivity(), ReplyClickListener {
    private var review: Review? = null
    /**
     * The same list object is given to the adapter, so additions show after notifyDataSetChanged.
     * It is only changed on the main thread.
     */
    private val replies = ArrayList<Review>()
    private var adapter: ReplyAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var replyField: EditText? = null
    private var sendLayout: View? = null
    private var loginWall: View? = null
    private var loadingLayout: View? = null
    /**
     * True while a load is in flight. A loadReplies call during it only sets reloadPending, and
     * several such calls collapse into one follow-up load.
     */
    private var loadingReplies = false
    private var reloadPending = false

    companion object {
        /**
         * Page size. A page with exactly this many items means there may be more, so loadReplies
         * asks again.
         */
        private const val PAGE = 20

        @JvmStatic
        fun onSendClick(activity: RepliesActivity, view: View) {
            activity.sendReply()
        }

        @JvmStatic
        fun onReplyEditorAction(activity: RepliesActivity, textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
            // Only the keyboard's Send action sends. Other actions return false, so the field
            // handles them as usual.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                activity.sendReply()
                return true
            }
            return false
        }

        @JvmStatic
        fun onLoginWallClick(activity: RepliesActivity, view: View) {
            activity.startActivity(Intent(activity, LoginActivity::class.java))
            activity.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        }

        @JvmStatic
        fun onBackClick(activity: RepliesActivity, view: View) {
            activity.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.replies_activity)
        review = intent.getParcelableExtra("review")
        val appInfo: AppInfo? = intent.getParcelableExtra("appInfo")
        val toolbar = findViewById<Toolbar>(R.id.toolbar_replies)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.vector_arrow_angle_left_color_adaptable)
        toolbar.setNavigationOnClickListener(RepliesActivityBackClickListener(this))
        findViewById<TextView>(R.id.tv_app_name_replies).text = appInfo?.nombre
        findViewById<TextView>(R.id.tv_username_review_replies).text = review?.user?.name
        findViewById<TextView>(R.id.tv_text_review_replies).text = review?.textFormatted

        recyclerView = findViewById(R.id.rv_replies)
        recyclerView!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = ReplyAdapter(replies, this, this)
        recyclerView!!.adapter = adapter

        replyField = findViewById(R.id.et_reply)
        replyField!!.setOnEditorActionListener(RepliesActivityEditorActionListener(this))
        findViewById<View>(R.id.bt_send_reply).setOnClickListener(RepliesActivitySendClickListener(this))
        sendLayout = findViewById(R.id.ll_send_reply)
        loginWall = findViewById(R.id.tv_login_wall_replies)
        loginWall!!.setOnClickListener(RepliesActivityLoginWallClickListener(this))
        loadingLayout = findViewById(R.id.rl_loading_replies)
        loadReplies()
    }

    override fun onResume() {
        super.onResume()
        // Checked on each return, so a login made from the prompt shows the reply field.
        val user = User.load(this)
        // Being signed in needs a saved user marked logged in and a stored user token. If either
        // is missing, the login prompt shows instead of the reply field.
        val logged = user != null && user.isLogueado && SettingsPreferences.getUtoken(this) != null
        sendLayout!!.visibility = if (logged) View.VISIBLE else View.GONE
        loginWall!!.visibility = if (logged) View.GONE else View.VISIBLE
    }

    /** Appends the replies not shown yet, page after page, from the number already held. */
    private fun loadReplies() {
        // Without a review id there is nothing to fetch, and loadingReplies stays false.
        val reviewId = review?.id ?: return
        if (loadingReplies) {
            reloadPending = true
            return
        }
        loadingReplies = true
        // The offset is the count already shown, so a later load asks only for replies past those.
        // For example, with 20 held it starts at 20. The overlay covers only the first, empty
        // load.
        val offset = replies.size
        if (replies.isEmpty()) loadingLayout!!.visibility = View.VISIBLE
        CoroutineScope(Dispatchers.IO).launch {
            val loaded = ArrayList<Review>()
            try {
                val ws = WSHelper(this@RepliesActivity)
                // Keeps asking while each page comes back full. Starting from 0 with 45 replies,
                // the offsets are 0, 20 and 40, and the 5-item page ends the loop. An error also
                // stops it. If the total is a multiple of 20, the last request returns an empty
                // page.
                do {
                    val result = ws.getReplies(reviewId, PAGE, offset + loaded.size)
                    val data = if (result.error || result.json == null) null else JSONObject(result.json!!).optJSONArray("data")
                    for (i in 0 until (data?.length() ?: 0)) loaded.add(Review.fromJson(data!!.getJSONObject(i)))
                } while (data != null && data.length() == PAGE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                replies.addAll(loaded)
                adapter!!.notifyDataSetChanged()
                loadingLayout!!.visibility = View.GONE
                loadingReplies = false
                // A load requested while this one ran starts now, from the new list size.
                if (reloadPending) {
                    reloadPending = false
                    loadReplies()
                }
            }
        }
    }

    private fun sendReply() {
        val reviewId = review?.id ?: return
        val text = replyField!!.text.toString().trim()
        if (text.isEmpty()) return
        loadingLayout!!.visibility = View.VISIBLE
        CoroutineScope(Dispatchers.IO).launch {
            var success = 0
            var error: String? = null
            try {
                val result = WSHelper(this@RepliesActivity).postReply(reviewId, text)
                // Success is read from the body's "success" field. With no body it stays 0, and
                // the error Snackbar shows.
                if (result.json != null) {
                    val json = JSONObject(result.json!!)
                    success = json.optInt("success")
                    error = StaticResources.readRegErroresFromJson(json)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                loadingLayout!!.visibility = View.GONE
                if (success == 1) {
                    replyField!!.setText("")
                    // Reloads from the current count, so only replies beyond those already shown
                    // are appended.
                    loadReplies()
                } else {
                    Snackbar.make(recyclerView!!, if (error.isNullOrEmpty()) getString(R.string.error_generico) else error!!, Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onReplyLikeClicked(reply: Review) {
        if (UptodownApp.preventClicksRepeated()) {
            // A reply already liked is refused locally, without a request.
            if (StaticResources.isReviewLiked(reply.id)) {
                Snackbar.make(recyclerView!!, R.string.review_already_liked, Snackbar.LENGTH_SHORT).show()
                return
            }
            CoroutineScope(Dispatchers.IO).launch {
                var success = 0
                try {
                    val result = WSHelper(this@RepliesActivity).likeReview(reply.id)
                    success = if (!result.error && result.json != null) JSONObject(result.json!!).optInt("success") else 0
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                withContext(Dispatchers.Main) {
                    if (success == 1) {
                        // On success the id is recorded as liked and the count is raised by one
                        // locally, updating only that element instead of reloading the list.
                        StaticResources.addToReviewsLiked(reply.id)
                        reply.likes = reply.likes + 1
                        adapter!!.updateElement(reply)
                    } else {
                        Snackbar.make(recyclerView!!, R.string.error_generico, Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
