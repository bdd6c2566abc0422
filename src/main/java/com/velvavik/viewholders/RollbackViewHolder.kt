/*
 * Binds one rollback row and loads the installed package's icon only once, keeping it in the
 * shared StaticResources.hashMapIconos cache keyed by package name. Click handling reads the
 * current adapter position at click time.
 */
package com.velvavik.viewholders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.RecyclerViewItemClickListener
import com.velvavik.models.App
import com.velvavik.util.StaticResources

/**
 * One installed app on the rollback list: icon, name and installed version. A tap gives the
 * listener the row's position.
 */
class RollbackViewHolder(itemView: View, private val listener: RecyclerViewItemClickListener) : RecyclerView.ViewHolder(itemView) {
    private val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon_rollback_item)
    private val tvName: TextView = itemView.findViewById(R.id.tv_name_rollback_item)
    private val tvVersion: TextView = itemView.findViewById(R.id.tv_version_rollback_item)

    init {
        tvName.typeface = UptodownApp.tfRobotoRegular
        tvVersion.typeface = UptodownApp.tfRobotoLight
        itemView.setOnClickListener {
            // NO_POSITION means the row is being removed or is not laid out yet, so no click is
            // reported.
            if (adapterPosition != RecyclerView.NO_POSITION) listener.onRowClicked(adapterPosition)
        }
    }

    fun bindOldVersion(app: App, context: Context) {
        val packagename = app.packagename
        if (packagename != null) {
            var icon = StaticResources.hashMapIconos[packagename]
            if (icon == null) {
                // If the package manager cannot give the icon, the launcher drawable is used and
                // cached too, so later binds of that package skip the lookup.
                icon = try {
                    context.packageManager.getApplicationIcon(packagename)
                } catch (e: Exception) {
                    ContextCompat.getDrawable(context, R.drawable.ic_launcher)
                }
                StaticResources.hashMapIconos[packagename] = icon
            }
            ivIcon.setImageDrawable(icon)
        }
        tvName.text = app.name
        tvVersion.text = app.versionName
    }
}
