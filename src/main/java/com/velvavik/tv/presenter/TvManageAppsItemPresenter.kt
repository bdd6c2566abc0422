/*
 * Builds focusable manage-apps item views whose background switches between two colors when focus
 * changes, and leaves binding to the view holder. onCreateViewHolder loads both colors into fields
 * that every view this presenter creates shares, before any focus callback reads them.
 */
package com.velvavik.tv.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.velvavik.R
import com.velvavik.tv.model.TvManageAppsItem
import com.velvavik.tv.viewholder.TvManageAppsItemViewHolder

/** Presenter for [TvManageAppsItem] */
class TvManageAppsItemPresenter : Presenter() {

    /**
     * Both colors stay -1 until onCreateViewHolder first runs.
     */
    private var unfocusedColor: Int = -1
    private var focusedColor: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tv_manage_apps_item, parent, false)
        // Get the colors
        unfocusedColor = ContextCompat.getColor(parent.context, R.color.azul_xapk)
        focusedColor = ContextCompat.getColor(parent.context, R.color.azul_xapk_pressed)
        // Set the focus and listener
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        // The listener captures this presenter, so focus changes read its shared colors.
        view.setOnFocusChangeListener { v, hasFocus -> onItemFocusChanged(this, v, hasFocus) }
        // A new view starts unfocused, so it gets the unfocused color at once.
        applyBackground(view, false)
        return TvManageAppsItemViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Throws ClassCastException for any item that is not a TvManageAppsItem.
        val tvManageAppsItem = item as TvManageAppsItem
        (viewHolder as TvManageAppsItemViewHolder).bind(tvManageAppsItem)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // NOTHING
    }

    /** Updates the background of the [itemView] based on the [hasFocus] value */
    private fun applyBackground(itemView: View, hasFocus: Boolean) {
        val color = if (hasFocus) focusedColor else unfocusedColor
        itemView.setBackgroundColor(color)
    }

    /** Called each time a card has or loses focus */
    private fun onItemFocusChanged(presenter: TvManageAppsItemPresenter, itemView: View, hasFocus: Boolean) {
        presenter.applyBackground(itemView, hasFocus)
    }
}
