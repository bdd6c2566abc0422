/*
 * Fills one old-version row with the version name, the size and date, and a status line. The
 * status is chosen from the installed app and from any download stored under the version's fileId.
 * Each bind opens the database for that single lookup and closes it again, so the row shows the
 * download state at the moment it is bound.
 */
package com.velvavik.tv.viewholder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.velvavik.R
import com.velvavik.models.App
import com.velvavik.models.OldVersion
import com.velvavik.util.DBManager

/** One older version: name, size, date, and what a click does now (installed, downloading, install). */
class TvOldVersionsItemViewHolder(view: View) : Presenter.ViewHolder(view) {
    private val version: TextView = view.findViewById(R.id.tv_version_old_version_item)
    private val details: TextView = view.findViewById(R.id.tv_details_old_version_item)
    private val status: TextView = view.findViewById(R.id.tv_status_old_version_item)

    fun bind(v: OldVersion, ctx: Context, packageName: String?, installedApp: App?) {
        version.text = v.versionName
        // Null parts are dropped, so a size of "12 MB" with no date shows just "12 MB", and when
        // both are null the line is empty.
        details.text = listOfNotNull(v.size, v.lastUpdate).joinToString(" · ")
        val dbManager = DBManager.getInstance(ctx)
        dbManager.abrir()
        // With no fileId there is no lookup and download stays null.
        val download = v.fileId?.let { dbManager.getDownloadByFileId(it) }
        dbManager.cerrar()
        // The first matching case wins. An installed app with the same versionCode shows
        // "installed" even while a download is running. Progress 0, or no stored row, falls
        // through to the download label.
        status.text = when {
            installedApp != null && v.versionCode != null && v.versionCode == installedApp.versionCode ->
                ctx.getString(R.string.status_download_installed)
            download != null && download.progress in 1..99 ->
                ctx.getString(R.string.notification_downloading, download.progress)
            download != null && download.progress == 100 -> ctx.getString(R.string.option_button_install)
            else -> ctx.getString(R.string.updates_button_download_app)
        }
    }
}
