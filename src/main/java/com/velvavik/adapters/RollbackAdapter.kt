/*
 * Shows a list of App entries as rollback_item rows, binding each through RollbackViewHolder's
 * bindOldVersion and giving the click listener to every holder. setData swaps in a fresh copy of
 * the given list, or an empty list for null, and redraws all rows; a null list from the
 * constructor shows zero rows.
 */
package com.velvavik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.listener.RecyclerViewItemClickListener
import com.velvavik.models.App
import com.velvavik.viewholders.RollbackViewHolder

class RollbackAdapter (private var apps:ArrayList<App>?, private val context: Context,
                       private val listener : RecyclerViewItemClickListener): RecyclerView.Adapter<RollbackViewHolder>(){

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RollbackViewHolder {
        return RollbackViewHolder(LayoutInflater.from(context)
            .inflate(R.layout.rollback_item, viewGroup, false), listener)
    }

    override fun getItemCount(): Int {
        return  this.apps?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: RollbackViewHolder, i: Int) {
        // Only reached for positions below getItemCount, which is zero while apps is null, so apps
        // is set whenever this runs.
        viewHolder.bindOldVersion(this.apps!![i], this.context)
    }

    fun setData(apps: ArrayList<App>?) {
        this.apps = if (apps != null) ArrayList(apps) else ArrayList()
        notifyDataSetChanged()
    }

}
