/*
 * Binds one search result row: the name and short description always, a status badge in place of
 * the description when the package is installed, and an icon from local or network sources. For
 * installed apps, bind reads the update and app records from DBManager between abrir and cerrar,
 * then picks an "update" or "installed" badge. Icons for installed packages come from the shared
 * StaticResources.hashMapIconos cache, filled from the package manager on a miss, and Picasso
 * loads the remote icon otherwise. A click on the row goes to the optional HomeClickListener with
 * the holder's adapter position.
 */
package com.velvavik.viewholders

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.AppInfo
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.views.RoundedCornersTransformation

class SearchViewHolder(
    itemView: View,
    private val clickListener: HomeClickListener?,
    private val context: Context
) : RecyclerView.ViewHolder(itemView) {

    private val layout: RelativeLayout = itemView.findViewById(R.id.rl_search_item)

    var ivIcon: ImageView = itemView.findViewById(R.id.iv_logo_search_item)

    var tvName: TextView = itemView.findViewById(R.id.tv_name_search_item)

    var tvDesc: TextView = itemView.findViewById(R.id.tv_desc_search_item)

    private val tvStatus: TextView = itemView.findViewById(R.id.tv_status_search_item)

    init {
        tvName.typeface = UptodownApp.tfRobotoBold
        tvDesc.typeface = UptodownApp.tfRobotoLight
        tvStatus.typeface = UptodownApp.tfRobotoRegular
    }

    fun bind(appInfo: AppInfo?) {
        // A null item returns early, so the recycled row keeps whatever an earlier bind set.
        if (appInfo == null) return

        // The listener is set again on each bind so that the lambda captures the current item
        // rather than the one the recycled holder showed before.
        layout.setOnClickListener { handleItemClick(it, appInfo) }

        tvName.text = appInfo.nombre
        tvDesc.text = appInfo.descripcioncorta

        var icon: Drawable? = null
        val isInstalled = UptodownApp.isAppInstalled(appInfo.packagename)
        if (isInstalled) {
            val db = DBManager.getInstance(context)
            // Both lookups run between abrir and cerrar, so their results are read before the
            // connection closes.
            db.abrir()
            val update = db.getUpdate(appInfo.packagename)
            val dbApp = db.getApp(appInfo.packagename)
            db.cerrar()

            // The update badge needs all four conditions: an update record, ignoreVersion 0, an
            // app record, and exclude 0. For example, ignoreVersion 1 or a missing app record
            // falls through to the installed badge.
            if (update != null && update.ignoreVersion == 0 &&
                dbApp != null && dbApp.exclude == 0
            ) {
                tvStatus.text = context.getString(R.string.status_download_update)
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.blanco))
                tvStatus.background = ContextCompat.getDrawable(
                    context,
                    R.drawable.bg_status_download_update
                )
            } else {
                tvStatus.text = context.getString(R.string.status_download_installed)
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.blue_primary))
                tvStatus.background = ContextCompat.getDrawable(
                    context,
                    R.drawable.bg_status_download_installed
                )
            }

            // For installed apps the badge takes the description's place. Both visibilities are
            // set in both branches because holders are reused.
            tvStatus.visibility = View.VISIBLE
            tvDesc.visibility = View.GONE
        } else {
            tvStatus.visibility = View.GONE
            tvDesc.visibility = View.VISIBLE
        }

        // Installed apps use the cached icon, or load it from the package manager and cache it
        if (isInstalled && appInfo.packagename != null) {
            // If the package manager lookup fails, null is stored, which reads the same as a
            // missing entry, so the lookup runs again on the next bind.
            icon = StaticResources.hashMapIconos!![appInfo.packagename!!] as Drawable?
            if (icon == null) {
                try {
                    icon = context.packageManager
                        .getPackageInfo(appInfo.packagename!!, 0)
                        .applicationInfo
                        .loadIcon(context.packageManager)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                StaticResources.hashMapIconos!!.put(appInfo.packagename!!, icon)
            }
        }

        if (icon != null) {
            // Cancelling first stops a network load still pending from an earlier bind of this
            // recycled view from replacing the local drawable.
            Picasso.get().cancelRequest(ivIcon)
            ivIcon.setImageDrawable(icon)
        } else {
            // The network icon gets 5 dp rounded corners and shows the launcher icon while it
            // loads.
            val rounded = RoundedCornersTransformation(StaticResources.dpToPx(5), 0)
            Picasso.get().load(appInfo.iconoWithParams)
                .placeholder(R.drawable.ic_launcher)
                .transform(rounded)
                .into(ivIcon)
        }

        // A crown is drawn at the end of the name only when fromUnity is 1. The else branch clears
        // it so a reused row does not keep it.
        if (appInfo.fromUnity == 1) {
            tvName.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(context, R.drawable.vector_crown_with_bg),
                null
            )
        } else {
            tvName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    private fun handleItemClick(view: View, appInfo: AppInfo) {
        // The position is read at click time, not at bind time, so it reflects any shifts in the
        // adapter since the item was bound.
        clickListener?.onAppInfoClicked(view, appInfo, absoluteAdapterPosition)
    }
}
