/*
 * Displays replies and lets one reply be swapped for an updated copy with the same id, redrawing
 * only that row. A null reply list shows as empty.
 */
package com.velvavik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.listener.ReplyClickListener
import com.velvavik.models.Review
import com.velvavik.viewholders.ReplyViewHolder

class ReplyAdapter(private var replies: ArrayList<Review>?, private val context: Context, private val listener: ReplyClickListener) : RecyclerView.Adapter<ReplyViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ReplyViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.reply, viewGroup, false)
        return ReplyViewHolder(view, context, listener)
    }

    override fun onBindViewHolder(viewHolder: ReplyViewHolder, position: Int) {
        viewHolder.bindReply(replies!![position])
    }

    override fun getItemCount(): Int {
        return replies?.size ?: 0
    }

    /**
     * Finds the first reply whose id equals the new one's and replaces it in place; for ids [3, 7,
     * 9], an update with id 7 replaces index 1 and redraws row 1. Nothing happens when the list is
     * null.
     */
    fun updateElement(reply: Review) {
        if (replies != null) {
            var i = 0
            var posicionSustitucion = -1
            for (r in replies!!) {
                if (r.id == reply.id) {
                    posicionSustitucion = i
                    break
                }
                i++
            }
            replies!![posicionSustitucion] = reply
            notifyItemChanged(posicionSustitucion)
        }
    }
}
