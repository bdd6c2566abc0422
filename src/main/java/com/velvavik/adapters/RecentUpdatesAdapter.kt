/*
 * Shows recently updated apps in rows bound by AppsViewHolder. The adapter keeps its own copy of
 * the list, both at construction and in setDatos, so later changes to the caller's list don't
 * reach it until setDatos is called again. The datos getter exposes that internal copy.
 */
package com.velvavik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.listener.AppClickListener
import com.velvavik.models.App
import com.velvavik.viewholders.AppsViewHolder

class RecentUpdatesAdapter(datos: ArrayList<App>, private val context: Context, private val listener: AppClickListener) : RecyclerView.Adapter<AppsViewHolder>() {
    private var mDatos: ArrayList<App>? = ArrayList(datos)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AppsViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.app_updated, viewGroup, false)
        return AppsViewHolder(v, listener, context)
    }

    override fun onBindViewHolder(viewHolder: AppsViewHolder, position: Int) {
        viewHolder.bindApp(mDatos!![position])
    }


    override fun getItemCount(): Int {
        return mDatos!!.size
    }

    val datos: ArrayList<App>?
        get() = this.mDatos

    /**
     * Null input yields an empty list and a full refresh.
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
