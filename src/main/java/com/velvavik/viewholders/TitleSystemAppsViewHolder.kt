/*
 * Header row whose text is fixed once at construction. Bind only toggles visibility, using GONE
 * when system apps are hidden so the row takes no space.
 */
package com.velvavik.viewholders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvavik.R

class TitleSystemAppsViewHolder(itemView: View, title: String) : RecyclerView.ViewHolder(
    itemView
) {

    private val title: TextView = itemView.findViewById(R.id.tv_system_apps_title)

    init {
        this.title.text = title
    }

    fun bind(showSystemApps: Boolean) {
        if (showSystemApps) {
            title.visibility = View.VISIBLE
        } else {
            title.visibility = View.GONE
        }
    }
}
