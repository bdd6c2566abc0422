package com.velvavik.viewholders

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp

/**
 * The pager row at the end of the old versions list: back, current page, forward.
 */
class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val rlBack: RelativeLayout = itemView.findViewById(R.id.rl_back_load_more)
    val rlForward: RelativeLayout = itemView.findViewById(R.id.rl_forward_load_more)
    val tvCurrentPage: TextView = itemView.findViewById(R.id.tv_current_page_load_more)

    init {
        tvCurrentPage.typeface = UptodownApp.tfRobotoBold
    }
}
