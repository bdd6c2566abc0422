/*
 * Starts the fragment's postponed enter transition just before the view's first draw and removes
 * itself so this happens once. Below API 21 it stays registered and does nothing.
 */
package com.velvavik.fragments

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver

internal class PostponedTransitionListener(
    private val view: View,
    private val fragment: AppDetailsFragment
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        if (Build.VERSION.SDK_INT >= 21) {
            view.viewTreeObserver.removeOnPreDrawListener(this)
            fragment.startPostponedEnterTransition()
        }
        // Returning true lets the current frame draw.
        return true
    }
}
