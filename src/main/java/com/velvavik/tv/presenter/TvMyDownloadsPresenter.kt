/*
 * Shows downloaded files as focusable items whose background flips between a default and a
 * selected color as focus changes, and hands binding to the view holder along with the view's
 * context. Both colors are loaded in onCreateViewHolder and shared by all views the presenter
 * makes.
 */
package com.velvavik.tv.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.velvavik.R
import com.velvavik.tv.viewholder.TvMyDownloadsItemViewHolder
import java.io.File

/** Presenter for [File]  */
class TvMyDownloadsPresenter : Presenter() {
    /**
     * Stays -1, as does selectedColor, until the first onCreateViewHolder runs.
     */
    private var defaultColor: Int = -1
    private var selectedColor: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val viewHolder = LayoutInflater.from(parent.context).inflate(R.layout.tv_download_item, parent, false)
        defaultColor = ContextCompat.getColor(parent.context, R.color.tv_default_background)
        selectedColor = ContextCompat.getColor(parent.context, R.color.tv_selected_background)
        // Set the focus
        viewHolder.isFocusable = true
        viewHolder.isFocusableInTouchMode = true
        viewHolder.setOnFocusChangeListener { view, hasFocus -> applyBackground(view, hasFocus) }
        // Sets the default color now, since the listener only fires on a later focus change.
        applyBackground(viewHolder, false)
        return TvMyDownloadsItemViewHolder(viewHolder)
    }

    /**
     * The item must be a File, or the cast throws ClassCastException.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        (viewHolder as TvMyDownloadsItemViewHolder).bind(item as File, viewHolder.view.context)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // NOTHING
    }

    /** Updates the background of the [itemView] based on the [hasFocus] value */
    private fun applyBackground(itemView: View, hasFocus: Boolean) {
        val color = if (hasFocus) selectedColor else defaultColor
        itemView.setBackgroundColor(color)
    }
}
