package com.velvavik.core.viewholders

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.core.R
import com.velvavik.core.listener.SplitClickListener

/** A row of SplitApkAdapter: one split APK that the user can tick. */
class SplitViewHolder(itemView: View, listener: SplitClickListener?) : RecyclerView.ViewHolder(itemView) {
    val checkBox: CheckBox = itemView.findViewById(R.id.cb_split_item)

    init {
        checkBox.setOnClickListener { listener?.onSplitClicked(it, bindingAdapterPosition) }
    }
}
