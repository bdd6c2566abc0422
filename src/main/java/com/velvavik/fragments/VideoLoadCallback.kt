/*
 * A Picasso callback for the feature image. Success marks the image loaded and collapses the app
 * bar with the app name after the first load. When a feature height is already known for the
 * current orientation, it resizes the image, shows the divisor and applies the light toolbar.
 * Failure clears featureLoaded, so LoadVideoCoroutine can load the image again.
 */
package com.velvavik.fragments

import android.view.View
import com.squareup.picasso.Callback
import com.velvavik.UptodownApp
import com.velvavik.util.StaticResources

internal class VideoLoadCallback(
    private val fragment: AppDetailsFragment
) : Callback {

    override fun onSuccess() {
        fragment.featureLoaded = true
        if (!fragment.isFirstLoad) {
            fragment.collapsingToolbar!!.title = fragment.appInfo!!.nombre
            fragment.appBarLayout!!.setExpanded(false, false)
        }
        // Measure the feature image once it has been laid out
        if (StaticResources.heightImageFeature == 0 && !UptodownApp.isInLandscape()) {
            val vto = fragment.featureImage!!.viewTreeObserver
            vto.addOnGlobalLayoutListener(VideoLayoutListener(fragment))
        }
        if (((StaticResources.heightImageFeature > 0) && !UptodownApp.isInLandscape()) || ((StaticResources.heightFeatureLandscape > 0) && UptodownApp.isInLandscape())) {
            if (fragment.appInfo != null && fragment.appInfo!!.featureWithParams != null) {
                fragment.adjustFeatureImageHeight()
                fragment.featureDivisor!!.visibility = View.VISIBLE
                fragment.activity?.let {
                    fragment.applyLightToolbar(it)
                }
            }
        }
    }

    override fun onError(e: Exception) {
        e.printStackTrace()
        fragment.featureLoaded = false
    }
}
