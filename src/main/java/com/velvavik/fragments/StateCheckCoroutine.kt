/*
 * Chooses which download or install control the detail screen shows, from the fragment's appInfo,
 * app, update and download flags plus the optional Download. A non-null app takes the installed
 * branch, where the update record and its ignore and exclude flags decide. Otherwise the
 * not-installed branch checks availability, a root install in progress, and download progress.
 * Every path ends by marking installChecked and making downloadButtonRoot visible.
 */
package com.velvavik.fragments

import android.content.Context
import android.view.View
import com.velvavik.models.Download
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources

class StateCheckCoroutine(private val fragment: AppDetailsFragment, private val context: Context, private val download: Download?) {
    operator fun invoke() {
        // The label lets the installing case leave early with return@checkState while still
        // reaching the two lines after the block.
        run checkState@{
            if (fragment.appInfo != null) {
                if (fragment.app != null) {
                    // With the app installed, a missing update record means there is nothing newer
                    // to fetch.
                    if (fragment.update != null) {
                        // An ignored version wins over exclusion and any download state.
                        if (fragment.update!!.ignoreVersion == 1) {
                            fragment.showInstalledState(context)
                        } else {
                            if (fragment.app!!.exclude == 1) {
                                fragment.showInstalledState(context)
                            } else if (download == null) {
                                // Without a Download object, only hasDownloadedFile decides
                                // between the download and install buttons.
                                if (!fragment.hasDownloadedFile) {
                                    fragment.showDownloadButton(context)
                                } else fragment.showInstallButton(context)
                            } else {
                                if (!fragment.hasDownloadedFile) {
                                    fragment.showDownloadButton(context)
                                } else {
                                    if (!fragment.isDownloadPaused) {
                                        if (fragment.isDownloading()) fragment.showProgress(download) else fragment.showResumeButton(context)
                                    } else {
                                        fragment.showInstallButton(context)
                                    }
                                }
                            }
                        }
                    } else {
                        fragment.showInstalledState(context)
                    }
                } else {
                    // The first matching availability flag wins, so a coming-soon app is never
                    // shown as discontinued.
                    if (fragment.appInfo!!.isComingSoon) {
                        fragment.showUnavailableState()
                    } else if (fragment.appInfo!!.isTempUnavailable) {
                        fragment.showTempUnavailable()
                    } else if (fragment.appInfo!!.isDiscontinued) {
                        fragment.showDiscontinued()
                    } else {
                        if (fragment.appInfo!!.packagename != null) {
                            // The package name is compared case-insensitively, so "Com.A" matches
                            // "com.a".
                            val rootPackagenameInstalling = StaticResources.rootPackagenameInstalling
                            if (rootPackagenameInstalling != null) {
                                // This app is the one currently being installed
                                if (rootPackagenameInstalling.equals(fragment.appInfo!!.packagename, ignoreCase = true)) {
                                    fragment.showInstalling()
                                    // This skips the update cleanup and every button choice below.
                                    return@checkState
                                }
                            }
                            // The app is not installed here, so any stored update row for it is
                            // deleted, bracketed by abrir and cerrar.
                            if (fragment.update != null) {
                                if (fragment.update!!.packagename != null) {
                                    val dbManager: DBManager = DBManager.getInstance(context)
                                    dbManager.abrir()
                                    dbManager.borrarUpdate(fragment.update!!.packagename)
                                    dbManager.cerrar()
                                }
                            }
                            if (download == null) {
                                // Having no Download at all shows the not-downloaded button,
                                // whatever hasDownloadedFile says.
                                fragment.showNotDownloadedButton(context)
                            } else {
                                if (!fragment.hasDownloadedFile) {
                                    // Without a finished file, progress is shown only while
                                    // isDownloading() is true.
                                    if (fragment.isDownloading()) fragment.showProgress(download) else fragment.showNotDownloadedButton(context)
                                } else {
                                    if (!fragment.isDownloadPaused) {
                                        if (fragment.isDownloading()) fragment.showProgress(download) else fragment.showPausedState(context)
                                    } else {
                                        fragment.showInstallReady(context)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // This runs on every path, including the early return and a null appInfo.
        fragment.installChecked = true
        // The button root stays hidden until a state has been chosen.
        if (fragment.downloadButtonRoot != null) fragment.downloadButtonRoot!!.visibility = View.VISIBLE
    }
}
