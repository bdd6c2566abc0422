/*
 * Lists queued Download records in a RecyclerView, reusing the downloading row layout and
 * DownloadViewHolder with the given click listener. Each row shows the name and total size, with
 * the progress bar hidden and the delete icon shown. removeItem drops one record by position and
 * animates its removal, and setDatos swaps in a new list.
 */
package com.velvavik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.DownloadClickListener
import com.velvavik.models.Download
import com.velvavik.util.StaticResources
import com.velvavik.viewholders.DownloadViewHolder
import java.util.ArrayList

class DownloadsQueueAdapter(
    datos: ArrayList<Download>,
    private val context: Context,
    private val clickListener: DownloadClickListener
) : RecyclerView.Adapter<DownloadViewHolder>() {
    private var downloads: ArrayList<Download> = datos

    override fun getItemCount(): Int {
        return downloads.size
    }

    override fun onBindViewHolder(viewHolder: DownloadViewHolder, position: Int) {
        val download = downloads[position]

        // Without a name, the package name and version code are joined with no separator, so
        // com.example and 12 give com.example12. A null part prints as null.
        viewHolder.tvName.text = download.name ?: (download.packagename + download.versioncode)
        viewHolder.tvSize.typeface = UptodownApp.tfRobotoRegular
        viewHolder.tvDatetime.typeface = UptodownApp.tfRobotoRegular
        viewHolder.tvDatetime.visibility = View.VISIBLE
        viewHolder.tvSize.text = StaticResources.sizeFormatted(download.size)
        viewHolder.pb.visibility = View.INVISIBLE
        viewHolder.ivEliminar.visibility = View.VISIBLE
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DownloadViewHolder {
        val layoutView = LayoutInflater.from(context).inflate(R.layout.downloading, viewGroup, false)
        return DownloadViewHolder(layoutView, clickListener)
    }

    fun removeItem(position: Int) {
        // Positions outside the list are ignored, so a stale position does not throw.
        if (position in 0 until downloads.size) {
            downloads.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun setDatos(downloads: ArrayList<Download>) {
        this.downloads = downloads
    }
}
