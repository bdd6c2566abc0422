/*
 * Displays reviews, passing each row its position, and supports replacing either the whole list or
 * a single review matched by id. A null list shows as empty.
 */
package com.velvavik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.listener.ReviewClickListener
import com.velvavik.models.Review
import com.velvavik.viewholders.ReviewViewHolder

class ReviewAdapter(private var reviews: ArrayList<Review>?, private val context: Context, private val listener: ReviewClickListener) : RecyclerView.Adapter<ReviewViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ReviewViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.review, viewGroup, false)
        return ReviewViewHolder(view, context, listener)
    }

    override fun onBindViewHolder(viewHolder: ReviewViewHolder, position: Int) {
        viewHolder.bindReview(reviews!![position], position)
    }

    override fun getItemCount(): Int {
        return reviews?.size ?: 0
    }

    /**
     * The caller's list itself is kept, not a copy, so later edits to that list appear on the next
     * refresh; every row is redrawn now.
     */
    fun setData(reviews: ArrayList<Review>?) {
        this.reviews = reviews
        notifyDataSetChanged()
    }


    /**
     * Replaces the first review whose id matches the given one and notifies only that row; for ids
     * [4, 8], an update with id 8 replaces index 1. With a null list nothing changes.
     */
    fun updateElement(review: Review) {
        if (reviews != null) {
            var i = 0
            var posicionSustitucion = -1
            for (r in reviews!!) {
                if (r.id == review.id) {
                    posicionSustitucion = i
                    break
                }
                i++
            }
            reviews!![posicionSustitucion] = review
            notifyItemChanged(posicionSustitucion)
        }
    }
}
