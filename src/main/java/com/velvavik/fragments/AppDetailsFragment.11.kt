package com.velvavik.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.velvavik.R
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.utils.XapkUtil
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.DeviceInfo
import com.velvavik.models.Download
import com.velvavik.models.StorageInfo
import com.velvavik.models.Update
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.workers.DownloadApkWorker
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {

    private var menu: Menu? = null
    var appInfo: AppInfo? = null

    internal var app: App? = null
    internal var update: Update? = null
    internal var hasDownloadedFile = false
    internal var isDownloadPaused = false
    private var firstLoad = true

    internal var analytics: FirebaseAnalytics? = null

    private var infoText: TextView? = null
    internal var changelogLayout: LinearLayout? = null
    private var dialog: AlertDialog? = null
    private var downloadPathAdapter: DownloadPathAdapter? = null
    private var storages: ArrayList<StorageInfo>? = null
    internal var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var statusText2: TextView? = null
    private var availabilityText: TextView? = null
    internal var userRating = -1

    private fun launchPackageLookup(packageName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            postReview(packageName)
        }
    }

    private fun deleteDownloadedFiles(context: Context) {
        // With a pending update, only the update APK is removed and the download database is not
        // touched.
        if (update != null) {
            var updatesDir = StaticResources.getPathUpdatesDownloaded(context)
            updatesDir += update!!.nameApkFile
            val file = File(updatesDir)
            file.delete()
            showDownloadButton(context)
        } else {
            if (appInfo != null) {
                // The worker is cancelled before the database record and file are removed.
                DownloadApkWorker.cancelIfDownloading(appInfo!!.idPrograma)

                val db = DBManager.getInstance(context)
                db.abrir()

                // Download records are keyed by the file id as a string.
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
            showInstallButton2(context)
            val act = activity
            (act as? MainActivityScrollable)?.launchLoadStatusFloatingQueue()
        }
    }

    private fun tintMenuIcon(menuId: Int, tintColor: Int) {
        val item = menu!!.findItem(menuId)
        val drawable = item.icon
        DrawableCompat.setTint(drawable, tintColor)
    }

    internal fun updateExcludeMenuItem() {
        // The exclude action is hidden unless the app info is loaded and the app is installed.
        if (appInfo == null || app == null) {
            hideMenuItem(R.id.action_exclude)
        } else {
            // 0 means not excluded, so the action offers to exclude; any other value offers to
            // include.
            if (app!!.exclude == 0) {
                val textExclude = getString(R.string.exclude)
                setActionButtonText(R.id.action_exclude, textExclude)
            } else {
                val textInclude = getString(R.string.include)
                setActionButtonText(R.id.action_exclude, textInclude)
            }
        }
    }

    private fun setActionButtonText(menuId: Int, text: String) {
        // Before the menu exists this does nothing. tintMenuIcon, by contrast, requires the menu
        // and the item to be present.
        if (menu != null) {
            val item = menu!!.findItem(menuId)
            item.isVisible = true
            item.title = text
        }
    }

    private suspend fun loadAppState(context: Context) {
        withContext(Dispatchers.IO) {
            var download: Download? = null

            try {
                // Without a package name nothing is looked up, and app, update and the two flags
                // keep their earlier values.
                if (appInfo != null && appInfo!!.packagename != null) {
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
                    // The update APK takes precedence; the downloads folder is checked only when
                    // no update file exists on disk.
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

                    // True only when a download record exists and its incomplete flag is 0; with
                    // no record this is false. The file checks below can still clear it.
                    isDownloadPaused = download?.incomplete == 0
                    // A file marked this way still has to parse as its format. An .apk counts only
                    // if the package manager can read a versionName from it, an .xapk only if
                    // XapkUtil accepts it, and any other extension keeps the flag as set.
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

            // The menu and buttons are views, so they are updated back on the main thread rather
            // than in the IO block.
            withContext(Dispatchers.Main) {
                updateExcludeMenuItem()
                showInstallButton2(context)
            }
        }
    }

    private fun onInstallMenuClick(fragment: AppDetailsFragment, activity: Activity, view: View) {
        fragment.userRating = 5
        fragment.downloadFromContext(activity)
    }

    private fun onExcludeMenuClick(fragment: AppDetailsFragment, view: View) {
        fragment.openReviews()
    }

    private fun onDeleteMenuClick(fragment: AppDetailsFragment, activity: Activity, view: View) {
        fragment.checkDownloadedVersion(activity)
    }

    internal fun showUnavailableState() {
        resetButtons()
        var availableSoon: String? = getString(R.string.available_soon)
        availabilityText?.text = availableSoon
        statusText2?.text = getString(R.string.status_tracking)
        changelogLayout?.visibility = View.INVISIBLE
    }

    private fun prepareAndCheckDownloadInfo() {
        val download = Download()
        download.packagename = appInfo!!.packagename
        download.idPrograma = appInfo!!.idPrograma

        val context = requireContext()
        // Off Wi-Fi the download is marked to proceed anyway.
        if (!StaticResources.isWifiConnected(context)) {
            download.downloadAnyway = 1
        }

        val strSize = appInfo!!.tamano
        // A size that is not a number leaves the download's size at its default.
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
        // A non-numeric minsdk is logged and left unset.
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

        // When the warning preference is off, all three checks count as passed and the download
        // starts directly.
        if (SettingsPreferences.showWarningDownloadIncompatible(context)) {
            sdkCompatible = deviceInfo.isSdkCompatible(download)
            abiCompatible = deviceInfo.isAbiCompatible(download)
            densityCompatible = deviceInfo.isDensityCompatible(download)
        }

        // Checks are reported in order SDK, ABI, density, so only the first failing reason is
        // logged and shown.
        if (sdkCompatible && abiCompatible && densityCompatible) {
            startDownload(download)
        } else if (!sdkCompatible) {
            // Analytics is optional. Each null id is left out of the event extras instead of being
            // sent empty.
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

}
