/*
 * Shows the detail screen for one catalog program in an Android fragment. It binds the program's
 * data to a collapsing-header layout and fetches missing parts on IO coroutines: program data,
 * video and screenshots, similar apps, related posts and reviews. It also drives one
 * download/install button through several states. onCreate reads the program id and an optional
 * AppInfo from the arguments; onCreateView calls initLayout, which finds the views, restores the
 * button from buttonState, and either renders a cached AppInfo at once or calls getProgramById,
 * after a GDPR tracking dialog when the helper returns one. Each onResume after the first runs
 * startBackgroundTask, whose loadAppState reads the installed app, pending update, download record
 * and file, then hands them to StateCheckCoroutine on the main thread. Only one AlertDialog is
 * held in dialog, with dialogType and dialogMsg recording it so restoreAlertDialog can rebuild it.
 */
package com.velvavik.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.AppDetailActivity
import com.velvavik.activities.BaseActivity
import com.velvavik.activities.Gallery
import com.velvavik.activities.LoginActivity
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.activities.MoreInfo
import com.velvavik.activities.OldVersionsActivity
import com.velvavik.activities.PrivacyPolicy
import com.velvavik.activities.RepliesActivity
import com.velvavik.activities.ReviewsActivity
import com.velvavik.activities.SearchActivity
import com.velvavik.activities.VirusTotalReport
import com.velvavik.activities.YouTubeActivity
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.asyncTasks.AsyncTaskShareApp
import com.velvavik.core.UptodownCore
import com.velvavik.core.activities.preferences.CoreSettings
import com.velvavik.core.utils.Const
import com.velvavik.core.utils.XapkUtil
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.DeviceInfo
import com.velvavik.models.Download
import com.velvavik.models.RelatedPost
import com.velvavik.models.Review
import com.velvavik.models.ScreenShot
import com.velvavik.models.StorageInfo
import com.velvavik.models.Update
import com.velvavik.models.User
import com.velvavik.models.VideoYouTube
import com.velvavik.util.CommonCode
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.util.StorageUtil
import com.velvavik.util.WSHelper
import com.velvavik.views.CircleTransform
import com.velvavik.views.FullHeightImageView
import com.velvavik.views.RoundedCornersTransformation
import com.velvavik.workers.DownloadApkWorker
import com.velvavik.workers.GenerateQueueWorker
import java.io.File
import java.net.HttpURLConnection
import java.text.Format
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lint suppression lets the class keep using the nullable activity and context accessors with
 * !! instead of requireActivity and requireContext; most view fields stay null until initLayout
 * has run.
 */
