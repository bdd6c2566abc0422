/*
 * Binds one flagged app row from an App and its optional Positive, taking the icon from the
 * installed package. The click listener is set once in init and reads the current adapter position
 * at click time, so it stays right after rows move.
 */
package com.velvavik.viewholders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.AppClickListener
import com.velvavik.models.App
import com.velvavik.models.Positive

/**
 * One installed app the server flagged: icon, name and how many scanners detect it. A tap gives
 * the listener the row's position.
 */
class PositiveAppsViewHolder(itemView: View, private val listener: AppClickListener, private val context: Context) : RecyclerView.ViewHolder(itemView) {
    private val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon_positive)
    private val tvName: TextView = itemView.findViewById(R.id.tv_name_positive)
    private val tvPositives: TextView = itemView.findViewById(R.id.tv_positives)

    init {
        tvName.typeface = UptodownApp.tfRobotoBold
        tvPositives.typeface = UptodownApp.tfRobotoRegular
        // NO_POSITION means the row is being removed or is not laid out yet, so no click is
        // reported.
        itemView.setOnClickListener { v ->
            if (adapterPosition != RecyclerView.NO_POSITION) listener.onRowClicked(v, adapterPosition)
        }
    }

    fun bindPositiveApp(app: App, positive: Positive?) {
        try {
            // A null package name throws here, as an uninstalled package does, and both fall back
            // to the launcher icon.
            ivIcon.setImageDrawable(context.packageManager.getApplicationIcon(app.packagename!!))
        } catch (e: Exception) {
            ivIcon.setImageResource(R.drawable.ic_launcher)
        }
        tvName.text = app.name
        // A missing Positive shows 0 detections.
        tvPositives.text = context.getString(R.string.protect_detections, positive?.positives ?: 0)
    }
}
