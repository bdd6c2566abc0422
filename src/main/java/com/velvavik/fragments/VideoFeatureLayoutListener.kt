/*
 * Copies the feature image's measured height into shared static state on the first layout pass,
 * then removes itself so later passes leave that value unchanged.
 */
package com.velvavik.fragments

import android.view.ViewTreeObserver
import com.velvavik.util.StaticResources

internal class VideoFeatureLayoutListener(
    private val fragment: AppDetailsFragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        StaticResources.heightImageFeature = fragment.featureImage!!.height
        fragment.featureImage!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
