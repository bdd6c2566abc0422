package com.velvavik.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.asyncTasks.AsyncTaskShareApp
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.Review
import com.velvavik.models.StorageInfo
import com.velvavik.models.User
import com.velvavik.util.WSHelper
import com.velvavik.workers.GenerateQueueWorker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {

    private var menu: Menu? = null
    private var actionButtonText: TextView? = null
    private var actionButton: RelativeLayout? = null
    private var appInfo: AppInfo? = null
    internal var app: App? = null
    private var firstLoad = true
    private var appBarCollapsed = false
    private var buttonState = -1
    private var dialogType = -1
    private var analyticsInitialized = false
    private var isPaused = false
    internal var analytics: FirebaseAnalytics? = null
    private var dividerView: View? = null

    private var titleText: TextView? = null
    private var statusText: TextView? = null

    private var iconView: ImageView? = null

    private var storageList: java.util.ArrayList<StorageInfo>? = null
    private var downloadPathAdapter: DownloadPathAdapter? = null

    private var progressLayout: RelativeLayout? = null
    internal var userRating = -1
    private var avatarView: ImageView? = null
    private var featureLoaded = false

    private fun refreshUserInfo() {
        try {
            // The first call only clears firstLoad, so the initial load is not repeated here.
            // Every later call reloads the app state in the background.
            if (!firstLoad) {
                startBackgroundTask(context!!)
            } else {
                firstLoad = false
            }
            val user = User.load(context!!)
            if (user != null) {
                // The avatar is requested only for a user with a non-empty id and an avatar URL.
                // Otherwise avatarView keeps its current image.
                if (user.id != null && user.id!!.length > 0) {
                    if (user.avatarReviewWithParams != null) {
                        Picasso.get().load(user.avatarReviewWithParams).into(avatarView)
                    }
                }
            }
            updateExcludeMenuItem()
            // restoreAlertDialog exists only on MainActivityScrollable, so other host activities
            // skip it.
            if (activity is MainActivityScrollable) {
                (activity as MainActivityScrollable).restoreAlertDialog()
            }
        } catch (e: Exception) {
            // Any failure stops the rest of the refresh, including the menu update, and is only
            // printed.
            e.printStackTrace()
        }
    }

    private fun openInstalledApp() {
        val act = activity ?: return
        if (act.isFinishing) return
        if (appInfo?.packagename != null) {
            val packagename = appInfo!!.packagename!!
            // The compare ignores case and skips this app's own package, so the details screen
            // never launches the app it is running in.
            if (!packagename.equals(act.packageName, ignoreCase = true)) {
                val manager = act.packageManager
                val intent = manager.getLaunchIntentForPackage(packagename)
                if (intent != null) startActivity(intent)
            }
        }
    }

    private fun shareApp() {
        val info = appInfo ?: return
        // A ready share URL goes straight to the chooser. Without one, AsyncTaskShareApp handles
        // sharing instead.
        if (info.urlShare != null) {
            val i = Intent(Intent.ACTION_SEND)
            if (Build.VERSION.SDK_INT >= 21) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
            } else {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
            }
            i.type = "text/plain"
            if (info.nombre != null) {
                i.putExtra(Intent.EXTRA_SUBJECT, info.nombre)
            }
            i.putExtra(Intent.EXTRA_TEXT, info.urlShare)
            startActivity(Intent.createChooser(i, getString(R.string.dialogo_app_selected_share)))
            val bundle = Bundle()
            bundle.putString("packagename", info.packagename)
            // If analytics is still null, no event is logged, but the share has already started.
            analytics?.logEvent("share_app", bundle)
        } else {
            AsyncTaskShareApp(activity!!, info).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
        }
    }

    internal fun showDownloadButton(context: Context) {
        // The value 1 marks the download state. showResumeButton sets 4 instead.
        buttonState = 1
        actionButton!!.visibility = View.VISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.GONE
        actionButtonText!!.text = getString(R.string.updates_button_download_app)
        actionButton!!.background = ContextCompat.getDrawable(
            context, R.drawable.selector_bg_button_install
        )
        hideActionButton(R.id.action_open)
        setActionButtonText(
            R.id.action_download,
            getString(R.string.updates_button_download_app)
        )
    }

    internal fun showResumeButton(context: Context) {
        buttonState = 4
        actionButton!!.visibility = View.VISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.GONE
        actionButtonText!!.text = getString(R.string.updates_button_resume)
        actionButton!!.background = ContextCompat.getDrawable(
            context, R.drawable.selector_bg_button_install
        )
        hideActionButton(R.id.action_open)
        setActionButtonText(
            R.id.action_download,
            getString(R.string.updates_button_resume)
        )
    }

    internal fun logout() {
        User.delete(context!!)
        // Both the stored user and the token are cleared before the login screen opens.
        SettingsPreferences.setUtoken(context!!, null)
        openLogin()
    }

    private fun enqueueDownloadWorker(packagename: String?) {
        // The tag added below must match the name checked here. Otherwise a second queue worker
        // could be enqueued while one is still pending.
        if (context != null && !UptodownApp.isWorkRunningOrEnqueued("GenerateQueueWorker")) {
            val data = Data.Builder()
                .putInt("downloadAutostartedInBackground", 0)
                .putBoolean("descargarPor3G", false)
                .putString("packagename", packagename)
                .build()
            val genQueueWorker = OneTimeWorkRequest.Builder(GenerateQueueWorker::class.java)
                .addTag("GenerateQueueWorker")
                .setInputData(data)
                .build()
            WorkManager.getInstance(context!!).enqueue(genQueueWorker)
        }
    }

    // True when the same review text was already sent within the last ten minutes
    private fun wasReviewRecentlySent(reviewText: String?): Boolean {
        val context = context ?: return false
        val lastText = SettingsPreferences.getLastReviewText(context)
        val lastTs = SettingsPreferences.getLastReviewTimestamp(context) ?: "0"

        // A null review text is never a repeat. The match ignores case, and the window is 10 * 60
        // * 1000 = 600000 ms. With no saved timestamp, "0" makes the elapsed time the full epoch
        // time, so the window has always passed.
        return reviewText != null &&
                reviewText.equals(lastText, ignoreCase = true) &&
                (System.currentTimeMillis() - lastTs.toLong()) < 10 * 60 * 1000
    }

    internal fun startBackgroundTask(context: Context) {
        // Exceptions from loadAppState are only printed, so a failed reload leaves the current
        // state unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                loadAppState(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun rateTwoStars(
        this_: AppDetailsFragment,
        v1: ImageView,
        ctx: Context,
        v2: ImageView,
        v3: ImageView,
        v4: ImageView,
        v5: ImageView,
        d: View
    ) {
        // The first two stars use the "on" color and the other three use "off". The three, four
        // and five star variants follow the same pattern.
        this_.userRating = 2
        v1.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v2.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v3.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_off))
        v4.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_off))
        v5.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_off))
    }

    private fun rateThreeStars(
        this_: AppDetailsFragment,
        v1: ImageView,
        ctx: Context,
        v2: ImageView,
        v3: ImageView,
        v4: ImageView,
        v5: ImageView,
        d: View
    ) {
        this_.userRating = 3
        v1.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v2.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v3.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v4.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_off))
        v5.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_off))
    }

    private fun rateFourStars(
        this_: AppDetailsFragment,
        v1: ImageView,
        ctx: Context,
        v2: ImageView,
        v3: ImageView,
        v4: ImageView,
        v5: ImageView,
        d: View
    ) {
        this_.userRating = 4
        v1.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v2.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v3.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v4.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v5.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_off))
    }

    private fun rateFiveStars(
        this_: AppDetailsFragment,
        v1: ImageView,
        ctx: Context,
        v2: ImageView,
        v3: ImageView,
        v4: ImageView,
        v5: ImageView,
        d: View
    ) {
        this_.userRating = 5
        v1.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v2.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v3.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v4.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v5.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
    }

    private fun cancelRatingDialog(this_: AppDetailsFragment, d: DialogInterface, idx: Int) {
        // -1 is the same value userRating starts with, so cancelling clears any star chosen in the
        // dialog.
        this_.userRating = -1
        d.dismiss()
    }

    private fun ignoreDialogClick(dialog: DialogInterface, which: Int) {
        // ignore
    }

    private fun hideActionButton(id: Int) {
        val item = menu!!.findItem(id)
        item.isVisible = true
    }

    private fun launchReviewLike(review: Review) {
        CoroutineScope(Dispatchers.IO).launch {
            // This runs on Dispatchers.IO because likeReview makes a network call through
            // WSHelper.
            likeReview3(review)
        }
    }

    private suspend fun likeReview3(mReview: Review) {
        withContext(Dispatchers.IO) {
            val ws = WSHelper(context!!)
            val response = ws.likeReview(mReview.id)

            // The element stays 0 when the request fails, the body is null, or there is no
            // "success" key. The handler then receives 0.
            val liked = Ref.IntRef()
            if (!response.error && response.json != null) {
                val json = JSONObject(response.json!!)
                if (json.has("success")) {
                    liked.element = json.getInt("success")
                }
            }

            // The result is passed to ReviewLikeCoroutine on the main thread, where views may be
            // touched.
            withContext(
                Dispatchers.Main, ReviewLikeCoroutine(liked, mReview, this@AppDetailsFragment)
            )
        }
    }
}
