package com.velvavik.viewholders

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.UptodownProtectListener
import com.velvavik.models.Positive

/**
 * The protect card: whether the server flagged any of the installed apps (null while the check
 * has not answered). A tap goes to the listener.
 */
class UptodownProtectViewHolder(itemView: View, private val listener: UptodownProtectListener) : RecyclerView.ViewHolder(itemView) {
    private val tvStatus: TextView = itemView.findViewById(R.id.tv_status_protect)

    init {
        (itemView.findViewById(R.id.tv_title_protect) as TextView).typeface = UptodownApp.tfRobotoBold
        tvStatus.typeface = UptodownApp.tfRobotoRegular
        itemView.setOnClickListener { listener.onProtectClicked() }
    }

    fun bindUptodownProtect(positives: ArrayList<Positive>?, context: Context) {
        tvStatus.text = when {
            positives == null -> context.getString(R.string.protect_checking)
            positives.isEmpty() -> context.getString(R.string.protect_no_positives)
            else -> context.getString(R.string.protect_positives, positives.size)
        }
    }
}
