/*
 * Repopulates the fragment's reviews from its activity, and does nothing when the fragment is
 * detached.
 */
package com.velvavik.fragments

internal suspend fun AppDetailsFragment.ActivityRefreshCoroutine() {
    if (activity != null) {
        val ctx = activity!!
        populateReviews(ctx)
    }
}
