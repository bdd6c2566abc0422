/*
 * Lists apps, each paired with the Positive record whose SHA-256 matches the app's
 * case-insensitively, and hands both to the view holder. setDatos replaces the app list with a
 * copy and refreshes every row.
 */
package com.velvavik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.listener.AppClickListener
import com.velvavik.models.App
import com.velvavik.models.Positive
import com.velvavik.viewholders.PositiveAppsViewHolder

class PositiveAppsAdapter(datos: ArrayList<App>, positives: ArrayList<Positive>, private val context: Context, private val clickListener: AppClickListener) : RecyclerView.Adapter<PositiveAppsViewHolder>() {
    private var mDatos: ArrayList<App>? = datos
    private var positives: ArrayList<Positive>? = positives

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PositiveAppsViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.app_positive, viewGroup, false)
        return PositiveAppsViewHolder(view, clickListener, context)
    }

    override fun onBindViewHolder(viewHolder: PositiveAppsViewHolder, position: Int) {
        // Every positive is scanned without stopping, so when several share the hash the last
        // match wins; fBind stays null if none matches.
        var fBind: Positive? = null
        for (i in 0 until positives?.size!!) {
            if (mDatos!![position].sha256.equals(positives?.get(i)?.sha256, ignoreCase = true)) {
                fBind = positives?.get(i)
            }
        }
        viewHolder.bindPositiveApp(mDatos!![position], fBind)
    }

    override fun getItemCount(): Int {
        return mDatos?.size!!
    }

    /**
     * A null list becomes an empty list, so getItemCount then returns 0 instead of failing on !!.
     */
    fun setDatos(datos: ArrayList<App>?) {
        if (datos != null) {
            this.mDatos = ArrayList(datos)
        } else {
            this.mDatos = ArrayList()
        }
        notifyDataSetChanged()
    }
}
