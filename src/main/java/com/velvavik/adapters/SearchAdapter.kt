/*
 * Shows AppInfo search results as search_item rows, each a SearchViewHolder given the shared
 * listener and context. setData replaces the list and redraws all rows; a null list shows nothing.
 */
package com.velvavik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.AppInfo
import com.velvavik.viewholders.SearchViewHolder

class SearchAdapter(private var apps: ArrayList<AppInfo>?, private val listener: HomeClickListener,
                    private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return SearchViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.search_item,
            viewGroup, false), this.listener, this.context)
    }

    override fun getItemCount(): Int {
        return this.apps?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        (viewHolder as SearchViewHolder).bind(apps?.get(i))
    }

    fun setData(apps: ArrayList<AppInfo>?) {
        // Keeps the caller's list itself, not a copy, so later edits to that list appear on the
        // next bind.
        this.apps = apps
        this.notifyDataSetChanged()
    }

}
