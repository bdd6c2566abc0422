package com.velvavik.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.velvavik.activities.LoginActivity
import com.velvavik.activities.MoreInfo
import com.velvavik.activities.OldVersionsActivity
import com.velvavik.activities.PrivacyPolicy
import com.velvavik.core.utils.XapkUtil
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.Review
import com.velvavik.models.User
import com.velvavik.util.CommonCode
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.util.WSHelper

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : androidx.fragment.app.Fragment() {

    //  Propiedades
    internal var appBarLayout: AppBarLayout? = null
    private var toolbar: androidx.appcompat.widget.Toolbar? = null
    private var dividerView: View? = null
    private var titleText: TextView? = null
    private var iconImage: android.widget.ImageView? = null
    private var percentText: TextView? = null
    private var downloadedSizeText: TextView? = null
    private var totalSizeText: TextView? = null
    private var progressBar: android.widget.ProgressBar? = null
    private var infoRowFive: android.widget.LinearLayout? = null


    internal var analytics: FirebaseAnalytics? = null
    private var appInfo: AppInfo? = null
    internal var app: App? = null
    private var dialog: android.app.AlertDialog? = null
    private var gdprDialog: android.app.AlertDialog? = null
    private var firstLoad = true
    private var downloadPathAdapter: DownloadPathAdapter? = null

    internal var userRating = -1
    internal var installChecked = false

    private var buttonState = -1
    private var programId = -1

    // ---------------------------------------------------------
    //                        EVENT HANDLERS
    private fun openPrivacyPolicy() {
        if (!requireActivity().isFinishing) {
            val intent = android.content.Intent(requireActivity(), PrivacyPolicy::class.java)
            intent.putExtra("dmca", true)
            startActivity(intent)
            requireActivity().overridePendingTransition(com.velvavik.R.anim.left_to_right_in, com.velvavik.R.anim.fade_out)
        }
    }

    /**
     * Envía una reseña al WS y procesa el resultado en el hilo principal
     * @param textreview - texto de la reseña enviado por el usuario
     */
    private suspend fun postReview(textreview: String) = withContext(Dispatchers.IO) {

        // Returning here skips ReviewResultCoroutine entirely, so no result is reported when the
        // context or appInfo is missing.
        if (context == null) return@withContext

        if (appInfo == null) return@withContext

        var success = 0
        var statuscode = 0

        // A review that was sent recently is not sent again
        if (!wasReviewRecentlySent(textreview)) {

            // The send time is saved before the request is made, so it is stored even if the
            // request fails or returns an error.
            saveReviewState(textreview, System.currentTimeMillis().toString())

            val helper = WSHelper(requireContext())

            // add review forwards the request to the REST service
            val review = Review()
            review.user = User.load(requireContext())
            review.text = textreview
            review.rating = this@AppDetailsFragment.userRating


            val result = helper.postReview(appInfo!!.idPrograma, appInfo!!.version, review)

            statuscode = result.statusCode
            val jsondata: String? = result.json

            if (!result.error && jsondata != null) {
                val json = JSONObject(jsondata)
                if (json.has("success")) {
                    success = json.getInt("success")
                }

            }
        }

        // This copies the final value into a read-only local, so the main-thread block sees a
        // fixed result.
        val s = success
        // The result is always delivered on the main thread, even when the review was skipped as
        // recent. In that case success and statuscode stay 0.
        withContext(Dispatchers.Main) {
            ReviewResultCoroutine(s, this@AppDetailsFragment, statuscode)

        }
    }

    private fun openLogin() {
        if (activity != null && !requireActivity().isFinishing) {
            val intent = android.content.Intent(requireActivity(), LoginActivity::class.java)
            startActivity(intent)
            requireActivity().overridePendingTransition(
                com.velvavik.R.anim.left_to_right_in,
                com.velvavik.R.anim.fade_out
            )
        }
    }

    private fun openMoreInfo() {
        if (!requireActivity().isFinishing && appInfo != null) {
            val intent = android.content.Intent(requireActivity(), MoreInfo::class.java)
            intent.putExtra("appInfo", appInfo)
            startActivity(intent)
            requireActivity().overridePendingTransition(com.velvavik.R.anim.left_to_right_in, com.velvavik.R.anim.fade_out)
        }
    }

    /**
     * Attempts to open the versions list activity - [OldVersionsActivity]
     */
    private fun openOldVersions() {
        // Old versions open only when appInfo exists and downloads are allowed. A null appInfo
        // makes the comparison false.
        if (!requireActivity().isFinishing && appInfo?.isDownloadAllowed == true) {
            val intent = android.content.Intent(requireActivity(), OldVersionsActivity::class.java)
            intent.putExtra("appInfo", appInfo)
            startActivity(intent)
            requireActivity().overridePendingTransition(com.velvavik.R.anim.left_to_right_in, com.velvavik.R.anim.fade_out)
        }
    }

    /**
     * Looks for an already downloaded apk/xapk of this app and installs it,
     * unless its version code is lower than the one stored for the app
     *
     * @param context current context
     */
    private fun checkDownloadedVersion(context: Context) {

        // Nothing happens until installChecked has been set.
        if (!installChecked) return

        if (appInfo == null || appInfo!!.packagename == null || !appInfo!!.isDownloadAllowed) return

        val dbHelper = DBManager.getInstance(context)

        dbHelper.abrir()
        val dbInfo = dbHelper.getUpdate(appInfo!!.packagename!!)

        var f: File? = null
        var updateStorageDir: String
        var downloadStorageDir: String

        // A file recorded for updates takes precedence. The downloads record for this idFichero is
        // consulted only when that file is missing.
        if (dbInfo != null && dbInfo.nameApkFile != null) {
            updateStorageDir = StaticResources.getPathUpdatesDownloaded(context)
            // The directory and file name are joined with no separator, so the directory string
            // must already end with one.
            f = File(updateStorageDir + dbInfo.nameApkFile)
            if (!f.exists()) {
                f = null
            }
        }

        if (f == null) {
            val dbDownload = dbHelper.getDownloadByFileId(appInfo!!.idFichero.toString())
            if (dbDownload != null) {
                downloadStorageDir = StaticResources.getPathDownloads(context)
                f = File(downloadStorageDir + dbDownload.name)
                if (!f.exists()) {
                    f = null
                }
            }
        }

        // The database is closed before the archive is parsed and reopened only briefly to read
        // the stored app.
        dbHelper.cerrar()

        var isFileValidAndVersionOK = false
        var celue = -1L
        var dbApp: App? = null

        if (f != null) {
            if (f.name.endsWith(".apk")) {
                var versionName: String? = null

                try {

                    val pm = context.packageManager
                    val packageInfo = pm.getPackageArchiveInfo(f.absolutePath, PackageManager.GET_ACTIVITIES)

                    if (packageInfo != null) {
                        versionName = packageInfo.versionName

                        // From API 28 (P) the long version code is read. Below that only the int
                        // versionCode exists, widened to Long.
                        celue = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode
                        } else {
                            packageInfo.versionCode.toLong()
                        }

                        dbHelper.abrir()
                        dbApp = dbHelper.getApp(appInfo!!.packagename!!)
                        dbHelper.cerrar()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The file counts as valid only if the archive parsed with a versionName. If
                // parsing failed or returned null, celue stays -1.
                if (versionName != null) {
                    isFileValidAndVersionOK = true
                }

            } else if (f.name.endsWith(".xapk")) {
                val xapk = XapkUtil()

                if (xapk.isXapk(f)) {
                    isFileValidAndVersionOK = true
                }
            }
        }

        if (isFileValidAndVersionOK) {
            // A stored versionCode higher than the file's blocks the install. For example, stored
            // 120 against file 110 shows the dialog, while 110 against 110 installs. For an xapk,
            // dbApp stays null and celue stays -1, so this check never blocks it.
            if (dbApp != null && dbApp.versionCode != null && dbApp.versionCode!!.toLong() > celue) {
                showMessageDialog(getString(com.velvavik.R.string.msg_root_install_failed_invalid_versioncode))

                return
            }

            installApk(f!!)

        } else {
            // When no usable file was found, storage permission is requested instead of
            // installing.
            requestStoragePermission()
        }
    }

    /**
     * Hides the divider and, in night mode, tints the toolbar icons blue
     */
    private fun applyDarkToolbar(con: Context) {
        // This requires the divider and toolbar views to be bound already, otherwise `!!` throws.
        dividerView!!.visibility = View.GONE
        toolbar!!.setBackgroundColor(ContextCompat.getColor(con, com.velvavik.R.color.transparente))
        if (isNightMode) {
            val themeColor = ContextCompat.getColor(con, com.velvavik.R.color.blue_primary)
            tintMenuIcon(com.velvavik.R.id.action_search, themeColor)
            tintMenuIcon(com.velvavik.R.id.action_share, themeColor)
            val backArrow = ContextCompat.getDrawable(con, com.velvavik.R.drawable.vector_arrow_angle_left_blue)
            if (backArrow != null) {
                toolbar!!.setNavigationIcon(backArrow)
            }
            val moreIcon = ContextCompat.getDrawable(con, com.velvavik.R.drawable.vector_menu_dots_blue)
            if (moreIcon != null) {
                toolbar!!.setOverflowIcon(moreIcon)
            }
        }
    }

    /**
     * Shows the divider and tints the toolbar icons white
     */
    internal fun applyLightToolbar(con: Context) {
        dividerView!!.visibility = View.VISIBLE
        toolbar!!.setBackgroundColor(ContextCompat.getColor(con, com.velvavik.R.color.transparente))
        val themeColor = ContextCompat.getColor(con, com.velvavik.R.color.blanco)
        tintMenuIcon(com.velvavik.R.id.action_search, themeColor)
        tintMenuIcon(com.velvavik.R.id.action_share, themeColor)
        val backArrow = ContextCompat.getDrawable(con, com.velvavik.R.drawable.vector_arrow_angle_left)
        if (backArrow != null) {
            toolbar!!.setNavigationIcon(backArrow)
        }
        val moreIcon = ContextCompat.getDrawable(con, com.velvavik.R.drawable.vector_menu_dots)
        if (moreIcon != null) {
            toolbar!!.setOverflowIcon(moreIcon)
        }
    }

    private fun updateOverflowIcon(context: Context) {
        dividerView!!.visibility = View.GONE
        val moreIcon: Drawable
        // Outside night mode only the overflow icon changes. The back arrow and the menu tints are
        // left as they were.
        if (isNightMode) {
            val themeColor = ContextCompat.getColor(context, com.velvavik.R.color.blue_primary)
            tintMenuIcon(com.velvavik.R.id.action_search, themeColor)
            tintMenuIcon(com.velvavik.R.id.action_share, themeColor)
            val backArrow = ContextCompat.getDrawable(context, com.velvavik.R.drawable.vector_arrow_angle_left_blue)
            if (backArrow != null) {
                toolbar!!.setNavigationIcon(backArrow)
            }
            moreIcon = ContextCompat.getDrawable(context, com.velvavik.R.drawable.vector_menu_dots_blue)!!
        } else {
            moreIcon = ContextCompat.getDrawable(context, com.velvavik.R.drawable.vector_menu_dots)!!
        }
        toolbar!!.setOverflowIcon(moreIcon)
    }

    /**
     * Handles the default button click for a new Download
     */
    private fun startDownload() {
        buttonState = 5

        if (appBarLayout != null) {
            // This collapses the app bar with animation so the progress views are in view.
            appBarLayout!!.setExpanded(false, true)
        }

        showProgress(null)

        percentText?.text = String.format("%s%s", getString(com.velvavik.R.string.zero), getString(com.velvavik.R.string.percent))
        downloadedSizeText?.setText(com.velvavik.R.string.zero_mb)

        var sizeBytes: Long = 0
        try {
            if (appInfo!!.tamano != null) {
                sizeBytes = appInfo!!.tamano!!.toLong()
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        totalSizeText?.text = String.format("/%s", StaticResources.sizeFormatted(sizeBytes))
        progressBar?.progress = 0



        val storageDir = StaticResources.getPathDownloads(requireContext())
        val storageDirectory = File(storageDir)

        if (!storageDirectory.exists() && !storageDirectory.mkdirs()) {
            showMessageDialog(getString(com.velvavik.R.string.error_cant_create_dir))
        } else {
            val space = storageDirectory.usableSpace
            // Less than 250 MB free
            if (space < 262144000L) {
                infoRowFive?.visibility = View.VISIBLE
            }

            // The size must be strictly below the usable space. A missing or non-numeric tamano
            // leaves sizeBytes at 0, so this check passes.
            if (sizeBytes < space) {
                // When the helper returns null, the download is prepared right away. When it
                // returns a dialog, preparation is not started from here.
                gdprDialog = CommonCode().createAlertDialogGdprTracking(gdprDialog, requireActivity(), true)
                if (gdprDialog == null) {
                    prepareAndCheckDownloadInfo()
                }
            } else {
                showMessageDialog(getString(com.velvavik.R.string.error_not_enough_space))
            }
        }
    }


    companion object {

        fun newInstance(info: AppInfo?, idPrograma: Int): AppDetailsFragment {

            val f = AppDetailsFragment()
            val args = Bundle()
            // The "appInfo" key is absent when info is null, so readers must handle a missing
            // entry. "idPrograma" is always stored.
            if (info != null) {
                args.putParcelable("appInfo", info)
            }

            args.putInt("idPrograma", idPrograma)
            f.arguments = args

            return f
        }
        /**
         *  When the review dialog is dismissed, refreshes the stars UI
         */
        private fun onReviewDialogDismissed(
            fragment: AppDetailsFragment,
            context: Context,
            dialog: DialogInterface
        ) {
            // This redraws the stars from the current userRating, which is still -1 if none was
            // chosen.
            fragment.updateStars(fragment.userRating, context)
        }

        /**
         *  If no user is logged in takes screen to the login page. Otherwise send the review to the ws
         */
        private fun onReviewSubmitClick(
            context: Context,
            fragment: AppDetailsFragment,
            reviewTextbox: EditText,
            v: View
        ) {
            val user = User.load(context)

            // A null user, a null id or an empty id all send the user to login instead of posting.
            if (user?.id.isNullOrEmpty()) {
                fragment.openLogin()

            } else if (fragment.userRating in 1..5) {
                fragment.launchPackageLookup(reviewTextbox.text.toString())
            }

            // The dialog is dismissed in every branch, including login and an invalid rating.
            fragment.dialog?.dismiss()
        }
    }
}
