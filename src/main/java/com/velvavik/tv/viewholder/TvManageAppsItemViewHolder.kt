/*
 * Shows one manage-apps entry, with its drawable resource in the icon view and its name in the
 * text view. Both views are looked up once, when the holder is built.
 */
package com.velvavik.tv.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.velvavik.R
import com.velvavik.tv.model.TvManageAppsItem

class TvManageAppsItemViewHolder(view: View) : Presenter.ViewHolder(view) {
    private val icon: ImageView = view.findViewById(R.id.iv_icon_manage_apps_item)
    private val name: TextView = view.findViewById(R.id.tv_name_manage_apps_item)

    fun bind(item: TvManageAppsItem) {
        icon.setImageResource(item.drawableId)
        name.text = item.name
    }
}
