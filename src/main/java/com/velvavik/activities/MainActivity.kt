/*
 * Abstract base for the main screen. It builds the navigation drawer, toolbar, splash overlay and
 * update/download badges, and on first launch it runs a tutorial of question slides that writes
 * the user's answers into SettingsPreferences. After the tutorial, or on any later launch, startup
 * continues through a fixed chain: the GDPR settings screen when needed, then the storage
 * permission, then createAlertDialogOrigenesDesconocidos. The slide methods share questions and
 * questionIndex, and the permission and dark-mode dialogs share the single dialog field. Listener
 * objects reach the private members through the @JvmStatic companion functions, which take the
 * activity as an explicit parameter.
 */
package com.velvavik.activities

import android.Manifest
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.asyncTasks.AsyncTaskIsRequestInEea
import com.velvavik.core.UptodownCore
import com.velvavik.core.activities.preferences.CoreSettings
import com.velvavik.fragments.AppDetailsFragment
import com.velvavik.models.Download
import com.velvavik.models.Update
import com.velvavik.models.User
import com.velvavik.receivers.RootInstallerReceiver
import com.velvavik.receivers.TrackingResultReceiver
import com.velvavik.tv.ui.activity.TvMainActivity
import com.velvavik.util.DBManager
import com.velvavik.util.NotificationManager
import com.velvavik.util.StaticResources
import com.velvavik.views.CircleTransform

import java.io.File
import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

abstract class MainActivity : BaseActivity() {
    /**
     * Root of the main layout. onBackPressed, closeDrawerLayout, showTutorialIfNeeded and
     * dismissSlideAndShowMenu dereference it with !!, so they need initMenuViews to have run
     * first.
     */
    private var drawerLayout: DrawerLayout? = null
    /**
     * The drawer panel passed to every open, close and isDrawerOpen call on drawerLayout.
     */
    private var leftDrawer: View? = null
    /**
     * Toolbar badge, which shows the sum of updates and downloads computed in
     * setNotificatorsCount.
     */
    private var notificatorContainer: RelativeLayout? = null
    private var notificatorCount: TextView? = null
    private var menuNotificatorContainer: RelativeLayout? = null
    private var menuNotificatorCount: TextView? = null
    /**
     * Downloads badge inside the drawer. It is hidden whenever the stored download count is zero.
     */
    private var menuDownloadsNotificatorContainer: RelativeLayout? = null
    private var menuDownloadsNotificatorCount: TextView? = null
    /**
     * Cached user. initMenuViews only loads it when it is null, and onActivityResult reloads it
     * after the login screen returns.
     */
    private var user: User? = null
    /**
     * Full-screen splash overlay. It is public so other code can check or hide it, and
     * removeSplashView fades it out instead of removing it.
     */
    var splashLayout: RelativeLayout? = null
    private var splashProgressBar: ProgressBar? = null
    /**
     * The one dialog slot shared by the storage rationale and the dark-mode chooser. Each of them
     * dismisses the previous dialog before storing a new one.
     */
    private var dialog: AlertDialog? = null

    /**
     * One-shot flags read from the launch intent extras in onCreate. onResume consumes at most one
     * of them per resume, and the drawer takes priority over updates.
     */
    private var showMenuLeft = false
    private var showUpdates = false

    /**
     * Overlay that holds the tutorial slides. It stays null when the tutorial is already done,
     * which is why onBackPressed and dismissSlideAndShowMenu check it for null.
     */
    private var slideContainer: RelativeLayout? = null
    /**
     * Inner container whose content is replaced for each slide and animated in and out.
     */
    private var movableSlideContainer: RelativeLayout? = null

    /**
     * Banner shown only when the status 526 flag is set and a newer self-update APK is waiting.
     */
    private var statusLayout526: RelativeLayout? = null
    private var avatarImage: ImageView? = null
    private var usernameText: TextView? = null
    private var toolbar: Toolbar? = null
    private var menuIcon: ImageView? = null
    /**
     * Drawer toggle registered as a drawer listener. It is built with a null toolbar and empty
     * open and close callbacks, so its only job is syncState.
     */
    private var registerDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * Tutorial questions in display order. buildQuestions fills it, and questionIndex is the
     * position of the slide currently shown.
     */
    private var questions: ArrayList<Question>? = null
    private var questionIndex = 0

    /**
     * Returns true when it closed an open drawer, so a caller can treat the event as handled. Both
     * fields must already be bound.
     */
    fun closeDrawerLayout(): Boolean {
        if (drawerLayout!!.isDrawerOpen(leftDrawer!!)) {
            drawerLayout!!.closeDrawer(leftDrawer!!)
            return true
        }
        return false
    }

    /**
     * Implemented by subclasses. UpdateRootInstalling uses it to forward root-install progress to
     * an AppDetailsFragment on top of the stack.
     */
    protected abstract fun getLastFragmentOnBackStack(): Fragment

    /**
     * Cases follow questionIndex, the position in questions; outside the EEA index 4 is the closing
     * slide, so the GDPR case also checks Question.type. Values come from
     * the tapped view's tag, or are fixed at 1 or 0 by the accept, decline and finish buttons.
     */
    private fun applyMenuAction(index: Int, value: Int) {
        when (index) {
            // Index 1 is the notifications yes/no slide. The extra increment below, added to the
            // one in animateSlideOut, moves from index 1 to index 3.
            1 -> {
                SettingsPreferences.setNotificationsActive(this, value == 1)
                if (value == 0) {
                    // Notifications off: skip the frequency question
                    questionIndex++
                }
            }
            // The frequency answers carry 2 (daily), 3 (weekly) or 1 (always), stored as a string.
            // For example, tapping weekly stores "3".
            2 -> SettingsPreferences.setNotificationsFrecuency(this, value.toString())
            3 -> SettingsPreferences.setBestWeeklyFreeApp(this, value == 1)
            // getOrNull returns null when the list is shorter, so a short or missing list never
            // matches type 4.
            4 -> if (questions?.getOrNull(index)?.type == 4) {
                SettingsPreferences.setGdprRequested(this, true)
                // One consent decision sets all three flags together. Only consent starts tracking
                // here, and declining does not stop tracking that is already running.
                val allowed = value == 1
                SettingsPreferences.setAnalyticsAllowed(this, allowed)
                SettingsPreferences.setCrashlyticsAllowed(this, allowed)
                SettingsPreferences.setTrackingAllowed(this, allowed)
                if (allowed) {
                    UptodownApp.startTracking()
                }
            }
        }
    }

    /**
     * The set-up button leaves for GdprPrivacySettings, whose result 1004 continues startup. It
     * also advances the slides so the tutorial has moved on when the user comes back.
     */
    private fun onSlideGdprSetupAction(activity: MainActivity, view: View) {
        activity.startGdprSettings()
        activity.animateSlideOut()
    }

    private fun onSlideBack() {
        // Back is ignored while the tutorial slides are showing
    }

