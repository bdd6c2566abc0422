package com.velvavik.views

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image that takes the full height it is given and a width that keeps the picture's proportions
 * (screenshot thumbnails). Until its picture has loaded once it stays square.
 */
class FullHeightImageView(context: Context) : AppCompatImageView(context) {
    private var loadedOnce = false

    fun setLoadedOnce(loaded: Boolean) {
        loadedOnce = loaded
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val d = drawable
        val width = if (loadedOnce && d != null && d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
            height * d.intrinsicWidth / d.intrinsicHeight
        } else {
            height
        }
        setMeasuredDimension(width, height)
    }
}
