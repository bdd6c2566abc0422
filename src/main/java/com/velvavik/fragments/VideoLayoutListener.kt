/*
 * Saves the feature image's laid-out height to shared static state after layout, then unregisters
 * itself so that the value is captured only once.
 */
package com.velvavik.fragments

import android.view.ViewTreeObserver
import com.velvavik.util.StaticResources

internal class VideoLayoutListener(
    private val fragment: AppDetailsFragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        StaticResources.heightImageFeature = fragment.featureImage!!.height
        val vto: ViewTreeObserver = fragment.featureImage!!.viewTreeObserver
        vto.removeOnGlobalLayoutListener(this)
    }
}
