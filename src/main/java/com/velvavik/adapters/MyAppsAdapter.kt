/*
 * Lists the user's apps in a RecyclerView below a fixed protection row, followed by an optional
 * system-apps title and the system apps. The data list mixes String markers with App objects.
 * getItemViewType tells these apart by type and value, and it also splits apps into outdated and
 * up-to-date rows by their status. onCreateViewHolder maps each view type to a layout and a holder
 * with its own listener. setData rebuilds and redraws the whole list, while setPositives refreshes
 * only the protection row.
 */
package com.velvavik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.velvavik.R
import com.velvavik.listener.AppClickListener
import com.velvavik.listener.UpdateClickListener
import com.velvavik.listener.UptodownProtectListener
import com.velvavik.models.App
import com.velvavik.models.Positive
import com.velvavik.viewholders.AppsViewHolder
import com.velvavik.viewholders.TitleSystemAppsViewHolder
import com.velvavik.viewholders.UpdatesViewHolder
import com.velvavik.viewholders.UptodownProtectViewHolder

class MyAppsAdapter(apps: ArrayList<App>, systemApps: ArrayList<App>?, private val context: Context, private val applistener: AppClickListener, private val updatelistener: UpdateClickListener, private val uptodownProtectListener: UptodownProtectListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the String markers and App objects; the init block fills it, so it is ready before any
     * RecyclerView call.
     */
    lateinit var data: ArrayList<Any>
    /**
     * Kept apart from data and handed to the protection row on each bind; it stays null until
     * setPositives is called.
     */
    private var positives: ArrayList<Positive>? = null
    /**
     * populateData always puts the protection marker first, so this becomes 0.
     */
    private var protectPosition = -1

    init {
        populateData(apps, systemApps)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Example: three apps and two system apps give [marker, A1, A2, A3, title, S1, S2], which is
     * seven rows. A null or empty systemApps list adds no title row and gives four rows.
     */
    private fun populateData(apps: ArrayList<App>, systemApps: ArrayList<App>?) {
        data = ArrayList()
        data.add("uptodown_protect")
        protectPosition = 0
        data.addAll(apps)
        if (systemApps != null) {
            if (systemApps.size > 0) {
                data.add("title_system_apps")
                data.addAll(systemApps)
            }
        }
    }

    /**
     * Markers are matched by String value, so these strings must equal the ones added in
     * populateData; any other String or type throws.
     */
    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        return if (item is App) {
            // Only the OUTDATED status gets the update row; every other status is shown as up to
            // date.
            if (item.status == App.Status.OUTDATED) {
                VIEW_TYPE_OUTDATED
            } else {
                VIEW_TYPE_UPDATED
            }
        } else if (item is String) {
            if (item == "uptodown_protect") {
                VIEW_TYPE_PROTECT
            } else if(item == "title_system_apps"){
                VIEW_TYPE_TITLE_SYSTEM_APPS
            } else {
                throw IllegalArgumentException()
            }
        } else {
            throw IllegalArgumentException()
        }
    }

    /**
     * The branch is chosen by holder class, which onCreateViewHolder fixed from the view type, so
     * each cast to App matches the row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AppsViewHolder) {
            holder.bindApp(data[position] as App)
        } else if (holder is UpdatesViewHolder) {
            holder.bindUpdate(data[position] as App)
        } else if (holder is UptodownProtectViewHolder) {
            // This row binds from the positives field rather than from data, which lets
            // setPositives refresh it alone.
            holder.bindUptodownProtect(positives, context)
        } else if(holder is TitleSystemAppsViewHolder){
            holder.bind(true)
        } else {
            throw IllegalArgumentException("ViewHolder unknown!!")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {

            VIEW_TYPE_UPDATED -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.app_updated, parent, false)
                AppsViewHolder(view, applistener, context)
            }
            VIEW_TYPE_OUTDATED -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.app_outdated, parent, false)
                UpdatesViewHolder(view, updatelistener, context)
            }
            VIEW_TYPE_PROTECT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.uptodown_protect, parent, false)
                UptodownProtectViewHolder(view, uptodownProtectListener)
            }
            VIEW_TYPE_TITLE_SYSTEM_APPS -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.my_apps_title_system_apps, parent, false)
                // The title text is read from resources each time a title holder is created and is
                // passed into the holder.
                val text = context.getString(R.string.system_apps_title)
                TitleSystemAppsViewHolder(view, text)
            }
            else -> {
                throw IllegalArgumentException("viewType unknown")
            }
        }
    }

    /**
     * Replaces every row and signals a full data-set change, because row positions and types may
     * all shift.
     */
    fun setData(apps: ArrayList<App>, systemApps: ArrayList<App>?) {
        populateData(apps, systemApps)
        notifyDataSetChanged()
    }

    /**
     * Stores the list, which may be null, and redraws only the row at protectPosition.
     */
    fun setPositives(positives: ArrayList<Positive>?) {
        this.positives = positives
        notifyItemChanged(protectPosition)
    }

    /**
     * These values link getItemViewType to onCreateViewHolder and must stay distinct.
     */
    companion object {
        private const val VIEW_TYPE_UPDATED = 0
        private const val VIEW_TYPE_OUTDATED = 1
        private const val VIEW_TYPE_PROTECT = 3
        private const val VIEW_TYPE_TITLE_SYSTEM_APPS = 4
    }
}
