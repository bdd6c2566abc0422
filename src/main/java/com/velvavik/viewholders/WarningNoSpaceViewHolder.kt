/*
 * Shows or collapses the no-free-space warning row; GONE removes it from the layout, so it takes
 * up no height when hidden.
 */
package com.velvavik.viewholders

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R

class WarningNoSpaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val llContainer: LinearLayout = itemView.findViewById(R.id.ll_container_warning_not_space_available)

    fun bind(isVisible: Boolean) {
        if (isVisible) {
            llContainer.visibility = View.VISIBLE
        } else {
            llContainer.visibility = View.GONE
        }
    }
}
