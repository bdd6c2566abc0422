/*
 * The adapter keeps its own copy of the app list, replaced in setData, and the header's state in
 * status, cancelAllVisible and protectWarning. Changing status rebinds only row 0. Setting
 * cancelAllVisible or protectWarning rebinds nothing, so callers must notify for those.
 * headerListeners is read by index: 0 for download or install all, 1 for cancel all and 2 for the
 * menu.
 */
package com.velvavik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.listener.UpdateClickListener
import com.velvavik.models.App
import com.velvavik.viewholders.UpdatesViewHolder

/**
 * The pending updates: a first row with the "download all" / "install all" and "cancel all"
 * buttons, then one UpdatesViewHolder row per app. Positions given to the listener are those of
 * the app rows, header left out.
 */
class UpdatesAdapter(apps: ArrayList<App>, private val context: Context, private val listener: UpdateClickListener,
                     private val headerListeners: Array<View.OnClickListener>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A copy, so later changes to the caller's list do not alter the rows without a notify.
     */
    var apps: ArrayList<App> = ArrayList(apps)
        private set
    private var status = STATUS_INVISIBLE
    var cancelAllVisible = false
    var protectWarning: String? = null

    fun setData(apps: ArrayList<App>) {
        this.apps = ArrayList(apps)
        notifyDataSetChanged()
    }

    fun setDownloadAllStatusInstallAll() = setStatus(STATUS_INSTALL_ALL)
    fun setDownloadAllStatusDownloadAll() = setStatus(STATUS_DOWNLOAD_ALL)
    fun setDownloadAllInvisible() = setStatus(STATUS_INVISIBLE)
    fun isInstallAll() = status == STATUS_INSTALL_ALL

    /**
     * Only the header depends on status, so only row 0 is rebound.
     */
    private fun setStatus(value: Int) {
        status = value
        notifyItemChanged(0)
    }

    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAll: TextView = view.findViewById(R.id.tv_download_all_updates)
        val tvCancelAll: TextView = view.findViewById(R.id.tv_cancel_all_updates)
        val tvProtect: TextView = view.findViewById(R.id.tv_protect_updates)

        init {
            // headerListeners needs at least three entries; fewer throw when the header is first
            // created.
            tvAll.setOnClickListener(headerListeners[0])
            tvCancelAll.setOnClickListener(headerListeners[1])
            view.findViewById<View>(R.id.iv_menu_updates).setOnClickListener(headerListeners[2])
        }

        fun bind() {
            tvAll.visibility = if (status == STATUS_INVISIBLE) View.GONE else View.VISIBLE
            // Install-all text and background for STATUS_INSTALL_ALL, download-all otherwise;
            // STATUS_INVISIBLE hides the button above.
            tvAll.setText(if (status == STATUS_INSTALL_ALL) R.string.updates_install_all else R.string.updates_download_all)
            tvAll.setBackgroundResource(if (status == STATUS_INSTALL_ALL) R.drawable.selector_bg_button_install else R.drawable.selector_bg_button_download)
            tvCancelAll.visibility = if (cancelAllVisible) View.VISIBLE else View.GONE
            tvProtect.text = protectWarning
            tvProtect.visibility = if (protectWarning == null) View.GONE else View.VISIBLE
        }
    }

    override fun getItemViewType(position: Int) = if (position == 0) TYPE_HEADER else TYPE_APP

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_HEADER) return HeaderViewHolder(inflater.inflate(R.layout.updates_header, parent, false))
        // The rows report adapter positions; the listener gets them less the header.
        val rowListener = object : UpdateClickListener {
            // The first app, at adapter position 1, reaches the listener as position 0.
            override fun onRowClicked(position: Int) = listener.onRowClicked(position - 1)
            override fun onRowLongClicked(position: Int) = listener.onRowLongClicked(position - 1)
            override fun onAppButtonClicked(position: Int) {
                // Positions of 0 or less are not forwarded, since slot 0 is the header.
                if (position > 0) listener.onAppButtonClicked(position - 1)
            }
        }
        return UpdatesViewHolder(inflater.inflate(R.layout.app_outdated, parent, false), rowListener, context)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows after the header are shifted by one, so position 1 binds apps[0].
        if (holder is HeaderViewHolder) holder.bind() else (holder as UpdatesViewHolder).bindUpdate(apps[position - 1])
    }

    /**
     * The extra one is the header, so an empty list still shows one row.
     */
    override fun getItemCount() = apps.size + 1

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_APP = 1
        /**
         * These status values are only compared with one another and are never shown.
         */
        private const val STATUS_DOWNLOAD_ALL = 0
        private const val STATUS_INSTALL_ALL = 1
        private const val STATUS_INVISIBLE = 2
    }
}
