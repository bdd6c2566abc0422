/*
 * Paints the source through a shader into a transparent bitmap of the same size, filling only a
 * rounded rectangle.
 */
package com.velvavik.views

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that rounds the image corners by radius pixels, leaving margin pixels
 * transparent around it.
 */
class RoundedCornersTransformation(private val radius: Int, private val margin: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // The shader is not shifted, so the margin trims the picture's edges rather than shrinking
        // it. Example: 100x80 with margin 4 fills the area from 4,4 to 96,76.
        val rect = RectF(margin.toFloat(), margin.toFloat(), (source.width - margin).toFloat(), (source.height - margin).toFloat())
        Canvas(result).drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        source.recycle()
        return result
    }

    /**
     * Both values are in the key, so Picasso caches each radius and margin pair separately.
     */
    override fun key(): String = "rounded(radius=$radius, margin=$margin)"
}
