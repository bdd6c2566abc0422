/*
 * Builds a flat list of home-screen rows for a RecyclerView from three row kinds: an optional
 * header, one row per top-by-category list, and featured app cards placed between them. buildData
 * has to run first, because it replaces data. After that, getItemViewType reads each row's stored
 * view type and onCreateViewHolder inflates the matching layout and holder. onBindViewHolder then
 * casts the stored item back to the type that row was built with. updateItem later swaps the app
 * on a featured card in place, and every holder shares the one click listener given to the
 * constructor.
 */
package com.velvavik.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.velvavik.R
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.AppInfo
import com.velvavik.models.Category
import com.velvavik.models.ProgramDay
import com.velvavik.models.TopByCategory
import com.velvavik.viewholders.CardFeaturedViewHolder
import com.velvavik.viewholders.HomeHeaderViewHolder
import com.velvavik.viewholders.HomeTopHorizontalViewHolder

class HomeAdapter(private val listener: HomeClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each entry pairs a row object with its view type, and onBindViewHolder picks its cast by
     * that type, so the two must always match.
     */
    var data: ArrayList<ItemData?> = arrayListOf()
        set(value) {
            field = value
        }

    /**
     * Rebuilds data from scratch and calls no notify method itself. Example: a program day, five
     * tops and one featured app give the rows header, T0, T1, F0, T2, T3, T4. The slot after T3
     * stays empty because the featured apps have run out, and no card follows T4 because it is the
     * last top.
     */
    fun buildData(
        programDay: ProgramDay?,
        categories: ArrayList<Category>,
        miniTops: ArrayList<TopByCategory>,
        featuredApps: ArrayList<AppInfo>
    ){
        // Counts the featured cards used so far. The check against it below keeps
        // featuredApps[featuredIndex] in range.
        var featuredIndex = 0
        data = arrayListOf()

        // The header appears only when a program day is given, and then it sits at position 0;
        // without it, the first top row takes position 0.
        programDay?.let {
            val item = HomeHeader()
            item.programDay = programDay
            item.categories = categories
            val itemData = ItemData()
            itemData.item = item
            itemData.viewType = VIEW_TYPE_HEADER
            data.add(itemData)
        }

        for ((index, topByCategory) in miniTops.withIndex()) {
            val itemData = ItemData()
            itemData.item = topByCategory
            itemData.viewType = VIEW_TYPE_TOP
            data.add(itemData)

            // a featured card follows every second top, but never the last one
            if(index % 2 == 1){
                if(index != miniTops.size -1){
                    if(featuredIndex < featuredApps.size){
                        val featuredItemData = ItemData()
                        featuredItemData.item = featuredApps[featuredIndex]
                        featuredItemData.viewType = VIEW_TYPE_FEATURED
                        data.add(featuredItemData)
                        featuredIndex++
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The type comes straight from the row's ItemData, so it is whichever companion constant
     * buildData stored for that row.
     */
    override fun getItemViewType(position: Int): Int {
        return data[position]?.viewType!!
    }

    /**
     * Each branch casts the row's item to the type buildData stored with that view type:
     * HomeHeader for the header, TopByCategory for tops, and AppInfo for featured cards.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is HomeHeaderViewHolder){
            val item = data[position]?.item as HomeHeader
            holder.bind(item)
        } else if(holder is HomeTopHorizontalViewHolder) {
            if(data[position]?.item is TopByCategory){
                val item = data[position]?.item as TopByCategory
                holder.bind(item)
            }
        } else if(holder is CardFeaturedViewHolder){
            val item = data[position]?.item as AppInfo
            holder.bind(item)
        } else {
            throw IllegalArgumentException("ViewHolder unknown!!")
        }
    }

    /**
     * Each view type inflates its own layout without attaching it to parent, leaving attachment to
     * the RecyclerView; any other type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.home_fragment_header, parent, false)
                HomeHeaderViewHolder(view, listener, context)
            }
            VIEW_TYPE_TOP -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.home_top_horizontal, parent, false)
                HomeTopHorizontalViewHolder(view, listener, context)
            }
            VIEW_TYPE_FEATURED -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.card_featured, parent, false)
                CardFeaturedViewHolder(view, listener, context)
            }
            else -> {
                throw IllegalArgumentException("viewType unknown")
            }
        }
    }

    /**
     * The app is replaced only when position is in range and holds a featured card, so a header or
     * top row is never overwritten with an AppInfo.
     */
    fun updateItem(position: Int, appInfo: AppInfo){
        if(position < data.size && data[position] != null && data[position]!!.viewType == VIEW_TYPE_FEATURED)
            data[position]!!.item = appInfo
        notifyItemChanged(position)
    }

    /**
     * Row object for the header; buildData sets both lateinit fields before the item is added to
     * data.
     */
    class HomeHeader{
        lateinit var programDay: ProgramDay
        lateinit var categories: ArrayList<Category>
    }

    /**
     * Reading item before it is set throws, so buildData sets both item and viewType on every row
     * it adds.
     */
    class ItemData{
        lateinit var item: Any
        var viewType: Int = 0
    }

    /**
     * These values link getItemViewType to onCreateViewHolder and must stay distinct.
     */
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_TOP = 1
        private const val VIEW_TYPE_FEATURED = 3
    }
}
