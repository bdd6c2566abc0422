/*
 * Handles the result of liking a review. A result of 1 records the like, raises the like count,
 * writes the review back into the app's list and rebuilds the review views. Any other result shows
 * a short error snackbar.
 */
package com.velvavik.fragments

import com.velvavik.R
import com.velvavik.models.Review
import com.velvavik.util.StaticResources
import com.google.android.material.snackbar.Snackbar
import kotlin.jvm.internal.Ref

internal suspend fun AppDetailsFragment.ReviewLikeCoroutine(
    result: Ref.IntRef,
    review: Review?
) {
    if (result.element == 1) {
        StaticResources.addToReviewsLiked(review!!.id)
        val iNumLikes = review.likes + 1
        review.likes = iNumLikes
        // Stays -1 when no stored review has the same id, and then the write-back below is
        // skipped.
        var indexUpdate: Int = -1
        var index = 0
        for (review2 in appInfo!!.reviews!!) {
            if (review2.id == review.id) {
                indexUpdate = index
                break
            }
            index++
        }
        // Replace the stored copy of the liked review
        if (indexUpdate >= 0 && indexUpdate < appInfo!!.reviews!!.size) {
            appInfo!!.reviews!![indexUpdate] = review
        }
        // Removes the old views before populateReviews builds the list again.
        actionsLayout?.removeAllViews()
        populateReviews(context!!)
    } else {
        // The duration of -1 is Snackbar.LENGTH_SHORT.
        Snackbar.make(
            actionsLayout!!,
            R.string.error_generico,
            -1
        ).show()
    }
}
