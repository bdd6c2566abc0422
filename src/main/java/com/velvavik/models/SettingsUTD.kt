/*
 * Takes one snapshot of the user's preferences and the app version code from SettingsPreferences
 * and UptodownApp when it is built, so later preference changes do not alter an existing instance.
 * Only the version code can change after init. sendSettingsUTD hands this snapshot and a
 * DeviceInfo to AsyncTaskSendSettingsUTD. equals(SettingsUTD?) compares two snapshots field by
 * field and leaves out the version code.
 */
package com.velvavik.models

import android.content.Context
import android.os.AsyncTask
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.asyncTasks.AsyncTaskSendSettingsUTD

class SettingsUTD(context: Context) {
    private var versioncode: Int

    private val lang: String?
    private val notificationsActive: Boolean
    private val frecuency: String?
    private val bestWeeklyFreeApp: Boolean
    private val onlyWifi: Boolean
    private val downloadUpdatesAutomatically: Boolean
    private val deleteApk: Boolean
    private val installApkRooted: Boolean

    init {
        lang = SettingsPreferences.getLanguage(context)
        notificationsActive = SettingsPreferences.isNotificationsActive(context)
        frecuency = SettingsPreferences.getNofiticationsFrecuency(context)
        bestWeeklyFreeApp = SettingsPreferences.isBestWeeklyFreeApp(context)
        onlyWifi = SettingsPreferences.isOnlyWifi(context)
        downloadUpdatesAutomatically = SettingsPreferences.getDownloadUpdatesAutomatically(context)
        deleteApk = SettingsPreferences.isDeleteApk(context)
        installApkRooted = SettingsPreferences.isUpdateWithoutUserConfirmation(context)
        versioncode = UptodownApp.getVersionCode(context).toInt()
    }

    fun isNotificationsActive(): Boolean = notificationsActive

    fun getFrecuency(): String? {
        return frecuency
    }

    fun isBestWeeklyFreeApp(): Boolean {
        return bestWeeklyFreeApp
    }

    fun isOnlyWifi(): Boolean {
        return onlyWifi
    }

    fun isDownloadUpdatesAutomatically(): Boolean {
        return downloadUpdatesAutomatically
    }

    fun isDeleteApk(): Boolean {
        return deleteApk
    }

    fun isInstallApkRooted(): Boolean {
        return installApkRooted
    }

    fun getVersioncode(): Int {
        return versioncode
    }

    /**
     * This is the only mutable field, and equals skips it, so two snapshots that differ only in
     * version code still match.
     */
    fun setVersioncode(versioncode: Int) {
        this.versioncode = versioncode
    }

    fun getLang(): String? {
        return lang
    }

    /**
     * The task starts on the shared thread pool, so it can run in parallel with other AsyncTasks,
     * and this call returns without waiting for it.
     */
    fun sendSettingsUTD(context: Context, device: DeviceInfo) {
        val taskSendSettingsUTD = AsyncTaskSendSettingsUTD(context, device, this)
        taskSendSettingsUTD.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * This overloads Any.equals instead of overriding it, so == and hash-based collections never
     * call it; any exception is printed and the result is false.
     */
    fun equals(otroSettings: SettingsUTD?): Boolean {
        try {
            // Language uses Kotlin's null-tolerant equals, so two null languages match. The
            // frequency check needs the other frequency to be non-null: null against null gives
            // null == true, which is false.
            return otroSettings != null && otroSettings.getLang().equals(lang, ignoreCase = true) && otroSettings.isNotificationsActive() == notificationsActive && otroSettings.getFrecuency()?.equals(frecuency, ignoreCase = true) == true && otroSettings.isBestWeeklyFreeApp() == bestWeeklyFreeApp && otroSettings.isOnlyWifi() == onlyWifi && otroSettings.isDownloadUpdatesAutomatically() == downloadUpdatesAutomatically && otroSettings.isDeleteApk() == deleteApk && otroSettings.isInstallApkRooted() == installApkRooted
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }
}
