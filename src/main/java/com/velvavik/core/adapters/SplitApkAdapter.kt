/*
 * Shows each ItemCheckable as one checkbox row from split_item. Its text, checked state and
 * compatibility are copied into the holder's checkBox, and incompatible items appear disabled.
 */
package com.velvavik.core.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.core.R
import com.velvavik.core.listener.SplitClickListener
import com.velvavik.core.models.ItemCheckable
import com.velvavik.core.viewholders.SplitViewHolder
import java.util.ArrayList

class SplitApkAdapter(
    private var items: ArrayList<ItemCheckable>?,
    private val listener: SplitClickListener?
) : RecyclerView.Adapter<SplitViewHolder>() {

    override fun getItemCount(): Int {
        // items must be non-null by the time the RecyclerView asks for the count, or the forced
        // unwrap throws.
        return items!!.size
    }

    override fun onBindViewHolder(viewHolder: SplitViewHolder, position: Int) {
        viewHolder.checkBox.text = items!![position].displayableText
        viewHolder.checkBox.isChecked = items!![position].checked
        viewHolder.checkBox.isEnabled = items!![position].compatible
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SplitViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.split_item, viewGroup, false)
        // The possibly null listener is handed unchanged to every holder.
        return SplitViewHolder(view, listener)
    }

}
