package com.velvavik.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.RelatedPost
import com.velvavik.models.Review
import com.velvavik.models.StorageInfo
import com.velvavik.util.StaticResources
import com.velvavik.util.StorageUtil
import com.velvavik.util.WSHelper
import java.io.File
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {

    private var app: App? = null
    var appInfo: AppInfo? = null
    private var programId = -1
    internal var collapsingToolbar: CollapsingToolbarLayout? = null
    private var avatarView: ImageView? = null
    private var titleText: TextView? = null
    internal var featureImage: ImageView? = null
    internal var actionsLayout: LinearLayout? = null
    private var firstLoad = true
    internal var analytics: FirebaseAnalytics? = null

    private var storageList: ArrayList<StorageInfo>? = null
    private var selectedPathIndex: Int = 0

    /**
     * Picks where downloads go. With removable storage mounted, the user chooses from a dialog;
     * otherwise the default path is saved and the download starts at once.
     */
    private fun setupDownloadPath() {
        storageList = StorageUtil.listRemovablesMounted(activity!!)

        if (storageList!!.size > 0) {
            // Internal storage is appended after the removable entries, so index 0 points at the
            // first removable volume.
            val firstStorage = StorageInfo(Environment.getExternalStorageDirectory().path + StaticResources.getSubDirDownloads(activity!!))

            firstStorage.isRemovable = false
            firstStorage.freeStorage = Environment.getExternalStorageDirectory().freeSpace
            storageList!!.add(firstStorage)
            selectedPathIndex = 0
            showDownloadPathDialog()
        } else {
            val downloadLocation = StaticResources.getPathDownloadsDefault(activity!!)
            SettingsPreferences.setDownloadPath(activity!!, downloadLocation)
            val downloadLocationDir = File(downloadLocation)
            // If the directory doesn't exist create it
            if (!downloadLocationDir.exists()) {
                // The result of mkdirs is not checked; the download starts even if the directory
                // could not be created.
                downloadLocationDir.mkdirs()
            }
            this.startDownload()
        }

    }

    internal fun adjustFeatureImageHeight() {
        // Sizes are applied only once a positive height is known for the current orientation;
        // otherwise the layout is left as inflated.
        if (StaticResources.heightImageFeature > 0 && !UptodownApp.isInLandscape()) {
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (StaticResources.heightImageFeature.toDouble() * 1).toInt())
            featureImage!!.layoutParams = layoutParams
            // The toolbar scrim appears once 40% of the image height remains visible, e.g. a 500
            // px image gives a trigger of 200.
            collapsingToolbar!!.scrimVisibleHeightTrigger = (StaticResources.heightImageFeature.toDouble() * 1 * 0.4).toInt()
        } else {
            if (StaticResources.heightFeatureLandscape > 0 && UptodownApp.isInLandscape()) {
                val layoutParams2 = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, StaticResources.heightFeatureLandscape)
                featureImage!!.layoutParams = layoutParams2
                collapsingToolbar!!.scrimVisibleHeightTrigger = (StaticResources.heightFeatureLandscape.toDouble() * 0.4).toInt()
            }
        }
    }

    private fun createRelatedPostView(relatedPost: RelatedPost, params: LinearLayout.LayoutParams, layoutContainer: LinearLayout): View {
        val relatedPostsLayout = layoutInflater.inflate(R.layout.article, layoutContainer, false) as LinearLayout
        relatedPostsLayout.layoutParams = params
        val tvDateArticle = relatedPostsLayout.findViewById<View>(R.id.tv_date_article) as TextView
        val tvDescArticle = relatedPostsLayout.findViewById<View>(R.id.tv_desc_article) as TextView
        val ivLogoAuthorArticle = relatedPostsLayout.findViewById<View>(R.id.iv_logo_author_article) as ImageView
        tvDateArticle.typeface = UptodownApp.tfRobotoLight
        tvDescArticle.typeface = UptodownApp.tfRobotoBold
        var date = relatedPost.date
        if (date != null) {
            try {
                // The server date "yyyy-MM-dd HH:mm:ss" is shown in the device's short date
                // format. If parsing fails, the raw string is shown instead.
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val originalDate = inputFormat.parse(date)
                val formatter: Format = DateFormat.getDateFormat(activity!!)
                date = formatter.format(originalDate)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            tvDateArticle.text = date
        }
        tvDescArticle.text = relatedPost.title

        val badge = relatedPost.badge
        if (badge != null && badge.isNotEmpty()) {
            Picasso.get().load(badge).into(ivLogoAuthorArticle)
        }
        // openPostLink reads the link back from this tag, so it must stay a String.
        relatedPostsLayout.tag = relatedPost.link
        relatedPostsLayout.setOnClickListener { openPostLink(it) }
        relatedPostsLayout.isFocusable = true
        return relatedPostsLayout
    }

    private suspend fun loadProgramInfo() {
        withContext(Dispatchers.IO) {
            val removeContent = Ref.BooleanRef()
            val wsHelper = WSHelper(context!!)
            val respuestaJson = wsHelper.getProgram(programId)
            // Other failures leave appInfo as it was. Only a 404 marks the content for removal.
            if (!respuestaJson.error && respuestaJson.json != null) {
                val response = JSONObject(respuestaJson.json!!)
                val success = if (response.has("success")) response.getInt("success") else 0
                val downloadInfo = if (response.has("data")) response.getJSONObject("data") else null
                if (success == 1 && downloadInfo != null) {
                    if (appInfo != null) {
                        // Merges into the instance passed through arguments rather than replacing
                        // it, keeping the fields it already holds.
                        appInfo!!.addDataFromJSONObject(downloadInfo)
                    } else {
                        appInfo = AppInfo.fromJSONObject(downloadInfo)
                    }
                }
            } else if (respuestaJson.error && respuestaJson.statusCode == 404) {
                removeContent.element = true
            }

            // Runs on the main thread whether or not the request succeeded, so the UI is always
            // refreshed.
            withContext(Dispatchers.Main, LoadAllCoroutine(this@AppDetailsFragment, removeContent))
        }
    }

    private fun openPostLink(v: View) {
        try {
            // Skipped while the activity is finishing. Any failure, such as no app able to open
            // the URL, is only logged.
            if (activity != null && !activity!!.isFinishing) {
                val url = v.tag as String
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(i)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    internal suspend fun loadRelatedPosts() {
        withContext(Dispatchers.IO) {
            if (activity != null) {
                val wsHelper = WSHelper(activity!!)
                val appInfo = this@AppDetailsFragment.appInfo
                if (appInfo != null) {
                    // Fetched only once per AppInfo. An empty list is stored even on error, so a
                    // failed request is not retried.
                    if (appInfo.relatedPosts == null) {

                    val relatedPosts = ArrayList<RelatedPost>()
                    // Phones show 2 related posts, larger screens 4.
                    val limit: Int = if (getString(R.string.screen_type).equals("phone", ignoreCase = true))
                        2
                    else
                        4
                    val respuestaJson = wsHelper.relatedPosts(appInfo.idPrograma, limit, 0)
                    if (!respuestaJson.error && respuestaJson.json != null && respuestaJson.json!!.isNotEmpty()) {
                            relatedPosts.addAll(appInfo.relatedPostsFromJson(respuestaJson.json!!))
                    }
                    appInfo.relatedPosts = relatedPosts
                    }
                }
            }
            // Always posted, even when nothing was fetched or the activity was gone.
            withContext(Dispatchers.Main, ReloadCoroutine(this@AppDetailsFragment))
        }

    }

    private fun createPlaceholderView(params: LinearLayout.LayoutParams, layoutContainer: LinearLayout): View {
        val relatedPostsLayout = layoutInflater.inflate(R.layout.article, layoutContainer, false) as RelativeLayout
        relatedPostsLayout.layoutParams = params
        // INVISIBLE rather than GONE, so the placeholder still takes its share of the row.
        relatedPostsLayout.visibility = View.INVISIBLE
        return relatedPostsLayout
    }

    internal suspend fun loadReviews() {
        withContext(Dispatchers.IO) {
            if (activity != null) {
                val reviewJsonArray: JSONArray?
                val wsHelper = WSHelper(activity!!)
                val appInfo = this@AppDetailsFragment.appInfo
                if (appInfo != null) {
                    if (appInfo.reviews == null) {
                        // Phones show 5 reviews, larger screens 6.
                        val limit = if (getString(R.string.screen_type).equals("phone", ignoreCase = true)) 5 else 6
                        val respuestaJson = wsHelper.getReviews(appInfo.idPrograma, limit, 0)
                        if (!respuestaJson.error && respuestaJson.json != null) {
                            val responseJson = JSONObject(respuestaJson.json!!)
                            val success = if (responseJson.has("success")) responseJson.getInt("success") else 0
                            reviewJsonArray = if (responseJson.has("data")) responseJson.getJSONArray("data") else null
                            if (success == 1 && reviewJsonArray != null) {
                                appInfo.reviews = Review.parseJson(reviewJsonArray)
                            }
                        } else if (respuestaJson.error && respuestaJson.statusCode == 404) {
                            // A 404 means the app has no reviews. Storing an empty list stops
                            // refetching, while other errors leave reviews null so they are
                            // requested again.
                            appInfo.reviews = ArrayList()
                        }
                    }
                }
            }
            withContext(Dispatchers.Main, ActivityRefreshCoroutine(this@AppDetailsFragment))
        }

    }

    companion object {
        /**
         * appInfo is optional and is put in the arguments only when given; idPrograma is always
         * stored.
         */
        fun newInstance(appInfo: AppInfo?, idPrograma: Int): AppDetailsFragment {
            val fragment = AppDetailsFragment()
            val args = Bundle()
            if (appInfo != null) {
                args.putParcelable("appInfo", appInfo)
            }
            args.putInt("idPrograma", idPrograma)
            fragment.arguments = args
            return fragment
        }
    }

}
