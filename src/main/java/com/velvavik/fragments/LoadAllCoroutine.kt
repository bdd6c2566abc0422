/*
 * Runs the detail screen's setup pass on an AppDetailsFragment, then starts its background loads.
 * The synchronous part binds appInfo, starts the fragment's background task, and shows either the
 * changelog, coming-soon or banner layout. Any exception there is printed and swallowed. The
 * finally block then launches four independent IO coroutines whenever appInfo is non-null.
 */
package com.velvavik.fragments

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoadAllCoroutine(private val fragment: AppDetailsFragment, private val unavailable: Boolean) {
    operator fun invoke() {
        try {
            try {
                if (fragment.appInfo != null) {
                    // A detached fragment makes context!! throw here, and the catch below absorbs
                    // it.
                    fragment.bindAppInfo(fragment.context!!)
                    fragment.startBackgroundTask(fragment.context!!)
                    fragment.hasPendingUpdate = true
                    // Rating bars are refreshed only when galleryCount is positive.
                    if (fragment.galleryCount > 0) fragment.updateRatingBars()
                    if (unavailable) {
                        fragment.showUnavailableState()
                    } else {
                        if (fragment.changelogLayout != null) fragment.changelogLayout!!.visibility =
                            View.VISIBLE
                        if (fragment.comingSoonLayout != null) fragment.comingSoonLayout!!.visibility =
                            View.INVISIBLE
                    }
                } else {
                    if (fragment.adBannerLayout != null) fragment.adBannerLayout!!.visibility =
                        View.VISIBLE
                }
                // This is skipped if any earlier step threw.
                fragment.updateExcludeMenuItem()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } finally {
            // Finally still runs after a caught failure, so the loads start whenever appInfo is
            // non-null.
            if (fragment.appInfo != null) {
                // Each call uses a fresh scope with its own try, so one load failing leaves the
                // other three running.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        fragment.getVideo()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        fragment.loadSimilarApps()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        fragment.loadRelatedPosts()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        fragment.loadReviews()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
