/*
 * A Picasso callback that fades a loaded screenshot in over 200 ms on an accelerating curve; load
 * errors are only printed.
 */
package com.velvavik.fragments

import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import com.squareup.picasso.Callback
import com.velvavik.views.FullHeightImageView

internal class ScreenShotCallback(
    private val view: FullHeightImageView
) : Callback {

    override fun onSuccess() {
        // Alpha goes from 0 to 1, so the image starts fully transparent.
        val fadeIn: AlphaAnimation = AlphaAnimation(0.0f, 1.0f)
        fadeIn.interpolator = AccelerateInterpolator()
        fadeIn.duration = 200
        view.startAnimation(fadeIn)
    }

    override fun onError(e: Exception) {
        e.printStackTrace()
    }
}
