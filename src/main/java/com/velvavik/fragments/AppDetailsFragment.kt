package com.velvavik.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.BaseActivity
import com.velvavik.core.UptodownCore
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.StorageInfo
import com.velvavik.models.Update
import com.velvavik.models.User
import com.velvavik.util.StaticResources
import com.velvavik.views.CircleTransform
import com.velvavik.workers.DownloadApkWorker
import java.io.File
import java.util.ArrayList

/**
 * Lint's require-instead-of-get warning is silenced here; the many `activity!!` calls throw if
 * they run while the fragment is detached.
 */
@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {

    private var toolbar: Toolbar? = null
    internal var appBarLayout: AppBarLayout? = null
    internal var collapsingToolbar: CollapsingToolbarLayout? = null
    private var scrollView: NestedScrollView? = null
    internal var adBannerLayout: RelativeLayout? = null
    internal var install = false
    internal var isFirstLoad = true

    private var dialog: AlertDialog? = null
    private var dialogPermission: AlertDialog? = null
    private var dialogMsg: String? = null
    // -1 none, 2 install/update available, 5 downloading
    private var buttonState = -1

    private var appIconImage: ImageView? = null
    internal var changelogLayout: LinearLayout? = null
    private var descriptionText: TextView? = null
    private var statusText: TextView? = null
    private var dateLabel: TextView? = null
    private var languageLabel: TextView? = null
    private var categoryLabel: TextView? = null
    private var pegiContainer: LinearLayout? = null
    private var pegiText: TextView? = null
    private var badgeView: ImageView? = null
    private var readMoreButton: TextView? = null
    private var descriptionContainer: RelativeLayout? = null
    internal var app: App? = null
    private var toolbarTitle: TextView? = null
    private var avatarView: ImageView? = null
    private var progressBar: ProgressBar? = null
    private var cancelDownloadImage: ImageView? = null

    /**
     * -1 means not yet rated; otherwise 1..5 as set by the star handlers.
     */
    internal var userRating = -1

    internal var userRatingCount = 0
    private var ratingScoreText: TextView? = null
    private var ratingCountText: TextView? = null
    private var dialogType = -1
    private var progressLayout: RelativeLayout? = null
    private var actionButton: RelativeLayout? = null
    private var programId = -1
    private var actionView: View? = null
    internal var featureImage: ImageView? = null
    private var similarsScroll: HorizontalScrollView? = null
    private var availabilityText: TextView? = null
    private var nameText: TextView? = null
    private var selectedPathIndex = 0
    private var menu: Menu? = null
    private var totalSizeText: TextView? = null
    private var downloadedSizeText: TextView? = null
    internal var featureDivisor: View? = null
    private var appInfo: AppInfo? = null
    private var versionText: TextView? = null
    private var downloadSizeStatusText: TextView? = null
    private var oldVersionsText: TextView? = null
    internal var hasPendingUpdate = false
    private var similaresContainer: LinearLayout? = null
    internal var featureLoaded = false
    private var percentText: TextView? = null
    private var galleryContainer: LinearLayout? = null
    internal var update: Update? = null
    private var infoRowOne: LinearLayout? = null
    private var infoRowTwo: LinearLayout? = null
    private var infoRowThree: LinearLayout? = null
    private var infoRowFour: LinearLayout? = null
    private var infoRowFive: LinearLayout? = null
    private var infoRowSix: LinearLayout? = null
    private var dividerView: View? = null
    private var authorText: TextView? = null
    internal var hasDownloadedFile = false
    private var similarsTitle: TextView? = null
    private var actionButtonText: TextView? = null
    internal var downloadButtonRoot: RelativeLayout? = null
    private var isPaused = false
    private var downloadPathAdapter: DownloadPathAdapter? = null
    private var downloadsLabel: TextView? = null
    private var analyticsInitiated = false

    private var arrowIcon: ImageView? = null
    private var firstLoad = true
    private var galleryScroll: HorizontalScrollView? = null
    internal var isDownloadPaused = false
    private var describeButton: TextView? = null
    private var dialogDescriptionLayout: View? = null
    internal var openLayout: RelativeLayout? = null
    private var appBarCollapsed = false
    internal var analytics: FirebaseAnalytics? = null

    internal var actionsLayout: LinearLayout? = null
    private var storageList: ArrayList<StorageInfo>? = null
    private var ratingLabel: TextView? = null

    private var shortDescriptionText: TextView? = null
    private var ratingStar1: ImageView? = null
    private var ratingStar2: ImageView? = null
    private var ratingStar3: ImageView? = null
    private var ratingStar4: ImageView? = null
    private var ratingStar5: ImageView? = null

    companion object {
        /**
         * Values for `dialogType`. All differ from its initial -1, which means no dialog.
         */
        const val DIALOG_DOWNLOAD_INCOMPATIBLE = 101
        const val DIALOG_DOWNLOAD_PATH = 102
        const val DIALOG_ERROR = 103
        const val DIALOG_REVIEW = 104
        const val DIALOG_PERMISSION = 105

        /**
         * `appInfo` goes into the arguments only when it is non-null. The program id is always
         * stored under "idPrograma", so -1 can arrive when the caller passes it.
         */
        fun newInstance(info: AppInfo?, programId: Int): AppDetailsFragment {
            val fragment = AppDetailsFragment()
            val args = Bundle()
            info?.let { args.putParcelable("appInfo", it) }
            args.putInt("idPrograma", programId)
            fragment.arguments = args
            return fragment
        }
    }

    private fun grantStoragePermission(fragment: AppDetailsFragment, dialog: DialogInterface, which: Int) {
        // The permission result comes back tagged with request code 831, so whatever handles that
        // result has to check for the same number. The dialog is dismissed right after the request
        // is sent.
        ActivityCompat.requestPermissions(fragment.activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 831)
        dialog.dismiss()
    }

    /**
     * The package name is handed to `BaseActivity` before the installer starts, and only when the
     * host is a `BaseActivity`. `appInfo` must be non-null on that path.
     */
    private fun installApk(file: File) {
        if (activity != null && activity is BaseActivity) {
            (activity as BaseActivity).setPackageNameToDeleteFromDataBase(appInfo!!.packagename)
        }
        UptodownCore(activity!!).launchInstallation(file)
    }

    /**
     * Resets the button state to -1 while the uninstall runs. The bar is indeterminate since no
     * progress value is available, and the size and percent texts are blanked.
     */
    private fun showUninstalling() {
        buttonState = -1
        actionButton!!.visibility = View.INVISIBLE
        progressLayout!!.visibility = View.VISIBLE
        statusText!!.visibility = View.GONE
        cancelDownloadImage!!.visibility = View.INVISIBLE
        downloadedSizeText!!.text = getString(R.string.uninstalling)
        totalSizeText!!.text = ""
        progressBar!!.isIndeterminate = true
        percentText!!.text = ""
        hideMenuItem(R.id.action_open)
    }

    private fun showReviewDialog(context: Context, s: String? = null) {
        dialogType = DIALOG_REVIEW
        val user = User.load(context)
        // Needs a logged-in user with a non-empty id; otherwise login opens and no dialog is
        // built. `dialogType` has already been set to `DIALOG_REVIEW` by this point.
        if (user == null || !user.isLogueado || user.id == null || user.id!!.length <= 0) {
            openLogin()
            return
        }
        // Keeps only one dialog open. Dismissing an earlier review dialog also runs its dismiss
        // listener.
        if (dialog != null) {
            dialog!!.dismiss()
        }
        val builder = AlertDialog.Builder(context)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_review_stars, scrollView, false)
        val avatar = view.findViewById<ImageView>(R.id.iv_avatar_dialog_review)
        if (user.avatarMenuLeftWithParams != null) {
            Picasso.get().load(user.avatarMenuLeftWithParams).transform(CircleTransform()).into(avatar)
        } else {
            Picasso.get().load(R.drawable.user_default).transform(CircleTransform()).into(avatar)
        }
        val username = view.findViewById<TextView>(R.id.tv_username_dialog_review)
        username.typeface = UptodownApp.tfRobotoLight
        username.text = user.name
        val star1 = view.findViewById<ImageView>(R.id.iv_star1_dialog_review)
        val star2 = view.findViewById<ImageView>(R.id.iv_star2_dialog_review)
        val star3 = view.findViewById<ImageView>(R.id.iv_star3_dialog_review)
        val star4 = view.findViewById<ImageView>(R.id.iv_star4_dialog_review)
        val star5 = view.findViewById<ImageView>(R.id.iv_star5_dialog_review)

        // Star colours start from the stored rating. Any value outside 1..5, including the unrated
        // -1, shows all five stars off.
        when (userRating) {
            1 -> {
                star1.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star2.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
                star3.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
                star4.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
                star5.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
            }

            2 -> {
                star1.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star2.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star3.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
                star4.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
                star5.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
            }

            3 -> {
                star1.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star2.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star3.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star4.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
                star5.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
            }

            4 -> {
                star1.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star2.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star3.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star4.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star5.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
            }

            5 -> {
                star1.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star2.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star3.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star4.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
                star5.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
            }

            else -> {
                star1.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
                star2.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
                star3.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
                star4.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
                star5.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
            }
        }
        // Each star's listener records that star count as the rating and recolours all five stars.
        star1.setOnClickListener { rateOneStar(this, star1, context, star2, star3, star4, star5, it) }
        star1.isFocusable = true

        star2.setOnClickListener { rateTwoStars(this, star1, context, star2, star3, star4, star5, it) }
        star2.isFocusable = true

        star3.setOnClickListener { rateThreeStars(this, star1, context, star2, star3, star4, star5, it) }
        star3.isFocusable = true

        star4.setOnClickListener { rateFourStars(this, star1, context, star2, star3, star4, star5, it) }
        star4.isFocusable = true

        star5.setOnClickListener { rateFiveStars(this, star1, context, star2, star3, star4, star5, it) }
        star5.isFocusable = true

        val text = view.findViewById<EditText>(R.id.et_review)
        text.typeface = UptodownApp.tfRobotoLight
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Every edit passes the whole current text, not just the changed part.
                setDialogMsg(charSequence.toString())
            }
            override fun afterTextChanged(editable: Editable?) {}
        })
        // The text is set after the watcher is attached, so a prefilled review also goes through
        // `setDialogMsg`.
        s?.let { text.setText(it) }
        // The cancel button goes to `cancelRatingDialog`, and the positive button's default
        // listener is left as `ignoreDialogClick`.
        builder.setView(view)
            .setPositiveButton(android.R.string.ok) { dialog, which -> ignoreDialogClick(dialog, which) }
            .setNegativeButton(android.R.string.cancel) { dialog, which -> cancelRatingDialog(this, dialog, which) }

        dialog = builder.create()
        dialog?.setOnDismissListener { dialog -> onReviewDialogDismissed(this, context, dialog) }

        // Showing a dialog over a finishing activity is skipped.
        if (!activity!!.isFinishing) {
            dialog?.show()
        }
        val positiveButton = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)
        // The real submit handler replaces the button's click listener after `show()`, because
        // `getButton` returns the button only once the dialog has been shown. Setting it here also
        // skips the default positive handling, so the dialog is not closed automatically on OK.
        positiveButton!!.setOnClickListener { onReviewSubmitClick(context, this, text, it) }
    }

    // True when the night-mode bits report that night mode is off
    private fun isLightMode(): Boolean {
        // Returns false when the fragment has no context, so detached callers are treated as dark
        // mode.
        context?.let {
            // Infix `and` binds tighter than `==`, so the mask is applied before the comparison.
            return it.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO
        }
        return false
    }

    /**
     * Sets state 5 (downloading) and hides the open and download menu items. With no `Update`, the
     * bar turns indeterminate and the progress text is cleared. With one, e.g. progress 42 and a
     * size of 3 MB, the percent text reads "42" plus the percent string, and the total reads "/"
     * plus the formatted size.
     */
    private fun updateDownloadProgress(update: Update?) {
        buttonState = 5
        actionButton?.visibility = View.INVISIBLE
        progressLayout?.visibility = View.VISIBLE
        statusText?.visibility = View.GONE
        if (update != null) {
            cancelDownloadImage?.visibility = View.VISIBLE
            progressBar?.let { bar ->
                if (bar.isIndeterminate) {
                    bar.isIndeterminate = false
                }
            }
            progressBar?.progress = update.progress
            percentText?.text = update.progress.toString() + getString(R.string.percent)
            totalSizeText?.text = "/${StaticResources.sizeFormatted(update.size)}"
        } else {
            progressBar!!.isIndeterminate = true
            clearUpdateProgress()
        }
        hideMenuItem(R.id.action_open)
        hideMenuItem(R.id.action_download)
    }

    /**
     * Throws if `appInfo` is still null. The worker is asked by `idPrograma`.
     */
    internal fun isDownloading(): Boolean {
        return DownloadApkWorker.isDownloading(appInfo!!.idPrograma)
    }

    /**
     * Sets state 2. The main button shows the update label, while the download menu item gets the
     * install label and the open action is hidden.
     */
    internal fun showInstallButton(context: Context) {
        buttonState = 2
        progressLayout!!.visibility = View.GONE
        actionButton!!.visibility = View.VISIBLE
        statusText!!.visibility = View.GONE
        actionButtonText!!.text = getString(R.string.updates_button_update_app)
        actionButton!!.background = ContextCompat.getDrawable(context, R.drawable.selector_bg_button_install)
        hideActionButton(R.id.action_open)
        val label = getString(R.string.option_button_install)
        setActionButtonText(R.id.action_download, label)
    }

    /**
     * Records a one-star rating and lights only the first star, turning the other four off so an
     * earlier higher choice is cleared.
     */
    private fun rateOneStar(fragment: AppDetailsFragment, star1: ImageView, context: Context, star2: ImageView, star3: ImageView, star4: ImageView, star5: ImageView, clickedView: View) {
        fragment.userRating = 1
        star1.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
        star2.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
        star3.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
        star4.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
        star5.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
    }

}
