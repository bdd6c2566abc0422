package com.velvavik.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.util.CommonCode
import com.velvavik.util.StaticResources

/**
 * Lint's "use require instead of get" warning is suppressed because this class calls `activity!!`
 * directly and does not use requireActivity().
 */
@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {
    /**
     * -1 means no program was given. initLayout then binds nothing and backs out of the screen.
     */
    private var programId = -1
    private var firstLoad = true

    internal var appBarLayout: AppBarLayout? = null
    internal var collapsingToolbar: CollapsingToolbarLayout? = null
    internal var featureImage: ImageView? = null
    private var iconView: ImageView? = null
    private var appIconImage: ImageView? = null
    private var scrollView: NestedScrollView? = null
    private var nameText: TextView? = null
    private var versionText: TextView? = null
    private var authorText: TextView? = null
    private var shortDescriptionText: TextView? = null
    private var arrowIcon: ImageView? = null
    private var readMoreButton: TextView? = null
    private var descriptionText: TextView? = null
    private var badgeContainer: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    private var progressLayout: RelativeLayout? = null
    private var cancelDownloadImage: ImageView? = null
    private var statusText: TextView? = null
    private var actionButton: RelativeLayout? = null
    internal var comingSoonLayout: RelativeLayout? = null
    private var actionButtonText: TextView? = null
    private var availabilityText: TextView? = null
    private var statusText2: TextView? = null
    private var downloadSizeStatusText: TextView? = null
    private var downloadedSizeText: TextView? = null
    private var totalSizeText: TextView? = null
    private var percentText: TextView? = null
    private var ratingStarsText: TextView? = null
    private var ratingCountText: TextView? = null
    private var dateLabel: TextView? = null
    private var pegiText: TextView? = null
    private var pegiContainer: LinearLayout? = null
    private var galleryScroll: HorizontalScrollView? = null
    private var galleryContainer: LinearLayout? = null
    private var similarsScroll: HorizontalScrollView? = null
    private var similarsLayout: LinearLayout? = null
    private var hiddenSimilaresContainer: LinearLayout? = null
    private var hiddenSimilaresLayout: LinearLayout? = null
    private var noSpaceWarningLayout: LinearLayout? = null
    private var oldVersionsText: TextView? = null
    private var reviewsAboutText: TextView? = null
    private var reviewContainer: LinearLayout? = null
    private var reviewText: TextView? = null
    private var reviewsCountText: TextView? = null
    private var starFiveBarView: View? = null
    private var similarsLabel: TextView? = null
    private var userRatingImage: ImageView? = null
    internal var genericDetailsLayout: LinearLayout? = null
    private var downloadsLabel: TextView? = null
    private var ratingLabel: TextView? = null
    private var descriptionContainer: RelativeLayout? = null
    private var descriptionContainer2: View? = null
    private var articlesContainer: LinearLayout? = null
    private var headerImage: ImageView? = null
    private var iconImage: ImageView? = null
    private var openIcon: ImageView? = null
    private var badgeView: ImageView? = null
    private var bannerImage: ImageView? = null
    internal var actionsLayout: LinearLayout? = null
    private var toolbar: Toolbar? = null
    private var menu: Menu? = null
    private var dividerView: View? = null
    private var gdprDialog: AlertDialog? = null

    private var dialogType = -1
    internal var featureLoaded = false
    private var appBarCollapsed = false
    private var analyticsInitialized = false
    internal var isFirstLoad = true
    /**
     * -1 means no saved download-button state. Values 0 to 5 pick the state that initLayout
     * restores.
     */
    private var buttonState = -1
    internal var galleryCount = 0
    internal var hasPendingUpdate = false

    internal var app: App? = null
    private var appInfo: AppInfo? = null
    internal var installChecked = false
    internal var adBannerLayout: RelativeLayout? = null
    internal var downloadButtonRoot: RelativeLayout? = null
    internal var featureDivisor: View? = null

    private fun initLayout(view: View, activity: Activity) {
        // The toolbar is optional in this layout, so it is null-checked. Most other views here are
        // dereferenced with `!!` and must exist.
        toolbar = view.findViewById<View>(R.id.toolbar) as Toolbar?
        dividerView = view.findViewById(R.id.v_toolbar_shadow_app_detail)
        if (toolbar != null) {
            if (isNightMode()) {
                toolbar!!.setTitleTextColor(ContextCompat.getColor(this.activity!!, R.color.blue_primary))
            }
            toolbar!!.setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.vector_arrow_angle_left))
            toolbar!!.setNavigationOnClickListener { v -> closeScreen(this, v) }
            toolbar!!.inflateMenu(R.menu.toolbar_menu_app_detail)
            menu = toolbar!!.menu
            toolbar!!.setOnMenuItemClickListener { item -> onMenuItemClick(activity, this, item) }
        }
        collapsingToolbar = view.findViewById<View>(R.id.ctlLayout) as CollapsingToolbarLayout?
        if (isNightMode()) {
            // In night mode both the expanded and collapsed titles use the blue primary colour
            // instead of the theme default.
            collapsingToolbar!!.setCollapsedTitleTextColor(ContextCompat.getColor(activity, R.color.blue_primary))
        }
        collapsingToolbar!!.setCollapsedTitleTypeface(UptodownApp.tfRobotoLight)
        appBarLayout = view.findViewById<View>(R.id.appbarLayout) as AppBarLayout?
        appBarLayout!!.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            onAppBarOffsetChanged(this, activity, appBarLayout,
                    verticalOffset)
        })
        scrollView = view.findViewById<View>(R.id.sv_app_detail) as NestedScrollView?
        scrollView!!.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { scrollView, scrollX, scrollY, oldScrollX, oldScrollY ->
            onScrollChanged(this,
                    scrollView, scrollX, scrollY, oldScrollX, oldScrollY)
        })
        adBannerLayout = view.findViewById<View>(R.id.rl_error_app_detail) as RelativeLayout?
        adBannerLayout!!.setOnClickListener { view -> ignoreClick(view) }
        // Every binding below depends on a real program id. Without one, the else branch leaves
        // the screen instead of showing an empty layout.
        if (programId != -1) {
            featureImage = view.findViewById<View>(R.id.iv_feature_app_detail) as ImageView?
            appIconImage = view.findViewById<View>(R.id.iv_play_video_app_detail) as ImageView?
            iconView = view.findViewById<View>(R.id.iv_logo_app_detail) as ImageView?
            featureDivisor = view.findViewById(R.id.divisor_feature_app_detail)
            // A feature image and a video both keep the tall header. The video is checked second
            // but is sized the same way.
            if (appInfo != null) {
                if (appInfo!!.feature != null) {
                    adjustFeatureImageHeight()
                } else if (appInfo!!.video != null) {
                    adjustFeatureImageHeight()
                } else {
                    // No feature image or video: collapse at the action bar height
                    val tv = TypedValue()
                    // If the theme does not resolve actionBarSize, this falls back to a raw 60
                    // pixels. Otherwise the attribute is converted with the current density: for
                    // example, 56dp at density 3.0 gives 168 px.
                    val actionBarHeight = if (this.activity?.theme!!.resolveAttribute(android.R.attr.actionBarSize, tv, true))
                        TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                    else
                        60
                    featureDivisor!!.visibility = View.GONE
                    // With no feature image or video, the scrim appears once only an action bar's
                    // height of the header is still visible. The divider under the feature area is
                    // hidden because that area is empty.
                    collapsingToolbar!!.setScrimVisibleHeightTrigger(actionBarHeight)
                    updateOverflowIcon(activity)
                }
            } else {
                // This repeats the no-media branch for the case where no AppInfo was passed at
                // all.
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
                    // The transition name is the logo prefix followed by the program id. For id 42
                    // it is the prefix plus "42". It has to match the name set on the card being
                    // opened, or the shared-element animation has nothing to pair with.
                    iconView!!.transitionName = String.format("%s%s", getString(R.string.transition_name_logo_card), programId)
                }
            }
            nameText = view.findViewById<View>(R.id.tv_nombre_app_detail) as TextView?
            versionText = view.findViewById<View>(R.id.tv_version_app_detail) as TextView?
            authorText = view.findViewById<View>(R.id.tv_autor_app_detail) as TextView?
            shortDescriptionText = view.findViewById<View>(R.id.tv_desc_corta_app_detail) as TextView?
            shortDescriptionText!!.setOnClickListener { v -> onRefreshClick2(this, v) }
            arrowIcon = view.findViewById<View>(R.id.iv_expand_description) as ImageView?
            arrowIcon!!.setOnClickListener { v -> onDownloadClick(this, v) }
            readMoreButton = view.findViewById<View>(R.id.tv_read_more_desc_app_detail) as TextView?
            readMoreButton!!.setOnClickListener { view -> onRetryClick3(this, view) }
            descriptionContainer2 = view.findViewById(R.id.shadow_description_app_detail)
            badgeContainer = view.findViewById<View>(R.id.ll_container_badge_iaps) as LinearLayout?
            badgeContainer!!.setOnClickListener { v -> onSecondaryClick(this, v) }
            // The title gets its shared-element name only when analyticsInitialized is set and
            // animations are enabled. Otherwise it takes part in no transition.
            if (analyticsInitialized) {
                if (SettingsPreferences.isAnimationsEnabled(activity)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        nameText!!.transitionName = getString(R.string.transition_name_title_program_day)
                    }
                }
            }
            val vtLayout = view.findViewById<View>(R.id.ll_virustotal_shield_app_detail) as LinearLayout
            vtLayout.setOnClickListener { v -> onRetryClick(this, v) }
            // Marking containers focusable lets keyboard and D-pad focus navigation reach them,
            // not just touch.
            vtLayout.isFocusable = true
            downloadButtonRoot = view.findViewById<View>(R.id.rl_download_button_root) as RelativeLayout?
            if (downloadButtonRoot != null) {
                // The download button root starts hidden. The `when` on buttonState below picks
                // which status layout is shown.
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
            reviewsCounterLayout.setOnClickListener { v -> onRefreshClick(this, v) }
            reviewsCounterLayout.isFocusable = true
            genericDetailsLayout = view.findViewById<View>(R.id.ll_app_generic_details) as LinearLayout?
            if (!SettingsPreferences.isTrackingAllowed(activity)) {
                showUnavailableState()
            }
            val valorationContainer = view.findViewById<View>(R.id.ll_valoration_app_detail) as LinearLayout
            valorationContainer.isFocusable = true
            valorationContainer.setOnClickListener { v -> onPrimaryOpenClick(this, activity, v) }
            val valorationText = view.findViewById<View>(R.id.tv_write_review_app_detail) as TextView
            valorationText.typeface = UptodownApp.tfRobotoRegular
            valorationText.setOnClickListener { view -> onSecondaryOpenClick(this, activity, view) }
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
            moreInfoText.setOnClickListener { v -> onMoreInfoClick(this, v) }
            moreInfoText.isFocusable = true
            oldVersionsText = view.findViewById<View>(R.id.tv_old_versions_app_detail) as TextView?
            oldVersionsText!!.typeface = UptodownApp.tfRobotoLight
            oldVersionsText!!.setOnClickListener { v -> onOldVersionsClick(this, v) }
            oldVersionsText!!.isFocusable = true
            val dmcaText = view.findViewById<View>(R.id.tv_dmca_app_detail) as TextView
            dmcaText.typeface = UptodownApp.tfRobotoLight
            dmcaText.setOnClickListener { v -> onDmcaClick(this, v) }
            dmcaText.isFocusable = true
            articlesContainer = view.findViewById<View>(R.id.ll_articles_app_detail) as LinearLayout?
            val articlesText = view.findViewById<View>(R.id.tv_articles_app_detail) as TextView
            articlesText.typeface = UptodownApp.tfRobotoLight
            reviewsAboutText = view.findViewById<View>(R.id.tv_reviews_sobre_app_detail) as TextView?
            reviewContainer = view.findViewById<View>(R.id.ll_contenedor_reviews_app_detail) as LinearLayout?
            reviewText = view.findViewById<View>(R.id.tv_review_app_detail) as TextView?
            reviewsCountText = view.findViewById<View>(R.id.tv_reviews_count_app_detail) as TextView?
            starFiveBarView = view.findViewById(R.id.star5_graphical_value_app_detail)
            // Posting delays the measurement until after the first layout pass. Before that pass
            // the bar view has no width or height.
            starFiveBarView!!.post { measureRatingBars(this) }
            similarsLabel = view.findViewById<View>(R.id.tv_similars_label_app_detail) as TextView?
            similarsLabel!!.typeface = UptodownApp.tfRobotoLight
            headerImage = view.findViewById<View>(R.id.iv_star1_valoration) as ImageView?
            headerImage!!.setOnClickListener { v -> onPrimaryOptionClick(this, activity, v) }
            headerImage!!.isFocusable = true
            iconImage = view.findViewById<View>(R.id.iv_star2_valoration) as ImageView?
            iconImage!!.setOnClickListener { v -> onSecondOptionClick(this, activity, v) }
            iconImage!!.isFocusable = true
            openIcon = view.findViewById<View>(R.id.iv_star3_valoration) as ImageView?
            openIcon!!.setOnClickListener { v -> onThirdOptionClick(this, activity, v) }
            openIcon!!.isFocusable = true
            badgeView = view.findViewById<View>(R.id.iv_star4_valoration) as ImageView?
            badgeView!!.setOnClickListener { v -> onFourthOptionClick(this, activity, v) }
            badgeView!!.isFocusable = true
            bannerImage = view.findViewById<View>(R.id.iv_star5_valoration) as ImageView?
            bannerImage!!.setOnClickListener { v -> onInstallMenuClick(this, activity, v) }
            bannerImage!!.isFocusable = true
            // All five rating stars start tinted grey, so none looks selected on first display.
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
            actionButton!!.setOnClickListener { view -> onDeleteMenuClick(this, activity, view) }
            actionButton!!.isFocusable = true
            // Same as the error layout: the listener makes the coming-soon layout clickable, so
            // taps stop here.
            comingSoonLayout!!.setOnClickListener { view -> doNothing(view) }
            cancelDownloadImage!!.setOnClickListener { view -> onIconClick(this, activity, view) }
            cancelDownloadImage!!.isFocusable = true
            statusText!!.setOnClickListener { view -> onRetryClick2(this, view) }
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
                // A video thumbnail takes precedence. The feature image is loaded only when there
                // is no video thumbnail URL.
                val url = if (appInfo!!.video != null) appInfo!!.video!!.imageUrlWithParams else null
                if (url != null) {
                    loadVideoThumb(url)
                } else if (appInfo!!.featureWithParams != null) {
                    Picasso.get()
                            .load(appInfo!!.featureWithParams)
                            .into(featureImage, object : Callback {
                                override fun onSuccess() {
                                    featureLoaded = true
                                    // On later loads the collapsed title is set and the app bar
                                    // snaps shut without animation. On the first load the header
                                    // stays expanded.
                                    if (!isFirstLoad) {
                                        collapsingToolbar!!.title = getAppInfo()!!.nombre
                                        appBarLayout!!.setExpanded(false, false)
                                    }
                                    // The feature image height is recorded once, in portrait only.
                                    // 0 means it has not been measured yet, and landscape heights
                                    // are never stored.
                                    if (StaticResources.heightImageFeature == 0 && !UptodownApp.isInLandscape()) {
                                        featureImage!!.viewTreeObserver.addOnGlobalLayoutListener(
                                                object : ViewTreeObserver.OnGlobalLayoutListener {
                                                    override fun onGlobalLayout() {
                                                        // The fragment's view may already be released when
                                                        // layout runs. In that case nothing is recorded and
                                                        // the listener stays attached.
                                                        val image = this@AppDetailsFragment.featureImage ?: return
                                                        // The listener is removed on its first run, so a
                                                        // later relayout never overwrites the stored height.
                                                        image.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                                        StaticResources.heightImageFeature = image.height
                                                    }
                                                })
                                    }
                                }

                                override fun onError(e: Exception) {
                                    e.printStackTrace()
                                    // On a failed load the flag is cleared, so later code treats
                                    // the header as having no image.
                                    featureLoaded = false
                                }
                            })
                }
            }
            bindAppInfo(activity)
            // This is reset on every layout so that the install check runs again for the newly
            // bound app.
            installChecked = false
            // A nonzero cached flag means the AppInfo already carries full data. The screen is
            // then filled at once, with no network fetch.
            if (appInfo != null && appInfo!!.cached != 0) {
                startBackgroundTask(activity)
                populateScreenShots()
                hasPendingUpdate = true
                // Rating bars are updated only when the gallery count is above zero.
                if (galleryCount > 0) {
                    updateRatingBars()
                }
                populateSimilares()
                addRelatedPosts()
                populateReviews(activity)
            } else {
                val codeApp = CommonCode()
                // The previous dialog instance is passed back in. The result replaces it, so at
                // most one reference is kept.
                gdprDialog = codeApp.createAlertDialogGdprTracking(gdprDialog, this.activity!!, true)
                // The program is fetched here only when no GDPR tracking dialog was returned.
                if (gdprDialog == null) {
                    getProgramById()
                }
            }
        } else {
            // The `is` check also rejects null, and only that host activity is asked to go back.
            // Any other host keeps the fragment on screen.
            if (this.activity != null && this.activity is MainActivityScrollable) {
                (this.activity as MainActivityScrollable).onBackPressed()
            }
        }
    }

    companion object {
        /**
         * "appInfo" is stored only when it is non-null, so whoever reads these arguments must
         * handle the key being absent. "idPrograma" is always stored. Passing -1 makes the
         * fragment close itself on layout.
         */
        fun newInstance(app: AppInfo?, programId: Int): AppDetailsFragment {
            val fragment=AppDetailsFragment()
            val bundle=Bundle()
            if(app!=null) {
                bundle.putParcelable("appInfo", app)
            }
            bundle.putInt("idPrograma", programId)
            fragment.arguments=bundle
            return fragment
        }
    }

}
