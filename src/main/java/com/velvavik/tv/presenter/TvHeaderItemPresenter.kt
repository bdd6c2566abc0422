/*
 * Draws each row header as an icon plus label from the row's custom header item, and fades it from
 * a dimmed alpha to fully opaque as the row's select level rises. onCreateViewHolder loads that
 * alpha, so it must run before onSelectLevelChanged.
 */
package com.velvavik.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import com.velvavik.R
import com.velvavik.tv.model.TvCustomHeaderItem

/** RowHeaderPresenter used to show the rows and headers on the left side. */
class TvHeaderItemPresenter : RowHeaderPresenter() {
    /**
     * Stays 0 until the first onCreateViewHolder runs.
     */
    private var unselectedAlpha = 0f

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Throws ClassCastException unless the item is a ListRow with a TvCustomHeaderItem header.
        val headerItem = (item as ListRow).headerItem as TvCustomHeaderItem
        viewHolder.view.run {
            isFocusable = true
            findViewById<AppCompatImageView>(R.id.header_icon).setImageDrawable(headerItem.icon)
            viewHolder.view.findViewById<TextView>(R.id.header_label).text = headerItem.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        unselectedAlpha = parent.resources.getFraction(
            R.fraction.lb_browse_header_unselect_alpha, 1, 1
        )
        val layoutInflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.tv_header_item, parent, false)
        view.alpha = unselectedAlpha
        return ViewHolder(view)
    }

    override fun onSelectLevelChanged(holder: ViewHolder) {
        // Blends linearly: with a dimmed alpha of 0.5 and a select level of 0.5, alpha is 0.5 +
        // 0.5 × 0.5 = 0.75, and a select level of 1 always gives 1.
        holder.view.alpha = unselectedAlpha + holder.selectLevel * (1f - unselectedAlpha)
    }
}
