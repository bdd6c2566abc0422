package com.velvavik.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.SearchActivity
import com.velvavik.activities.YouTubeActivity
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.UptodownCore
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.views.RoundedCornersTransformation

/**
 * Fragmento de la ficha detallada de la aplicación.
 */
@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {
    private var packagename: String? = null
    internal
    /**
     * Stays -1 until one of the option handlers sets a value from 1 to 4.
     */
    var userRating = -1
    internal var app: App? = null

    private var infoRowTwo: LinearLayout? = null

    private var arrowIcon: ImageView? = null
    private var hiddenSimilaresLayout: LinearLayout? = null
    private var hiddenSimilaresContainer: LinearLayout? = null

    private var similaresScroll: HorizontalScrollView? = null
    private var languageLabel: TextView? = null


    var appInfo: AppInfo? = null
        private set

    private var actionView: View? = null

    internal var hasPendingUpdate = false

    internal var galleryCount = 0

    internal var featureImage: ImageView? = null
    internal var featureDivisor: View? = null

    private var arrowIconReviews: ImageView? = null

    private var appIconImage: ImageView? = null

    private var downloadPathAdapter: DownloadPathAdapter? = null

    private var firstLoad = true

    private fun addSimilarCard(similar: AppInfo, container: LinearLayout) {
        val sep = StaticResources.dpToPx(8)
        val cardParams = RelativeLayout.LayoutParams(
            StaticResources.dpToPx(100),
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // Only the right margin separates cards. With a 100 dp width, each card takes 108 dp of
        // the row plus 8 dp above and below.
        cardParams.setMargins(0, sep, sep, sep)
        // Inflated against the container for its layout params but not attached; addView at the
        // end attaches it.
        val card = layoutInflater.inflate(R.layout.card, container, false) as RelativeLayout
        card.layoutParams = cardParams
        val iconImage = card.findViewById<ImageView>(R.id.iv_logo_card)
        val tvTitle = card.findViewById<TextView>(R.id.tv_titulo_card)
        val tvSummary = card.findViewById<TextView>(R.id.tv_resumen_card)
        val tvInstalled = card.findViewById<TextView>(R.id.tv_installed_card)
        val ivTrophy = card.findViewById<ImageView>(R.id.iv_crown_card)
        // The click handler reads the AppInfo back from this tag, not from the loop variable.
        card.tag = similar
        // Clicks are ignored once the activity is gone or finishing.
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
            // The database is opened and closed around this one lookup, and every card added
            // repeats it.
            db.abrir()
            val update = db.getUpdate(similar.packagename)
            db.cerrar()
            // A stored update whose getIgnoreVersion() is not 0 counts as installed, not as an
            // update.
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
            // INVISIBLE rather than GONE keeps the badge's space, so cards with and without it lay
            // out the same.
            tvInstalled.setVisibility(View.INVISIBLE)
        }
        if (similar.getFromUnity() == 1) {
            ivTrophy.setVisibility(View.VISIBLE)
        } else {
            ivTrophy.setVisibility(View.GONE)
        }
        container.addView(card)
    }

    private fun onOldVersionsClick(view: View) {
        openOldVersions()
    }

    private fun onSecondaryActionClick(view: View) {
        openSecondaryScreen()
    }

    private fun clearUpdateProgress() {
        if (appInfo == null || hiddenSimilaresLayout == null) return
        // The GONE check makes this run once: the cards are added and the layout is then made
        // visible, so a later call cannot add the same cards twice.
        if (hiddenSimilaresLayout!!.getVisibility() != View.GONE) return
        if (appInfo!!.similares == null || appInfo!!.similares!!.size <= 0) return

        for (i in 0 until appInfo!!.similares!!.size) {
            val similar = appInfo!!.similares!![i]
            addSimilarCard(similar, hiddenSimilaresContainer!!)
        }

        hiddenSimilaresLayout?.setVisibility(View.VISIBLE)
    }

    internal fun populateSimilares() {
        if (appInfo != null && appInfo!!.similares != null && appInfo!!.similares!!.size > 0) {
            similaresScroll?.setVisibility(View.VISIBLE)
            for (i in 0 until appInfo!!.similares!!.size) {
                val similar = appInfo!!.similares!![i]
                addSimilarCard(similar, infoRowTwo!!)
            }
            similaresScroll?.setVisibility(View.VISIBLE)
        } else {
            similaresScroll?.setVisibility(View.GONE)
            languageLabel?.setVisibility(View.GONE)
        }
    }

    /**
     * Expects actionView to be set; a width read before layout is 0. Rating bars are redrawn here
     * only when hasPendingUpdate was set.
     */
    private fun onMeasured() {
        galleryCount = actionView!!.getMeasuredWidth()
        if (hasPendingUpdate) {
            updateRatingBars()
        }
    }

    private fun rotateArrow(drawableRes: Int) {
        val rotateAnim = AnimationUtils.loadAnimation(activity!!, R.anim.rotate_180)
        rotateAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            // The drawable is swapped only when the animation ends, so the old icon is what
            // rotates.
            override fun onAnimationEnd(animation: Animation) {
                arrowIcon!!.setImageResource(drawableRes)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        rotateAnim.setFillEnabled(true)
        arrowIcon!!.startAnimation(rotateAnim)
    }

    private fun onThirdOptionClick(activity: Activity, view: View) {
        // The rating is stored before the dialog is shown.
        this.userRating = 3
        showReviewDialog(activity)
    }

    private fun onFourthOptionClick(activity: Activity, view: View) {
        this.userRating = 4
        showReviewDialog(activity)
    }

    private fun requestStoragePermission() {
        // If permission is already granted the download starts at once. If the user denied it
        // before, an explanation dialog is shown. Otherwise the system prompt is shown, and its
        // result comes back with request code 831.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionDialog()
            } else {
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    831
                )
            }
        } else {
            startDownload2()
        }
    }

    private fun scheduleStartTransition(view: View?, context: Context) {
        // No pre-draw listener is added when animations are off, when the view is null, or when it
        // has no tree observer.
        if (SettingsPreferences.isAnimationsEnabled(context)) {
            val observer: ViewTreeObserver?
            val listener: PostponedTransitionPreDrawListener
            if (view != null) {
                observer = view.getViewTreeObserver()
                if (observer != null) {
                    listener = PostponedTransitionPreDrawListener(view, this)
                    observer.addOnPreDrawListener(listener)
                }
            }
        }
    }

    private fun onPrimaryOptionClick(activity: Activity, view: View) {
        this.userRating = 1
        showReviewDialog(activity)
    }

    private fun onSecondOptionClick(activity: Activity, view: View) {
        this.userRating = 2
        showReviewDialog(activity)
    }

    private fun saveReviewState(comment: String?, timestamp: String?) {
        // Does nothing when detached. A null or empty value leaves the stored preference
        // unchanged.
        if (context == null) return
        if (comment != null && comment.length > 0) {
            SettingsPreferences.setLastReviewText(context!!, comment)
        }
        if (timestamp != null && timestamp.length > 0) {
            SettingsPreferences.setLastReviewTimestamp(context!!, timestamp)
        }
    }

    /**
     * Returns true for every id handled here, and false so other handlers can take unknown items.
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
                // Uninstall is launched only while the fragment is attached.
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
            if (appInfo != null && appInfo!!.packagename != null) {
                val db = DBManager.getInstance(activity)
                db.abrir()
                val app = db.getApp(appInfo!!.packagename)
                if (app != null) {
                    // Excluding marks the app UPDATED, deletes its pending update and clears the
                    // updates folder. Including it again only clears the flag.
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
                // Runs after the database is closed, and also when the package was not found
                // there.
                updateExcludeMenuItem()
            }
        } else if (item.getItemId() == R.id.action_open) {
            openInstalledApp()
        } else {
            return false
        }
        return true
    }

    private fun loadVideoThumb(thumbUrl: String) {
        Picasso.get().load(thumbUrl).noPlaceholder().into(featureImage, object : Callback {
            override fun onSuccess() {
                // The video click is wired only after the thumbnail loads. On error only the stack
                // trace is printed.
                if (appIconImage != null) {
                    appIconImage!!.visibility = View.VISIBLE
                    appIconImage!!.setOnClickListener { view ->
                        if (activity != null && !activity!!.isFinishing
                            && appInfo!!.video != null) {
                            val youtubeIntent = Intent(activity, YouTubeActivity::class.java)
                            youtubeIntent.putExtra(YouTubeActivity.ID_YOUTUBE, appInfo!!.video!!.getId())
                            startActivity(youtubeIntent)
                        }
                    }
                    appIconImage!!.isFocusable = true
                }

                // The layout listener is added only while heightImageFeature is still 0 and the
                // device is not in landscape.
                val hasOrientation = StaticResources.heightImageFeature != 0
                if (!hasOrientation && !UptodownApp.isInLandscape()) {
                    featureImage!!.getViewTreeObserver().addOnGlobalLayoutListener(
                        VideoGlobalLayoutListener(this@AppDetailsFragment))
                }
                adjustFeatureImageHeight()
                featureDivisor!!.visibility = View.VISIBLE

                if (activity != null) {
                    // The toolbar is switched to light only when the fragment is still attached.
                    applyLightToolbar(activity!!)
                }
            }

            override fun onError(e: Exception) {
                e.printStackTrace()
            }
        })
    }

    companion object {

        /**
         * The "appInfo" key is left out when info is null, so readers must handle its absence.
         * "idPrograma" is always stored.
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
