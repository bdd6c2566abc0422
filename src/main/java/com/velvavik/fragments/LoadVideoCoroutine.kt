/*
 * Fills the fragment's media area with a video thumbnail when the app has one, otherwise with the
 * feature image through Picasso, and then loads the screenshots. Any exception is printed and
 * swallowed.
 */
package com.velvavik.fragments

import com.squareup.picasso.Picasso

internal suspend fun AppDetailsFragment.LoadVideoCoroutine() {
    try {
        if (appInfo!!.video?.imageUrlWithParams != null) {
            loadVideoThumb(appInfo!!.video!!.imageUrlWithParams!!)
        } else {
            val rutaFeature = appInfo!!.featureWithParams
            if (rutaFeature != null) {
                // VideoLoadCallback sets featureLoaded on success, so an image that is already
                // shown is not fetched again.
                if (!featureLoaded) {
                    Picasso.get()
                        .load(rutaFeature)
                        .into(featureImage, VideoLoadCallback(this))
                }
            }
        }
        populateScreenShots()
    } catch (e: Exception) {
        e.printStackTrace()
    }

}
