package com.velvavik.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.RepliesActivity
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.Review
import com.velvavik.models.ScreenShot
import com.velvavik.models.User
import com.velvavik.models.VideoYouTube
import com.velvavik.util.WSHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {
    private var menu: Menu? = null
    internal var analytics: FirebaseAnalytics? = null
    var appInfo: AppInfo? = null
    internal var app: App? = null
    private var downloadPathAdapter: DownloadPathAdapter? = null
    internal var actionsLayout: LinearLayout? = null
    /**
     * true until the first load of the screen has run.
     */
    private var firstLoad = true
    private var dialogType = -1

    // Fetches the video and the screenshots when they are missing, then switches to the main thread
    suspend fun getVideo() {
        // Both requests are blocking network calls, so they run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            try {
                val context: Context? = activity
                if (context != null) {
                    val wsHelper = WSHelper(context)
                    val appInfo = appInfo
                    if (appInfo != null) {
                        // The video is fetched only when there is none or it has no id, so a
                        // complete video is never replaced.
                        if (appInfo.video == null || appInfo.video?.id == null) {
                            val response =
                                wsHelper.getVideoYoutube(appInfo.idPrograma)
                            if (!response.error && response.json != null && response.json!!.length > 0) {
                                val jsonObject = JSONObject(response.json!!)
                                // An explicit JSON null for "success" counts as failure, the same
                                // as a missing key.
                                val success = if (!jsonObject.isNull(
                                        "success"
                                    )
                                ) jsonObject.optInt("success", 0) else 0
                                if (success == 1 && !jsonObject.isNull("data")) {
                                    val dataObject =
                                        jsonObject.getJSONObject("data")
                                    appInfo.video = VideoYouTube.fromJSONObject(
                                        dataObject
                                    )
                                }
                            }
                        }
                        if (appInfo.screenShots == null) {
                            val response =
                                wsHelper.getScreenShots(appInfo.idPrograma)
                            if (!response.error && response.json != null && response.json!!.length > 0) {
                                val jsonObject = JSONObject(response.json!!)
                                val success = if (jsonObject.has(
                                        "success"
                                    )
                                ) jsonObject.optInt("success", 0) else 0
                                if (success == 1 && !jsonObject.isNull("data")) {
                                    val screenshots: ArrayList<ScreenShot> = ArrayList()
                                    val data = jsonObject.getJSONArray("data")
                                    for (i in 0 until data.length()) {
                                        val dataObject = data.getJSONObject(i)
                                        val screenShot: ScreenShot = ScreenShot.fromJSONObject(
                                            dataObject
                                        )
                                        // Only imageFeatured 0 goes into the gallery. Any other
                                        // value becomes the feature image instead, and if several
                                        // are marked, the last one read wins.
                                        if (screenShot.imageFeatured == 0) {
                                            screenshots.add(screenShot)
                                        } else {
                                            appInfo.feature = screenShot.url
                                        }
                                        // Orders the gallery by ascending orden; for example,
                                        // orden values 3, 1, 2 end up as 1, 2, 3.
                                        screenshots.sortWith(Comparator { screenshot1, screenshot2 -> screenshot1.orden - screenshot2.orden })
                                        appInfo.screenShots = screenshots
                                    }
                                }
                            } else if (response.error && response.statusCode == 404) {
                                appInfo.screenShots = ArrayList()
                            }
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
            }
        }
    }
    private fun onLoadClick(v: View) {
        openReviews()
    }
    private fun hideMenuItem(itemId: Int) {
        if (menu != null) {
            menu!!.findItem(itemId).isVisible = false
        }
    }
    private fun createReviewView(
        layoutParams: LinearLayout.LayoutParams?,
        review: Review,
        context: Context
    ): View {
        // The view is not attached to actionsLayout here. The parent is passed only for inflation,
        // and the caller adds the view itself.
        val view = layoutInflater.inflate(R.layout.review, actionsLayout, false) as RelativeLayout
        view.layoutParams = layoutParams
        val avatarIV =
            view.findViewById<View>(R.id.iv_avatar_review) as ImageView
        val usernameTV =
            view.findViewById<View>(R.id.tv_username_review) as TextView
        val dateTV = view.findViewById<View>(R.id.tv_date_review) as TextView
        val bodyTV = view.findViewById<View>(R.id.tv_body_review) as TextView
        val replyTV = view.findViewById<View>(R.id.tv_reply_review) as TextView
        val star1 = view.findViewById<View>(R.id.iv_star1_review) as ImageView
        val star2 = view.findViewById<View>(R.id.iv_star2_review) as ImageView
        val star3 = view.findViewById<View>(R.id.iv_star3_review) as ImageView
        val star4 = view.findViewById<View>(R.id.iv_star4_review) as ImageView
        val star5 = view.findViewById<View>(R.id.iv_star5_review) as ImageView
        // Star 1 is always lit and the rest start off. Star n is then lit when rating ≥ n, so a
        // rating of 3 lights stars 1 to 3.
        star1.setColorFilter(
            ContextCompat.getColor(context, R.color.app_detail_star_on)
        )
        star2.setColorFilter(
            ContextCompat.getColor(context, R.color.app_detail_star_off)
        )
        star3.setColorFilter(
            ContextCompat.getColor(context, R.color.app_detail_star_off)
        )
        star4.setColorFilter(
            ContextCompat.getColor(context, R.color.app_detail_star_off)
        )
        star5.setColorFilter(
            ContextCompat.getColor(context, R.color.app_detail_star_off)
        )
        if (review.rating >= 2) {
            star2.setColorFilter(
                ContextCompat.getColor(context, R.color.app_detail_star_on)
            )
        }
        if (review.rating >= 3) {
            star3.setColorFilter(
                ContextCompat.getColor(context, R.color.app_detail_star_on)
            )
        }
        if (review.rating >= 4) {
            star4.setColorFilter(
                ContextCompat.getColor(context, R.color.app_detail_star_on)
            )
        }
        if (review.rating == 5) {
            star5.setColorFilter(
                ContextCompat.getColor(context, R.color.app_detail_star_on)
            )
        }
        usernameTV.typeface = UptodownApp.tfRobotoBold
        dateTV.typeface = UptodownApp.tfRobotoLight
        bodyTV.typeface = UptodownApp.tfRobotoLight
        replyTV.typeface = UptodownApp.tfRobotoLight
        val user: User? = review.user
        if (user != null) {
            val avatarURL: String? = user.avatarReviewWithParams
            if (avatarURL != null) {
                Picasso.get().load(avatarURL).into(avatarIV)
            }
            usernameTV.text = user.name
        }
        // A server-supplied relative time wins over the timestamp. If both are null, the date text
        // keeps its layout value.
        if (review.timeAgo != null) {
            dateTV.text = review.timeAgo
        } else if (review.unix_time != null) {
            dateTV.text = DateUtils.formatDateTime(
                context,
                review.unix_time!!.toLong() * 1000,
                0
            )
        }
        if (review.text != null) {
            bodyTV.text = review.textFormatted
        }
        // The reply label gets a count only when there are answers, for example "(3)".
        if (review.answersCount > 0) {
            val letter: String =
                resources.getString(R.string.reply) + " (" + review.answersCount + ")"
            replyTV.text = letter
        }
        // openReplies reads the review back from this tag, so the tag must be set before a click
        // can happen.
        replyTV.tag = review
        replyTV.setOnClickListener { v -> openReplies(context, v) }
        replyTV.isFocusable = true
        return view
    }
    private fun startDownload2() {
        val activity = activity
        if (activity != null) {
            if (appInfo != null) {
                val downloadPAth =
                    SettingsPreferences.getDownloadPath(activity)
                // When no download path has been saved, the path setup runs instead of the
                // download.
                if (downloadPAth == null) {
                    setupDownloadPath()
                } else {
                    startDownload()
                }
            }
        }
    }
    private fun openReplies(context: Context, v: View) {
        val user: User? = User.load(context)
        // Replies need a signed-in user with a non-empty id; otherwise the login flow opens.
        if (activity == null || user == null || user.id == null || user.id!!.length <= 0) {
            openLogin()
        } else {
            val review = v.tag as Review
            val intent = Intent(activity!!, RepliesActivity::class.java)
            intent.putExtra("review", review)
            intent.putExtra("appInfo", appInfo)
            startActivity(intent)
            activity!!.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        }
    }
    companion object {
        /**
         * info is optional and stored only when given, while idPrograma is always stored so the
         * fragment can still identify the program.
         */
        fun newInstance(info: AppInfo?, programId: Int): AppDetailsFragment {
            val fragment = AppDetailsFragment()
            val args = Bundle()
            if (info != null) {
                args.putParcelable("appInfo", info)
            }
            args.putInt("idPrograma", programId)
            fragment.arguments = args
            return fragment
        }
    }
}
