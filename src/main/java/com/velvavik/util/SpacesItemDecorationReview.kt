package com.velvavik.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps left and right space beside every review row, top space above the first row and bottom
 * space below the last one (where the paging progress bar shows). Values are in pixels.
 */
class SpacesItemDecorationReview(
    private val left: Int,
    private val right: Int,
    private val top: Int,
    private val bottom: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = left
        outRect.right = right
        outRect.top = if (position == 0) top else 0
        outRect.bottom = if (position == state.itemCount - 1) bottom else 0
    }
}
