/*
 * onCreate binds each control to a getter and setter pair of the companion through toggle or
 * choice, so every change is written to the preferences file at once rather than on a save step.
 * The screen's only state of its own is lastSent, a SettingsUTD snapshot taken in onCreate and
 * compared with a fresh one in each onPause. Dark mode is applied as soon as it changes. The
 * download folder is picked from a dialog, and the SD card branch passes through a permission step
 * that ends in onSDCardStoragePermissionGranted. The companion's getters fall back to per-key
 * defaults, and each setter commits a single key with apply.
 */
package com.velvavik.activities.preferences

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.velvavik.R
import com.velvavik.activities.BaseActivity
import com.velvavik.activities.GdprPrivacySettings
import com.velvavik.activities.PrivacyPolicy
import com.velvavik.activities.Suggestions
import com.velvavik.core.activities.preferences.CoreSettings
import com.velvavik.core.utils.Const
import com.velvavik.models.DeviceInfo
import com.velvavik.models.SettingsUTD
import com.velvavik.util.StaticResources
import java.util.Locale

/**
 * The settings screen and, in its companion, the settings the app reads and writes, kept in the
 * SharedPreferences file Const.SHARED_PREFERENCES_NAME. A null context reads the default and
 * writes nothing. A language change answers 1003, so the main screen restarts in it; on leaving,
 * settings that differ from the ones last sent go to the server.
 */
