/*
 * Shows one page of an app's older versions as rows, followed by one paging footer. Each row's
 * action button is chosen from three sources: the installed app, the download record in the local
 * database and shared install/uninstall state. getItemViewType gives type 1 to the version rows
 * and type 0 to the footer position, and onCreateViewHolder inflates the matching layout. The
 * caller sets the page number, the version list and the installed app through the setters, and
 * none of them notifies the adapter, so a refresh must be requested separately.
 */
package com.velvavik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.listener.OldVersionClickListener
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.OldVersion
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.viewholders.LoadMoreViewHolder
import com.velvavik.viewholders.OldVersionViewHolder

/**
 * appInfo.oldVersions must be non-null whenever the list is laid out, since every count, type and
 * bind call dereferences it with !!.
 */
class OldVersionAdapter(private var appInfo: AppInfo, private var appInstalled: App?, private val context: Context, private val listener: OldVersionClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val textColor: Int = ContextCompat.getColor(context, R.color.blanco)
    /**
     * Zero-based page index; the footer shows page + 1, so page 0 is displayed as 1.
     */
    private var page: Int = 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            1 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.old_version_item, viewGroup, false)
                holder = OldVersionViewHolder(view, listener)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.load_more_versions, viewGroup, false)
                holder = LoadMoreViewHolder(view)
            }
        }
        return holder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is OldVersionViewHolder) {
            viewHolder.tvVersion.text = appInfo.oldVersions!![position].versionName
            if (appInfo.oldVersions!![position].lastUpdate != null)
                viewHolder.tvDate.text = appInfo.oldVersions!![position].lastUpdate!!

            // A row whose versionCode equals the installed app's is shown as installed, or as
            // uninstalling when the shared uninstall package name equals this app's.
            if (appInstalled?.versionCode == appInfo.oldVersions!![position].versionCode) {
                viewHolder.pb.visibility = View.INVISIBLE
                viewHolder.rlAction.background = ContextCompat.getDrawable(context, R.drawable.selector_bg_button_install)
                viewHolder.tvAction.text = context.getString(R.string.app_installed)
                if (StaticResources.packagenameUninstalling == appInfo.packagename) {
                    viewHolder.tvAction.text = context.getString(R.string.uninstalling)
                }
            } else {
                viewHolder.pb.isIndeterminate = false
                // The database is opened and closed on every bind, just to read this version's
                // download record by fileId.
                val db = DBManager.getInstance(context)
                db.abrir()
                val download = db.getDownloadByFileId(appInfo.oldVersions!![position].fileId)
                db.cerrar()
                // Progress strictly between 0 and 100 means a download is in flight; for example,
                // 40 shows a determinate bar at 40 and a Cancel button.
                if (download != null && download.progress > 0 && download.progress < 100) {
                    viewHolder.pb.progress = download.progress
                    viewHolder.pb.visibility = View.VISIBLE
                    viewHolder.tvAction.text = context.getString(android.R.string.cancel)
                    viewHolder.tvAction.setTextColor(textColor)
                    viewHolder.rlAction.background = ContextCompat.getDrawable(context, R.drawable.selector_bg_button_cancel)
                } else {
                    // A root install of this exact package (compared case-insensitively) and
                    // version code shows an indeterminate bar, then returns before the button
                    // background is set.
                    if (StaticResources.rootPackagenameInstalling != null && StaticResources.rootPackagenameInstalling.equals(appInfo.packagename, ignoreCase = true) && StaticResources.rootVersionCodeInstalling == appInfo.oldVersions!![position].versionCode!!.toInt()) {
                        viewHolder.pb.visibility = View.VISIBLE
                        viewHolder.pb.isIndeterminate = true
                        viewHolder.tvAction.text = context.getString(R.string.installing)
                        return
                    }
                    viewHolder.pb.visibility = View.INVISIBLE
                    // A finished download (progress 100) offers rollback; no record, or progress
                    // 0, offers download.
                    if (download != null && download.progress == 100) {
                        viewHolder.tvAction.setText(R.string.rollback_title)
                        viewHolder.rlAction.background = ContextCompat.getDrawable(context, R.drawable.selector_bg_button_install)
                    } else {
                        viewHolder.tvAction.text = context.getString(R.string.updates_button_download_app)
                        viewHolder.rlAction.background = ContextCompat.getDrawable(context, R.drawable.selector_bg_button_download)
                    }
                }
            }
        } else if (viewHolder is LoadMoreViewHolder) {
            viewHolder.rlBack.setOnClickListener { listener.onPreviousPage() }

            viewHolder.rlForward.setOnClickListener { listener.onNextPage() }

            // The back button is hidden on the first page.
            if (page <= 0) {
                viewHolder.rlBack.visibility = View.INVISIBLE
            } else {
                viewHolder.rlBack.visibility = View.VISIBLE
            }
            // Fewer than 20 rows is taken as the last page, so forward is hidden; exactly 20 rows
            // keeps it visible.
            if (appInfo.oldVersions!!.size < 20) {
                viewHolder.rlForward.visibility = View.INVISIBLE
            } else {
                viewHolder.rlForward.visibility = View.VISIBLE
            }
            viewHolder.tvCurrentPage.text = (page + 1).toString()
        }
    }

    /**
     * The extra position is the footer, so an empty version list still yields 1 item.
     */
    override fun getItemCount(): Int {
        return appInfo.oldVersions!!.size + 1
    }

    /**
     * Positions 0 to size-1 are version rows and position size is the footer; for example, 20
     * versions give rows 0–19 and the footer at 20.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < appInfo.oldVersions!!.size) {
            1
        } else {
            0
        }
    }

    /**
     * Replaces the list held by the shared appInfo object; no change notification is sent here.
     */
    fun setDatos(oldVersions: ArrayList<OldVersion>?) {
        appInfo.oldVersions = oldVersions
    }

    fun setPage(page: Int) {
        this.page = page
    }

    fun setAppInstalled(appInstalled: App?) {
        this.appInstalled = appInstalled
    }
}