@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {
    /**
     * Set in initLayout; its inflated menu is kept in menu, and the navigation and overflow icons
     * are swapped by the toolbar-styling methods as the header scrolls.
     */
    private var toolbar: Toolbar? = null
    //  Propiedades
    var appBarLayout: AppBarLayout? = null

    /**
     * Gets the app name as its title when the name view scrolls out of sight, and its scrim
     * trigger height is set by adjustFeatureImageHeight or by initLayout from the action bar
     * height.
     */
    internal var collapsingToolbar: CollapsingToolbarLayout? = null
    /**
     * Besides scrolling the page, it is passed as the parent when dialog layouts are inflated with
     * attachToRoot false, so only its layout parameters are used.
     */
    private var scrollView: NestedScrollView? = null
    /**
     * Bound to rl_error_app_detail; initLayout gives it an empty click listener, so taps on it are
     * consumed instead of reaching the views behind.
     */
    internal var adBannerLayout: RelativeLayout? = null
    internal var install = false
    /**
     * True while the app name view is on screen; onDetailsScrollChanged uses the change from true
     * to false to set the toolbar title once, and the feature image callback reads it to decide
     * whether to collapse the header.
     */
    internal var isFirstLoad = true
    /**
     * The one dialog slot shared by the review, incompatible-download, path, permission and
     * message dialogs; each show method dismisses whatever is here before it builds and stores a
     * new one.
     */
    var dialog: AlertDialog? = null
    private var dialogPermission: AlertDialog? = null
    /**
     * Holds the review text as it is typed, or the text of the last message dialog;
     * restoreAlertDialog receives it back to refill the dialog.
     */
    var dialogMsg: String? = null
    /**
     * Button state restored by initLayout: 0 installed, 1 download, 2 install update, 3 install
     * ready, 4 paused, 5 download progress; -1 marks a transient state that initLayout does not
     * restore.
     */
    private var buttonState = -1

    /**
     * The play overlay above the feature image; loadVideoThumb shows it and makes it open the
     * video only after the thumbnail has loaded.
     */
    private var appIconImage: ImageView? = null
    internal var changelogLayout: LinearLayout? = null
    private var descriptionText: TextView? = null
    /**
     * The text bound to tv_open_download_button; it is visible only in showInstalledState, and
     * tapping it launches the installed app.
     */
    private var statusText: TextView? = null
    /**
     * Despite its name it shows the formatted download counter (tv_downloads_counter_app_detail).
     */
    private var dateLabel: TextView? = null
    // UI Elements
    private var categoryLabel: TextView? = null

    /**
     * Shown only when the program has a PEGI value; bindAppInfo hides it otherwise.
     */
    private var pegiContainer: LinearLayout? = null
    private var pegiText: TextView? = null
    /**
     * Bound to the fourth star of the user-rating row (iv_star4_valoration); headerImage,
     * iconImage, openIcon and bannerImage hold the first, second, third and fifth.
     */
    private var badgeView: ImageView? = null
    /**
     * Its label alternates between read-more and read-less as toggleDescription expands or
     * collapses the description.
     */
    private var readMoreButton: TextView? = null
    /**
     * Hidden by bindAppInfo when the program has no description.
     */
    private var descriptionContainer: RelativeLayout? = null
    /**
     * The installed-app record that loadAppState loads, null when the package is not installed;
     * updateExcludeMenuItem reads its exclude flag to label the exclude menu item.
     */
    var app: App? = null
    private var toolbarTitle: TextView? = null
    /**
     * Switched between indeterminate and determinate mode by the progress methods depending on
     * whether a download record or update is known.
     */
    private var progressBar: ProgressBar? = null
    /**
     * Visible while a download is known; onCancelDownloadClick checks this visibility before
     * deleting anything, so hiding it also disables cancelling.
     */
    private var cancelDownloadImage: ImageView? = null
    /**
     * -1 means no rating chosen, 1 to 5 the selected stars. Star taps set it before the review
     * dialog opens, cancelling resets it to -1, and postReview and updateStars read it.
     */
    var userRating = -1

    internal var userRatingCount = 0
    /**
     * Shows the total number of ratings, formatted by bindAppInfo.
     */
    private var ratingCountText: TextView? = null
    /**
     * Set to the companion DIALOG_ value of the dialog on screen so the host can pass it back to
     * restoreAlertDialog.
     */
    var dialogType = -1
    /**
     * Shows the progress bar, sizes and percentage; the state methods show either this or
     * actionButton, never both.
     */
    private var progressLayout: RelativeLayout? = null
    /**
     * The main action button; its click runs checkDownloadedVersion, and its label and background
     * change with buttonState.
     */
    private var actionButton: RelativeLayout? = null
    /**
     * The program id from the "idPrograma" argument; -1 makes initLayout skip the whole detail
     * setup and pop back on a MainActivityScrollable host.
     */
    private var programId = -1

    /**
     * Shows the feature image or the video thumbnail; its measured height is cached in
     * StaticResources.heightImageFeature the first time it loads in portrait.
     */
    internal var featureImage: ImageView? = null
    /**
     * The first time this becomes visible during a scroll, the "similars_showed" analytics event
     * is logged.
     */
    private var similarsScroll: HorizontalScrollView? = null
    private var availabilityText: TextView? = null
    private var nameText: TextView? = null
    /**
     * Index of the chosen entry in storageList; the path dialog's radio buttons are checked from
     * it, and setupDownloadPath resets it to 0.
     */
    private var selectedPathIndex = 0
    /**
     * Null until initLayout inflates the toolbar menu. hideMenuItem and setActionButtonText check
     * for null, but showMenuItem and tintMenuIcon call it directly, so they must run after
     * initLayout.
     */
    private var menu: Menu? = null
    private var totalSizeText: TextView? = null
    private var downloadedSizeText: TextView? = null
    /**
     * A divider under the feature image, hidden when there is neither a feature image nor a video
     * and shown again once a video thumbnail loads.
     */
    internal var featureDivisor: View? = null
    // Data
    var appInfo: AppInfo? = null

    /**
     * Shows the program version string set by bindAppInfo.
     */
    private var versionText: TextView? = null
    /**
     * Shows the program's total size, parsed from appInfo.tamano; an unparsable size is shown as
     * zero.
     */
    private var downloadSizeStatusText: TextView? = null
    /**
     * Opens the old versions list; hidden by the no-argument showDownloadButton.
     */
    private var oldVersionsText: TextView? = null
    /**
     * Set true only when initLayout renders a cached AppInfo, so that onMeasured redraws the
     * rating bars once the five-star bar has a width.
     */
    var hasPendingUpdate = false
    private var similaresContainer: LinearLayout? = null
    var featureLoaded = false
    /**
     * Shows the download percentage, such as "42" followed by the percent string.
     */
    private var percentText: TextView? = null
    /**
     * Receives one FullHeightImageView per non-featured screenshot from populateScreenShots.
     */
    private var galleryContainer: LinearLayout? = null
    /**
     * The pending update row for the installed app, read by loadAppState. When it has a package
     * name, startDownload(download) queues GenerateQueueWorker instead of a normal download, and
     * deleteDownloadedFiles deletes the update file.
     */
    var update: Update? = null
    private var infoRowOne: LinearLayout? = null
    private var infoRowThree: LinearLayout? = null
    private var infoRowFour: LinearLayout? = null
    private var infoRowSix: LinearLayout? = null
    /**
     * The toolbar shadow; applyLightToolbar shows it when the header is fully expanded, and the
     * darker styling methods hide it.
     */
    private var dividerView: View? = null
    private var authorText: TextView? = null
    /**
     * Set by loadAppState when an update or download file exists on disk; showInstalledState reads
     * it to pick the install button over the download button for a self-update.
     */
    var hasDownloadedFile = false
    private var similarsTitle: TextView? = null
    /**
     * The label inside actionButton, set by each button-state method.
     */
    private var actionButtonText: TextView? = null
    /**
     * Hidden by initLayout and shown again by showUnavailableState.
     */
    internal var downloadButtonRoot: RelativeLayout? = null
    /**
     * Used only as a once-flag for the "similars_showed" analytics event; onCreate resets it, so
     * the event is logged once per fragment instance.
     */
    private var isPaused = false
    /**
     * Created each time the path dialog is built; its rows read storageList and selectedPathIndex.
     */
    private var downloadPathAdapter: DownloadPathAdapter? = null
    /**
     * Bound to the what's-new title view (tv_whats_new).
     */
    private var downloadsLabel: TextView? = null
    private var analyticsInitiated = false
    /**
     * The expand arrow of the description, rotated by rotateArrow when toggleDescription runs.
     */
    private var arrowIcon: ImageView? = null
    /**
     * Lets refreshUserInfo skip startBackgroundTask on the first onResume and run it on every
     * later one.
     */
    private var firstLoad = true

    /**
     * Hidden when no screenshot is added to galleryContainer.
     */
    private var galleryScroll: HorizontalScrollView? = null
    /**
     * Set by loadAppState: true when the download record has incomplete == 0 and, if a file was
     * found, that file parses as an apk or passes the xapk check.
     */
    internal var isDownloadPaused = false
    private var describeButton: TextView? = null
    private var dialogDescriptionLayout: View? = null
    internal var openLayout: RelativeLayout? = null
    /**
     * True only while the app bar is scrolled to its full range; onDetailsScrollChanged uses it to
     * decide when the toolbar title may appear.
     */
    private var appBarCollapsed = false
    /**
     * Null unless analytics are allowed in settings; every logEvent call in this class checks for
     * null first.
     */
    var analytics: FirebaseAnalytics? = null
    /**
     * Holds the review rows and serves as the inflation parent for review layouts; populateReviews
     * hides it when there are no reviews.
     */
    var actionsLayout: LinearLayout? = null
    /**
     * Mounted removable storages with an internal-storage entry appended at the end; the path
     * dialog lists them in this order.
     */
    private var storageList: ArrayList<StorageInfo>? = null
    /**
     * Bound to the what's-new content text (tv_whats_new_content).
     */
    private var ratingLabel: TextView? = null
    /**
     * Shows the short description; tapping it toggles the long description.
     */
    private var shortDescriptionText: TextView? = null
    private var ratingStar1: ImageView? = null
    private var ratingStar2: ImageView? = null
    private var ratingStar3: ImageView? = null
    private var ratingStar4: ImageView? = null
    private var ratingStar5: ImageView? = null
    private var analyticsInitialized = false
    /**
     * The program logo; when animations are enabled it gets a transition name built from a string
     * resource and programId.
     */
    private var iconView: ImageView? = null
    /**
     * Bound to the second star of the user-rating row.
     */
    private var iconImage: ImageView? = null
    /**
     * The GDPR tracking dialog returned by CommonCode().createAlertDialogGdprTracking; null means
     * no dialog was needed and the caller continues at once.
     */
    private var gdprDialog: AlertDialog? = null
    /**
     * checkDownloadedVersion does nothing while this is false, and initLayout resets it to false
     * every time it runs.
     */
    internal var installChecked = false
    /**
     * Bound to the first star of the user-rating row (iv_star1_valoration).
     */
    private var headerImage: ImageView? = null
    /**
     * Bound to the third star of the user-rating row.
     */
    private var openIcon: ImageView? = null
    /**
     * The fade overlay of the description; while it is visible the description is collapsed to six
     * lines.
     */
    private var descriptionContainer2: View? = null
    /**
     * Bound to the fifth star of the user-rating row.
     */
    private var bannerImage: ImageView? = null
    /**
     * The rating breakdown section, hidden by updateRatingBars when there are no votes or no
     * measured width.
     */
    private var reviewContainer: LinearLayout? = null
    /**
     * Despite its name it holds the measured width in pixels of the five-star bar, which
     * updateRatingBars uses as the full-scale bar width.
     */
    internal var galleryCount = 0
    /**
     * Receives related post rows from addRelatedPosts and is hidden when there are none.
     */
    private var articlesContainer: LinearLayout? = null
    /**
     * Shows the average rating as rating/10.0; it is made invisible when the rating is 0.
     */
    private var ratingStarsText: TextView? = null
    /**
     * Shown only when appInfo.fromUnity == 1; tapping it opens more info.
     */
    private var badgeContainer: LinearLayout? = null
    /**
     * The overlay shown instead of the action button by the no-argument showDownloadButton; its
     * click listener does nothing, so it absorbs taps.
     */
    internal var comingSoonLayout: RelativeLayout? = null
    /**
     * The status text of the coming-soon overlay, set to tracking, discontinued or temporarily
     * unavailable messages.
     */
    private var statusText2: TextView? = null
    /**
     * Receives the similar-app cards in the main similars row.
     */
    private var similarsLayout: LinearLayout? = null
    /**
     * Receives the similar-app cards that clearUpdateProgress adds, a second copy of the similars
     * shown while a download is running.
     */
    private var hiddenSimilaresContainer: LinearLayout? = null
    /**
     * Shown by clearUpdateProgress; while it is not GONE, later calls return at once, so its cards
     * are added only once.
     */
    private var hiddenSimilaresLayout: LinearLayout? = null
    /**
     * Hidden by initLayout and shown by startDownload when free space is low.
     */
    private var noSpaceWarningLayout: LinearLayout? = null
    private var reviewsAboutText: TextView? = null
    private var reviewText: TextView? = null
    private var reviewsCountText: TextView? = null
    /**
     * The five-star bar of the breakdown; its measured width sets galleryCount, and
     * updateRatingBars resizes it directly.
     */
    private var starFiveBarView: View? = null
    private var similarsLabel: TextView? = null
    /**
     * Shows the signed-in user's avatar, loaded by refreshUserInfo.
     */
    private var userRatingImage: ImageView? = null
    internal var genericDetailsLayout: LinearLayout? = null
    private var packagename: String? = null
    private var arrowIconReviews: ImageView? = null
    private var infoText: TextView? = null
    private var storages: ArrayList<StorageInfo>? = null
    internal var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var mIconImage: ImageView? = null
    private var mTitleText: TextView? = null
    private var mActionView: View? = null

    /**
     * Positive button of the storage rationale dialog: requests the permission with request code
     * 831, which onRequestPermissionsResult matches, then closes the dialog.
     */
    private fun grantStoragePermission(fragment: AppDetailsFragment, dialog: DialogInterface, which: Int) {
        fragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 831)
        dialog.dismiss()
    }

    /**
     * Stores this program's package name in the hosting BaseActivity's
     * packageNameToDeleteFromDataBase before the installation of the file is launched; appInfo
     * must be set.
     */
    private fun installApk(file: File) {
        if (activity != null && activity is BaseActivity) {
            (activity as BaseActivity).packageNameToDeleteFromDataBase = appInfo!!.packagename
        }
        UptodownCore(activity!!).launchInstallation(file)
    }

    /**
     * Shows an indeterminate bar with the uninstalling label; buttonState -1 keeps initLayout from
     * restoring this transient state.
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

    /**
     * Opens the rating and review dialog for a signed-in user, or the login screen otherwise.
     * Stars start from userRating, the text box can be prefilled with s, and the typed text is
     * mirrored into dialogMsg so the dialog can be rebuilt.
     */
    private fun showReviewDialog(context: Context, s: String? = null) {
        dialogType = DIALOG_REVIEW
        val user = User.load(context)
        // A user with no saved record, not marked logged in, or with an empty id goes to the login
        // screen, and no dialog is built.
        if (user == null || !user.isLogueado || user.id == null || user.id!!.length <= 0) {
            openLogin()
            return
        }
        // Only one dialog is kept in the shared slot, so an older one is closed before it is
        // replaced.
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

        // Lights stars 1 to userRating and greys the rest; for example, userRating 3 lights the
        // first three. -1 or any other value greys all five.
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
        // Each star handler sets userRating to its position and recolors all five stars, so the
        // latest tap decides the rating.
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
        // Only onTextChanged does work: it keeps dialogMsg equal to the full current text so
        // restoreAlertDialog(104, dialogMsg) can refill the box.
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                dialogMsg = charSequence.toString()
            }
            override fun afterTextChanged(editable: Editable?) {}
        })
        // Prefill used when the dialog is rebuilt after the host recreates; the watcher above
        // copies it into dialogMsg too.
        s?.let { text.setText(it) }
        // The positive button gets a no-op listener here; its real handler is attached after show.
        builder.setView(view)
            .setPositiveButton(android.R.string.ok) { dialog, which -> ignoreDialogClick(dialog, which) }
            .setNegativeButton(android.R.string.cancel) { dialog, which -> cancelRatingDialog(this, dialog, which) }

        // Every dismissal, including after submit or cancel, runs updateStars with the current
        // rating, so the page's star row shows the last choice.
        dialog = builder.create()
        dialog?.setOnDismissListener { dialog -> onReviewDialogDismissed(this, context, dialog) }

        // Showing a dialog on a finishing activity fails, so the dialog is created but not shown
        // in that case.
        if (!activity!!.isFinishing) {
            dialog?.show()
        }
        // Setting the click listener on the shown button replaces the builder's listener, so the
        // dialog does not close by itself; onReviewSubmitClick decides and closes it.
        val positiveButton = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton!!.setOnClickListener { onReviewSubmitClick(context, this, text, it) }
    }

    // True when the night-mode bits report that night mode is off
    private fun isLightMode(): Boolean {
        // With no context attached it returns false, so callers take the night-mode path.
        context?.let {
            return it.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO
        }
        return false
    }

    /**
     * Shows progress for an Update from a download event: progress 42 shows "42" plus the percent
     * string and "/" plus the formatted size. A null update gives an indeterminate bar and the
     * hidden similars row via clearUpdateProgress.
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
     * Asks DownloadApkWorker whether this program id is downloading; appInfo must be set.
     */
    internal fun isDownloading(): Boolean {
        return DownloadApkWorker.isDownloading(appInfo!!.idPrograma)
    }

    /**
     * State 2: the button reads as update while the download menu item reads as install; the open
     * item is hidden.
     */
    internal fun showInstallButton(context: Context) {
        buttonState = 2
        progressLayout!!.visibility = View.GONE
        actionButton!!.visibility = View.VISIBLE
        statusText!!.visibility = View.GONE
        actionButtonText!!.text = getString(R.string.updates_button_update_app)
        actionButton!!.background = ContextCompat.getDrawable(context, R.drawable.selector_bg_button_install)
        hideMenuItem(R.id.action_open)
        val label = getString(R.string.option_button_install)
        setActionButtonText(R.id.action_download, label)
    }

    /**
     * Sets rating 1 and colors only the first star on.
     */
    private fun rateOneStar(fragment: AppDetailsFragment, star1: ImageView, context: Context, star2: ImageView, star3: ImageView, star4: ImageView, star5: ImageView, clickedView: View) {
        fragment.userRating = 1
        star1.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_on))
        star2.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
        star3.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
        star4.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
        star5.setColorFilter(ContextCompat.getColor(context, R.color.app_detail_star_off))
    }

    /**
     * Runs on every onResume. After the first call it refreshes the download state, and each call
     * loads the signed-in user's avatar, refreshes the exclude item and asks a
     * MainActivityScrollable host to restore its dialog; any exception is only printed.
     */
    private fun refreshUserInfo() {
        try {
            if (!firstLoad) {
                startBackgroundTask(context!!)
            } else {
                firstLoad = false
            }
            val user = User.load(context!!)
            if (user != null) {
                // The avatar is requested only for a user with a non-empty id and an avatar URL.
                // Otherwise userRatingImage keeps its current image.
                if (user.id != null && user.id!!.length > 0) {
                    if (user.avatarReviewWithParams != null) {
                        Picasso.get().load(user.avatarReviewWithParams).into(userRatingImage)
                    }
                }
            }
            updateExcludeMenuItem()
            if (activity is MainActivityScrollable) {
                (activity as MainActivityScrollable).restoreAlertDialog()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Launches the installed app through its launcher intent. This store's own package is skipped,
     * and nothing happens when the package has no launch intent.
     */
    private fun openInstalledApp() {
        val act = activity ?: return
        if (act.isFinishing) return
        if (appInfo?.packagename != null) {
            val packagename = appInfo!!.packagename!!
            // The comparison ignores case, so this app's own package is never launched from here.
            if (!packagename.equals(act.packageName, ignoreCase = true)) {
                val manager = act.packageManager
                val intent = manager.getLaunchIntentForPackage(packagename)
                if (intent != null) startActivity(intent)
            }
        }
    }

    /**
     * With a share URL, opens a chooser with the name as subject and the URL as text and logs
     * "share_app". Without one, AsyncTaskShareApp is run on the thread-pool executor instead.
     */
    private fun shareApp() {
        val info = appInfo ?: return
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
            analytics?.logEvent("share_app", bundle)
        } else {
            AsyncTaskShareApp(activity!!, info).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
        }
    }

    /**
     * State 1: the button and the download menu item both read as download.
     */
    internal fun showDownloadButton(context: Context) {
        buttonState = 1
        actionButton!!.visibility = View.VISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.GONE
        actionButtonText!!.text = getString(R.string.updates_button_download_app)
        actionButton!!.background = ContextCompat.getDrawable(
            context, R.drawable.selector_bg_button_install
        )
        hideMenuItem(R.id.action_open)
        setActionButtonText(
            R.id.action_download,
            getString(R.string.updates_button_download_app)
        )
    }

    /**
     * State 4 with the install background; initLayout restores state 4 through showPausedState
     * instead, which uses the download background.
     */
    internal fun showResumeButton(context: Context) {
        buttonState = 4
        actionButton!!.visibility = View.VISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.GONE
        actionButtonText!!.text = getString(R.string.updates_button_resume)
        actionButton!!.background = ContextCompat.getDrawable(
            context, R.drawable.selector_bg_button_install
        )
        hideMenuItem(R.id.action_open)
        setActionButtonText(
            R.id.action_download,
            getString(R.string.updates_button_resume)
        )
    }

    /**
     * Deletes the saved user and token, then opens the login screen.
     */
    internal fun logout() {
        User.delete(context!!)
        SettingsPreferences.setUtoken(context!!, null)
        openLogin()
    }

    private fun enqueueDownloadWorker(packagename: String?) {
        // Queues GenerateQueueWorker for the package; without a context nothing is queued.
        GenerateQueueWorker.enqueue(context ?: return, packagename)
    }

    // True when the same review text was already sent within the last ten minutes
    private fun wasReviewRecentlySent(reviewText: String?): Boolean {
        // Returns false when detached; a missing timestamp counts as "0", so the elapsed time is
        // huge and the text is treated as new.
        val context = context ?: return false
        val lastText = SettingsPreferences.getLastReviewText(context)
        val lastTs = SettingsPreferences.getLastReviewTimestamp(context) ?: "0"

        // Same text, compared ignoring case, sent less than 600000 ms ago: a last send at 1000000
        // and now 1300000 give 300000, so it counts as recent.
        return reviewText != null &&
                reviewText.equals(lastText, ignoreCase = true) &&
                (System.currentTimeMillis() - lastTs.toLong()) < 10 * 60 * 1000
    }

    /**
     * Runs loadAppState on a new IO coroutine and prints any exception, so a failed state check
     * leaves the button as it was.
     */
    internal fun startBackgroundTask(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                loadAppState(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets rating 2: stars one and two on, three to five off.
     */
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
        this_.userRating = 2
        v1.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v2.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_on))
        v3.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_off))
        v4.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_off))
        v5.setColorFilter(ContextCompat.getColor(ctx, R.color.app_detail_star_off))
    }

    /**
     * Sets rating 3: stars one to three on, four and five off.
     */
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

    /**
     * Sets rating 4: stars one to four on, five off.
     */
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

    /**
     * Sets rating 5 and colors all five stars on.
     */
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

    /**
     * Resets the rating to -1 before dismissing, so the dismiss listener's updateStars greys every
     * star on the page.
     */
    private fun cancelRatingDialog(this_: AppDetailsFragment, d: DialogInterface, idx: Int) {
        this_.userRating = -1
        d.dismiss()
    }

    /**
     * Placeholder for the positive button; showReviewDialog replaces it after the dialog is shown.
     */
    private fun ignoreDialogClick(dialog: DialogInterface, which: Int) {
        // ignore
    }

    /**
     * Makes a menu item visible; menu must already be set by initLayout.
     */
    private fun showMenuItem(id: Int) {
        val item = menu!!.findItem(id)
        item.isVisible = true
    }

    /**
     * Starts likeReview on a new IO coroutine.
     */
    private fun launchReviewLike(review: Review) {
        CoroutineScope(Dispatchers.IO).launch {
            likeReview(review)
        }
    }

    /**
     * Sends the like, then passes the "success" value (0 when the call fails or the key is
     * missing) and the review to ReviewLikeCoroutine on the main thread.
     */
    private suspend fun likeReview(mReview: Review) {
        withContext(Dispatchers.IO) {
            val ws = WSHelper(context!!)
            val response = ws.likeReview(mReview.id)

            val liked = Ref.IntRef()
            if (!response.error && response.json != null) {
                val json = JSONObject(response.json!!)
                if (json.has("success")) {
                    liked.element = json.getInt("success")
                }
            }

            withContext(
                Dispatchers.Main) { ReviewLikeCoroutine(liked, mReview) }
        }
    }

    // ---------------------------------------------------------
    //                        EVENT HANDLERS
    private fun openPrivacyPolicy() {
        // Opens the privacy policy screen with the "dmca" extra set to true and a slide-in
        // transition.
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

        // Without a context or appInfo it returns before any result is posted, so no result
        // coroutine runs.
        if (context == null) return@withContext

        if (appInfo == null) return@withContext

        // Both stay 0 when the text was sent recently, so ReviewResultCoroutine receives success 0
        // and status code 0 for a duplicate.
        var success = 0
        var statuscode = 0

        // A review that was sent recently is not sent again
        if (!wasReviewRecentlySent(textreview)) {

            // A new WSHelper is created for each post.
            val helper = WSHelper(requireContext())

            // add review forwards the request to the REST service
            val review = Review()
            // The review is built from the saved user, the text and the current userRating, which
            // onReviewSubmitClick has checked is 1 to 5.
            review.user = User.load(requireContext())
            review.text = textreview
            review.rating = this@AppDetailsFragment.userRating


            // The review is posted against the program id and the shown version.
            val result = helper.postReview(appInfo!!.idPrograma, appInfo!!.version, review)

            statuscode = result.statusCode
            val jsondata: String? = result.json

            if (!result.error && jsondata != null) {
                val json = JSONObject(jsondata)
                if (json.has("success")) {
                    success = json.getInt("success")
                }

            }

            // The send time is saved only once the review was accepted, so a failed post can be
            // sent again.
            if (success == 1) {
                saveReviewState(textreview, System.currentTimeMillis().toString())
            }
        }

        // The result is copied into IntRef holders for ReviewResultCoroutine on the main thread.
        val s = success
        withContext(Dispatchers.Main) {
            ReviewResultCoroutine(Ref.IntRef().apply { element = s }, Ref.IntRef().apply { element = statuscode })

        }
    }

    /**
     * Opens the login screen unless the activity is gone or finishing.
     */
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

    /**
     * Opens the more-info screen with the whole AppInfo as the "appInfo" extra.
     */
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
        // Only programs with isDownloadAllowed true open the old versions list; a null appInfo
        // counts as not allowed.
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

        // Does nothing unless installChecked is true and the program has a package name and allows
        // downloads.
        if (!installChecked) return

        if (appInfo == null || appInfo!!.packagename == null || !appInfo!!.isDownloadAllowed) return

        val dbHelper = DBManager.getInstance(context)

        // The database is opened for the two lookups and closed again before file parsing.
        dbHelper.abrir()
        val dbInfo = dbHelper.getUpdate(appInfo!!.packagename!!)

        var f: File? = null
        var updateStorageDir: String
        var downloadStorageDir: String

        // The update's file in the updates folder is tried first; a missing file falls back to the
        // download record found by file id.
        if (dbInfo != null && dbInfo.nameApkFile != null) {
            updateStorageDir = StaticResources.getPathUpdatesDownloaded(context)
            // The file name is appended to the directory string as-is, so the path is right only
            // if that string ends with a separator.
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

        // From here f is the first existing candidate file, or null.
        dbHelper.cerrar()

        var isFileValidAndVersionOK = false
        var celue = -1L
        var dbApp: App? = null

        if (f != null) {
            if (f.name.endsWith(".apk")) {
                var versionName: String? = null

                try {

                    val pm = context.packageManager
                    // getPackageArchiveInfo returns null for a file that does not parse as a
                    // package, leaving versionName null and the file treated as invalid.
                    val packageInfo = pm.getPackageArchiveInfo(f.absolutePath, PackageManager.GET_ACTIVITIES)

                    if (packageInfo != null) {
                        versionName = packageInfo.versionName

                        // API 28 and later expose the long version code; older releases give the
                        // int one, widened.
                        celue = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode
                        } else {
                            packageInfo.versionCode.toLong()
                        }

                        // The installed app's stored record is read only for .apk files, so .xapk
                        // files skip the version-code check below.
                        dbHelper.abrir()
                        dbApp = dbHelper.getApp(appInfo!!.packagename!!)
                        dbHelper.cerrar()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (versionName != null) {
                    isFileValidAndVersionOK = true
                }

            } else if (f.name.endsWith(".xapk")) {
                // A .xapk is valid when XapkUtil accepts it; other extensions leave the file
                // invalid.
                val xapk = XapkUtil()

                if (xapk.isXapk(f)) {
                    isFileValidAndVersionOK = true
                }
            }
        }

        if (isFileValidAndVersionOK) {
            // An older file is refused: stored version code 120 and file version code 110 give 120
            // > 110, so the message is shown and nothing is installed.
            if (dbApp != null && dbApp.versionCode != null && dbApp.versionCode!!.toLong() > celue) {
                showMessageDialog(getString(com.velvavik.R.string.msg_root_install_failed_invalid_versioncode))

                return
            }

            installApk(f!!)

        } else {
            // With no valid file, the flow goes to the permission check, which leads to a new
            // download.
            requestStoragePermission()
        }
    }

    /**
     * Hides the divider and, in night mode, tints the toolbar icons blue
     */
    private fun applyDarkToolbar(con: Context) {
        // Used while the header is between expanded and collapsed; in light mode only the divider
        // and background change and the icons stay as they were.
        dividerView!!.visibility = View.GONE
        toolbar!!.setBackgroundColor(ContextCompat.getColor(con, com.velvavik.R.color.transparente))
        if (!isLightMode()) {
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
        // Used when the header is fully expanded and after a video thumbnail loads: white icons
        // over the image, with the shadow divider shown.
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

    /**
     * Used by initLayout when there is no feature image or video. Night mode gets blue icons;
     * light mode only resets the overflow dots.
     */
    private fun updateOverflowIcon(context: Context) {
        dividerView!!.visibility = View.GONE
        val moreIcon: Drawable
        if (!isLightMode()) {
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
        // Shows 0% progress at once, then checks the download folder and free space before moving
        // to the GDPR and compatibility steps.
        buttonState = 5

        if (appBarLayout != null) {
            appBarLayout!!.setExpanded(false, true)
        }

        // With a null argument, showProgress looks up the download record in the database and
        // shows its progress if one exists.
        showProgress(null)

        percentText?.text = String.format("%s%s", getString(com.velvavik.R.string.zero), getString(com.velvavik.R.string.percent))
        downloadedSizeText?.setText(com.velvavik.R.string.zero_mb)

        // An unparsable size is logged and left as 0, which always passes the free-space test
        // below.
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



        // The folder is created when missing; if creating it fails, an error is shown and nothing
        // is downloaded.
        val storageDir = StaticResources.getPathDownloads(requireContext())
        val storageDirectory = File(storageDir)

        if (!storageDirectory.exists() && !storageDirectory.mkdirs()) {
            showMessageDialog(getString(com.velvavik.R.string.error_cant_create_dir))
        } else {
            val space = storageDirectory.usableSpace
            // Less than 250 MB free
            if (space < 262144000L) {
                noSpaceWarningLayout?.visibility = View.VISIBLE
            }

            // The size must be strictly below the usable space: 300 MB into 200 MB free shows the
            // not-enough-space message, though the low-space warning above also shows.
            if (sizeBytes < space) {
                // When the helper returns null, the download is prepared right away. When it
                // returns a dialog, preparation starts once tracking is allowed in the answer.
                gdprDialog = CommonCode().createAlertDialogGdprTracking(gdprDialog, requireActivity(), true)
                if (gdprDialog == null) {
                    prepareAndCheckDownloadInfo()
                } else {
                    gdprDialog!!.setOnDismissListener {
                        if (SettingsPreferences.isTrackingAllowed(activity)) prepareAndCheckDownloadInfo() else showUnavailableState()
                    }
                }
            } else {
                showMessageDialog(getString(com.velvavik.R.string.error_not_enough_space))
            }
        }
    }

    /**
     * Abre la app en General
     */
    private fun openAppDetail(appInfo: AppInfo) {
        // Only MainActivityScrollable and AppDetailActivity hosts can open another program; with
        // any other host the tap does nothing.
        if (getActivity() != null && getActivity() is MainActivityScrollable) {
            (getActivity() as MainActivityScrollable?)!!.viewAppDetail(
                appInfo, appInfo.idPrograma
            )
        } else if (getActivity() != null && getActivity() is AppDetailActivity) {
            (getActivity() as AppDetailActivity?)!!.viewAppDetail(appInfo.idPrograma)
        }
    }

    /**
     * Actualiza el valor de las estrellas según la valoración indicada,
     * solo si hay un usuario identificado
     */
    private fun updateStars(rating: Int, context: Context) {
        // Only a user with a non-empty id changes the row; otherwise userRating and the star
        // colors stay as they were.
        val urows: User? = User.load(context)
        if ((urows?.id?.length ?: 0) > 0) {
            userRating = rating
            // Lights the first rating stars of the page row: 3 colors the first three on and the
            // last two off; any value outside 1 to 5 greys all five.
            when (rating) {
                5 -> {
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                }
                4 -> {
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                }
                3 -> {
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                }
                2 -> {
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                }
                1 -> {
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                }
                else -> {
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                }
            }
        }
    }

    /**
     * Empieza la descarga de la versión actual de la App
     */
    private fun startDownload(download: Download) {

        // 1) Si hay Update con packagename, se gestiona a partir de él
        if (context != null) {
            // For an installed app with a pending update, GenerateQueueWorker is queued and the
            // Download object is not registered.
            update?.let { u ->
                if (u.packagename != null) {
                    enqueueDownloadWorker(u.packagename!!)
                    return
                }
            }

            // 2) Sino, continuar proceso normal de descarga
            download.completeFromAppInfo(appInfo!!, context!!)
            val downloadId = download.registerDownload(context!!)

            if (downloadId >= 0) {
                // A new DownloadApkWorker is queued with the download id only when no work tagged
                // "downloadApkWorker" is running or queued.
                if (!UptodownApp.isWorkRunningOrEnqueued("downloadApkWorker")) {
                    val data = Data.Builder().putInt("downloadId", downloadId)
                    val workRequest =
                        OneTimeWorkRequest.Builder(DownloadApkWorker::class.java)
                            .addTag("downloadApkWorker")
                            .setInputData(data.build())
                            .build()
                    WorkManager.getInstance(
                        context!!
                    ).enqueue(workRequest)
                } else {
                    // When that work already exists, no new worker is queued; the cancel icon is
                    // shown, a toast is shown unless the floating queue is on, and a
                    // MainActivityScrollable host refreshes its queue.
                    cancelDownloadImage?.visibility = View.VISIBLE
                    if (!SettingsPreferences.isFloatingDownloadsQueueActive(
                            context!!
                        )
                    ) Toast.makeText(
                        context!!,
                        String.format(
                            getString(R.string.msg_added_to_downlads_queue),
                            appInfo!!.nombre
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                    if (getActivity() != null && getActivity() is MainActivityScrollable) {
                        (getActivity() as MainActivityScrollable?)!!.launchLoadStatusFloatingQueue()
                    }
                }
            } else {
                // The error text gets a fixed suffix, and the button goes back to its
                // not-downloaded state.
                showMessageDialog(getString(R.string.error_cant_enqueue_download) + " (41)")
                showNotDownloadedButton(context!!)
            }
        }
    }

    /**
     * Abre la vista de reviews con un objeto tipo Intent
     * hacia la clase ReviewsActivity
     */
    private fun openReviews() {
        // Opens the full reviews list with the program id and AppInfo as extras.
        if (!requireActivity().isFinishing && appInfo != null) {
            val usersActivity =
                Intent(requireActivity(), ReviewsActivity::class.java)
            usersActivity.putExtra("idPrograma", appInfo!!.idPrograma)
            usersActivity.putExtra("appInfo", appInfo)
            startActivity(usersActivity)
            requireActivity().overridePendingTransition(
                R.anim.left_to_right_in, R.anim.fade_out
            )
        }
    }

    /**
     * Ajusta el ancho de las barras de la sección de las votaciones según el reparto
     * de votos de la App; si no hay votos, oculta la sección
     */
    internal fun updateRatingBars() {
        try {
            // The section is hidden when there are no votes or the five-star bar has not been
            // measured yet (galleryCount 0).
            if (appInfo == null || appInfo!!.rating_count <= 0 || galleryCount <= 0 || reviewContainer == null) {
                reviewContainer?.visibility = View.GONE
                categoryLabel?.visibility =
                    View.GONE
            } else {
                // Unlike the other four bars, the five-star bar is not looked up inside
                // reviewContainer; it is whatever view starFiveBarView holds.
                val star5GraphicInfo =
                    starFiveBarView
                val star4GraphicInfo: View = reviewContainer!!.findViewById(
                    R.id.star4_graphical_value_app_detail
                )
                val star3GraphicInfo: View = reviewContainer!!.findViewById(
                    R.id.star3_graphical_value_app_detail
                )
                val star2GraphicInfo: View = reviewContainer!!.findViewById(
                    R.id.star2_graphical_value_app_detail
                )
                val star1GraphicInfo: View = reviewContainer!!.findViewById(
                    R.id.star1_graphical_value_app_detail
                )
                // Every bar is 10 dp high; only the widths carry the distribution.
                val size = StaticResources.dpToPx(10)
                // Width is scaled before the integer division: galleryCount 600 px, 120 five-star
                // votes of 200 gives 600*120/200 = 360 px.
                val width5Star =
                    galleryCount * appInfo!!.rating_count5 / appInfo!!.rating_count
                val params5Star = LinearLayout.LayoutParams(width5Star, size)
                star5GraphicInfo!!.layoutParams = params5Star
                val width4Star =
                    galleryCount * appInfo!!.rating_count4 / appInfo!!.rating_count
                val params4Star = LinearLayout.LayoutParams(width4Star, size)
                star4GraphicInfo.layoutParams = params4Star
                val width3Star =
                    galleryCount * appInfo!!.rating_count3 / appInfo!!.rating_count
                val params3Star = LinearLayout.LayoutParams(width3Star, size)
                star3GraphicInfo.layoutParams = params3Star
                val width2Star =
                    galleryCount * appInfo!!.rating_count2 / appInfo!!.rating_count
                val params2Star = LinearLayout.LayoutParams(width2Star, size)
                star2GraphicInfo.layoutParams = params2Star
                val width1Star =
                    galleryCount * appInfo!!.rating_count1 / appInfo!!.rating_count
                val params1Star = LinearLayout.LayoutParams(width1Star, size)
                star1GraphicInfo.layoutParams = params1Star
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Alterna entre mostrar la descripción completa o recortada a 6 líneas
     */
    private fun toggleDescription() {
        // Without a description there is nothing to expand, so taps are ignored.
        if (appInfo == null || appInfo!!.descripcion == null || appInfo!!.descripcion!!.length <= 0) {
            return
        }
        // A visible overlay means the text is collapsed, so this branch expands it to unlimited
        // lines and hides the overlay.
        if (descriptionContainer2!!.visibility == View.VISIBLE) {
            readMoreButton!!.setText(R.string.read_less_desc_app_detail)
            descriptionContainer2!!.visibility = View.GONE
            descriptionText!!.maxLines = Int.MAX_VALUE
            descriptionText!!.ellipsize = null
            rotateArrow(R.drawable.vector_arrow_angle_up_blue)
        } else {
            // Collapses back to six lines with an ellipsis and shows the overlay again.
            readMoreButton!!.setText(R.string.read_more_desc_app_detail)
            descriptionContainer2!!.visibility = View.VISIBLE
            descriptionText!!.maxLines = 6
            descriptionText!!.ellipsize = TextUtils.TruncateAt.END
            rotateArrow(R.drawable.vector_arrow_angle_down)
        }
    }

    /**
     * Abre el informe de VirusTotal de la App
     */
    private fun openVirusTotalReport() {
        // Opens the antivirus report screen with the AppInfo; nothing happens while detached or
        // finishing.
        if (activity == null || requireActivity().isFinishing || appInfo == null) {
            return
        }
        val intentVTScan = Intent(requireActivity(), VirusTotalReport::class.java)
        intentVTScan.putExtra("appInfo", appInfo)
        startActivity(intentVTScan)
    }

    private fun setupDownloadPath() {
        // With removable storage mounted, the user picks a path first; otherwise the default path
        // is saved and the download starts at once.
        storageList = StorageUtil.listRemovablesMounted(activity!!)

        if (storageList!!.size > 0) {
            // The internal entry is appended after the removable ones, so index 0, which
            // selectedPathIndex is reset to, is the first removable storage.
            val firstStorage = StorageInfo(Environment.getExternalStorageDirectory().path + StaticResources.getSubDirDownloads(activity!!))

            firstStorage.isRemovable = false
            firstStorage.freeStorage = Environment.getExternalStorageDirectory().freeSpace
            storageList!!.add(firstStorage)
            selectedPathIndex = 0
            showDownloadPathDialog()
        } else {
            // The default folder is saved as the download path and created if missing; its mkdirs
            // result is not checked here.
            val downloadLocation = StaticResources.getPathDownloadsDefault(activity!!)
            SettingsPreferences.setDownloadPath(activity!!, downloadLocation)
            val downloadLocationDir = File(downloadLocation)
            // If the directory doesn't exist create it
            if (!downloadLocationDir.exists()) {
                downloadLocationDir.mkdirs()
            }
            this.startDownload()
        }

    }

    /**
     * Applies the cached feature height for the current orientation; with no cached height (0),
     * the layout is left unchanged.
     */
    internal fun adjustFeatureImageHeight() {
        if (StaticResources.heightImageFeature > 0 && !UptodownApp.isInLandscape()) {
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (StaticResources.heightImageFeature.toDouble() * 1).toInt())
            featureImage!!.layoutParams = layoutParams
            // The scrim appears at 40% of the image height: a 750 px image gives a trigger of 300
            // px.
            collapsingToolbar!!.scrimVisibleHeightTrigger = (StaticResources.heightImageFeature.toDouble() * 1 * 0.4).toInt()
        } else {
            if (StaticResources.heightFeatureLandscape > 0 && UptodownApp.isInLandscape()) {
                val layoutParams2 = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, StaticResources.heightFeatureLandscape)
                featureImage!!.layoutParams = layoutParams2
                collapsingToolbar!!.scrimVisibleHeightTrigger = (StaticResources.heightFeatureLandscape.toDouble() * 0.4).toInt()
            }
        }
    }

    /**
     * Builds one related-article row with date, title and author badge; the row's tag holds the
     * post link that openPostLink opens.
     */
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
                // Dates in "yyyy-MM-dd HH:mm:ss" are reformatted with the device's short date
                // format; a parse failure is logged and the raw string is shown.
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
        relatedPostsLayout.tag = relatedPost.link
        relatedPostsLayout.setOnClickListener { openPostLink(it) }
        relatedPostsLayout.isFocusable = true
        return relatedPostsLayout
    }

    /**
     * Fetches the program and merges it into the existing AppInfo or creates one; a 404 sets
     * removeContent. LoadAllCoroutine then runs on the main thread in every case that does not
     * throw.
     */
    private suspend fun loadProgramInfo() {
        withContext(Dispatchers.IO) {
            val removeContent = Ref.BooleanRef()
            val wsHelper = WSHelper(context!!)
            val respuestaJson = wsHelper.getProgram(programId)
            if (!respuestaJson.error && respuestaJson.json != null) {
                val response = JSONObject(respuestaJson.json!!)
                // A missing "success" counts as 0, so only an explicit success with a "data"
                // object changes appInfo.
                val success = if (response.has("success")) response.getInt("success") else 0
                val downloadInfo = if (response.has("data")) response.getJSONObject("data") else null
                if (success == 1 && downloadInfo != null) {
                    if (appInfo != null) {
                        appInfo!!.addDataFromJSONObject(downloadInfo)
                    } else {
                        appInfo = AppInfo.fromJSONObject(downloadInfo)
                    }
                }
            } else if (respuestaJson.error && respuestaJson.statusCode == 404) {
                removeContent.element = true
            }

            withContext(Dispatchers.Main) { LoadAllCoroutine(this@AppDetailsFragment, removeContent.element)() }
        }
    }

    /**
     * The view's tag must be the link String; a failure such as no app to open it is only printed.
     */
    private fun openPostLink(v: View) {
        try {
            if (activity != null && !activity!!.isFinishing) {
                val url = v.tag as String
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(i)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Fetches related posts only when appInfo has none yet, then always runs ReloadCoroutine on
     * the main thread.
     */
    internal suspend fun loadRelatedPosts() {
        withContext(Dispatchers.IO) {
            if (activity != null) {
                val wsHelper = WSHelper(activity!!)
                val appInfo = this@AppDetailsFragment.appInfo
                if (appInfo != null) {
                    if (appInfo.relatedPosts == null) {

                    val relatedPosts = ArrayList<RelatedPost>()
                    // Phones ask for 2 posts and other screen types for 4, matching the one- and
                    // two-column layouts in addRelatedPosts.
                    val limit: Int = if (getString(R.string.screen_type).equals("phone", ignoreCase = true))
                        2
                    else
                        4
                    val respuestaJson = wsHelper.relatedPosts(appInfo.idPrograma, limit, 0)
                    if (!respuestaJson.error && respuestaJson.json != null && respuestaJson.json!!.isNotEmpty()) {
                            relatedPosts.addAll(appInfo.relatedPostsFromJson(respuestaJson.json!!))
                    }
                    // An empty list is stored even when the call fails, so later calls do not
                    // fetch again.
                    appInfo.relatedPosts = relatedPosts
                    }
                }
            }
            withContext(Dispatchers.Main) { ReloadCoroutine(this@AppDetailsFragment)() }
        }

    }

    /**
     * An invisible article row keeps the space of a second column so a lone post stays half width.
     */
    private fun createPlaceholderView(params: LinearLayout.LayoutParams, layoutContainer: LinearLayout): View {
        val relatedPostsLayout = layoutInflater.inflate(R.layout.article, layoutContainer, false) as LinearLayout
        relatedPostsLayout.layoutParams = params
        relatedPostsLayout.visibility = View.INVISIBLE
        return relatedPostsLayout
    }

    /**
     * Fetches reviews only when appInfo has none, then always runs ActivityRefreshCoroutine on the
     * main thread.
     */
    internal suspend fun loadReviews() {
        withContext(Dispatchers.IO) {
            if (activity != null) {
                val reviewJsonArray: JSONArray?
                val wsHelper = WSHelper(activity!!)
                val appInfo = this@AppDetailsFragment.appInfo
                if (appInfo != null) {
                    if (appInfo.reviews == null) {
                        // Phones ask for 5 reviews and other screen types for 6.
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
                            // A 404 stores an empty list so it is not fetched again; other
                            // failures leave null, so the next call tries again.
                            appInfo.reviews = ArrayList()
                        }
                    }
                }
            }
            withContext(Dispatchers.Main) { ActivityRefreshCoroutine() }
        }

    }

    /**
     * Adds related post rows: one per line on phones, two per line elsewhere; with no posts the
     * section is hidden.
     */
    fun addRelatedPosts() {
        try {
            if (appInfo == null || appInfo!!.relatedPosts == null || appInfo!!.relatedPosts!!.size <= 0) {
                articlesContainer!!.visibility = View.GONE
                return
            }
            val smallMargin = StaticResources.dpToPx(8)
            val larggeMargin = StaticResources.dpToPx(10)
            val isMobile = getString(R.string.screen_type).equals("phone", ignoreCase = true)
            if (isMobile) {
                for (i in 0 until appInfo!!.relatedPosts!!.size) {
                    val lParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    lParams.setMargins(larggeMargin, smallMargin, larggeMargin, smallMargin)
                    articlesContainer!!.addView(createRelatedPostView(appInfo!!.relatedPosts!![i], lParams, articlesContainer!!))
                }
            } else {
                // Two posts per row; an odd last post is paired with a placeholder
                var i = 0
                // With three posts the rows are [0, 1] and [2, placeholder]; i advances twice per
                // row.
                while (i < appInfo!!.relatedPosts!!.size) {
                    val horizontalLayout = LinearLayout(activity!!)
                    horizontalLayout.orientation = LinearLayout.HORIZONTAL
                    val l1Params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    horizontalLayout.layoutParams = l1Params
                    val l2Params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    l2Params.setMargins(larggeMargin, smallMargin, larggeMargin, smallMargin)
                    l2Params.weight = 1f
                    val appPost = createRelatedPostView(appInfo!!.relatedPosts!![i], l2Params, horizontalLayout)
                    horizontalLayout.addView(appPost)
                    i++
                    if (i >= appInfo!!.relatedPosts!!.size) {
                        horizontalLayout.addView(createPlaceholderView(l2Params, horizontalLayout))
                    } else {
                        val l3Params = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        l3Params.setMargins(larggeMargin, smallMargin, larggeMargin, smallMargin)
                        l3Params.weight = 1f
                        horizontalLayout.addView(createRelatedPostView(appInfo!!.relatedPosts!![i], l3Params, horizontalLayout))
                    }
                    articlesContainer!!.addView(horizontalLayout)
                    i++
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches up to 10 similar apps when appInfo has none, then always runs StartLoadCoroutine on
     * the main thread.
     */
    suspend fun loadSimilarApps() {
        withContext(Dispatchers.IO) {
            if (activity != null) {
                val wsHelper = WSHelper(activity!!)
                if (appInfo != null && appInfo!!.similares == null) {
                    val wsRes = wsHelper.similars(appInfo!!.idPrograma, 10, 0)
                    if (!wsRes.error && wsRes.json != null && wsRes.json!!.length > 0) {
                        val json = JSONObject(wsRes.json!!)
                        // Here a missing "success" counts as success, unlike the other loaders,
                        // and only a non-empty list is stored.
                        var success = 1
                        if (json.has("success")) {
                            success = json.optInt("success", 0)
                        }
                        var array: JSONArray? = null
                        if (json.has("data")) {
                            array = json.optJSONArray("data")
                        }
                        if (success == 1 && array != null) {
                            val tmpApps = ArrayList<AppInfo>()
                            for (i in 0 until array.length()) {
                                val similarApp = AppInfo()
                                similarApp.addDataFromJSONObject(array.getJSONObject(i))
                                tmpApps.add(similarApp)
                            }
                            if (tmpApps.size > 0) {
                                appInfo!!.similares = tmpApps
                            }
                        }
                    } else if (wsRes.error && wsRes.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        // A 404 stores an empty list so the fetch is not repeated.
                        appInfo!!.similares = ArrayList()
                    }
                }
            }
            withContext(Dispatchers.Main) { StartLoadCoroutine() }
        }
    }

    /**
     * Fills the header texts, icon, description, rating, counters, PEGI and badge from appInfo;
     * with no appInfo nothing is changed.
     */
    fun bindAppInfo(context: Context?) {
        if (appInfo == null) {
            return
        }
        var dr: Drawable? = null
        if (appInfo!!.packagename != null) {
            // Icons are cached per package in StaticResources.hashMapIconos; a package that is not
            // installed stores null, so the lookup runs again next time.
            dr = StaticResources.hashMapIconos[appInfo!!.packagename] as Drawable?
            if (dr == null) {
                try {
                    dr = context!!.packageManager.getPackageInfo(appInfo!!.packagename!!, 0).applicationInfo.loadIcon(context.packageManager)
                } catch (e: Exception) {
                    dr = null
                }
                StaticResources.hashMapIconos[appInfo!!.packagename!!] = dr
            }
        }
        if (dr != null) {
            iconView?.setImageDrawable(dr)
        } else {
            // Without an installed icon the remote icon is loaded with 5 dp rounded corners; both
            // the success and error callbacks schedule the shared-element transition.
            val transformationRounded = RoundedCornersTransformation(StaticResources.dpToPx(5),0);
            Picasso.get()
                    .load(appInfo!!.iconoWithParams)
                    .placeholder(R.drawable.ic_launcher)
                    .transform(transformationRounded)
                    .into(iconView, object : Callback {
                        override fun onSuccess() {
                            scheduleStartTransition(iconView, context!!)
                        }

                        override fun onError(e: Exception) {
                            e.printStackTrace()
                            scheduleStartTransition(iconView, context!!)
                        }
                    })
        }
        if (appInfo!!.nombre != null) {
            nameText!!.text = appInfo!!.nombre
        }
        if (appInfo!!.version != null) {
            versionText!!.text = appInfo!!.version
        }
        if (appInfo!!.autor != null) {
            authorText!!.text = appInfo!!.autor
        }
        if (appInfo!!.descripcioncorta != null) {
            shortDescriptionText!!.text = appInfo!!.descripcioncorta
        }
        if (appInfo!!.tamano != null) {
            var appSize = 0L
            try {
                if (appInfo!!.tamano != null) {
                    appSize = java.lang.Long.parseLong(appInfo!!.tamano!!)
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            downloadSizeStatusText!!.text = StaticResources.sizeFormatted(appSize)
        }
        if (appInfo!!.descripcion != null && appInfo!!.descripcion!!.length > 0) {
            if (Build.VERSION.SDK_INT >= 24) {
                // Newlines become <br /> because Html.fromHtml collapses plain whitespace, so line
                // breaks would otherwise be lost.
                descriptionText!!.text = Html.fromHtml(appInfo!!.descripcion!!.replace("\n", "<br />"),
                     Html.FROM_HTML_MODE_LEGACY)
            } else {
                descriptionText!!.text = Html.fromHtml(appInfo!!.descripcion!!.replace("\n", "<br />"))
            }
            arrowIcon!!.visibility = View.VISIBLE
            descriptionContainer!!.visibility = View.VISIBLE
        } else {
            arrowIcon!!.visibility = View.GONE
            descriptionContainer!!.visibility = View.GONE
        }
        if (appInfo!!.rating == 0) {
            ratingStarsText!!.visibility = View.INVISIBLE
        } else {
            ratingStarsText!!.visibility = View.VISIBLE
            // Ratings are kept in tenths: 45 is shown as 4.5.
            ratingStarsText!!.text = (appInfo!!.rating/10.0).toString()
        }
        ratingCountText!!.text = StaticResources.numberFormatted(appInfo!!.rating_count)
        dateLabel!!.text = StaticResources.numberFormatted(appInfo!!.descargas)
        if (appInfo!!.pegi != null) {
            pegiText!!.text = appInfo!!.pegi
            pegiContainer!!.visibility = View.VISIBLE
        } else {
            pegiContainer!!.visibility = View.GONE
        }

        reviewText!!.text = (appInfo!!.rating/10.0).toString()
        reviewsCountText!!.text = java.lang.String.format(getString(R.string.x_reviews), StaticResources.numberFormatted(appInfo!!.rating_count))
        // Tapping the review count opens the reviews list.
        reviewsCountText!!.setOnClickListener { v -> onLoadClick(v) }

        if (appInfo!!.fromUnity == 1) {
            badgeContainer!!.visibility = View.VISIBLE
        } else {
            badgeContainer!!.visibility = View.GONE
        }
    }

    // Fetches the video and the screenshots when they are missing, then switches to the main thread
    suspend fun getVideo() {
        // Exceptions are printed and LoadVideoCoroutine still runs on the main thread.
        withContext(Dispatchers.IO) {
            try {
                val context: Context? = activity
                if (context != null) {
                    val wsHelper = WSHelper(context)
                    val appInfo = appInfo
                    if (appInfo != null) {
                        // The video is fetched when missing or when it has no id.
                        if (appInfo.video == null || appInfo.video?.id == null) {
                            val response =
                                wsHelper.getVideoYoutube(appInfo.idPrograma)
                            if (!response.error && response.json != null && response.json!!.length > 0) {
                                val jsonObject = JSONObject(response.json!!)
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
                                        // A featured screenshot becomes appInfo.feature and is
                                        // left out of the gallery list.
                                        if (screenShot.imageFeatured == 0) {
                                            screenshots.add(screenShot)
                                        } else {
                                            appInfo.feature = screenShot.url
                                        }
                                        // The list is kept sorted by orden, lowest first, and
                                        // stored in appInfo.
                                        screenshots.sortWith(Comparator { screenshot1, screenshot2 -> screenshot1.orden - screenshot2.orden })
                                        appInfo.screenShots = screenshots
                                    }
                                }
                            } else if (response.error && response.statusCode == 404) {
                                // A 404 stores an empty list so the fetch is not repeated.
                                appInfo.screenShots = ArrayList()
                            }
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                LoadVideoCoroutine()
            }
        }
    }

    /**
     * Tapping the review count opens the reviews list.
     */
    private fun onLoadClick(v: View) {
        openReviews()
    }

    /**
     * Hides a menu item; before initLayout sets menu the call does nothing.
     */
    private fun hideMenuItem(itemId: Int) {
        if (menu != null) {
            menu!!.findItem(itemId).isVisible = false
        }
    }

    /**
     * Builds one review cell for the two-column layout. The first star is always on and stars two
     * to five light at ratings of 2, 3, 4 and exactly 5. The reply text carries the answer count,
     * and the review is kept as its tag.
     */
    private fun createReviewView(
        layoutParams: LinearLayout.LayoutParams?,
        review: Review,
        context: Context
    ): View {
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
        // The server's relative time wins; otherwise unix_time, in seconds, is multiplied by 1000
        // for formatDateTime.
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
        if (review.answersCount > 0) {
            val letter: String =
                resources.getString(R.string.reply) + " (" + review.answersCount + ")"
            replyTV.text = letter
        }
        replyTV.tag = review
        // Replies open only for a signed-in user; openReplies sends others to login.
        replyTV.setOnClickListener { v -> openReplies(context, v) }
        replyTV.isFocusable = true
        return view
    }

    /**
     * Starts the download when a download path is saved; otherwise setupDownloadPath asks for or
     * sets one first.
     */
    private fun checkPathAndStartDownload() {
        val activity = activity
        if (activity != null) {
            if (appInfo != null) {
                val downloadPAth =
                    SettingsPreferences.getDownloadPath(activity)
                if (downloadPAth == null) {
                    setupDownloadPath()
                } else {
                    startDownload()
                }
            }
        }
    }

    /**
     * Opens the replies of the review kept in the view's tag, or the login screen when no user
     * with an id is saved.
     */
    private fun openReplies(context: Context, v: View) {
        val user: User? = User.load(context)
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

    /**
     * Finds and configures every view of the detail layout, then either renders cached data or
     * starts the program fetch. Called from onCreateView and again after each configuration change
     * on a freshly inflated layout.
     */
    private fun initLayout(view: View, activity: Activity) {
        toolbar = view.findViewById<View>(R.id.toolbar) as Toolbar?
        dividerView = view.findViewById(R.id.v_toolbar_shadow_app_detail)
        // The toolbar menu is inflated here, so menu-dependent methods only work after this block.
        if (toolbar != null) {
            if (!isLightMode()) {
                toolbar!!.setTitleTextColor(ContextCompat.getColor(this.activity!!, R.color.blue_primary))
            }
            toolbar!!.setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.vector_arrow_angle_left))
            toolbar!!.setNavigationOnClickListener { v -> closeScreen(v) }
            toolbar!!.inflateMenu(R.menu.toolbar_menu_app_detail)
            menu = toolbar!!.menu
            toolbar!!.setOnMenuItemClickListener { item -> onMenuItemClick(activity, item) }
        }
        // In night mode the collapsed title is drawn blue.
        collapsingToolbar = view.findViewById<View>(R.id.ctlLayout) as CollapsingToolbarLayout?
        if (!isLightMode()) {
            collapsingToolbar!!.setCollapsedTitleTextColor(ContextCompat.getColor(activity, R.color.blue_primary))
        }
        collapsingToolbar!!.setCollapsedTitleTypeface(UptodownApp.tfRobotoLight)
        // The offset listener switches between light and dark toolbar styling as the header
        // scrolls.
        appBarLayout = view.findViewById<View>(R.id.appbarLayout) as AppBarLayout?
        appBarLayout!!.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            onAppBarOffsetChanged(activity, appBarLayout,
                    verticalOffset)
        })
        // The scroll listener shows the title in the toolbar and logs when the similars come into
        // view.
        scrollView = view.findViewById<View>(R.id.sv_app_detail) as NestedScrollView?
        scrollView!!.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { scrollView, scrollX, scrollY, oldScrollX, oldScrollY ->
            onDetailsScrollChanged(
                    scrollView, scrollX, scrollY, oldScrollX, oldScrollY)
        })
        adBannerLayout = view.findViewById<View>(R.id.rl_error_app_detail) as RelativeLayout?
        adBannerLayout!!.setOnClickListener { view -> consumeClick(view) }
        // Without a program id the rest of the setup is skipped and a MainActivityScrollable host
        // goes back.
        if (programId != -1) {
            featureImage = view.findViewById<View>(R.id.iv_feature_app_detail) as ImageView?
            appIconImage = view.findViewById<View>(R.id.iv_play_video_app_detail) as ImageView?
            iconView = view.findViewById<View>(R.id.iv_logo_app_detail) as ImageView?
            featureDivisor = view.findViewById(R.id.divisor_feature_app_detail)
            if (appInfo != null) {
                // A feature image or a video uses the cached feature height; otherwise the header
                // collapses at the action bar height.
                if (appInfo!!.feature != null) {
                    adjustFeatureImageHeight()
                } else if (appInfo!!.video != null) {
                    adjustFeatureImageHeight()
                } else {
                    // No feature image or video: collapse at the action bar height
                    val tv = TypedValue()
                    // Uses the theme's action bar size, or 60 when the attribute does not resolve.
                    val actionBarHeight = if (this.activity?.theme!!.resolveAttribute(android.R.attr.actionBarSize, tv, true))
                        TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                    else
                        60
                    featureDivisor!!.visibility = View.GONE
                    collapsingToolbar!!.setScrimVisibleHeightTrigger(actionBarHeight)
                    updateOverflowIcon(activity)
                }
            } else {
                val tv = TypedValue()
                val actionBarHeight = if (this.activity?.theme!!.resolveAttribute(android.R.attr.actionBarSize, tv, true))
                    TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                else
                    60
                featureDivisor!!.visibility = View.GONE
                collapsingToolbar!!.setScrimVisibleHeightTrigger(actionBarHeight)
                updateOverflowIcon(activity)
            }
            if (SettingsPreferences.isAnimationsEnabled(activity)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The transition name joins a string resource with programId.
                    iconView!!.transitionName = String.format("%s%s", getString(R.string.transition_name_logo_card), programId)
                }
            }
            nameText = view.findViewById<View>(R.id.tv_nombre_app_detail) as TextView?
            versionText = view.findViewById<View>(R.id.tv_version_app_detail) as TextView?
            authorText = view.findViewById<View>(R.id.tv_autor_app_detail) as TextView?
            shortDescriptionText = view.findViewById<View>(R.id.tv_desc_corta_app_detail) as TextView?
            shortDescriptionText!!.setOnClickListener { v -> onDescriptionClick(this, v) }
            arrowIcon = view.findViewById<View>(R.id.iv_expand_description) as ImageView?
            arrowIcon!!.setOnClickListener { v -> onDescriptionClick(this, v) }
            readMoreButton = view.findViewById<View>(R.id.tv_read_more_desc_app_detail) as TextView?
            readMoreButton!!.setOnClickListener { view -> onReadMoreClick(this, view) }
            descriptionContainer2 = view.findViewById(R.id.shadow_description_app_detail)
            badgeContainer = view.findViewById<View>(R.id.ll_container_badge_iaps) as LinearLayout?
            badgeContainer!!.setOnClickListener { v -> onSecondaryClick(this, v) }
            if (analyticsInitialized) {
                if (SettingsPreferences.isAnimationsEnabled(activity)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        nameText!!.transitionName = getString(R.string.transition_name_title_program_day)
                    }
                }
            }
            val vtLayout = view.findViewById<View>(R.id.ll_virustotal_shield_app_detail) as LinearLayout
            vtLayout.setOnClickListener { v -> onRetryClick(v) }
            vtLayout.isFocusable = true
            // The download button root starts hidden; showUnavailableState is the only method here
            // that shows it again.
            downloadButtonRoot = view.findViewById<View>(R.id.rl_download_button_root) as RelativeLayout?
            if (downloadButtonRoot != null) {
                downloadButtonRoot!!.visibility = View.GONE
            }
            actionButton = view.findViewById<View>(R.id.rl_status_download) as RelativeLayout?
            comingSoonLayout = view.findViewById<View>(R.id.rl_status_coming_soon) as RelativeLayout?
            progressLayout = view.findViewById<View>(R.id.rl_status_downloading) as RelativeLayout?
            actionButtonText = view.findViewById<View>(R.id.tv_status_download) as TextView?
            downloadSizeStatusText = view.findViewById<View>(R.id.tv_size_status_download) as TextView?
            downloadedSizeText = view.findViewById<View>(R.id.tv_size_downloaded) as TextView?
            totalSizeText = view.findViewById<View>(R.id.tv_size_total) as TextView?
            percentText = view.findViewById<View>(R.id.tv_percentage_downloaded) as TextView?
            progressBar = view.findViewById<View>(R.id.pb_download_button) as ProgressBar?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and later the bar's indeterminate drawable is replaced with the custom
                // one.
                progressBar!!.indeterminateDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_custom_indeterminate)
            }
            cancelDownloadImage = view.findViewById<View>(R.id.iv_cancel_downloading) as ImageView?
            statusText = view.findViewById<View>(R.id.tv_open_download_button) as TextView?
            availabilityText = view.findViewById<View>(R.id.tv_release) as TextView?
            availabilityText!!.typeface = UptodownApp.tfRobotoRegular
            statusText2 = view.findViewById<View>(R.id.tv_coming_soon) as TextView?
            statusText2!!.typeface = UptodownApp.tfRobotoBold
            ratingStarsText = view.findViewById<View>(R.id.tv_valoration_app_detail) as TextView?
            ratingStarsText!!.typeface = UptodownApp.tfRobotoBold
            ratingCountText = view.findViewById<View>(R.id.tv_reviews_counter_app_detail) as TextView?
            ratingCountText!!.typeface = UptodownApp.tfRobotoBold
            dateLabel = view.findViewById<View>(R.id.tv_downloads_counter_app_detail) as TextView?
            dateLabel!!.typeface = UptodownApp.tfRobotoBold
            pegiContainer = view.findViewById<View>(R.id.ll_pegi_app_detail) as LinearLayout?
            pegiText = view.findViewById<View>(R.id.tv_pegi_app_detail) as TextView?
            pegiText!!.typeface = UptodownApp.tfRobotoBold
            val whatsNewLayout = view.findViewById<View>(R.id.ll_whats_new) as LinearLayout?
            downloadsLabel = view.findViewById<View>(R.id.tv_whats_new) as TextView?
            downloadsLabel!!.typeface = UptodownApp.tfRobotoBold
            ratingLabel = view.findViewById<View>(R.id.tv_whats_new_content) as TextView?
            ratingLabel!!.typeface = UptodownApp.tfRobotoLight
            val reviewsCounterLayout = view.findViewById<View>(R.id.ll_reviews_counter_app_detail) as LinearLayout
            reviewsCounterLayout.setOnClickListener { v -> onRefreshClick(v) }
            reviewsCounterLayout.isFocusable = true
            genericDetailsLayout = view.findViewById<View>(R.id.ll_app_generic_details) as LinearLayout?
            if (!SettingsPreferences.isTrackingAllowed(activity)) {
                showUnavailableState()
            }
            val valorationContainer = view.findViewById<View>(R.id.ll_valoration_app_detail) as LinearLayout
            valorationContainer.isFocusable = true
            valorationContainer.setOnClickListener { v -> onPrimaryOpenClick(activity, v) }
            val valorationText = view.findViewById<View>(R.id.tv_write_review_app_detail) as TextView
            valorationText.typeface = UptodownApp.tfRobotoRegular
            valorationText.setOnClickListener { view -> onSecondaryOpenClick(activity, view) }
            val yourValorationText = view.findViewById<View>(R.id.tv_your_valoration) as TextView
            userRatingImage = view.findViewById<View>(R.id.iv_user_valoration) as ImageView?
            yourValorationText.typeface = UptodownApp.tfRobotoLight
            galleryScroll = view.findViewById<View>(R.id.hsv_gallery) as HorizontalScrollView?
            galleryContainer = view.findViewById<View>(R.id.ll_gallery) as LinearLayout?
            descriptionText = view.findViewById<View>(R.id.tv_desc_app_detail) as TextView?
            similarsScroll = view.findViewById<View>(R.id.hsv_similars) as HorizontalScrollView?
            similarsLayout = view.findViewById<View>(R.id.ll_similars) as LinearLayout?
            descriptionContainer = view.findViewById<View>(R.id.rl_container_description_app_detail) as RelativeLayout?
            hiddenSimilaresContainer = view.findViewById<View>(R.id.ll_container_similars_clone) as LinearLayout?
            val similarsCloneLabel = view.findViewById<View>(R.id.tv_similars_clone_label_app_detail) as TextView
            similarsCloneLabel.typeface = UptodownApp.tfRobotoLight
            hiddenSimilaresLayout = view.findViewById<View>(R.id.ll_similars_clone) as LinearLayout?
            noSpaceWarningLayout = view.findViewById<View>(R.id.ll_container_warning_not_space_available) as LinearLayout?
            noSpaceWarningLayout!!.visibility = View.GONE
            val moreInfoText = view.findViewById<View>(R.id.tv_mas_info_app_detail) as TextView
            moreInfoText.typeface = UptodownApp.tfRobotoLight
            moreInfoText.setOnClickListener { v -> onActionClick(v) }
            moreInfoText.isFocusable = true
            oldVersionsText = view.findViewById<View>(R.id.tv_old_versions_app_detail) as TextView?
            oldVersionsText!!.typeface = UptodownApp.tfRobotoLight
            oldVersionsText!!.setOnClickListener { v -> onOldVersionsClick(v) }
            oldVersionsText!!.isFocusable = true
            val dmcaText = view.findViewById<View>(R.id.tv_dmca_app_detail) as TextView
            dmcaText.typeface = UptodownApp.tfRobotoLight
            dmcaText.setOnClickListener { v -> openPrivacyPolicy() }
            dmcaText.isFocusable = true
            articlesContainer = view.findViewById<View>(R.id.ll_articles_app_detail) as LinearLayout?
            val articlesText = view.findViewById<View>(R.id.tv_articles_app_detail) as TextView
            articlesText.typeface = UptodownApp.tfRobotoLight
            reviewsAboutText = view.findViewById<View>(R.id.tv_reviews_sobre_app_detail) as TextView?
            reviewContainer = view.findViewById<View>(R.id.ll_contenedor_reviews_app_detail) as LinearLayout?
            reviewText = view.findViewById<View>(R.id.tv_review_app_detail) as TextView?
            reviewsCountText = view.findViewById<View>(R.id.tv_reviews_count_app_detail) as TextView?
            starFiveBarView = view.findViewById(R.id.star5_graphical_value_app_detail)
            // post runs after the first layout pass, so onMeasured reads a real width.
            starFiveBarView!!.post { onMeasured() }
            similarsLabel = view.findViewById<View>(R.id.tv_similars_label_app_detail) as TextView?
            similarsLabel!!.typeface = UptodownApp.tfRobotoLight
            headerImage = view.findViewById<View>(R.id.iv_star1_valoration) as ImageView?
            headerImage!!.setOnClickListener { v -> onPrimaryOptionClick(activity, v) }
            headerImage!!.isFocusable = true
            iconImage = view.findViewById<View>(R.id.iv_star2_valoration) as ImageView?
            iconImage!!.setOnClickListener { v -> onSecondOptionClick(activity, v) }
            iconImage!!.isFocusable = true
            openIcon = view.findViewById<View>(R.id.iv_star3_valoration) as ImageView?
            openIcon!!.setOnClickListener { v -> onThirdOptionClick(activity, v) }
            openIcon!!.isFocusable = true
            badgeView = view.findViewById<View>(R.id.iv_star4_valoration) as ImageView?
            badgeView!!.setOnClickListener { v -> onFourthOptionClick(activity, v) }
            badgeView!!.isFocusable = true
            bannerImage = view.findViewById<View>(R.id.iv_star5_valoration) as ImageView?
            bannerImage!!.setOnClickListener { v -> onInstallMenuClick(this, activity, v) }
            bannerImage!!.isFocusable = true
            // All five rating stars start grey until updateStars colors them for a signed-in user.
            headerImage!!.setColorFilter(ContextCompat.getColor(activity, R.color.gris))
            iconImage!!.setColorFilter(ContextCompat.getColor(activity, R.color.gris))
            openIcon!!.setColorFilter(ContextCompat.getColor(activity, R.color.gris))
            badgeView!!.setColorFilter(ContextCompat.getColor(activity, R.color.gris))
            bannerImage!!.setColorFilter(ContextCompat.getColor(activity, R.color.gris))
            actionsLayout = view.findViewById<View>(R.id.ll_review_list_container) as LinearLayout?
            val reviewsContainer = view.findViewById<View>(R.id.rl_container_title_reviews) as RelativeLayout
            reviewsContainer.setOnClickListener { v -> onExcludeMenuClick(this, v) }
            val tvReviews = view.findViewById<View>(R.id.tv_reviews_app_detail) as TextView
            tvReviews.typeface = UptodownApp.tfRobotoLight
            nameText!!.typeface = UptodownApp.tfRobotoBlack
            versionText!!.typeface = UptodownApp.tfRobotoRegular
            authorText!!.typeface = UptodownApp.tfRobotoBold
            shortDescriptionText!!.typeface = UptodownApp.tfRobotoBold
            readMoreButton!!.typeface = UptodownApp.tfRobotoRegular
            actionButtonText!!.typeface = UptodownApp.tfRobotoBold
            downloadSizeStatusText!!.typeface = UptodownApp.tfRobotoRegular
            downloadedSizeText!!.typeface = UptodownApp.tfRobotoRegular
            totalSizeText!!.typeface = UptodownApp.tfRobotoLight
            percentText!!.typeface = UptodownApp.tfRobotoRegular
            statusText!!.typeface = UptodownApp.tfRobotoBold
            descriptionText!!.typeface = UptodownApp.tfRobotoLight
            reviewsAboutText!!.typeface = UptodownApp.tfRobotoLight
            reviewText!!.typeface = UptodownApp.tfRobotoThin
            reviewsCountText!!.typeface = UptodownApp.tfRobotoRegular
            // The main button goes through checkDownloadedVersion: install an existing file, or
            // start a new download.
            actionButton!!.setOnClickListener { view -> onDeleteMenuClick(this, activity, view) }
            actionButton!!.isFocusable = true
            comingSoonLayout!!.setOnClickListener { view -> blockClick(view) }
            cancelDownloadImage!!.setOnClickListener { view -> onCancelDownloadClick(activity, view) }
            cancelDownloadImage!!.isFocusable = true
            statusText!!.setOnClickListener { view -> openInstalledApp() }
            statusText!!.isFocusable = true
            // Restore the download button state
            when (buttonState) {
                0 -> showInstalledState(activity)
                1 -> showDownloadButton(activity)
                2 -> showInstallButton(activity)
                3 -> showInstallReady(activity)
                4 -> showPausedState(activity)
                5 -> showProgress(null)
                else -> {
                }
            }
            if (appInfo != null) {
                // A video thumbnail takes priority over the feature image.
                val url = if (appInfo!!.video != null) appInfo!!.video!!.imageUrlWithParams else null
                if (url != null) {
                    loadVideoThumb(url)
                } else if (appInfo!!.featureWithParams != null) {
                    Picasso.get()
                            .load(appInfo!!.featureWithParams)
                            .into(featureImage, object : Callback {
                                override fun onSuccess() {
                                    featureLoaded = true
                                    // When the name is already out of sight, the title is set and
                                    // the header collapsed without animation.
                                    if (!isFirstLoad) {
                                        collapsingToolbar!!.title = appInfo!!.nombre
                                        appBarLayout!!.setExpanded(false, false)
                                    }
                                    // The first load in portrait caches the image's laid-out
                                    // height for later adjustFeatureImageHeight calls.
                                    if (StaticResources.heightImageFeature == 0 && !UptodownApp.isInLandscape()) {
                                        featureImage!!.viewTreeObserver.addOnGlobalLayoutListener(
                                                object : ViewTreeObserver.OnGlobalLayoutListener {
                                                    override fun onGlobalLayout() {
                                                        val image = this@AppDetailsFragment.featureImage ?: return
                                                        // The listener removes itself so the height is
                                                        // cached only once.
                                                        image.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                                        StaticResources.heightImageFeature = image.height
                                                    }
                                                })
                                    }
                                }

                                override fun onError(e: Exception) {
                                    e.printStackTrace()
                                    featureLoaded = false
                                }
                            })
                }
            }
            bindAppInfo(activity)
            installChecked = false
            // A cached AppInfo is rendered at once and the state check started; otherwise the
            // program is fetched after the GDPR step.
            if (appInfo != null && appInfo!!.cached != 0) {
                startBackgroundTask(activity)
                populateScreenShots()
                // The rating bars are drawn now if the width is known, and again by onMeasured
                // after layout.
                hasPendingUpdate = true
                if (galleryCount > 0) {
                    updateRatingBars()
                }
                populateSimilares()
                addRelatedPosts()
                populateReviews(activity)
            } else {
                val codeApp = CommonCode()
                gdprDialog = codeApp.createAlertDialogGdprTracking(gdprDialog, this.activity!!, true)
                // The program is fetched at once when no GDPR tracking dialog was returned, else
                // once the answer allows tracking.
                if (gdprDialog == null) {
                    getProgramById()
                } else {
                    gdprDialog!!.setOnDismissListener {
                        if (SettingsPreferences.isTrackingAllowed(activity)) getProgramById() else showUnavailableState()
                    }
                }
            }
        } else {
            // No program id: a MainActivityScrollable host goes back.
            if (this.activity != null && this.activity is MainActivityScrollable) {
                (this.activity as MainActivityScrollable).onBackPressed()
            }
        }
    }

    /**
     * Picasso callback for gallery thumbnails: a failed load hides its view so it leaves no gap.
     */
    private inner class ScreenShotLoadCallback(private val imageView: FullHeightImageView) : Callback {
        override fun onSuccess() {
            imageView.setLoadedOnce(true)
        }

        override fun onError(e: Exception) {
            imageView.setVisibility(View.GONE)
        }
    }

    /**
     * An invisible review row keeps a second column's space for an odd last review.
     */
    private fun createHiddenReviewView(params: LinearLayout.LayoutParams): View {
        val relativeLayout = layoutInflater.inflate(R.layout.review, actionsLayout, false) as RelativeLayout
        relativeLayout.layoutParams = params
        relativeLayout.visibility = View.INVISIBLE
        return relativeLayout
    }

    /**
     * Closes the screen: pops all fragments on a MainActivityScrollable host or finishes an
     * AppDetailActivity.
     */
    private fun closeScreen(view: View) {
        if (activity != null) {
            if (activity is MainActivityScrollable) {
                val mainActivityScrollable = (activity as MainActivityScrollable?)!!
                mainActivityScrollable.popAllFragmentsOnBackStack()
            } else if (activity is AppDetailActivity) {
                val appDetailActivity = activity as AppDetailActivity?
                appDetailActivity!!.finish()
            }
        }
    }

    /**
     * Adds review rows to actionsLayout: two per row through createReviewView on tablets, one full
     * inline row on phones. With no reviews the container is hidden; exceptions are printed.
     */
    internal fun populateReviews(context: Context) {
        try {
            val reviews = appInfo!!.reviews
            if (reviews != null && reviews.size > 0) {
                val marginGrid = StaticResources.dpToPx(8)
                val marginBase = StaticResources.dpToPx(50)
                if (!getString(R.string.screen_type).equals("phone", ignoreCase = true)) {
                    val layoutParamsReview = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    layoutParamsReview.setMargins(0, marginGrid, 0, marginGrid)
                    var position = 0
                    val reviewsSize = reviews.size
                    // Each loop handles a pair: with 5 reviews the rows are [0,1], [2,3], [4,
                    // hidden cell].
                    while (position < reviewsSize) {
                        val sectionLayout = LinearLayout(context)
                        sectionLayout.orientation = LinearLayout.HORIZONTAL
                        sectionLayout.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        val cellParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        cellParams.setMargins(0, marginGrid, marginGrid, marginGrid)
                        cellParams.weight = 1f
                        val leftView = createReviewView(cellParams, reviews[position], context)
                        sectionLayout.addView(leftView)
                        if (position + 1 < reviews.size) {
                            val rightParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            rightParams.setMargins(marginGrid, marginGrid, 0, marginGrid)
                            rightParams.weight = 1f
                            val rightView = createReviewView(rightParams, reviews[position + 1], context)
                            sectionLayout.addView(rightView)
                        } else {
                            sectionLayout.addView(createHiddenReviewView(cellParams))
                        }
                        actionsLayout!!.addView(sectionLayout)
                        position += 2
                    }
                } else {
                    val layoutParamsReview = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    layoutParamsReview.setMargins(0, marginGrid, 0, marginBase)
                    var position = 0
                    val reviewsLength = reviews.size
                    // Phone rows add likes, a verified mark and a four-line body limit.
                    while (position < reviewsLength) {
                        val relativeLayout = layoutInflater.inflate(R.layout.review, actionsLayout, false) as RelativeLayout
                        relativeLayout.layoutParams = layoutParamsReview
                        val imageViewThumb = relativeLayout.findViewById<ImageView>(R.id.iv_avatar_review)
                        val textViewUser = relativeLayout.findViewById<TextView>(R.id.tv_username_review)
                        val imageViewVerified = relativeLayout.findViewById<ImageView>(R.id.iv_author_verified_review)
                        val textViewReviewDate = relativeLayout.findViewById<TextView>(R.id.tv_date_review)
                        val textViewReviewBody = relativeLayout.findViewById<TextView>(R.id.tv_body_review)
                        val textViewReviewActions = relativeLayout.findViewById<TextView>(R.id.tv_reviews_counter_review)
                        val textViewReviewLikesCounter = relativeLayout.findViewById<TextView>(R.id.tv_likes_counter_review)
                        val textViewOriginalReview = relativeLayout.findViewById<TextView>(R.id.tv_view_original_review)
                        val linearLayoutReviewReplies = relativeLayout.findViewById<LinearLayout>(R.id.ll_reviews_counter_review)
                        val linearLayoutLikesReview = relativeLayout.findViewById<LinearLayout>(R.id.ll_likes_review)
                        val imageViewReviewRating1 = relativeLayout.findViewById<ImageView>(R.id.iv_star1_review)
                        val imageViewReviewRating2 = relativeLayout.findViewById<ImageView>(R.id.iv_star2_review)
                        val imageViewReviewRating3 = relativeLayout.findViewById<ImageView>(R.id.iv_star3_review)
                        val imageViewReviewRating4 = relativeLayout.findViewById<ImageView>(R.id.iv_star4_review)
                        val imageViewReviewRating5 = relativeLayout.findViewById<ImageView>(R.id.iv_star5_review)
                        imageViewReviewRating1.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.app_detail_star_on
                            )
                        )
                        imageViewReviewRating2.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.app_detail_star_off
                            )
                        )
                        imageViewReviewRating3.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.app_detail_star_off
                            )
                        )
                        imageViewReviewRating4.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.app_detail_star_off
                            )
                        )
                        imageViewReviewRating5.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.app_detail_star_off
                            )
                        )
                        // Stars light by threshold: rating 4 lights stars one to four and leaves
                        // the fifth off.
                        if (reviews[position].rating >= 2) {
                            imageViewReviewRating2.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.app_detail_star_on
                                )
                            )
                        }
                        if (reviews[position].rating >= 3) {
                            imageViewReviewRating3.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.app_detail_star_on
                                )
                            )
                        }
                        if (reviews[position].rating >= 4) {
                            imageViewReviewRating4.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.app_detail_star_on
                                )
                            )
                        }
                        if (reviews[position].rating == 5) {
                            imageViewReviewRating5.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.app_detail_star_on
                                )
                            )
                        }
                        textViewUser.typeface = UptodownApp.tfRobotoBold
                        textViewReviewDate.typeface = UptodownApp.tfRobotoLight
                        textViewReviewBody.typeface = UptodownApp.tfRobotoLight
                        textViewReviewActions.typeface = UptodownApp.tfRobotoLight
                        textViewReviewLikesCounter.typeface = UptodownApp.tfRobotoLight
                        textViewOriginalReview.typeface = UptodownApp.tfRobotoBold
                        textViewReviewBody.maxLines = 4
                        val user = reviews[position].user
                        if (user?.avatarReviewWithParams != null) {
                            Picasso.get()
                                .load(user.avatarReviewWithParams)
                                .into(imageViewThumb)
                        }
                        if (reviews[position].authorVerified == 1) {
                            imageViewVerified.visibility = View.VISIBLE
                        }
                        if (user != null) {
                            textViewUser.text = user.name
                        }
                        var timeAgo = reviews[position].timeAgo
                        if (timeAgo == null) {
                            val unixTime = reviews[position].unix_time
                            if (unixTime != null) {
                                timeAgo = DateUtils.formatDateTime(
                                    context,
                                    unixTime.toLong() * 1000,
                                    0
                                )
                            }
                        }
                        if (timeAgo != null) {
                            textViewReviewDate.text = timeAgo
                        }
                        val body = reviews[position].text
                        textViewReviewLikesCounter.text = reviews[position].likes.toString()
                        // Replies and likes are offered only for reviews with text; their tag is
                        // the review's index in appInfo.reviews.
                        if (body != null && body.isNotEmpty()) {
                            textViewReviewBody.text = body
                            if (reviews[position].answersCount > 0) {
                                textViewReviewActions.text = String.format(
                                    "%s (%s)",
                                    getString(R.string.reply),
                                    reviews[position].answersCount
                                )
                            }
                            linearLayoutReviewReplies.tag = position
                            linearLayoutReviewReplies.setOnClickListener { v -> openReplies(v) }
                            linearLayoutReviewReplies.isFocusable = true
                            linearLayoutLikesReview.tag = position
                            linearLayoutLikesReview.setOnClickListener { view: View -> onReviewLikeClick(reviews, view) }
                            linearLayoutLikesReview.isFocusable = true
                        } else {
                            textViewReviewBody.visibility = View.GONE
                            linearLayoutReviewReplies.visibility = View.GONE
                            linearLayoutLikesReview.visibility = View.GONE
                        }
                        actionsLayout!!.addView(relativeLayout)
                        position++
                    }
                }
            } else {
                actionsLayout!!.visibility = View.GONE
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Opens the antivirus report when the shield row is tapped.
     */
    private fun onRetryClick(view: View) {
        openVirusTotalReport()
    }

    /**
     * Looks up the review by the tag index in appInfo.reviews, so that list must be the one
     * rendered; repeated taps are filtered.
     */
    private fun openReplies(v: View) {
        if (UptodownApp.preventClicksRepeated() && activity != null) {
            val position = v.tag as Int
            val intent = Intent(activity!!, RepliesActivity::class.java)
            val review = appInfo!!.reviews!![position]
            intent.putExtra("review", review)
            intent.putExtra("appInfo", appInfo)
            startActivity(intent)
            activity!!.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        }
    }

    /**
     * Opens the reviews list from the review counter row.
     */
    private fun onRefreshClick(view: View) {
        openReviews()
    }

    /**
     * Sends a like only for a review not liked yet; otherwise a snackbar says it is already liked.
     */
    private fun onReviewLikeClick(reviews: ArrayList<Review>, v: View) {
        if (UptodownApp.preventClicksRepeated()) {
            val tag = v.tag as Int
            if (!StaticResources.isReviewLiked(reviews[tag].id)) {
                launchReviewLike(reviews[tag])
            } else {
                Snackbar.make(actionsLayout!!, R.string.review_already_liked, Snackbar.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Opens the review dialog from the rating row without changing userRating.
     */
    private fun onPrimaryOpenClick(activity: Activity, view: View) {
        showReviewDialog(activity)
    }

    /**
     * Adds one thumbnail per non-featured screenshot to the gallery, tagged with its index in the
     * full list for the Gallery screen.
     */
    internal fun populateScreenShots() {
        if (appInfo!!.screenShots != null) {
            galleryScroll!!.visibility = View.VISIBLE
            val marginBetween = StaticResources.dpToPx(8)
            // Stays true while no screenshot has been added; the gallery is hidden in that case
            var showGallery = true
            val screenShotList = appInfo!!.screenShots
            val size = screenShotList!!.size
            var i = 0
            while (i < size) {
                if (activity != null && appInfo!!.screenShots!![i].imageFeatured == 0) {
                    val imageView = FullHeightImageView(
                        activity!!
                    )
                    val layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                    // The left margin depends on the list index, not on shown order, so if item 0
                    // is featured the first shown thumbnail still gets a margin.
                    if (i != 0) {
                        layoutParams.setMargins(marginBetween, 0, 0, 0)
                    }
                    imageView.layoutParams = layoutParams
                    Picasso.get()
                        .load(appInfo!!.screenShots!![i].urlThumbnailWithParams)
                        .into(imageView, ScreenShotLoadCallback(imageView))
                    galleryContainer!!.addView(imageView)
                    imageView.tag = i
                    imageView.setOnClickListener { view: View -> openGallery(view) }
                    imageView.isFocusable = true
                    showGallery = false
                }
                i++
            }
            if (showGallery) {
                galleryScroll!!.visibility = View.GONE
            }
        } else {
            galleryScroll!!.visibility = View.GONE
        }
    }

    /**
     * Opens the review dialog from the write-review text.
     */
    private fun onSecondaryOpenClick(activity: Activity, view: View) {
        showReviewDialog(activity)
    }

    /**
     * Opens the gallery with all screenshots and starts at the tapped index.
     */
    private fun openGallery(v: View) {
        if (activity != null && !activity!!.isFinishing) {
            val tag = v.tag as Int
            val intent = Intent(activity!!, Gallery::class.java)
            intent.putParcelableArrayListExtra("imagenes", appInfo!!.screenShots)
            intent.putExtra("indice", tag)
            startActivity(intent)
            activity!!.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        }
    }

    /**
     * Opens the more-info screen.
     */
    private fun onActionClick(view: View) {
        openMoreInfo()
    }

    /**
     * Adds a 100 dp wide card for a similar app. Tapping it opens that app's details; installed
     * apps get an update or installed label from the update table.
     */
    private fun addSimilarCard(similar: AppInfo, container: LinearLayout) {
        val sep = StaticResources.dpToPx(8)
        val cardParams = RelativeLayout.LayoutParams(
            StaticResources.dpToPx(100),
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        cardParams.setMargins(0, sep, sep, sep)
        val card = layoutInflater.inflate(R.layout.card, container, false) as RelativeLayout
        card.layoutParams = cardParams
        val iconImage = card.findViewById<ImageView>(R.id.iv_logo_card)
        val tvTitle = card.findViewById<TextView>(R.id.tv_titulo_card)
        val tvSummary = card.findViewById<TextView>(R.id.tv_resumen_card)
        val tvInstalled = card.findViewById<TextView>(R.id.tv_installed_card)
        val ivTrophy = card.findViewById<ImageView>(R.id.iv_crown_card)
        card.tag = similar
        card.setOnClickListener { view ->
            if (activity != null && !activity!!.isFinishing) {
                openAppDetail(view.tag as AppInfo)
            }
        }
        card.isFocusable = true
        tvTitle.typeface = UptodownApp.tfRobotoBold
        tvSummary.typeface = UptodownApp.tfRobotoLight
        val rounded = RoundedCornersTransformation(StaticResources.dpToPx(5), 0)
        Picasso.get().load(similar.iconoWithParams).transform(rounded).into(iconImage)
        tvTitle.text = similar.nombre
        tvSummary.text = similar.descripcioncorta
        if (activity != null && UptodownApp.isAppInstalled(similar.packagename)) {
            val db = DBManager.getInstance(activity!!)
            db.abrir()
            val update = db.getUpdate(similar.packagename)
            db.cerrar()
            // An update row whose ignore flag is 0 shows the update label; any other installed app
            // shows installed.
            if (update != null && update.getIgnoreVersion() == 0) {
                tvInstalled.setText(getString(R.string.status_download_update))
                tvInstalled.setTextColor(ContextCompat.getColor(activity!!, R.color.blanco))
                tvInstalled.setBackground(ContextCompat.getDrawable(activity!!, R.drawable.bg_status_download_update))
            } else {
                tvInstalled.setText(getString(R.string.status_download_installed))
                tvInstalled.setTextColor(ContextCompat.getColor(activity!!, R.color.blue_primary))
                tvInstalled.setBackground(ContextCompat.getDrawable(activity!!, R.drawable.bg_status_download_installed))
            }
            tvInstalled.setVisibility(View.VISIBLE)
        } else {
            tvInstalled.setVisibility(View.INVISIBLE)
        }
        if (similar.getFromUnity() == 1) {
            ivTrophy.setVisibility(View.VISIBLE)
        } else {
            ivTrophy.setVisibility(View.GONE)
        }
        container.addView(card)
    }

    /**
     * Opens the old versions list.
     */
    private fun onOldVersionsClick(view: View) {
        openOldVersions()
    }

    /**
     * Fills the second similars row once and shows it. It returns early without appInfo, while
     * that row is already showing, or when there are no similar apps.
     */
    private fun clearUpdateProgress() {
        if (appInfo == null || hiddenSimilaresLayout == null) return
        if (hiddenSimilaresLayout!!.getVisibility() != View.GONE) return
        if (appInfo!!.similares == null || appInfo!!.similares!!.size <= 0) return

        for (i in 0 until appInfo!!.similares!!.size) {
            val similar = appInfo!!.similares!![i]
            addSimilarCard(similar, hiddenSimilaresContainer!!)
        }

        hiddenSimilaresLayout?.setVisibility(View.VISIBLE)
    }

    /**
     * Fills the similars row, or hides the row and its label when there are none.
     */
    internal fun populateSimilares() {
        if (appInfo != null && appInfo!!.similares != null && appInfo!!.similares!!.size > 0) {
            similarsScroll?.setVisibility(View.VISIBLE)
            for (i in 0 until appInfo!!.similares!!.size) {
                val similar = appInfo!!.similares!![i]
                addSimilarCard(similar, similarsLayout!!)
            }
            similarsScroll?.setVisibility(View.VISIBLE)
        } else {
            similarsScroll?.setVisibility(View.GONE)
            similarsLabel?.setVisibility(View.GONE)
        }
    }

    /**
     * Expects starFiveBarView to be set; a width read before layout is 0. Rating bars are redrawn here
     * only when hasPendingUpdate was set.
     */
    private fun onMeasured() {
        // This width becomes the full-scale width for every rating bar.
        galleryCount = starFiveBarView!!.getMeasuredWidth()
        if (hasPendingUpdate) {
            updateRatingBars()
        }
    }

    /**
     * Plays a 180 degree rotation on the arrow and swaps in the new drawable when it ends; fill
     * keeps the final rotation.
     */
    private fun rotateArrow(drawableRes: Int) {
        val rotateAnim = AnimationUtils.loadAnimation(activity!!, R.anim.rotate_180)
        rotateAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                arrowIcon!!.setImageResource(drawableRes)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        rotateAnim.setFillEnabled(true)
        arrowIcon!!.startAnimation(rotateAnim)
    }

    /**
     * Picks three stars and opens the review dialog.
     */
    private fun onThirdOptionClick(activity: Activity, view: View) {
        this.userRating = 3
        showReviewDialog(activity)
    }

    /**
     * Picks four stars and opens the review dialog.
     */
    private fun onFourthOptionClick(activity: Activity, view: View) {
        this.userRating = 4
        showReviewDialog(activity)
    }

    /**
     * Without the storage permission, shows the rationale dialog or asks directly with request
     * code 831; with it, moves on to the path check and download.
     */
    private fun requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionDialog()
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    831
                )
            }
        } else {
            checkPathAndStartDownload()
        }
    }

    /**
     * When animations are enabled, registers a pre-draw listener holding the view and this
     * fragment; otherwise nothing is scheduled.
     */
    private fun scheduleStartTransition(view: View?, context: Context) {
        if (SettingsPreferences.isAnimationsEnabled(context)) {
            val observer: ViewTreeObserver?
            val listener: PostponedTransitionListener
            if (view != null) {
                observer = view.getViewTreeObserver()
                if (observer != null) {
                    listener = PostponedTransitionListener(view, this)
                    observer.addOnPreDrawListener(listener)
                }
            }
        }
    }

    /**
     * Picks one star and opens the review dialog.
     */
    private fun onPrimaryOptionClick(activity: Activity, view: View) {
        this.userRating = 1
        showReviewDialog(activity)
    }

    /**
     * Picks two stars and opens the review dialog.
     */
    private fun onSecondOptionClick(activity: Activity, view: View) {
        this.userRating = 2
        showReviewDialog(activity)
    }

    /**
     * Stores the last review text and send time used by wasReviewRecentlySent; null or empty
     * values leave the stored ones unchanged.
     */
    private fun saveReviewState(comment: String?, timestamp: String?) {
        if (context == null) return
        if (comment != null && comment.length > 0) {
            SettingsPreferences.setLastReviewText(context!!, comment)
        }
        if (timestamp != null && timestamp.length > 0) {
            SettingsPreferences.setLastReviewTimestamp(context!!, timestamp)
        }
    }

    /**
     * Handles every toolbar menu item and returns false for an unknown id so the event is not
     * consumed.
     */
    private fun onMenuItemClick(activity: Activity, item: MenuItem): Boolean {
        if (item.getItemId() == R.id.action_search) {
            val intent = Intent(activity, SearchActivity::class.java)
            startActivity(intent)
            activity.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        } else if (item.getItemId() == R.id.action_share) {
            shareApp()
        } else if (item.getItemId() == R.id.action_antivirus_report) {
            openVirusTotalReport()
        } else if (item.getItemId() == R.id.action_uninstall) {
            if (appInfo != null && appInfo!!.packagename != null) {
                val fragmentActivity = this.activity
                if (fragmentActivity != null) {
                    val core = UptodownCore(fragmentActivity)
                    core.launchUninstall(appInfo!!.packagename)
                }
            }
        } else if (item.getItemId() == R.id.action_download) {
            checkDownloadedVersion(activity)
        } else if (item.getItemId() == R.id.action_more_info) {
            openMoreInfo()
        } else if (item.getItemId() == R.id.action_old_versions) {
            openOldVersions()
        } else if (item.getItemId() == R.id.action_reviews) {
            openReviews()
        } else if (item.getItemId() == R.id.action_exclude) {
            // Excluding marks the app as updated, deletes its update row and clears the updates
            // folder; including only clears the flag. Both are saved through setExcludedByUser.
            if (appInfo != null && appInfo!!.packagename != null) {
                val db = DBManager.getInstance(activity)
                db.abrir()
                val app = db.getApp(appInfo!!.packagename)
                if (app != null) {
                    if (app.getExclude() == 0) {
                        app.setExclude(1)
                        app.setStatus(App.Status.UPDATED)
                        db.borrarUpdate(app.getPackagename())
                        StaticResources.limpiarDirUpdates(activity)
                    } else {
                        app.setExclude(0)
                    }
                    db.setExcludedByUser(app)
                }
                db.cerrar()
                updateExcludeMenuItem()
            }
        } else if (item.getItemId() == R.id.action_open) {
            openInstalledApp()
        } else {
            return false
        }
        return true
    }

    /**
     * Loads the video thumbnail into the feature image. Once it loads, the play overlay opens the
     * video, the feature height is applied and the light toolbar styling is set.
     */
    internal fun loadVideoThumb(thumbUrl: String) {
        Picasso.get().load(thumbUrl).noPlaceholder().into(featureImage, object : Callback {
            override fun onSuccess() {
                if (appIconImage != null) {
                    appIconImage!!.visibility = View.VISIBLE
                    appIconImage!!.setOnClickListener { view ->
                        if (activity != null && !activity!!.isFinishing
                            && appInfo!!.video != null) {
                            val youtubeIntent = Intent(activity, YouTubeActivity::class.java)
                            youtubeIntent.putExtra(YouTubeActivity.ID_YOUTUBE, appInfo!!.video!!.id)
                            startActivity(youtubeIntent)
                        }
                    }
                    appIconImage!!.isFocusable = true
                }

                // The layout listener is added only in portrait while no feature height is cached
                // yet.
                val hasOrientation = StaticResources.heightImageFeature != 0
                if (!hasOrientation && !UptodownApp.isInLandscape()) {
                    featureImage!!.getViewTreeObserver().addOnGlobalLayoutListener(
                        VideoLayoutListener(this@AppDetailsFragment))
                }
                adjustFeatureImageHeight()
                featureDivisor!!.visibility = View.VISIBLE

                if (activity != null) {
                    applyLightToolbar(activity!!)
                }
            }

            override fun onError(e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Runs postReview with the given text on a new IO coroutine; onReviewSubmitClick passes the
     * review box text here.
     */
    private fun launchPackageLookup(packageName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            postReview(packageName)
        }
    }

    /**
     * With an update known, deletes its file and shows the download button. Otherwise it cancels a
     * running download of this program, deletes the download record and file, and resets the
     * button.
     */
    private fun deleteDownloadedFiles(context: Context) {
        if (update != null) {
            var updatesDir = StaticResources.getPathUpdatesDownloaded(context)
            updatesDir += update!!.nameApkFile
            val file = File(updatesDir)
            file.delete()
            showDownloadButton(context)
        } else {
            if (appInfo != null) {
                DownloadApkWorker.cancelIfDownloading(appInfo!!.idPrograma)

                val db = DBManager.getInstance(context)
                db.abrir()

                val download = db.getDownloadByFileId("" + appInfo!!.idFichero)
                if (download != null) {
                    db.deleteDownload(download)
                    var fullPath = StaticResources.getPathDownloads(context)
                    fullPath += download.name
                    val file = File(fullPath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                db.cerrar()
            }
            showNotDownloadedButton(context)
            val act = activity
            (act as? MainActivityScrollable)?.launchLoadStatusFloatingQueue()
        }
    }

    /**
     * Tints the menu item's icon in place; the color stays until another tint is applied.
     */
    private fun tintMenuIcon(menuId: Int, tintColor: Int) {
        val item = menu!!.findItem(menuId)
        val drawable = item.icon
        DrawableCompat.setTint(drawable, tintColor)
    }

    /**
     * Hides the exclude item without an installed app record, else labels it exclude or include
     * from the app's flag.
     */
    internal fun updateExcludeMenuItem() {
        if (appInfo == null || app == null) {
            hideMenuItem(R.id.action_exclude)
        } else {
            if (app!!.exclude == 0) {
                val textExclude = getString(R.string.exclude)
                setActionButtonText(R.id.action_exclude, textExclude)
            } else {
                val textInclude = getString(R.string.include)
                setActionButtonText(R.id.action_exclude, textInclude)
            }
        }
    }

    /**
     * Makes the item visible and sets its title; it does nothing before menu is set.
     */
    private fun setActionButtonText(menuId: Int, text: String) {
        if (menu != null) {
            val item = menu!!.findItem(menuId)
            item.isVisible = true
            item.title = text
        }
    }

    /**
     * Reads the install state off the main thread: the installed app, its pending update, the
     * download record and any downloaded file. The result goes to StateCheckCoroutine on the main
     * thread.
     */
    private suspend fun loadAppState(context: Context) {
        withContext(Dispatchers.IO) {
            var download: Download? = null

            try {
                if (appInfo != null && appInfo!!.packagename != null) {
                    // app stays null for a package that is not installed, and the update is looked
                    // up only for installed apps.
                    app = StaticResources.loadAppInstalled(context, appInfo!!.packagename)

                    val db = DBManager.getInstance(context)
                    db.abrir()

                    if (app != null) {
                        update = db.getUpdate(appInfo!!.packagename)
                    }
                    download = db.getDownloadByFileId("${appInfo!!.idFichero}")
                    db.cerrar()

                    // Check downloaded file
                    var downloadedFile: File? = null
                    // The updates folder is checked first, then the downloads folder, matching
                    // checkDownloadedVersion.
                    if (app != null && update != null && update!!.nameApkFile != null) {
                        val updatesPath = StaticResources.getPathUpdatesDownloaded(context)
                        val apkFile = File(updatesPath + update!!.nameApkFile)
                        if (apkFile.exists()) {
                            downloadedFile = apkFile
                        }
                    }

                    if (downloadedFile == null && download?.name != null) {
                        val dlPath = StaticResources.getPathDownloads(context)
                        val dlFile = File(dlPath + download.name)
                        if (dlFile.exists()) {
                            downloadedFile = dlFile
                        }
                    }

                    hasDownloadedFile = downloadedFile != null

                    // No download record gives false; a record with incomplete == 0 and a readable
                    // file gives true.
                    isDownloadPaused = download?.incomplete == 0
                    if (isDownloadPaused && downloadedFile != null) {
                        val name = downloadedFile.name
                        if (name.endsWith(".apk")) {
                            try {
                                val pm = requireActivity().packageManager
                                val packageInfo = pm.getPackageArchiveInfo(
                                    downloadedFile.absolutePath,
                                    PackageManager.GET_ACTIVITIES
                                )
                                isDownloadPaused = packageInfo?.versionName != null
                            } catch (e: Exception) {
                                e.printStackTrace()
                                isDownloadPaused = false
                            }
                        } else if (name.endsWith(".xapk")) {
                            val xapkUtil = XapkUtil()
                            isDownloadPaused = xapkUtil.isXapk(downloadedFile)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            withContext(Dispatchers.Main) {
                updateExcludeMenuItem()
                StateCheckCoroutine(this@AppDetailsFragment, context, download)()
            }
        }
    }

    /**
     * Picks five stars and opens the review dialog.
     */
    private fun onInstallMenuClick(fragment: AppDetailsFragment, activity: Activity, view: View) {
        fragment.userRating = 5
        fragment.showReviewDialog(activity)
    }

    /**
     * Opens the reviews list from the reviews title row.
     */
    private fun onExcludeMenuClick(fragment: AppDetailsFragment, view: View) {
        fragment.openReviews()
    }

    /**
     * Runs the main-button action from the action button.
     */
    private fun onDeleteMenuClick(fragment: AppDetailsFragment, activity: Activity, view: View) {
        fragment.checkDownloadedVersion(activity)
    }

    /**
     * Shows the coming-soon overlay with the tracking status text and makes the button root
     * visible.
     */
    internal fun showUnavailableState() {
        showDownloadButton()
        downloadButtonRoot?.visibility = View.VISIBLE
        var availableSoon: String? = getString(R.string.available_soon)
        availabilityText?.text = availableSoon
        statusText2?.text = getString(R.string.status_tracking)
        changelogLayout?.visibility = View.INVISIBLE
    }

    /**
     * Builds a Download from appInfo and starts it when the device passes the SDK, ABI and density
     * checks; otherwise it logs which check failed and warns the user.
     */
    private fun prepareAndCheckDownloadInfo() {
        val download = Download()
        download.packagename = appInfo!!.packagename
        download.idPrograma = appInfo!!.idPrograma

        val context = requireContext()
        // Off Wi-Fi the download is marked to go ahead anyway.
        if (!StaticResources.isWifiConnected(context)) {
            download.downloadAnyway = 1
        }

        val strSize = appInfo!!.tamano
        if (strSize != null && strSize.isNotEmpty()) {
            try {
                download.size = strSize.toString().toLong()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        download.setMd5signature(appInfo!!.getMd5signature())
        download.setFilehash(appInfo!!.sha256)

        // supported Abis
        var abis: String? = null
        // ABIs are joined with commas: ["arm64-v8a", "armeabi-v7a"] becomes
        // "arm64-v8a,armeabi-v7a".
        val listAbis = appInfo!!.getSupportedAbis()
        if (listAbis != null) {
            for (i in listAbis.indices) {
                abis = if (abis == null) {
                    listAbis[i]
                } else {
                    String.format("%s,%s", abis, listAbis[i])
                }
            }
        }
        download.setSupportedAbis(abis)

        download.setFileId("" + appInfo!!.idFichero)

        val strMinSdk = appInfo!!.minsdk
        if (strMinSdk != null) {
            try {
                download.setMinsdk(strMinSdk.toInt())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        download.setUrlIcon(appInfo!!.getIconoWithParams())
        download.setSupportedDensities(appInfo!!.supportedDensities)

        val deviceInfo = DeviceInfo()
        deviceInfo.loadFullInfo(context)

        var sdkCompatible = true
        var abiCompatible = true
        var densityCompatible = true

        // With the warning turned off, all three checks count as passed.
        if (SettingsPreferences.showWarningDownloadIncompatible(context)) {
            sdkCompatible = deviceInfo.isSdkCompatible(download)
            abiCompatible = deviceInfo.isAbiCompatible(download)
            densityCompatible = deviceInfo.isDensityCompatible(download)
        }

        if (sdkCompatible && abiCompatible && densityCompatible) {
            startDownload(download)
        } else if (!sdkCompatible) {
            if (analytics != null) {
                val extras = Bundle()
                if (deviceInfo.deviceId != null) {
                    extras.putString("deviceId", deviceInfo.deviceId)
                }
                if (download.fileId != null) {
                    extras.putString("fileId", download.fileId)
                }
                analytics!!.logEvent("warning_incompatible_sdk", extras)
            }
            val text = getString(R.string.msg_warning_incompatible_sdk)
            showIncompatibleDialog(download, text)
        } else if (!abiCompatible) {
            if (analytics != null) {
                val extras = Bundle()
                if (deviceInfo.deviceId != null) {
                    extras.putString("deviceId", deviceInfo.deviceId)
                }
                if (download.fileId != null) {
                    extras.putString("fileId", download.fileId)
                }
                analytics!!.logEvent("warning_incompatible_abi", extras)
            }
            val text = getString(R.string.msg_warning_incompatible_abi)
            showIncompatibleDialog(download, text)
        } else {
            if (analytics != null) {
                val extras = Bundle()
                if (deviceInfo.deviceId != null) {
                    extras.putString("deviceId", deviceInfo.deviceId)
                }
                if (download.fileId != null) {
                    extras.putString("fileId", download.fileId)
                }
                analytics!!.logEvent("warning_incompatible_density", extras)
            }
            val text = getString(R.string.msg_warning_incompatible_density)
            showIncompatibleDialog(download, text)
        }
    }

    /**
     * Warns that the download may not fit the device; OK starts it anyway and Cancel resets the
     * button. Not cancelable, so one of the two must be chosen.
     */
    private fun showIncompatibleDialog(download: Download, message: String) {
        dialogType = 101
        dialog?.dismiss()
        if (context != null) {
            var builder = AlertDialog.Builder(context!!)
            var view = layoutInflater.inflate(R.layout.dialog_download_incompatible, scrollView, false)
            var textView = view.findViewById<TextView>(R.id.tv_msg)
            textView.typeface = UptodownApp.tfRobotoRegular
            textView.text = message
            var cb = view.findViewById<CheckBox>(R.id.cb_dont_show_again)
            cb.typeface = UptodownApp.tfRobotoLight
            // Ticking the box turns the warning off at once; Cancel with the box ticked turns it
            // back on, so the opt-out is kept only through OK.
            cb.setOnCheckedChangeListener { buttonView, isChecked -> SettingsPreferences.setShowWarningDownloadIncompatible(context!!, !isChecked) }
            var yes = view.findViewById<TextView>(R.id.tv_ok)
            yes.typeface = UptodownApp.tfRobotoBold
            yes.setOnClickListener {
                startDownload(download)
                dialog!!.dismiss()
            }
            var no = view.findViewById<TextView>(R.id.tv_cancel)
            no.typeface = UptodownApp.tfRobotoBold
            no.setOnClickListener {
                if (cb.isChecked) {
                    SettingsPreferences.setShowWarningDownloadIncompatible(context!!, true)
                }
                showNotDownloadedButton(context!!)
                dialog!!.dismiss()
            }
            builder.setView(view)
            builder.setCancelable(false)
            dialog = builder.create()
            if (activity != null && !activity!!.isFinishing) {
                dialog?.show()
            }
        }
    }

    /**
     * Empty handler that only consumes taps.
     */
    private fun consumeClick(view: View) {}

    /**
     * Shows the known sizes and percentage of a download while the bar stays indeterminate; state
     * -1 is not restored by initLayout.
     */
    private fun showDownloading(download: Download) {
        buttonState = -1
        actionButton!!.visibility = View.INVISIBLE
        progressLayout!!.visibility = View.VISIBLE
        statusText!!.visibility = View.GONE
        progressBar?.isIndeterminate = true
        downloadedSizeText?.text = StaticResources.sizeFormatted(download.downloadedSize)
        percentText?.text =
            download.progress.toString() + getString(R.string.percent)
        totalSizeText?.text = String.format("/%s", StaticResources.sizeFormatted(download.size))
        hideMenuItem(R.id.action_open)
        hideMenuItem(R.id.action_download)
    }

    /**
     * Cancels only while the cancel icon is visible.
     */
    private fun onCancelDownloadClick(context: Activity, view: View) {
        if (cancelDownloadImage!!.visibility == View.VISIBLE) {
            deleteDownloadedFiles(context)
        }
    }

    /**
     * Shows the coming-soon overlay in place of the action button and hides the download, open and
     * old-versions items; state -1.
     */
    internal fun showDownloadButton() {
        buttonState = -1
        actionButton?.visibility = View.INVISIBLE
        comingSoonLayout?.visibility = View.VISIBLE
        hideMenuItem(R.id.action_download)
        hideMenuItem(R.id.action_open)
        hideMenuItem(R.id.action_old_versions)
        oldVersionsText?.visibility = View.GONE
    }

    /**
     * Coming-soon overlay with the discontinued status text.
     */
    internal fun showDiscontinued() {
        showDownloadButton()
        statusText2?.text = getString(R.string.status_discontinued)
    }

    // Tracks whether the app bar is fully collapsed and reacts when it is expanded or moving
    private fun onAppBarOffsetChanged(context: Activity, appBarLayout: AppBarLayout, verticalOffset: Int) {
        // verticalOffset runs from 0 to -totalScrollRange: with a range of 400, -400 is collapsed,
        // 0 is expanded with light styling and -150 is in between with dark styling.
        if (Math.abs(verticalOffset) == appBarLayout.totalScrollRange) {
            appBarCollapsed = true
        } else if (verticalOffset == 0) {
            appBarCollapsed = false
            applyLightToolbar(context)
        } else {
            appBarCollapsed = false
            applyDarkToolbar(context)
        }
    }

    /**
     * Resets the button to its start state; it reads install when installing as root or system is
     * enabled, else download.
     */
    fun showNotDownloadedButton(context: Context) {
        cancelDownloadImage?.visibility = View.INVISIBLE

        buttonState = -1
        actionButton!!.visibility = View.VISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.GONE
        val settings = CoreSettings(context)
        val buttonText = if (settings.isInstallAsRootSystem()) {
            context.getString(R.string.option_button_install)
        } else {
            context.getString(R.string.updates_button_download_app)
        }
        actionButtonText!!.text = buttonText
        actionButton!!.background =
            ContextCompat.getDrawable(context, R.drawable.selector_bg_button_download)
        hideMenuItem(R.id.action_uninstall)
        hideMenuItem(R.id.action_open)
        setActionButtonText(R.id.action_download, buttonText)
    }

    /**
     * Lists the storages so the user can pick a download folder; OK saves the pick and starts the
     * download. Not cancelable.
     */
    private fun showDownloadPathDialog() {
        dialogType = 102
        dialog?.dismiss()
        if (activity != null) {
            val fragmentActivity = activity!!
            val builder = AlertDialog.Builder(fragmentActivity)
            val inflater: LayoutInflater = layoutInflater
            val view = inflater.inflate(R.layout.dialogo_download_path, scrollView, false)
            val listView = view.findViewById<ListView>(R.id.lv_path)
            downloadPathAdapter = DownloadPathAdapter()
            listView.adapter = downloadPathAdapter
            listView.onItemClickListener =
                OnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                    selectedPathIndex = position
                    downloadPathAdapter?.notifyDataSetChanged()
                }
            val okButton = view.findViewById<TextView>(R.id.tv_ok)
            okButton.setOnClickListener {
                // OK does nothing unless the index is inside storageList.
                if (selectedPathIndex >= 0 && storageList != null && selectedPathIndex < storageList!!.size) {
                    val downloadPath = storageList!![selectedPathIndex].path
                    if (downloadPath != null) {
                        val file = File(downloadPath)
                        // A folder that can't be created is not saved, but the dialog still closes
                        // and the download starts.
                        if (!file.exists()) {
                            if (file.mkdirs()) {
                                SettingsPreferences.setDownloadPath(activity!!, downloadPath)
                            }
                        } else {
                            SettingsPreferences.setDownloadPath(activity!!, downloadPath)
                        }
                    }
                    dialog!!.dismiss()
                    startDownload()
                }
            }
            builder.setView(view)
            builder.setCancelable(false)
            dialog = builder.create()
            val activity2 = activity!!
            if (!activity2.isFinishing) {
                dialog?.show()
            }
        }
    }

    // Shows the app name in the toolbar once the name view scrolls out of sight, and logs the first time the similar apps come into view
    private fun onDetailsScrollChanged(view: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // rect is filled with the scroll view's hit rectangle and then reused as the output of
        // each visibility test.
        val rect = Rect()
        scrollView!!.getHitRect(rect)
        if (nameText?.getLocalVisibleRect(rect) == true) {
            collapsingToolbar!!.title = ""
            isFirstLoad = true
        } else {
            val wasFirstLoad = isFirstLoad
            isFirstLoad = false
            if (appInfo != null && appInfo!!.nombre != null) {
                val collapsed = if (appInfo!!.video != null && appInfo!!.video!!.imageUrl != null) {
                    appBarCollapsed
                } else {
                    if (appInfo!!.featureWithParams != null) appBarCollapsed else true
                }
                // The title is set only when the name has just left the screen and the header is
                // collapsed, or when there is no header image at all.
                if (wasFirstLoad && collapsed) {
                    collapsingToolbar!!.title = appInfo!!.nombre
                }
            }
        }
        if (!isPaused && similarsScroll?.getLocalVisibleRect(rect) == true) {
            isPaused = true
            analytics?.logEvent("similars_showed", null)
        }
    }

    /**
     * State 5: shows the given download, or the stored record for this program. With neither, the
     * bar is indeterminate and the second similars row is shown.
     */
    internal fun showProgress(download: Download?) {
        buttonState = 5
        actionButton?.visibility = View.INVISIBLE
        progressLayout?.visibility = View.VISIBLE
        statusText?.visibility = View.GONE
        var d = download
        if (d == null && context != null && appInfo != null) {
            val manager = DBManager.getInstance(context!!)
            manager.abrir()
            d = manager.getDownloadByFileId(appInfo!!.idFichero.toString())
            manager.cerrar()
        }
        if (d != null) {
            cancelDownloadImage?.visibility = View.VISIBLE
            if (progressBar?.isIndeterminate == true) {
                progressBar?.isIndeterminate = false
            }
            downloadedSizeText?.text = StaticResources.sizeFormatted(d.downloadedSize)
            progressBar?.progress = d.progress
            percentText?.text = d.progress.toString() + getString(R.string.percent)
            totalSizeText?.text = String.format("/%s", StaticResources.sizeFormatted(d.size))
        } else {
            progressBar!!.isIndeterminate = true
            clearUpdateProgress()
        }
        hideMenuItem(R.id.action_open)
        hideMenuItem(R.id.action_download)
    }

    /**
     * Empty handler that only consumes taps on the coming-soon overlay.
     */
    private fun blockClick(view: View) {}

    /**
     * State 3: the button and the download menu item both read as install.
     */
    fun showInstallReady(context: Context) {
        buttonState = 3
        actionButton!!.visibility = View.VISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.GONE
        actionButtonText!!.text = getString(R.string.option_button_install)
        actionButton!!.background =
            ContextCompat.getDrawable(context, R.drawable.selector_bg_button_install)
        hideMenuItem(R.id.action_open)
        val buttonText = getString(R.string.option_button_install)
        setActionButtonText(R.id.action_download, buttonText)
    }

    /**
     * Shows an indeterminate bar with the installing label; state -1 is not restored.
     */
    fun showInstalling() {
        buttonState = -1
        actionButton!!.visibility = View.INVISIBLE
        progressLayout!!.visibility = View.VISIBLE
        statusText!!.visibility = View.GONE
        cancelDownloadImage!!.visibility = View.INVISIBLE
        downloadedSizeText!!.text = getString(R.string.installing)
        totalSizeText!!.text = ""
        progressBar!!.isIndeterminate = true
        percentText!!.text = ""
        hideMenuItem(R.id.action_open)
    }

    /**
     * Rationale dialog; OK requests the storage permission and there is no cancel button.
     */
    private fun showStoragePermissionDialog() {
        dialogType = 105
        dialog?.dismiss()
        activity?.let { act ->
            val builder = AlertDialog.Builder(act)
            builder.setMessage(R.string.msg_request_permissions_write_external_storage)
            builder.setPositiveButton(android.R.string.ok) { di, which -> grantStoragePermission(this, di, which) }
            builder.setCancelable(false)
            dialog = builder.create()
            if (!activity!!.isFinishing) {
                dialog?.show()
            }
        }
    }

    /**
     * Records type and message so the dialog can be rebuilt, then shows it unless the activity is
     * finishing.
     */
    private fun showMessageDialog(msg: String) {
        dialogType = 103
        dialogMsg = msg
        dialog?.dismiss()

        activity?.let { act ->
            if (!act.isFinishing) {
                val builder = AlertDialog.Builder(act)
                builder.setMessage(msg)
                builder.setPositiveButton(android.R.string.ok) { di, _ -> dismissDialog(di) }
                builder.setCancelable(false)
                dialog = builder.create()
                dialog?.show()
            }
        }
    }

    /**
     * OK handler of the message dialog.
     */
    private fun dismissDialog(dialog: DialogInterface) {
        dialog.dismiss()
    }

    /**
     * Rebuilds the layout for the new configuration: clears the root, which must be a
     * CoordinatorLayout, inflates the detail layout into it and runs initLayout again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        activity?.let { act ->
            val inflater = LayoutInflater.from(act)
            val v = view as CoordinatorLayout
            v.removeAllViewsInLayout()
            val content = inflater.inflate(R.layout.app_detail, v, true)
            initLayout(content, act)
        }
    }

    /**
     * Resets the once-flags, creates analytics when allowed, and reads the program id and optional
     * AppInfo from the arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isPaused = false
        featureLoaded = false
        hasPendingUpdate = false
        analyticsInitialized = false

        if (SettingsPreferences.isAnalyticsAllowed(activity!!)) {
            analytics = FirebaseAnalytics.getInstance(activity!!)
        }

        arguments?.let { args ->
            programId = args.getInt("idPrograma")
            if (args.containsKey("appInfo")) {
                @Suppress("DEPRECATION")
                appInfo = args.getParcelable("appInfo")
            }
        }
    }

    /**
     * Inflates the detail layout and sets it up; without an activity it returns the base
     * implementation's view.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.let { act ->
            val view = inflater.inflate(R.layout.app_detail, container, false)

            initLayout(view, act)

            return view
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Opens the more-info screen from the badge row.
     */
    private fun onSecondaryClick(fragment: AppDetailsFragment, v: View) {
        fragment.openMoreInfo()
    }

    /**
     * For request code 831, a grant continues to the path check and download, and a denial shows a
     * toast.
     */
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            831 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPathAndStartDownload()
            } else {
                Toast.makeText(
                    activity!!,
                    R.string.msg_permission_storage_denied,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Refreshes the user avatar and menu, and from the second resume on, the install state.
     */
    override fun onResume() {
        super.onResume()
        refreshUserInfo()
    }

    /**
     * Fetches the program data again.
     */
    fun reloadFragment() {
        getProgramById()
    }

    /**
     * Runs loadProgramInfo on a new IO coroutine and prints any exception.
     */
    fun getProgramById() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                loadProgramInfo()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Rebuilds the dialog named by dialogType. For 101 the compatibility check runs again and
     * warns only if it still fails; 103 needs a message, and other values do nothing.
     */
    fun restoreAlertDialog(dialogType: Int, dialogMsg: String?) {
        when (dialogType) {
            105 -> showStoragePermissionDialog()
            104 -> {
                val act = activity!!
                showReviewDialog(act, dialogMsg)

            }

            102 -> showDownloadPathDialog()
            101 -> prepareAndCheckDownloadInfo()
            103 -> if (dialogMsg != null) {
                showMessageDialog(dialogMsg)
            }
        }
    }

    /**
     * State 0 shows the open text and the uninstall and open items. For this store app's own
     * package with a newer last_versioncode, it offers install when a file exists, else download.
     */
    fun showInstalledState(context: Context) {
        buttonState = 0
        actionButton!!.visibility = View.INVISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.VISIBLE
        showMenuItem(R.id.action_uninstall)
        showMenuItem(R.id.action_open)
        hideMenuItem(R.id.action_download)

        appInfo?.let { appInfo ->
            appInfo.packagename?.let { packageName ->
                if (activity!!.packageName.equals(packageName, true)) {
                    statusText!!.visibility = View.GONE
                    appInfo.last_versioncode?.let { lvc ->
                        if (UptodownApp.getVersionCode(context) < lvc.toLong()) {
                            if (hasDownloadedFile) {
                                showInstallButton(context)
                            } else {
                                // The new Update carries only the package name, so
                                // startDownload(download) takes the GenerateQueueWorker path for
                                // the self-update.
                                update = Update()
                                update!!.packagename = activity!!.packageName
                                showDownloadButton(context)

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles the description from the read-more text.
     */
    private fun onReadMoreClick(fragment: AppDetailsFragment, v: View) {
        fragment.toggleDescription()
    }

    /**
     * Toggles the description from the short description or the arrow.
     */
    private fun onDescriptionClick(fragment: AppDetailsFragment, v: View) {
        fragment.toggleDescription()
    }

    /**
     * State 4: the button and the download menu item read as resume, with the download background.
     */
    fun showPausedState(context: Context) {
        buttonState = 4
        actionButton!!.visibility = View.VISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.GONE
        actionButtonText!!.text = getString(R.string.updates_button_resume)
        actionButton!!.background =
            ContextCompat.getDrawable(context, R.drawable.selector_bg_button_download)
        hideMenuItem(R.id.action_open)
        setActionButtonText(R.id.action_download, getString(R.string.updates_button_resume))
    }

    /**
     * Coming-soon overlay with the temporarily unavailable status text.
     */
    fun showTempUnavailable() {
        showDownloadButton()
        statusText2?.text = getString(R.string.status_temp_unavailable)
    }

    // Creamos un adaptador simple para los distintos path de descarga
    inner class DownloadPathAdapter : BaseAdapter() {
        /**
         * Every method reads storageList directly, so it must be set before the adapter is used.
         */
        override fun getCount(): Int {
            return storageList!!.size
        }

        override fun getItem(position: Int): Any {
            return storageList!![position]
        }

        override fun getItemId(position: Int): Long {
            return storageList!![position].hashCode().toLong()
        }

        /**
         * Rows are reused when Android passes a view back; each shows an SD or phone icon, free
         * space, the path and a radio checked for selectedPathIndex.
         */
        override fun getView(position: Int, v: View?, parent: ViewGroup): View {
            var convertView = v
            if (convertView == null) {
                convertView = activity!!.layoutInflater.inflate(
                    R.layout.download_path,
                    parent,
                    false
                )
            }
            convertView!!.let { convertView ->
                val tv = convertView.findViewById<TextView>(R.id.tv_path_name)
                tv.typeface = UptodownApp.tfRobotoLight
                if (storageList!![position].isRemovable) {
                    val iv = convertView.findViewById<ImageView>(R.id.iv_path)
                    iv.setImageResource(R.drawable.ic_sd4)
                    tv.text = getString(
                        R.string.sd_card_free,
                        StaticResources.sizeFormatted(storageList!![position].freeStorage)
                    )
                } else {
                    val iv = convertView.findViewById<ImageView>(R.id.iv_path)
                    iv.setImageResource(R.drawable.ic_iphone26)
                    tv.text = getString(
                        R.string.internal_memory_free,
                        StaticResources.sizeFormatted(storageList!![position].freeStorage)
                    )
                }
                val path = convertView.findViewById<TextView>(R.id.tv_path_detail)
                path.typeface = UptodownApp.tfRobotoLight
                path.text = storageList!![position].path
                val rbPath = convertView.findViewById<RadioButton>(R.id.rb_path)
                rbPath.isChecked = selectedPathIndex == position
            }
            return convertView!!
        }
    }

    /**
     * When run for the shown package, starts the state check again; other packages are ignored.
     */
    inner class UpdateStatus(private val packageName: String?) : Runnable {
        override fun run() {
            appInfo?.let { appInfo ->
                packageName?.let { packName ->
                    if (packName.equals(appInfo.packagename, true)) {
                        activity?.let { act ->
                            startBackgroundTask(act)
                        }
                    }
                }
            }
        }
    }

    /**
     * When run with a download of the shown package, updates the button by action code. 201 and
     * 200 show progress, and 200 also collapses the header and fills the second similars row. 205
     * shows the downloading sizes; 202, 203, 206 and 207 start the state check again. Other codes
     * do nothing.
     */
    inner class UpdateUI(private val downloadAction: Int, private val download: Download?) :
        Runnable {

        override fun run() {
            appInfo?.let{ appInfo ->

            download?.let {download ->
                download.packagename?.let { packName ->
                    if (packName.equals(appInfo.packagename, true)) {
                        when (downloadAction) {
                            201 -> {
                                showProgress(download)
                            }

                            202 -> {
                                activity?.let { act ->
                                    startBackgroundTask(act)
                                }
                            }

                            203 -> {
                                activity?.let { act ->
                                    startBackgroundTask(act)
                                }
                            }

                            207 -> {
                                activity?.let { act ->
                                    startBackgroundTask(act)
                                }
                            }

                            200 -> {
                                appBarLayout?.setExpanded(false, true)
                                showProgress(download)
                                clearUpdateProgress()
                            }

                            205 -> {
                                showDownloading(download)
                            }

                            206 -> {
                                activity?.let { act ->
                                    startBackgroundTask(act)
                                }

                            }

                        }
                    }
                }
            }
            }
        }
    }

    // Refreshes the download state shown for the current app when a download event for it arrives.
    inner class RefreshUpdateDownloadProgress(private val actionCode: Int, private val update: Update?) : Runnable {
        /**
         * Code 101 shows update progress for the shown package. Code 107 also collapses the header
         * and fills the second similars row for any package. Any other code starts the state check
         * again for the shown package.
         */
        override fun run() {
            if (actionCode == 101) {
                if (appInfo != null && update?.packagename != null && update.packagename.equals(appInfo!!.packagename, ignoreCase = true)) {
                    updateDownloadProgress(update)
                }
            } else if (actionCode == 107) {
                appBarLayout?.setExpanded(false, true)
                if (appInfo != null && update?.packagename != null && update.packagename.equals(appInfo!!.packagename, ignoreCase = true)) {
                    updateDownloadProgress(update)
                }
                clearUpdateProgress()
            } else {
                if (appInfo != null && update?.packagename != null && update.packagename.equals(appInfo!!.packagename, ignoreCase = true)) {
                    val activity = activity
                    if (activity != null) {
                        startBackgroundTask(activity)
                    }
                }
            }
        }
    }

    // Updates the screen according to the result code of a root install or uninstall of the current app.
    inner class UpdateRootInstalling(private val packageName: String, private val resultCode: Int) : Runnable {

        /**
         * Only results for the shown package change the screen. Installing shows progress and
         * success shows the installed state. Failures show a message and the install button;
         * uninstall success resets the button, and uninstall failure shows an error and rechecks.
         */
        override fun run() {
            if (appInfo != null && appInfo!!.packagename != null && appInfo!!.packagename.equals(packageName, ignoreCase = true)) {
                if (resultCode == Const.AS_ROOT_INSTALLING || resultCode == Const.AS_SYSTEM_INSTALLING) {
                    showInstalling()
                } else if (resultCode == Const.AS_ROOT_INSTALL_OK || resultCode == Const.AS_SYSTEM_INSTALL_OK) {
                    val activity = activity
                    if (activity != null) {
                        showInstalledState(activity)
                    }
                } else if (resultCode == Const.AS_ROOT_INSTALL_FAILED || resultCode == Const.AS_SYSTEM_INSTALL_FAILED) {
                    val activity = activity
                    if (activity != null) {
                        showMessageDialog(getString(R.string.msg_install_failed))
                        showInstallReady(activity)
                    }
                } else if (resultCode == Const.AS_ROOT_INSTALL_FAILED_INVALID_VERSIONCODE) {
                    val activity = activity
                    if (activity != null) {
                        showMessageDialog(getString(R.string.msg_root_install_failed_invalid_versioncode))
                        showInstallReady(activity)
                    }
                } else if (resultCode == Const.UNINSTALLING) {
                    showUninstalling()
                } else if (resultCode == Const.UNINSTALL_OK) {
                    val activity = activity
                    if (activity != null) {
                        showNotDownloadedButton(activity)
                    }
                } else if (resultCode == Const.UNINSTALL_FAILED) {
                    val activity = activity
                    if (activity != null) {
                        showMessageDialog(getString(R.string.error_generico))
                        startBackgroundTask(activity)
                    }
                }
            }
        }
    }

    /**
     * The dialog codes match the literal values used in the show methods and restoreAlertDialog.
     */
    companion object {
        const val DIALOG_DOWNLOAD_INCOMPATIBLE = 101
        const val DIALOG_DOWNLOAD_PATH = 102
        const val DIALOG_ERROR = 103
        const val DIALOG_REVIEW = 104
        const val DIALOG_PERMISSION = 105

        /**
         * Builds the fragment with the program id and, when given, the AppInfo as arguments;
         * onCreate reads both back.
         */
        fun newInstance(info: AppInfo?, idPrograma: Int): AppDetailsFragment {

            val f = AppDetailsFragment()
            val args = Bundle()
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
            // Runs after every dismissal, so a submit keeps the chosen stars and a cancel greys
            // them through rating -1.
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
            // A user with no id goes to login. A rating of 1 to 5 sends the text, even when empty;
            // with no rating nothing is sent. The dialog is closed in every case.
            val user = User.load(context)

            if (user?.id.isNullOrEmpty()) {
                fragment.openLogin()

            } else if (fragment.userRating in 1..5) {
                fragment.launchPackageLookup(reviewTextbox.text.toString())
            }

            fragment.dialog?.dismiss()
        }
    }
}