class SettingsPreferences : BaseActivity() {
    /**
     * Snapshot of the settings as last sent, or as they were when the screen opened; onPause
     * compares against it with equals and replaces it after each send.
     */
    private var lastSent: SettingsUTD? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_preferences)
        // Taken before any listener is attached, so it holds the stored values as they stood on
        // entry, not values changed on this screen.
        lastSent = SettingsUTD(this)
        findViewById<Toolbar>(R.id.toolbar_settings).setNavigationOnClickListener { finish() }

        // Spinner position i maps to codes[i], so this array and settings_language_names must
        // share order and length. A stored code missing from codes gives indexOf -1, which choice
        // clamps to 0; the first entry is then shown without being stored.
        val codes = resources.getStringArray(R.array.settings_language_codes)
        choice(R.id.sp_language, R.array.settings_language_names, codes.indexOf(getLanguage(this))) {
            // Only a code that differs from the stored one is written and answered with 1003, so
            // picking the current language again leaves the result unset.
            if (codes[it] != getLanguage(this)) {
                setLanguage(this, codes[it])
                setResult(1003)
            }
        }
        toggle(R.id.sw_notifications, isNotificationsActive(this)) { setNotificationsActive(this, it) }
        // Stored values "1" to "3" map to positions 0 to 2, so "2" shows position 1. A missing or
        // non-numeric value counts as 2 and also shows position 1. A picked position p is stored
        // as the text p + 1, so position 2 becomes "3".
        choice(R.id.sp_notifications_frequency, R.array.settings_frequency_names, (getNofiticationsFrecuency(this)?.toIntOrNull() ?: 2) - 1) {
            setNotificationsFrecuency(this, (it + 1).toString())
        }
        toggle(R.id.sw_weekly_free_app, isBestWeeklyFreeApp(this)) { setBestWeeklyFreeApp(this, it) }
        toggle(R.id.sw_only_wifi, isOnlyWifi(this)) { setOnlyWifi(this, it) }
        toggle(R.id.sw_download_updates_automatically, getDownloadUpdatesAutomatically(this)) { setDownloadUpdatesAutomatically(this, it) }
        toggle(R.id.sw_delete_apk, isDeleteApk(this)) { setDeleteApk(this, it) }
        toggle(R.id.sw_update_without_confirmation, isUpdateWithoutUserConfirmation(this)) { setUpdateWithoutUserConfirmation(this, it) }
        // Only the switch's visibility depends on these checks. The switch is bound above either
        // way, and hiding it leaves its stored value as it was.
        val core = CoreSettings(this)
        if (!core.isDeviceRooted() && !core.hasSystemPermissions() && !core.isUptodownServicesInstalledAsSystemAppAndEnabled()) {
            findViewById<View>(R.id.sw_update_without_confirmation).visibility = View.GONE
        }
        toggle(R.id.sw_floating_queue, isFloatingDownloadsQueueActive(this)) { setFloatingDownloadsQueueActive(this, it) }
        // Position i maps to modes[i], so the order must match settings_dark_mode_names. The
        // strings must also be the ones getDarkMode and applyDarkMode expect. A stored value
        // outside these three gives -1, which shows "yes" without storing it.
        val modes = arrayOf("yes", "no", "system")
        choice(R.id.sp_dark_mode, R.array.settings_dark_mode_names, modes.indexOf(getDarkMode(this))) {
            if (modes[it] != getDarkMode(this)) {
                // The value must be stored before applyDarkMode runs, because that method reads
                // the mode back from the preferences. Applying a new night mode through
                // AppCompatDelegate can recreate running activities.
                setDarkMode(this, modes[it])
                applyDarkMode(this)
            }
        }
        toggle(R.id.sw_show_system_apps, isShowSystemAppsChecked(this)) { setShowSystemAppsChecked(this, it) }
        // Shown once here, then shown again by each branch that changes the stored path.
        showDownloadPath()
        findViewById<View>(R.id.tv_download_path).setOnClickListener { chooseDownloadPath() }
        findViewById<View>(R.id.tv_gdpr_settings).setOnClickListener { startActivity(Intent(this, GdprPrivacySettings::class.java)) }
        findViewById<View>(R.id.tv_privacy_policy).setOnClickListener { startActivity(Intent(this, PrivacyPolicy::class.java)) }
        findViewById<View>(R.id.tv_suggestions).setOnClickListener { startActivity(Intent(this, Suggestions::class.java)) }
    }

    /**
     * The checked state is set before the listener is attached, so loading the stored value does
     * not call store and write it back.
     */
    private fun toggle(id: Int, checked: Boolean, store: (Boolean) -> Unit) {
        val view = findViewById<CompoundButton>(id)
        view.isChecked = checked
        view.setOnCheckedChangeListener { _, isChecked -> store(isChecked) }
    }

    /** A spinner of the names in namesId showing position shown; a picked position goes to store. */
    private fun choice(id: Int, namesId: Int, shown: Int, store: (Int) -> Unit) {
        // The selection is set before the listener is attached, and the false argument selects
        // without animation. maxOf turns a not-found -1 into 0, but larger out-of-range values are
        // passed on unchanged.
        val spinner = findViewById<Spinner>(id)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(namesId))
        spinner.setSelection(maxOf(shown, 0), false)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // store receives the raw position, and each caller's lambda maps it to the value it
            // stores.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = store(position)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun showDownloadPath() {
        // The label and the path from StaticResources.getPathDownloads are shown on two lines.
        findViewById<TextView>(R.id.tv_download_path).text =
            getString(R.string.settings_download_path) + "\n" + StaticResources.getPathDownloads(this)
    }

    /** Internal storage (the default folder) or the SD card, whose access CoreBaseActivity asks for. */
    private fun chooseDownloadPath() {
        // Item 0 is internal storage and item 1 is the SD card, in the order of the array below.
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_download_path)
            .setItems(arrayOf(getString(R.string.settings_internal_storage), getString(R.string.settings_sd_card))) { _, which ->
                if (which == 0) {
                    // Storing null removes the key from SharedPreferences, so getDownloadPath
                    // reads null again.
                    setDownloadPath(this, null)
                    showDownloadPath()
                } else if (hasSDCardStoragePermissions() != null) {
                    onSDCardStoragePermissionGranted()
                } else {
                    requestSDCardStoragePermissions()
                }
            }
            .show()
    }

    override fun onSDCardStoragePermissionGranted() {
        // getExternalFilesDirs puts primary storage first and gives null for a volume that is not
        // available. Dropping index 0 and taking the first non-null entry picks the first mounted
        // secondary volume; for example, [internal, null, sd] yields sd.
        val sdCard = getExternalFilesDirs(null).drop(1).firstOrNull { it != null }
        if (sdCard == null) {
            // No secondary volume was found, so the stored path stays as it was.
            Toast.makeText(this, R.string.settings_no_sd_card, Toast.LENGTH_LONG).show()
        } else {
            setDownloadPath(this, sdCard.absolutePath)
            showDownloadPath()
        }
    }

    override fun onPause() {
        super.onPause()
        val now = SettingsUTD(this)
        // The settings are sent when the last send is not marked done or when they differ from
        // lastSent. A first pause with nothing changed and the flag true therefore sends nothing.
        if (!isSettingsUTDSended(this) || !now.equals(lastSent)) {
            // The flag is cleared before sending, so a later onPause sends again, even with
            // unchanged settings, until something sets it back to true.
            setSettingsUTDSended(this, false)
            val device = DeviceInfo()
            device.loadBasicInfo(this)
            now.sendSettingsUTD(this, device)
            // Updated whatever the send's outcome; a resend after an unfinished send depends on
            // the flag above, not on this comparison.
            lastSent = now
        }
    }

    companion object {
        /**
         * Every accessor opens this one private file. A null context gives null here, which is
         * what makes getters return their defaults and setters do nothing.
         */
        private fun prefs(context: Context?): SharedPreferences? =
            context?.getSharedPreferences(Const.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

        /**
         * def serves twice: SharedPreferences returns it for a missing key, and the elvis returns
         * it when the context is null.
         */
        private fun getString(context: Context?, key: String, def: String? = null): String? =
            prefs(context)?.getString(key, def) ?: def

        private fun getBoolean(context: Context?, key: String, def: Boolean): Boolean =
            prefs(context)?.getBoolean(key, def) ?: def

        /**
         * Each setter opens its own editor and applies one key. apply makes the value visible to
         * reads at once and writes it to disk in the background.
         */
        private fun put(context: Context?, key: String, value: String?) {
            prefs(context)?.edit()?.putString(key, value)?.apply()
        }

        private fun put(context: Context?, key: String, value: Boolean) {
            prefs(context)?.edit()?.putBoolean(key, value)?.apply()
        }

        /** The app's language code; the device's language until one is chosen. */
        @JvmStatic
        fun getLanguage(context: Context?): String? =
            getString(context, "language", Locale.getDefault().language)
        /**
         * A null value removes the key, so getLanguage falls back to the device language again.
         */
        @JvmStatic fun setLanguage(context: Context?, value: String?) = put(context, "language", value)

        @JvmStatic fun getTutorialDone(context: Context?) = getBoolean(context, "tutorial_done", false)
        @JvmStatic fun setTutorialDone(context: Context?, value: Boolean) = put(context, "tutorial_done", value)

        /**
         * Defaults to on.
         */
        @JvmStatic fun isNotificationsActive(context: Context?) = getBoolean(context, "notifications", true)
        @JvmStatic fun setNotificationsActive(context: Context?, value: Boolean) = put(context, "notifications", value)

        /** "1" always, "2" daily, "3" weekly. */
        @JvmStatic fun getNofiticationsFrecuency(context: Context?) = getString(context, "notifications_frequency", "2")
        /**
         * Any text is accepted here; the settings screen only writes "1" to "3".
         */
        @JvmStatic fun setNotificationsFrecuency(context: Context?, value: String?) = put(context, "notifications_frequency", value)

        @JvmStatic fun isBestWeeklyFreeApp(context: Context?) = getBoolean(context, "best_weekly_free_app", true)
        @JvmStatic fun setBestWeeklyFreeApp(context: Context?, value: Boolean) = put(context, "best_weekly_free_app", value)

        @JvmStatic fun isGdprRequested(context: Context?) = getBoolean(context, "gdpr_requested", false)
        @JvmStatic fun setGdprRequested(context: Context?, value: Boolean) = put(context, "gdpr_requested", value)

        /**
         * The consent flags below each read false until true is stored.
         */
        @JvmStatic fun isAnalyticsAllowed(context: Context?) = getBoolean(context, "analytics_allowed", false)
        @JvmStatic fun setAnalyticsAllowed(context: Context?, value: Boolean) = put(context, "analytics_allowed", value)

        @JvmStatic fun isCrashlyticsAllowed(context: Context?) = getBoolean(context, "crashlytics_allowed", false)
        @JvmStatic fun setCrashlyticsAllowed(context: Context?, value: Boolean) = put(context, "crashlytics_allowed", value)

        @JvmStatic fun isTrackingAllowed(context: Context?) = getBoolean(context, "tracking_allowed", false)
        @JvmStatic fun setTrackingAllowed(context: Context?, value: Boolean) = put(context, "tracking_allowed", value)

        /** Whether the server placed this device in the EEA (or could not tell). */
        @JvmStatic fun isInEea(context: Context?) = getBoolean(context, "in_eea", true)
        /**
         * Defaults to true, so a device is treated as in the EEA until an answer is stored.
         */
        @JvmStatic fun setInEea(context: Context?, value: Boolean) = put(context, "in_eea", value)
        /**
         * Separate from in_eea, so a stored answer can be told apart from the true default above.
         */
        @JvmStatic fun isInEeaChecked(context: Context?) = getBoolean(context, "in_eea_checked", false)
        @JvmStatic fun setInEeaChecked(context: Context?, value: Boolean) = put(context, "in_eea_checked", value)

        @JvmStatic fun isOnlyWifi(context: Context?) = getBoolean(context, "only_wifi", false)
        @JvmStatic fun setOnlyWifi(context: Context?, value: Boolean) = put(context, "only_wifi", value)
        @JvmStatic fun getDownloadUpdatesAutomatically(context: Context?) = getBoolean(context, "download_updates_automatically", false)
        @JvmStatic fun setDownloadUpdatesAutomatically(context: Context?, value: Boolean) = put(context, "download_updates_automatically", value)
        /**
         * Defaults to true.
         */
        @JvmStatic fun isDeleteApk(context: Context?) = getBoolean(context, "delete_apk", true)
        @JvmStatic fun setDeleteApk(context: Context?, value: Boolean) = put(context, "delete_apk", value)
        /** Installs updates silently; CoreSettings.isInstallAsRootSystem reads the same key. */
        @JvmStatic fun isUpdateWithoutUserConfirmation(context: Context?) = getBoolean(context, "install_as_root_system", false)
        @JvmStatic fun setUpdateWithoutUserConfirmation(context: Context?, value: Boolean) = put(context, "install_as_root_system", value)
        /**
         * There is no setter in this companion, so from here it only reads the stored value or
         * true.
         */
        @JvmStatic fun isAnimationsEnabled(context: Context?) = getBoolean(context, "animations", true)
        @JvmStatic fun isFloatingDownloadsQueueActive(context: Context?) = getBoolean(context, "floating_downloads_queue", true)
        @JvmStatic fun setFloatingDownloadsQueueActive(context: Context?, value: Boolean) = put(context, "floating_downloads_queue", value)
        @JvmStatic fun isShowSystemAppsChecked(context: Context?) = getBoolean(context, "show_system_apps", false)
        @JvmStatic fun setShowSystemAppsChecked(context: Context?, value: Boolean) = put(context, "show_system_apps", value)

        /**
         * Defaults to true, so the warning shows until it is turned off.
         */
        @JvmStatic fun showWarningDownloadIncompatible(context: Context?) = getBoolean(context, "warning_download_incompatible", true)
        @JvmStatic fun setShowWarningDownloadIncompatible(context: Context?, value: Boolean) = put(context, "warning_download_incompatible", value)

        /** Package whose install this app started, so its "installed" notice can be shown. */
        @JvmStatic fun getPackagenameInstall(context: Context?) = getString(context, "packagename_install")
        @JvmStatic fun setPackagenameInstall(context: Context?, value: String?) = put(context, "packagename_install", value)

        /** Time in ms (as text) of the last, or the next allowed, NPG stable versions check. */
        @JvmStatic fun getLastTimeNpgStableVersionsChecked(context: Context?) = getString(context, "npg_stable_versions_checked")
        /**
         * Kept as text, so callers convert it to and from milliseconds themselves.
         */
        @JvmStatic fun setLastTimeNpgStableVersionsChecked(context: Context?, value: String?) = put(context, "npg_stable_versions_checked", value)

        /** Whether the settings now stored were sent to the server (SettingsUTD). */
        @JvmStatic fun isSettingsUTDSended(context: Context?) = getBoolean(context, "settings_utd_sended", false)
        @JvmStatic fun setSettingsUTDSended(context: Context?, value: Boolean) = put(context, "settings_utd_sended", value)

        /** Set when the server answered 526 (this version must be updated). */
        @JvmStatic fun isStatusCode526(context: Context?) = getBoolean(context, "status_code_526", false)
        /**
         * Stays set until it is stored as false.
         */
        @JvmStatic fun setStatusCode526(context: Context?, value: Boolean) = put(context, "status_code_526", value)

        /** Folder chosen for downloads; null until one is chosen. */
        @JvmStatic fun getDownloadPath(context: Context?) = getString(context, "download_path")
        /**
         * Null removes the key and puts downloads back in the default folder.
         */
        @JvmStatic fun setDownloadPath(context: Context?, value: String?) = put(context, "download_path", value)

        @JvmStatic fun getLastReviewText(context: Context?) = getString(context, "last_review_text")
        @JvmStatic fun setLastReviewText(context: Context?, value: String?) = put(context, "last_review_text", value)
        @JvmStatic fun getLastReviewTimestamp(context: Context?) = getString(context, "last_review_timestamp")
        /**
         * Stored as text, like the other time values in this file.
         */
        @JvmStatic fun setLastReviewTimestamp(context: Context?, value: String?) = put(context, "last_review_timestamp", value)

        /** The logged-in user's token; null logs out. */
        @JvmStatic fun getUtoken(context: Context?) = getString(context, "utoken")
        /**
         * Null removes the key; getUtoken then reads null.
         */
        @JvmStatic fun setUtoken(context: Context?, value: String?) = put(context, "utoken", value)

        /** "yes", "no" or "system". */
        @JvmStatic fun getDarkMode(context: Context?) = getString(context, "dark_mode", "system")
        /**
         * Any text is accepted. applyDarkMode compares it in lowercase, so "YES" also turns the
         * dark mode on. An unknown value, or a null context that reads the default "system",
         * follows the system setting.
         */
        @JvmStatic fun setDarkMode(context: Context?, value: String?) = put(context, "dark_mode", value)

        /** Applies the stored dark mode: "yes", "no", else the system's. */
        @JvmStatic fun applyDarkMode(context: Context?) = AppCompatDelegate.setDefaultNightMode(
            when (getDarkMode(context)?.lowercase()) {
                "yes" -> AppCompatDelegate.MODE_NIGHT_YES
                "no" -> AppCompatDelegate.MODE_NIGHT_NO
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )

        /** Path of the older APK to install once the current version is uninstalled. */
        @JvmStatic fun getApkNameToRollback(context: Context?) = getString(context, "apk_name_to_rollback")
        /**
         * Null removes the key, so getApkNameToRollback reads null.
         */
        @JvmStatic fun setApkNameToRollback(context: Context?, value: String?) = put(context, "apk_name_to_rollback", value)
    }
}
