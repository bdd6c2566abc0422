/*
 * Builds one flat list of rows from category apps and featured apps, each row tagged with a view
 * type that picks its holder and layout. buildData starts a list with an optional header row, then
 * the category apps, then featured cards placed every tenth slot. addData appends further pages,
 * interleaves their featured cards the same way and notifies the inserted range. getItemViewType,
 * onCreateViewHolder and onBindViewHolder all read the stored type and item from data.
 */
package com.velvavik.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.AppInfo
import com.velvavik.models.TopByCategory
import com.velvavik.viewholders.CardFeaturedViewHolder
import com.velvavik.viewholders.SearchViewHolder
import com.velvavik.viewholders.TopByCategoryHeaderViewHolder

class TopByCategoryAdapter(private val listener: HomeClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var data = ArrayList<ItemData>()
    /**
     * Running total of featured cards inserted by addData and buildData.
     */
    var countAppsFeatured = 0

    fun addData(apps: ArrayList<AppInfo>, topAppsFeaturedByCategory: ArrayList<AppInfo>) {

        val lastPosition = data.size

        apps.forEach {
            val item = ItemData()
            item.item = it
            data.add(item)
        }

        // Featured cards are interleaved every 10 positions
        topAppsFeaturedByCategory.forEachIndexed { index, appInfo ->
            val item = ItemData()
            item.item = appInfo
            item.viewType = CARD_FEATURED_ITEM
            // Slots are counted from the start of the new page, so the first card lands at
            // lastPosition itself; e.g. lastPosition 0 and 25 apps: 3 cards go to 0, 10 and 20 as
            // the size grows to 26, 27 and 28.
            if (lastPosition + index * 10 < this.data.size) {
                data.add(lastPosition + index * 10, item)
                countAppsFeatured++
            } else return@forEachIndexed
        }

        // All inserts fall at or after lastPosition, so this one range covers both the appended
        // apps and the cards.
        notifyItemRangeInserted(lastPosition, data.size - lastPosition)
    }

    fun buildData(topByCategory: TopByCategory, featuredApps: ArrayList<AppInfo>) {
        data  = ArrayList()
        if (featuredApps.size > 0) {
            val item = ItemData()
            item.item = featuredApps[0]
            item.viewType = HORIZONTAL_ITEM
            data.add(item)
            // Removes the header app from the caller's list, so the remaining featured indices
            // start at zero.
            featuredApps.removeAt(0)
        }
        topByCategory.apps.forEach {
            val item = ItemData()
            item.item = it
            data.add(item)
        }
        // Featured cards are interleaved every 10 positions, starting at 10
        featuredApps.forEachIndexed { index, appInfo ->
            val item = ItemData()
            item.item = appInfo
            item.viewType = CARD_FEATURED_ITEM
            // E.g. header plus 30 apps gives size 31; two cards go to 10 and 20, making the size
            // 32 and then 33. No change notification is sent here.
            if ((index + 1) * 10 < this.data.size) {
                data.add((index + 1) * 10, item)
                countAppsFeatured++
            } else return@forEachIndexed
        }
    }

    override fun getItemCount(): Int {
        return this.data.size
    }

    override fun getItemViewType(position: Int): Int {
        return this.data[position].viewType
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when(viewHolder) {
            is TopByCategoryHeaderViewHolder -> viewHolder.bind(this.data[position].item)
            is SearchViewHolder -> viewHolder.bind(this.data[position].item)
            is CardFeaturedViewHolder -> viewHolder.bind(this.data[position].item)
            else -> {
                throw IllegalArgumentException("ViewHolder unknown!!")
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HORIZONTAL_ITEM -> TopByCategoryHeaderViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.categories_fragment_header,
                    viewGroup, false), this.listener)
            VERTICAL_ITEM -> SearchViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.search_item,
                viewGroup, false), this.listener, viewGroup.context)
            CARD_FEATURED_ITEM -> CardFeaturedViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.card_featured,
                viewGroup, false), this.listener, viewGroup.context)
            else -> {
                throw IllegalArgumentException("viewType unknown")
            }
        }
    }

    fun updateItem(position: Int, appInfo: AppInfo) {
        if (position < data.size) {
            // Replaces only when the ids match, so a stale position does not overwrite a different
            // app; the row is redrawn either way.
            if (data[position].item.idPrograma == appInfo.idPrograma) {
                data[position].item = appInfo
            }
        }
        notifyItemChanged(position)
    }

    companion object {
        private const val HORIZONTAL_ITEM = 0
        private const val VERTICAL_ITEM = 1
        private const val CARD_FEATURED_ITEM = 2
    }

    class ItemData {
        /**
         * Must be set before the row is bound; each builder above sets it right after creating the
         * ItemData.
         */
        lateinit var item: AppInfo
        var viewType = VERTICAL_ITEM
    }

}
