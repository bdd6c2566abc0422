/*
 * Renders a category as a single TextView with a start-side icon and forwards its clicks to the
 * listener.
 */
package com.velvavik.viewholders

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.Category

class CategoryViewHolder(
    itemView: View,
    private var listener: HomeClickListener?
) : RecyclerView.ViewHolder(itemView) {
    /**
     * The item view itself must be a TextView; any other root fails this cast at construction.
     */
    var tvName: TextView = itemView as TextView
    fun bind(category: Category) {
        // A null listener makes taps do nothing.
        tvName.setOnClickListener(View.OnClickListener { v ->
            listener?.onCategoryClicked(category)
        })
        tvName.text = category.name
        var drawable: Drawable?
        drawable = when (category.id) {
            521 -> ContextCompat.getDrawable(
                itemView.context, R.drawable.vector_category_communication
            )

            522 -> ContextCompat.getDrawable(itemView.context, R.drawable.vector_category_tools)
            523 -> ContextCompat.getDrawable(itemView.context, R.drawable.vector_category_games)
            524 -> ContextCompat.getDrawable(
                itemView.context, R.drawable.vector_category_multimedia
            )

            525 -> ContextCompat.getDrawable(
                itemView.context, R.drawable.vector_category_productivity
            )

            607 -> ContextCompat.getDrawable(
                itemView.context, R.drawable.vector_category_lifestyle
            )

            else -> ContextCompat.getDrawable(
                itemView.context, R.drawable.vector_circular_shape
            )
        }
        // The relative start position puts the icon on the left in left-to-right layouts and on
        // the right in right-to-left ones, sized to its intrinsic bounds.
        tvName.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
    }

    init {
        tvName.typeface = UptodownApp.tfRobotoBold
    }
}
