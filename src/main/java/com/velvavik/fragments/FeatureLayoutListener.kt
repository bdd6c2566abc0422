/*
 * Stores the feature image's laid-out height in shared static state, then unregisters itself so
 * that only the first layout pass records it.
 */
package com.velvavik.fragments

import android.view.ViewTreeObserver
import com.velvavik.util.StaticResources

internal class FeatureLayoutListener(
    private val fragment: AppDetailsFragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        StaticResources.heightImageFeature = fragment.featureImage!!.height
        fragment.featureImage!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