    /**
     * The badges are hidden first, so stale counts are not shown while fresh counts are read from
     * the database on a new IO coroutine scope.
     */
    private fun hideNotificatorsAndLoad() {
        notificatorContainer?.visibility = View.GONE
        menuNotificatorContainer?.visibility = View.GONE
        menuDownloadsNotificatorContainer?.visibility = View.GONE
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            loadStatusCounts()
        }
    }

    /**
     * This is the step after GDPR. If the permission is already granted it goes straight on to
     * createAlertDialogOrigenesDesconocidos. Otherwise it shows a rationale or asks the system,
     * and the result comes back with request code 831 in onRequestPermissionsResult.
     */
    private fun requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionRationale()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 831)
            }
        } else {
            createAlertDialogOrigenesDesconocidos()
        }
    }

    private fun showStoragePermissionRationale() {
        // Dismisses any earlier dialog held in the shared slot so two dialogs never stack.
        if (dialog != null) {
            dialog!!.dismiss()
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.msg_request_permissions_write_external_storage)
        builder.setPositiveButton(android.R.string.ok, MainActivityDialogListener(this))
        // Not cancelable, so the user can only leave through the OK button, whose listener leads
        // to the 831 request.
        builder.setCancelable(false)
        dialog = builder.create()
        // Showing a dialog on a finishing activity fails because its window token is gone, so the
        // dialog is only shown while the activity is alive.
        if (!isFinishing) {
            dialog?.show()
        }
    }

    /**
     * Both handled results ignore resultCode. 1001 comes from LoginActivity and refreshes avatar
     * and name from the stored user. 1004 comes from GdprPrivacySettings and continues startup
     * with tracking (only when allowed) and the storage permission. 1002 from settings falls through to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1001 -> {
                // Reloads from storage because the login screen may have changed the saved user. A
                // logged-in user has both an id and isLogueado set.
                user = User.load(this)
                val currentUser = user
                if (currentUser != null && currentUser.id != null && currentUser.isLogueado) {
                    if (currentUser.getAvatarMenuLeftWithParams() != null) {
                        Picasso.get()
                            .load(currentUser.getAvatarMenuLeftWithParams())
                            .transform(CircleTransform())
                            .into(avatarImage)
                    } else {
                        Picasso.get()
                            .load(R.drawable.user_default)
                            .transform(CircleTransform())
                            .into(avatarImage)
                    }
                    if (currentUser.name != null) {
                        usernameText!!.text = currentUser.name
                    }
                    // Opens the drawer so the newly shown avatar and name are visible right away.
                    openDrawer()
                } else {
                    Picasso.get()
                        .load(R.drawable.user_default)
                        .transform(CircleTransform())
                        .into(avatarImage)
                    usernameText!!.text = getString(R.string.sign_in_sign_up)
                }
            }
            1004 -> {
                // GdprPrivacySettings has already written the consent flags. setAnalytics applies
                // them before the chain moves on to the storage permission.
                UptodownApp.startTracking()
                setAnalytics()
                requestStoragePermission()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // While the tutorial overlay is visible, back is passed to onSlideBack and the drawer is
        // left as it is.
        if (slideContainer != null && slideContainer!!.visibility == View.VISIBLE) {
            onSlideBack()
            return
        }
        if (drawerLayout!!.isDrawerOpen(leftDrawer!!)) {
            drawerLayout!!.closeDrawer(leftDrawer!!)
        } else {
            // Calls finish directly, not super, so back never pops fragments here; it only closes
            // the drawer or the activity.
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The layout is inflated again for the new configuration, so every view field has to be
        // bound again. The splash is then dismissed and the floating queue and badges are
        // refreshed.
        super.onConfigurationChanged(newConfig)
        setContentView(R.layout.main)
        initMenuViews()
        removeSplashView()
        launchLoadStatusFloatingQueue()
        updateNotificatorsWithDelay()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        // The whole setup runs inside one try. Any exception is printed and the remaining steps
        // are skipped.
        try {
            val coreSettings = CoreSettings(this)
            coreSettings.init()
            // A root installer receiver is only created when the device is rooted, the app has
            // system permissions, or the services app is installed as an enabled system app. The
            // tracking receiver is always created.
            if (coreSettings.isDeviceRooted || coreSettings.hasSystemPermissions() ||
                coreSettings.isUptodownServicesInstalledAsSystemAppAndEnabled
            ) {
                StaticResources.rootInstallerReceiver = RootInstallerReceiver(null)
            }
            StaticResources.trackingReceiver = TrackingResultReceiver(null)
            // On a TV device this starts TvMainActivity with the same data URI and calls finish.
            // finish only schedules the close, so the steps below still run.
            redirectToTvIfNeeded()
            val extras = intent.extras
            if (extras != null) {
                if (extras.containsKey("show_menu_left")) {
                    showMenuLeft = extras.getBoolean("show_menu_left")
                }
                if (extras.containsKey("show_updates")) {
                    showUpdates = extras.getBoolean("show_updates")
                }
            }
            SettingsPreferences.isOnlyWifi(this)
            // initSlides runs before initMenuViews, so on later launches the GDPR or permission
            // step starts before the drawer views are bound.
            initSlides()
            initMenuViews()
            splashProgressBar = findViewById(R.id.pb_splash)
            runOnUiThread(MainActivityRunnable(this))
            UptodownApp.startTracking()
            // The EEA check runs once, until its result is stored. The thread pool executor lets
            // it run alongside other AsyncTasks instead of queuing behind them.
            if (!SettingsPreferences.isInEeaChecked(this)) {
                AsyncTaskIsRequestInEea(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            // Sent again after an update of this app, which clears the flag.
            if (!SettingsPreferences.isSettingsUTDSended(this)) {
                com.velvavik.models.SettingsUTD(this).sendSettingsUTD(this, com.velvavik.models.DeviceInfo().apply { loadBasicInfo(this@MainActivity) })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openDrawer()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grantResults array means the request was interrupted, and it is treated as a
        // denial. In every case the chain continues to createAlertDialogOrigenesDesconocidos, so
        // refusing the permission does not stop startup.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            831 -> {
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, R.string.msg_permission_storage_denied, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, R.string.msg_permission_storage_denied, Toast.LENGTH_LONG).show()
                }
                createAlertDialogOrigenesDesconocidos()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the badges and cancels notification 258 on every return to this screen.
        updateNotificatorsWithDelay()
        NotificationManager.cancelNotification(this, 258)
        // The flag is cleared before acting on it so a later resume does not open the drawer
        // again.
        if (showMenuLeft) {
            showMenuLeft = false
            openDrawer()
        } else if (showUpdates) {
            showUpdates = false
            verUpdates()
            removeSplashView()
        }

        // The listener is attached on each resume because initMenuViews may have rebound
        // statusLayout526 after a configuration change.
        statusLayout526?.setOnClickListener(MainActivityClickListener.instance)

        var showAutoUpdate = false
        var tempUpdate: Update? = null
        try {
            // Looks for a stored self-update record and checks whether its downloaded APK is newer
            // than the installed build. For example, installed 100 and APK 105 with a matching
            // package offers the update, while an APK at 100 or lower has its record and file
            // deleted.
            val db = DBManager.getInstance(this)
            db.abrir()
            tempUpdate = db.getUpdate(this.packageName)
            if (tempUpdate != null && tempUpdate.nameApkFile != null) {
                val apkFile = File(
                    StaticResources.getPathUpdatesDownloaded(this) + tempUpdate.nameApkFile
                )
                // getPackageArchiveInfo returns null for a file it cannot parse. In that case
                // nothing is offered and nothing is deleted.
                if (apkFile.exists() && apkFile.name.endsWith(".apk")) {
                    val packageInfo = packageManager.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_ACTIVITIES)
                    if (packageInfo != null) {
                        // longVersionCode exists from Android P on. Older releases only have the
                        // int versionCode, which is widened here so both paths compare as Long.
                        val apkVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode
                        } else {
                            @Suppress("DEPRECATION")
                            packageInfo.versionCode.toLong()
                        }
                        if (UptodownApp.getVersionCode(this) < apkVersion) {
                            // The update is only offered when the archive's package name matches
                            // this app, ignoring case. A newer APK with another package name is
                            // kept but not offered.
                            if (packageInfo.packageName.equals(this.packageName, ignoreCase = true)) {
                                showAutoUpdate = true
                            }
                        } else {
                            db.borrarUpdate(this.packageName)
                            apkFile.delete()
                        }
                    }
                }
            }
            // The close has its own try so that a failing close is printed without hiding a result
            // that was already computed.
            try {
                db.cerrar()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // With the 526 flag set, the offer appears as the banner. Without it, the full-screen
        // auto-update layout is shown instead.
        if (SettingsPreferences.isStatusCode526(this)) {
            if (showAutoUpdate) {
                statusLayout526?.visibility = View.VISIBLE
            } else {
                statusLayout526?.visibility = View.GONE
            }
        } else {
            if (showAutoUpdate) {
                // tempUpdate is non-null here because showAutoUpdate only becomes true after the
                // null check above.
                showAutoUpdateDialog(tempUpdate!!)
            }
        }

        // Runs after the update check, so on first launch the tutorial overlay comes up last.
        showTutorialIfNeeded()
    }

    private fun redirectToTvIfNeeded() {
        // After starting the TV activity this one finishes, so it does not remain in the back
        // stack.
        if (isTvDevice()) {
            val intent = Intent(this, TvMainActivity::class.java)
            intent.data = this.intent.data
            startActivity(intent)
            finish()
        }
    }

    fun isTvDevice(): Boolean {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // The device counts as a TV when the system UI mode is television or when isNpgDevice
        // reports true.
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION || UptodownApp.isNpgDevice(this)
    }

    private fun showTutorialIfNeeded() {
        // The tutorial is marked done before it is shown, so it appears at most once even if the
        // user leaves partway through.
        if (!SettingsPreferences.getTutorialDone(this)) {
            SettingsPreferences.setTutorialDone(this, true)
            // Hides the drawer and fades in the slide overlay that initSlides has already filled.
            drawerLayout!!.visibility = View.GONE
            drawerLayout!!.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out))
            slideContainer!!.visibility = View.VISIBLE
            slideContainer!!.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in))
            removeSplashView()
        }
    }

    /**
     * Builds the self-update screen from the installed versionName and the stored update's version
     * and size. The update and cancel rows get their listeners here.
     */
    private fun showAutoUpdateDialog(update: Update) {
        val li = layoutInflater
        val dialogLayout = li.inflate(R.layout.dialog_auto_update, toolbar, false)
        val tvTitle = dialogLayout.findViewById<TextView>(R.id.tv_title_auto_update)
        tvTitle.typeface = UptodownApp.tfRobotoBold
        val tvDescription = dialogLayout.findViewById<TextView>(R.id.tv_desc_auto_update)
        tvDescription.typeface = UptodownApp.tfRobotoLight
        val tvInfo = dialogLayout.findViewById<TextView>(R.id.tv_info_auto_update)
        tvInfo.typeface = UptodownApp.tfRobotoRegular
        val tvInstalledVersion = dialogLayout.findViewById<TextView>(R.id.tv_installed_version_auto_update)
        tvInstalledVersion.typeface = UptodownApp.tfRobotoLight
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        tvInstalledVersion.text = getString(R.string.autoupdate_installed_version, pInfo.versionName)
        val tvUpdateVersion = dialogLayout.findViewById<TextView>(R.id.tv_update_version_auto_update)
        tvUpdateVersion.typeface = UptodownApp.tfRobotoBold
        tvUpdateVersion.text = getString(R.string.autoupdate_update_version, update.getVersionName())
        val tvUpdateSize = dialogLayout.findViewById<TextView>(R.id.tv_update_size_auto_update)
        tvUpdateSize.typeface = UptodownApp.tfRobotoLight
        tvUpdateSize.text = getString(R.string.autoupdate_update_size, StaticResources.sizeFormatted(update.getSize()))
        val tvUpdate = dialogLayout.findViewById<TextView>(R.id.tv_update)
        tvUpdate.typeface = UptodownApp.tfRobotoLight
        val rlUpdate = dialogLayout.findViewById<RelativeLayout>(R.id.rl_update)
        rlUpdate.setOnClickListener(MainActivityUpdateClickListener(this, update))
        val tvCancel = dialogLayout.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.typeface = UptodownApp.tfRobotoLight
        val rlCancel = dialogLayout.findViewById<RelativeLayout>(R.id.rl_cancel)
        rlCancel.setOnClickListener(MainActivityAutoUpdateCancelClickListener(this))
        // setContentView replaces the whole activity layout with this screen. It is not an
        // AlertDialog, so the drawer and toolbar views are no longer on screen.
        setContentView(dialogLayout)
    }

    fun removeSplashView() {
        // The overlay is only set to GONE when the fade-out ends, so it keeps intercepting taps
        // until the animation finishes.
        if (splashLayout != null) {
            val fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_splash)
            fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // Intentionally empty
                }

                override fun onAnimationEnd(animation: Animation) {
                    splashLayout!!.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                    // Intentionally empty
                }
            })
            splashLayout!!.startAnimation(fadeOutAnimation)
        }
    }

    private fun openDrawer() {
        // Opening an already open drawer is skipped. isMenuOpen also returns false while the views
        // are unbound, so the !! below is reached only when both fields are set.
        if (!isMenuOpen()) {
            drawerLayout!!.openDrawer(leftDrawer!!)
        }
    }

    private fun closeDrawer() {
        if (isMenuOpen()) {
            drawerLayout!!.closeDrawer(leftDrawer!!)
        }
    }

    private fun isMenuOpen(): Boolean {
        // Either field is null before initMenuViews runs. That case counts as closed instead of
        // failing.
        if (drawerLayout != null && leftDrawer != null) {
            if (drawerLayout!!.isDrawerOpen(leftDrawer!!)) {
                return true
            }
        }
        return false
    }

    private fun closeDrawerDelayed() {
        // Waits 400 ms before resetting the drawer, so the next activity's transition can start
        // first. The Handler is tied to the calling thread's looper.
        Handler().postDelayed(MainActivityResetRunnable(this), 400)
    }

    private fun initSlides() {
        // First launch builds the tutorial. Every later launch goes straight into the GDPR or
        // permission step of the startup chain.
        if (!SettingsPreferences.getTutorialDone(this)) {
            buildQuestions()
            if (questions != null) {
                // The first slide, at questionIndex 0, is built directly into the slide_n layout.
                // Later slides are built into the movable container by showCurrentSlide.
                slideContainer = findViewById(R.id.rl_contenedor_slide)
                val slideView = LayoutInflater.from(this).inflate(R.layout.slide_n, slideContainer, false)
                slideContainer!!.addView(slideView)
                // The listener on the overlay itself keeps taps from reaching the views
                // underneath.
                slideContainer!!.setOnClickListener(MainActivityStaticClickListenerSecond.INSTANCE)
                movableSlideContainer = slideContainer!!.findViewById(R.id.rl_contenedor_movible)

                val tvQuestion = slideContainer!!.findViewById<TextView>(R.id.tv_question_slide_n)
                tvQuestion.typeface = UptodownApp.tfRobotoRegular
                tvQuestion.text = Html.fromHtml(questions!![questionIndex].text)

                // The intro slide has no answers, so both answer rows start hidden and only next
                // and skip are active.
                slideContainer!!.findViewById<LinearLayout>(R.id.ll_answer_row_1_slide_n).visibility = View.GONE
                slideContainer!!.findViewById<LinearLayout>(R.id.ll_answer_row_2_slide_n).visibility = View.GONE

                val tvNext = slideContainer!!.findViewById<TextView>(R.id.tv_next_slide_buttons)
                tvNext.typeface = UptodownApp.tfRobotoBold
                tvNext.setOnClickListener(MainActivityMenuListener(this))
                val tvSkip = slideContainer!!.findViewById<TextView>(R.id.tv_skip_slide_buttons)
                tvSkip.typeface = UptodownApp.tfRobotoBold
                tvSkip.setOnClickListener(MainActivitySlideSkipClickListener(this))
            }
        } else {
            // GDPR settings are opened only inside the EEA and only until a choice has been
            // recorded. Their result comes back as 1004 and then requests the permission.
            if (SettingsPreferences.isInEea(this) && !SettingsPreferences.isGdprRequested(this)) {
                startGdprSettings()
            } else {
                requestStoragePermission()
            }
        }
    }

    private fun startGdprSettings() {
        // Request code 1004 sends the result to onActivityResult, which continues with tracking
        // and the storage permission.
        startActivityForResult(Intent(this, GdprPrivacySettings::class.java), 1004)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    private fun buildQuestions() {
        // A new list is built each time. In the EEA, slide indices match the type values 0 to 5.
        // Outside it there are five slides, and the closing type 5 slide sits at index 4.
        questions = ArrayList()
        
        // The intro slide has no answers, so showCurrentSlide shows next and skip for it instead
        // of answer buttons.
        val q0 = Question().apply {
            type = 0
            text = getString(R.string.question_0)
            answers = null
        }
        questions!!.add(q0)
        
        val q1 = Question().apply {
            type = 1
            text = getString(R.string.question_1)
            answers = ArrayList()
            // The answer values double as view tags and reach applyMenuAction as its value
            // argument. 1 means yes and 0 means no.
            answers!!.add(Answer().apply {
                value = 0
                text = getString(R.string.answer_no)
            })
            answers!!.add(Answer().apply {
                value = 1
                text = getString(R.string.answer_yes)
            })
        }
        questions!!.add(q1)
        
        val q2 = Question().apply {
            type = 2
            text = getString(R.string.question_2)
            answers = ArrayList()
            // The order of these answers sets their buttons: answers 0 and 1 go to the first row
            // and answer 2 to the third button, so "always" appears there.
            answers!!.add(Answer().apply {
                value = 2
                text = getString(R.string.answer_daily)
            })
            answers!!.add(Answer().apply {
                value = 3
                text = getString(R.string.answer_weekly)
            })
            answers!!.add(Answer().apply {
                value = 1
                text = getString(R.string.answer_always)
            })
        }
        questions!!.add(q2)
        
        val q3 = Question().apply {
            type = 3
            text = getString(R.string.question_3)
            answers = ArrayList()
            answers!!.add(Answer().apply {
                value = 0
                text = getString(R.string.answer_no)
            })
            answers!!.add(Answer().apply {
                value = 1
                text = getString(R.string.answer_yes)
            })
        }
        questions!!.add(q3)
        
        // The GDPR slide is only added inside the EEA. Outside it, the finish slide moves up to
        // index 4.
        if (SettingsPreferences.isInEea(this)) {
            val q4 = Question().apply {
                type = 4
                text = getString(R.string.gdpr_msg)
                answers = null
            }
            questions!!.add(q4)
        }
        
        val q5 = Question().apply {
            type = 5
            text = getString(R.string.question_4)
            answers = null
        }
        questions!!.add(q5)
    }

    private fun animateSlideOut() {
        // View.findViewById also matches the view it is called on, so this returns
        // movableSlideContainer itself when that view carries the id.
        val rlContainer = movableSlideContainer!!.findViewById<RelativeLayout>(R.id.rl_contenedor_movible)
        val animRightToLeft = AnimationUtils.loadAnimation(this, R.anim.slide_right_to_left_out)
        animRightToLeft.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // Intentionally empty
            }

            // questionIndex only moves forward when the animation ends. Any change applyMenuAction
            // makes to the index before that call is added on top.
            override fun onAnimationEnd(animation: Animation) {
                questionIndex++
                showCurrentSlide()
            }

            override fun onAnimationRepeat(animation: Animation) {
                // Intentionally empty
            }
        })
        rlContainer.startAnimation(animRightToLeft)
    }

    private fun dismissSlideAndShowMenu() {
        // The badges are only refreshed when no tutorial overlay was showing. After the tutorial,
        // showing the drawer is enough.
        if (slideContainer != null) {
            if (slideContainer!!.visibility == View.VISIBLE) {
                slideContainer!!.visibility = View.GONE
            } else {
                updateNotificatorsWithDelay()
            }
        } else {
            updateNotificatorsWithDelay()
        }
        drawerLayout!!.visibility = View.VISIBLE
        drawerLayout!!.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in))
        // Finishing the tutorial hands over to the permission step of the startup chain.
        requestStoragePermission()
    }

    private fun showCurrentSlide() {
        // Past the last question the tutorial ends. For example, outside the EEA the index moves
        // from 4 to 5, which equals the list size.
        if (questionIndex < questions!!.size) {
            // Each slide replaces the previous view in the movable container, so only the current
            // slide's views remain for the findViewById calls below.
            movableSlideContainer!!.removeAllViews()
            val slideView = LayoutInflater.from(this).inflate(R.layout.slide_movible, movableSlideContainer, false)
            movableSlideContainer!!.addView(
                slideView,
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            )
            movableSlideContainer!!.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_in))

            // The logo is chosen by position, not by type. Outside the EEA, index 4 is the finish
            // slide and shows the same logo as the GDPR case.
            val ivLogo = slideContainer!!.findViewById<ImageView>(R.id.iv_logo_slide_n)
            when (questionIndex) {
                0 -> ivLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vector_logo_uptodown))
                1 -> ivLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.update))
                2 -> ivLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.time))
                3 -> ivLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.discover))
                4 -> ivLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vector_logo_uptodown))
                5 -> ivLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vector_logo_uptodown))
            }

            val tvQuestion = movableSlideContainer!!.findViewById<TextView>(R.id.tv_question_slide_n)
            tvQuestion.typeface = UptodownApp.tfRobotoRegular
            val question = questions!![questionIndex]
            tvQuestion.text = Html.fromHtml(question.text)

            val answers = question.answers
            // Answer slides use tags to pass Answer.value to the click handlers, which cast
            // view.tag to Int.
            if (answers != null) {
                if (answers.size > 1) {
                    val tvAnswerOne = movableSlideContainer!!.findViewById<TextView>(R.id.tv_answer_1_slide_n)
                    tvAnswerOne.typeface = UptodownApp.tfRobotoBold
                    tvAnswerOne.text = answers[0].text
                    tvAnswerOne.tag = answers[0].value
                    tvAnswerOne.setOnClickListener(MainActivitySlideFirstAnswerClickListener(this))

                    val tvAnswerTwo = movableSlideContainer!!.findViewById<TextView>(R.id.tv_answer_2_slide_n)
                    tvAnswerTwo.typeface = UptodownApp.tfRobotoBold
                    tvAnswerTwo.text = answers[1].text
                    tvAnswerTwo.tag = answers[1].value
                    tvAnswerTwo.setOnClickListener(MainActivitySlideSecondAnswerClickListener(this))
                }
                // With only two answers, the second row holding the third button is hidden.
                if (answers.size > 2) {
                    val tvAnswerThree = movableSlideContainer!!.findViewById<TextView>(R.id.tv_answer_3_slide_n)
                    tvAnswerThree.typeface = UptodownApp.tfRobotoBold
                    tvAnswerThree.text = answers[2].text
                    tvAnswerThree.tag = answers[2].value
                    tvAnswerThree.setOnClickListener(MainActivityCountListener(this))
                } else {
                    slideContainer!!.findViewById<LinearLayout>(R.id.ll_answer_row_2_slide_n).visibility = View.GONE
                }
                // On answer slides, next and skip are hidden, so only an answer moves the tutorial
                // forward.
                slideContainer!!.findViewById<TextView>(R.id.tv_next_slide_buttons).visibility = View.GONE
                slideContainer!!.findViewById<TextView>(R.id.tv_skip_slide_buttons).visibility = View.GONE
            } else {
                slideContainer!!.findViewById<LinearLayout>(R.id.ll_answer_row_1_slide_n).visibility = View.GONE
                val answerRowTwo = slideContainer!!.findViewById<LinearLayout>(R.id.ll_answer_row_2_slide_n)
                answerRowTwo.visibility = View.GONE
                val tvSkip = slideContainer!!.findViewById<TextView>(R.id.tv_skip_slide_buttons)
                tvSkip.visibility = View.VISIBLE
                tvSkip.typeface = UptodownApp.tfRobotoBold
                val tvNext = slideContainer!!.findViewById<TextView>(R.id.tv_next_slide_buttons)
                // The GDPR slide reuses the third answer slot as the set-up button, turns next
                // into accept all and skip into decline all.
                if (question.type == 4) {
                    answerRowTwo.visibility = View.VISIBLE
                    val tvSetUp = movableSlideContainer!!.findViewById<TextView>(R.id.tv_answer_3_slide_n)
                    tvSetUp.typeface = UptodownApp.tfRobotoBold
                    tvSetUp.setText(R.string.gdpr_set_up)
                    tvSetUp.setTextColor(ContextCompat.getColor(this, R.color.blue_primary))
                    tvSetUp.setBackgroundResource(R.drawable.shape_bg_option_gdpr_slide_pressed)
                    tvSetUp.setOnClickListener { onSlideGdprSetupAction(this, it) }
                    tvNext.setText(R.string.gdpr_accept_all)
                    tvNext.visibility = View.VISIBLE
                    tvNext.setOnClickListener(MainActivitySlideAcceptAllClickListener(this))
                    tvSkip.visibility = View.VISIBLE
                    tvSkip.setText(R.string.gdpr_decline_all)
                    tvSkip.setOnClickListener(MainActivitySlideDeclineAllClickListener(this))
                } else if (question.type == 5) {
                    tvNext.visibility = View.GONE
                    tvSkip.setText(R.string.answer_finish)
                    tvSkip.setOnClickListener(MainActivitySlideFinishClickListener(this))
                }
            }
        } else {
            // Running out of slides ends the tutorial the same way the finish and continue actions
            // do.
            dismissSlideAndShowMenu()
        }
    }

    /**
     * Holds one tutorial slide. type selects the handling in showCurrentSlide and applyMenuAction,
     * text is HTML passed to Html.fromHtml, and answers is null for slides without answer buttons.
     */
    private class Question {
        var type: Int = 0
        var text: String? = null
        var answers: ArrayList<Answer>? = null
    }

    /**
     * Holds one answer button. value is stored as the view's tag and handed to applyMenuAction.
     */
    private class Answer {
        var value: Int = 0
        var text: String? = null

        companion object
    }

    /**
     * Binds and styles every drawer, toolbar, banner and splash view and attaches their listeners.
     * It is called from onCreate and again after a configuration change, because setContentView
     * inflates new views each time.
     */
    private fun initMenuViews() {
        initViewsFloatingDownloadProgress()
        statusLayout526 = findViewById(R.id.rl_status_526)
        val tvMsg526 = findViewById<TextView>(R.id.tv_msg_status_526)
        tvMsg526.typeface = UptodownApp.tfRobotoLight
        tvMsg526.text = Html.fromHtml(getString(R.string.msg_update_app_status_526))
        val tvUpdate526 = findViewById<TextView>(R.id.tv_update_status_526)
        tvUpdate526.typeface = UptodownApp.tfRobotoLight
        tvUpdate526.setOnClickListener(MainActivityInstallSelfUpdateClickListener(this))
        drawerLayout = findViewById(R.id.drawer_layout)
        leftDrawer = findViewById(R.id.left_drawer)
        menuIcon = findViewById(R.id.iv_ico_menu_left)
        menuIcon?.setOnClickListener(MainActivityMenuClickListener(this))

        notificatorContainer = findViewById(R.id.rl_contenedor_notificador)
        notificatorCount = findViewById(R.id.tv_actualizaciones_disponibles)
        notificatorCount?.typeface = UptodownApp.tfRobotoLight
        toolbar = findViewById(R.id.toolbar_main)
        toolbar?.inflateMenu(R.menu.toolbar_menu_main)
        toolbar?.setOnMenuItemClickListener(MainActivityMenuItemListener(this))
        // The toggle is not tied to the toolbar, and its open and closed callbacks are empty.
        registerDrawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, null, R.string.open, R.string.close) {
            override fun onDrawerOpened(drawerView: View) {}
            override fun onDrawerClosed(view: View) {}
        }
        // post runs the runnable after the drawer has been attached and laid out.
        drawerLayout?.post(MainActivityRefreshRunnable(this))
        drawerLayout?.addDrawerListener(registerDrawerToggle!!)
        findViewById<RelativeLayout>(R.id.rl_container_user_menu_left)?.setOnClickListener(MainActivityOptionsClickListener(this))
        avatarImage = findViewById(R.id.iv_avatar_menu_left)
        usernameText = findViewById(R.id.tv_username_menu_left)
        usernameText?.typeface = UptodownApp.tfRobotoLight
        
        // The user is only read from storage once. After a configuration change the cached user is
        // reused.
        if (user == null) {
            user = User.load(this)
        }
        // Anyone without an id or not logged in gets the default avatar and the sign-in prompt.
        if (user == null || user!!.id == null || !user!!.isLogueado) {
            Picasso.get()
                .load(R.drawable.user_default)
                .transform(CircleTransform())
                .into(avatarImage)
            usernameText?.text = getString(R.string.sign_in_sign_up)
        } else {
            if (user!!.getAvatarMenuLeftWithParams() != null) {
                Picasso.get()
                    .load(user!!.getAvatarMenuLeftWithParams())
                    .transform(CircleTransform())
                    .into(avatarImage)
            } else {
                Picasso.get()
                    .load(R.drawable.user_default)
                    .transform(CircleTransform())
                    .into(avatarImage)
            }
            if (user!!.name != null) {
                usernameText?.text = user!!.name
            }
        }
        menuNotificatorContainer = findViewById(R.id.rl_contenedor_notificador_menu_left)
        menuNotificatorCount = findViewById(R.id.tv_actualizaciones_disponibles_menu_left)
        menuNotificatorCount?.typeface = UptodownApp.tfRobotoLight
        menuDownloadsNotificatorContainer = findViewById(R.id.rl_contenedor_notificador_descargas_menu_left)
        menuDownloadsNotificatorCount = findViewById(R.id.tv_descargas_disponibles_menu_left)
        menuDownloadsNotificatorCount?.typeface = UptodownApp.tfRobotoLight
        findViewById<RelativeLayout>(R.id.rl_contenedor_menu_item_updates)?.setOnClickListener(MainActivityHomeListener(this))
        findViewById<TextView>(R.id.tv_updates)?.typeface = UptodownApp.tfRobotoRegular
        findViewById<RelativeLayout>(R.id.rl_contenedor_menu_item_web)?.setOnClickListener(MainActivityViewListener(this))
        findViewById<TextView>(R.id.tv_web)?.typeface = UptodownApp.tfRobotoRegular
        // The donate item is made visible here whatever its visibility in the layout.
        findViewById<RelativeLayout>(R.id.rl_container_menu_item_donate)?.apply {
            visibility = View.VISIBLE
            setOnClickListener(MainActivityDonateClickListener(this@MainActivity))
        }
        findViewById<TextView>(R.id.tv_donate)?.typeface = UptodownApp.tfRobotoRegular
        findViewById<RelativeLayout>(R.id.rl_contenedor_menu_item_blog)?.apply {
            setOnClickListener(MainActivityBlogClickListener(this@MainActivity))
            this@MainActivity.findViewById<TextView>(R.id.tv_blog)?.typeface = UptodownApp.tfRobotoRegular
        }
        findViewById<RelativeLayout>(R.id.rl_contenedor_menu_item_my_apps)?.setOnClickListener(MainActivityMyAppsClickListener(this))
        findViewById<TextView>(R.id.tv_my_apps)?.typeface = UptodownApp.tfRobotoRegular
        findViewById<RelativeLayout>(R.id.rl_contenedor_menu_item_downloads)?.setOnClickListener(MainActivityMyDownloadsClickListener(this))
        findViewById<TextView>(R.id.tv_downloads)?.typeface = UptodownApp.tfRobotoRegular
        findViewById<RelativeLayout>(R.id.rl_contenedor_menu_item_rollback)?.setOnClickListener(MainActivityRollbackClickListener(this))
        findViewById<TextView>(R.id.tv_rollback)?.typeface = UptodownApp.tfRobotoRegular
        findViewById<RelativeLayout>(R.id.rl_contenedor_menu_item_settings)?.setOnClickListener(MainActivitySettingsClickListener(this))
        findViewById<TextView>(R.id.tv_settings)?.typeface = UptodownApp.tfRobotoRegular
        findViewById<RelativeLayout>(R.id.rl_container_menu_item_nigth_mode)?.setOnClickListener(MainActivityDarkModeMenuClickListener(this))
        splashLayout = findViewById(R.id.rl_splash)
        // The splash listener makes the overlay consume taps while it is on screen.
        splashLayout?.setOnClickListener(MainActivityStaticClickListener.INSTANCE)
    }

    /**
     * Meant for screens that draw under a transparent bar. It assumes initMenuViews has inflated
     * the toolbar menu, and item 0 gets the plain search icon.
     */
    fun setAppBarTransparent() {
        menuIcon!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vector_bar_menu))
        toolbar!!.background = ContextCompat.getDrawable(this, R.drawable.sombra_header_app_detail)
        toolbar!!.menu.getItem(0).setIcon(R.drawable.vector_search)
    }

    /**
     * Counterpart of setAppBarTransparent. It restores the solid background and the
     * color-adaptable icons.
     */
    fun setAppBarOpaque() {
        menuIcon!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vector_bar_menu_color_adaptable))
        toolbar!!.setBackgroundColor(ContextCompat.getColor(this, R.color.background_default))
        toolbar!!.menu.getItem(0).setIcon(R.drawable.vector_search_color_adaptable)
    }

    private fun showDarkModeDialog() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
        val builder = AlertDialog.Builder(this)
        val li = layoutInflater
        val modeLayout = li.inflate(R.layout.dialog_dark_mode_options, toolbar, false)

        val tvTitle = modeLayout.findViewById<TextView>(R.id.tv_title_dark_mode_options)
        tvTitle.typeface = UptodownApp.tfRobotoRegular

        val rbEnabled = modeLayout.findViewById<RadioButton>(R.id.rb_enabled)
        rbEnabled.typeface = UptodownApp.tfRobotoLight

        val rbDisabled = modeLayout.findViewById<RadioButton>(R.id.rb_disabled)
        rbDisabled.typeface = UptodownApp.tfRobotoLight

        val rbFollowSystem = modeLayout.findViewById<RadioButton>(R.id.rb_follow_system)
        rbFollowSystem.typeface = UptodownApp.tfRobotoLight

        // The stored value "yes" checks enabled and "no" checks disabled. Anything else, including
        // null or "system", checks follow system.
        val darkMode = SettingsPreferences.getDarkMode(this)
        if (darkMode != null && darkMode.equals("yes", ignoreCase = true)) {
            rbEnabled.isChecked = true
        } else if (darkMode != null && darkMode.equals("no", ignoreCase = true)) {
            rbDisabled.isChecked = true
        } else {
            rbFollowSystem.isChecked = true
        }
        // The listeners are attached after the initial isChecked calls, so preselecting a button
        // does not count as a user choice.
        rbEnabled.setOnCheckedChangeListener(MainActivityToggleListener(this))
        rbDisabled.setOnCheckedChangeListener(MainActivityCheckedListener(this))
        rbFollowSystem.setOnCheckedChangeListener(MainActivityFollowSystemCheckedListener(this))

        val tvCancel = modeLayout.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.typeface = UptodownApp.tfRobotoBold
        tvCancel.setOnClickListener(MainActivityDarkModeCancelClickListener(this))

        builder.setView(modeLayout)
        // Not cancelable. The dialog closes through the cancel text or by picking one of the
        // options.
        builder.setCancelable(false)
        dialog = builder.create()
        if (!isFinishing) {
            dialog?.show()
        }
    }

    fun verSettings() {
        val settings = Intent(this, SettingsPreferences::class.java)
        // Request code 1002 has no case in onActivityResult and is passed to super.
        startActivityForResult(settings, 1002)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    private fun openRollback() {
        val rollback = Intent(this, Rollback::class.java)
        startActivity(rollback)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    fun updateNotificatorsWithDelay() {
        // runOnUiThread runs the runnable at once when called on the main thread, and otherwise
        // queues it there.
        runOnUiThread(MainActivityStartRunnable(this))
    }

    private suspend fun loadStatusCounts() {
        // The counts are held in IntRef objects so the runnable created inside the IO block
        // receives them after they are set.
        val updatesCount = Ref.IntRef()
        val downloadsCount = Ref.IntRef()
        withContext(Dispatchers.IO) {
            val dbManager = DBManager.getInstance(this@MainActivity)
            dbManager.abrir()
            // The badges count every stored update and download row. An empty table gives 0, and a
            // 0 hides its badge.
            updatesCount.element = dbManager.getUpdates().size
            downloadsCount.element = dbManager.getDownloads().size
            dbManager.cerrar()
            // Views may only be touched on the main thread, so the counts are handed back through
            // runOnUiThread.
            runOnUiThread(CounterUpdateRunnable(this@MainActivity, updatesCount, downloadsCount))
        }
    }

    internal fun setNotificatorsCount(updatesCount: Int, downloadsCount: Int) {
        // For example, 3 updates and 2 downloads show 3 and 2 in the drawer and 5 on the toolbar,
        // while 0 and 0 hide all three badges.
        if (updatesCount > 0) {
            menuNotificatorContainer?.visibility = View.VISIBLE
            menuNotificatorCount?.text = updatesCount.toString()
        } else {
            menuNotificatorContainer?.visibility = View.GONE
        }
        if (downloadsCount > 0) {
            menuDownloadsNotificatorContainer?.visibility = View.VISIBLE
            menuDownloadsNotificatorCount?.text = downloadsCount.toString()
        } else {
            menuDownloadsNotificatorContainer?.visibility = View.GONE
        }
        // Toolbar badge shows updates plus downloads
        val total = downloadsCount + updatesCount
        if (total > 0) {
            notificatorContainer?.visibility = View.VISIBLE
            notificatorCount?.text = total.toString()
        } else {
            notificatorContainer?.visibility = View.GONE
        }
    }

    fun verUpdates() {
        val updates = Intent(this, Updates::class.java)
        startActivity(updates)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    fun verMyApps() {
        val myApps = Intent(this, MyApps::class.java)
        startActivity(myApps)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    fun verMyDownloads() {
        val myDownloads = Intent(this, MyDownloads::class.java)
        startActivity(myDownloads)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    /**
     * Implemented by subclasses to show download progress in their current fragment. action is the
     * same code UpdateUIMain receives.
     */
    abstract fun updateFragment(action: Int, download: Download?)

    /**
     * Runnable for a download event. Actions 202 and 203 also refresh the badge counts before the
     * floating progress view and the fragment are updated.
     */
    inner class UpdateUIMain(private val action: Int, private val download: Download) : Runnable {
        override fun run() {
            if (action == 202 || action == 203) {
                updateNotificatorsWithDelay()
            }
            updateStatusFloatingDownloadView(action, download)
            updateFragment(action, download)
        }
    }

    /**
     * Forwards a root-install event only when the top fragment is an AppDetailsFragment. Any other
     * fragment on top drops the event.
     */
    inner class UpdateRootInstalling(private val action: Int, private val packagename: String) : Runnable {
        override fun run() {
            val fragment = getLastFragmentOnBackStack()
            if (fragment is AppDetailsFragment) {
                runOnUiThread(fragment.UpdateRootInstalling(packagename, action))
            }
        }
    }

    companion object {
        /**
         * Companion bridges can reach the activity's private members, so listener classes call
         * them with the activity as their first argument.
         */
        @JvmStatic
        fun onPermissionDialogOk(activity: MainActivity, dialogInterface: DialogInterface, which: Int) {
            // Uses the same request code 831 as requestStoragePermission, so the answer is handled
            // by the same case in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 831)
            dialogInterface.dismiss()
        }

        /**
         * Waits 2000 ms before running the load runnable. Handler() binds to the calling thread's
         * looper, so this must be called on a thread that has one.
         */
        @JvmStatic
        fun scheduleSplashDelayBridge(activity: MainActivity) {
            Handler().postDelayed(MainActivityLoadRunnable(activity), 2000)
        }

        @JvmStatic
        fun showSplashProgressBridge(activity: MainActivity) {
            activity.splashProgressBar?.visibility = View.VISIBLE
        }

        // Click listeners that make the 526 banner, the splash and the slide overlay consume taps
        // so they do not reach the views beneath.
        @JvmStatic
        fun ignoreViewClick(view: View) {
        }

        @JvmStatic
        fun ignoreBridgeClick(view: View) {
        }

        @JvmStatic
        fun ignoreSlideBridge(view: View) {
        }

        /**
         * Closing is skipped when the drawer is already closed or its views are not bound.
         */
        @JvmStatic
        fun closeDrawerBridge(activity: MainActivity) {
            activity.closeDrawer()
        }

        /**
         * syncState runs after the current layout pass; an error from it is printed, not thrown.
         */
        @JvmStatic
        fun syncDrawerToggle(activity: MainActivity) {
            try {
                activity.registerDrawerToggle?.syncState()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * A radio group also fires for the button that loses its check, so each of these three
         * handlers acts only on the newly checked one.
         */
        @JvmStatic
        fun onDarkModeEnabledChecked(activity: MainActivity, buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                // Requires the dialog stored by showDarkModeDialog. The value is saved before
                // setDefaultNightMode, which can recreate running activities.
                activity.dialog!!.dismiss()
                SettingsPreferences.setDarkMode(activity, "yes")
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }

        @JvmStatic
        fun onDarkModeOffBridge(activity: MainActivity, buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                activity.dialog!!.dismiss()
                SettingsPreferences.setDarkMode(activity, "no")
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        @JvmStatic
        fun onSystemModeDialogChecked(activity: MainActivity, buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                activity.dialog!!.dismiss()
                // "system" falls into the follow-system branch when showDarkModeDialog preselects
                // a button.
                SettingsPreferences.setDarkMode(activity, "system")
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }

        @JvmStatic
        fun dismissDialogBridge(activity: MainActivity, view: View) {
            activity.dialog!!.dismiss()
        }

        /**
         * Handler() binds to the calling thread's looper, so posting from runOnUiThread makes the
         * delayed call run on the main thread.
         */
        @JvmStatic
        fun scheduleUpdateRefreshBridge(activity: MainActivity) {
            Handler().postDelayed(MainActivityInitTaskRunnable(activity), 1000)
        }

        /**
         * Hides the badges and reloads their counts from the database.
         */
        @JvmStatic
        fun runInitTask(activity: MainActivity) {
            activity.hideNotificatorsAndLoad()
        }

        /**
         * The tutorial is closed first and the current slide's action is then applied with value
         * 1. At index 4 in the EEA list, that is full GDPR consent.
         */
        @JvmStatic
        fun onSlideContinueBridge(activity: MainActivity, view: View) {
            activity.dismissSlideAndShowMenu()
            activity.applyMenuAction(activity.questionIndex, 1)
        }

        /**
         * Reads the tapped answer's value from its tag and applies it before advancing. For
         * example, "no" on the notifications slide (tag 0) turns notifications off and the index
         * moves from 1 to 3.
         */
        @JvmStatic
        fun onSlideAnswerClick(activity: MainActivity, view: View) {
            // The cast throws unless the tag is an Int. showCurrentSlide sets these tags from
            // Answer.value.
            val value = view.tag as Int
            activity.applyMenuAction(activity.questionIndex, value)
            activity.animateSlideOut()
        }

        @JvmStatic
        fun onSlideAnswerBridge(activity: MainActivity, view: View) {
            val value = view.tag as Int
            activity.applyMenuAction(activity.questionIndex, value)
            activity.animateSlideOut()
        }

        /**
         * Works the same way as onSlideAnswerClick and onSlideAnswerBridge: apply the tagged
         * value, then animate to the next slide.
         */
        @JvmStatic
        fun onSlideAnswerCheck(activity: MainActivity, view: View) {
            val value = view.tag as Int
            activity.applyMenuAction(activity.questionIndex, value)
            activity.animateSlideOut()
        }

        /**
         * Applies a fixed yes of 1 for the current slide, whatever tag the view carries.
         */
        @JvmStatic
        fun onSlideYesClick(activity: MainActivity, view: View) {
            activity.applyMenuAction(activity.questionIndex, 1)
            activity.animateSlideOut()
        }

        @JvmStatic
        fun onSlideNoClick(activity: MainActivity, view: View) {
            activity.applyMenuAction(activity.questionIndex, 0)
            activity.animateSlideOut()
        }

        /**
         * The APK path is the updates download directory plus the stored file name. Any failure in
         * building the path or installing is printed, and nothing else happens.
         */
        @JvmStatic
        fun onInstallBridge(activity: MainActivity, uptodownUpdate: Update, view: View) {
            try {
                val apkFile = File(
                    StaticResources.getPathUpdatesDownloaded(activity) + uptodownUpdate.getNameApkFile()
                )
                UptodownCore(activity).launchInstallation(apkFile)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun onBackClickBridge(activity: MainActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        fun onNextSlideBridge(activity: MainActivity, view: View) {
            activity.animateSlideOut()
        }

        /**
         * In the EEA, index 3 plus the increment in animateSlideOut gives 4, the GDPR slide, and
         * the notification questions are skipped. Outside the EEA the tutorial ends at once.
         */
        @JvmStatic
        fun onSlideNextOrEeaClick(activity: MainActivity, view: View) {
            if (SettingsPreferences.isInEea(activity)) {
                // Jump so that the next slide is the GDPR question
                activity.questionIndex = 3
                activity.animateSlideOut()
            } else {
                activity.dismissSlideAndShowMenu()
            }
        }

        @JvmStatic
        fun onLoginClick(activity: MainActivity, view: View) {
            // Request code 1001 makes onActivityResult reload the user and refresh the drawer
            // header.
            activity.startActivityForResult(Intent(activity, LoginActivity::class.java), 1001)
            activity.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
            activity.closeDrawer()
        }

        /**
         * The drawer closes after a delay, so it is still open while the updates screen starts
         * sliding in.
         */
        @JvmStatic
        fun onUpdatesBridge(activity: MainActivity, view: View) {
            activity.closeDrawerDelayed()
            activity.verUpdates()
        }

        @JvmStatic
        fun onMenuIconClick(activity: MainActivity, view: View) {
            // A null drawer counts as closed. openDrawer is then called through a safe call, so
            // nothing happens until initMenuViews has run.
            val isOpen = activity.drawerLayout != null && activity.drawerLayout!!.isDrawerOpen(activity.leftDrawer!!)
            if (isOpen) {
                activity.drawerLayout?.closeDrawer(activity.leftDrawer!!)
            } else {
                activity.drawerLayout?.openDrawer(activity.leftDrawer!!)
            }
        }

        @JvmStatic
        fun onMenuItemSelected(activity: MainActivity, item: MenuItem): Boolean {
            // Only the search item is handled here. Returning false for any other item lets the
            // toolbar's default handling run.
            if (item.itemId == R.id.action_search) {
                activity.startActivity(Intent(activity, SearchActivity::class.java))
                activity.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
                return true
            }
            return false
        }

        @JvmStatic
        fun onWebsiteMenuClick(activity: MainActivity, view: View) {
            try {
                activity.closeDrawer()
                // Builds the address from the url resource with the /android path appended. If no
                // app can open it, the exception is printed.
                val url = activity.getString(R.string.url) + "/android"
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun onDonateClick(activity: MainActivity, view: View) {
            try {
                activity.closeDrawer()
                activity.startActivity(Intent(activity, DonationProductsActivity::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Unlike the website and donate items, this handler leaves the drawer as it is.
         */
        @JvmStatic
        fun onBlogMenuBridge(activity: MainActivity, view: View) {
            try {
                val url = activity.getString(R.string.url_blog)
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun onMyAppsClick(activity: MainActivity, view: View) {
            activity.closeDrawerDelayed()
            activity.verMyApps()
        }

        @JvmStatic
        fun onMyDownloadsBridge(activity: MainActivity, view: View) {
            activity.closeDrawerDelayed()
            activity.verMyDownloads()
        }

        @JvmStatic
        fun onRollbackBridge(activity: MainActivity, view: View) {
            activity.closeDrawerDelayed()
            activity.openRollback()
        }

        @JvmStatic
        fun onSettingsClick(activity: MainActivity, view: View) {
            try {
                activity.closeDrawerDelayed()
                activity.verSettings()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Looks up the stored self-update and scans the update files for its name, ignoring case.
         * Nothing happens when there is no record or no matching file.
         */
        @JvmStatic
        fun onInstallClick(activity: MainActivity, view: View) {
            val dbManager = DBManager.getInstance(activity)
            dbManager.abrir()
            val update = dbManager.getUpdate(activity.packageName)
            dbManager.cerrar()
            if (update != null) {
                val updateFiles = StaticResources.getArrayFilesFromUpdates(activity)
                var apkFile: File? = null
                for (file in updateFiles) {
                    if (file.name.equals(update.nameApkFile, ignoreCase = true)) {
                        apkFile = file
                        break
                    }
                }
                if (apkFile != null) {
                    UptodownCore(activity).launchInstallation(apkFile)
                }
            }
        }

        /**
         * The drawer is closed with a delay while the chooser opens. Any exception while building
         * the dialog is printed.
         */
        @JvmStatic
        fun onDarkModeMenuClick(activity: MainActivity, view: View) {
            try {
                activity.closeDrawerDelayed()
                activity.showDarkModeDialog()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
