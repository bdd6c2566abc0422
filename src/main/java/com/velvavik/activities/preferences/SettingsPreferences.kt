package com.velvavik.activities.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import com.velvavik.core.utils.Const
import java.util.Locale

/**
 * The settings screen (still the smallest activity that compiles: its screen is a later issue)
 * and, in its companion, the settings the app reads and writes, kept in the SharedPreferences
 * file Const.SHARED_PREFERENCES_NAME. A null context reads the default and writes nothing.
 */
class SettingsPreferences : AppCompatActivity() {

    companion object {
        private fun prefs(context: Context?): SharedPreferences? =
            context?.getSharedPreferences(Const.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

        private fun getString(context: Context?, key: String, def: String? = null): String? =
            prefs(context)?.getString(key, def) ?: def

        private fun getBoolean(context: Context?, key: String, def: Boolean): Boolean =
            prefs(context)?.getBoolean(key, def) ?: def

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

        @JvmStatic fun getTutorialDone(context: Context?) = getBoolean(context, "tutorial_done", false)
        @JvmStatic fun setTutorialDone(context: Context?, value: Boolean) = put(context, "tutorial_done", value)

        @JvmStatic fun isNotificationsActive(context: Context?) = getBoolean(context, "notifications", true)
        @JvmStatic fun setNotificationsActive(context: Context?, value: Boolean) = put(context, "notifications", value)

        /** "1" always, "2" daily, "3" weekly. */
        @JvmStatic fun getNofiticationsFrecuency(context: Context?) = getString(context, "notifications_frequency", "2")
        @JvmStatic fun setNotificationsFrecuency(context: Context?, value: String?) = put(context, "notifications_frequency", value)

        @JvmStatic fun isBestWeeklyFreeApp(context: Context?) = getBoolean(context, "best_weekly_free_app", true)
        @JvmStatic fun setBestWeeklyFreeApp(context: Context?, value: Boolean) = put(context, "best_weekly_free_app", value)

        @JvmStatic fun isGdprRequested(context: Context?) = getBoolean(context, "gdpr_requested", false)
        @JvmStatic fun setGdprRequested(context: Context?, value: Boolean) = put(context, "gdpr_requested", value)

        @JvmStatic fun isAnalyticsAllowed(context: Context?) = getBoolean(context, "analytics_allowed", false)
        @JvmStatic fun setAnalyticsAllowed(context: Context?, value: Boolean) = put(context, "analytics_allowed", value)

        @JvmStatic fun setCrashlyticsAllowed(context: Context?, value: Boolean) = put(context, "crashlytics_allowed", value)

        @JvmStatic fun isTrackingAllowed(context: Context?) = getBoolean(context, "tracking_allowed", false)
        @JvmStatic fun setTrackingAllowed(context: Context?, value: Boolean) = put(context, "tracking_allowed", value)

        /** Whether the server placed this device in the EEA (or could not tell). */
        @JvmStatic fun isInEea(context: Context?) = getBoolean(context, "in_eea", true)
        @JvmStatic fun setInEea(context: Context?, value: Boolean) = put(context, "in_eea", value)
        @JvmStatic fun isInEeaChecked(context: Context?) = getBoolean(context, "in_eea_checked", false)
        @JvmStatic fun setInEeaChecked(context: Context?, value: Boolean) = put(context, "in_eea_checked", value)

        @JvmStatic fun isOnlyWifi(context: Context?) = getBoolean(context, "only_wifi", false)
        @JvmStatic fun getDownloadUpdatesAutomatically(context: Context?) = getBoolean(context, "download_updates_automatically", false)
        @JvmStatic fun isDeleteApk(context: Context?) = getBoolean(context, "delete_apk", true)
        @JvmStatic fun isUpdateWithoutUserConfirmation(context: Context?) = getBoolean(context, "update_without_user_confirmation", false)
        @JvmStatic fun isAnimationsEnabled(context: Context?) = getBoolean(context, "animations", true)
        @JvmStatic fun isFloatingDownloadsQueueActive(context: Context?) = getBoolean(context, "floating_downloads_queue", true)
        @JvmStatic fun isShowSystemAppsChecked(context: Context?) = getBoolean(context, "show_system_apps", false)

        @JvmStatic fun showWarningDownloadIncompatible(context: Context?) = getBoolean(context, "warning_download_incompatible", true)
        @JvmStatic fun setShowWarningDownloadIncompatible(context: Context?, value: Boolean) = put(context, "warning_download_incompatible", value)

        /** Package whose install this app started, so its "installed" notice can be shown. */
        @JvmStatic fun getPackagenameInstall(context: Context?) = getString(context, "packagename_install")
        @JvmStatic fun setPackagenameInstall(context: Context?, value: String?) = put(context, "packagename_install", value)

        /** Time in ms (as text) of the last, or the next allowed, NPG stable versions check. */
        @JvmStatic fun getLastTimeNpgStableVersionsChecked(context: Context?) = getString(context, "npg_stable_versions_checked")
        @JvmStatic fun setLastTimeNpgStableVersionsChecked(context: Context?, value: String?) = put(context, "npg_stable_versions_checked", value)

        @JvmStatic fun setSettingsUTDSended(context: Context?, value: Boolean) = put(context, "settings_utd_sended", value)

        /** Set when the server answered 526 (this version must be updated). */
        @JvmStatic fun isStatusCode526(context: Context?) = getBoolean(context, "status_code_526", false)
        @JvmStatic fun setStatusCode526(context: Context?, value: Boolean) = put(context, "status_code_526", value)

        /** Folder chosen for downloads; null until one is chosen. */
        @JvmStatic fun getDownloadPath(context: Context?) = getString(context, "download_path")
        @JvmStatic fun setDownloadPath(context: Context?, value: String?) = put(context, "download_path", value)

        @JvmStatic fun getLastReviewText(context: Context?) = getString(context, "last_review_text")
        @JvmStatic fun setLastReviewText(context: Context?, value: String?) = put(context, "last_review_text", value)
        @JvmStatic fun getLastReviewTimestamp(context: Context?) = getString(context, "last_review_timestamp")
        @JvmStatic fun setLastReviewTimestamp(context: Context?, value: String?) = put(context, "last_review_timestamp", value)

        /** The logged-in user's token; null logs out. */
        @JvmStatic fun getUtoken(context: Context?) = getString(context, "utoken")
        @JvmStatic fun setUtoken(context: Context?, value: String?) = put(context, "utoken", value)

        /** "yes", "no" or "system". */
        @JvmStatic fun getDarkMode(context: Context?) = getString(context, "dark_mode", "system")
        @JvmStatic fun setDarkMode(context: Context?, value: String?) = put(context, "dark_mode", value)

        /** Path of the older APK to install once the current version is uninstalled. */
        @JvmStatic fun getApkNameToRollback(context: Context?) = getString(context, "apk_name_to_rollback")
        @JvmStatic fun setApkNameToRollback(context: Context?, value: String?) = put(context, "apk_name_to_rollback", value)
    }
}
