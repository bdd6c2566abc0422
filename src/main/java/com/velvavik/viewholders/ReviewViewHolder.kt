/*
 * Binds one Review into the row: star tints, avatar through Picasso, author, verified mark, date,
 * text, like count and reply label. Click listeners are set again on every bind and capture the
 * position passed in, so a recycled row reports the item it currently shows.
 */
package com.velvavik.viewholders

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.ReviewClickListener
import com.velvavik.models.Review

/**
 * One row of the reviews list (layout review): author, stars, date, text, likes and the reply
 * action, which report the row's position to the listener.
 */
class ReviewViewHolder(
    itemView: View,
    private val context: Context,
    private val listener: ReviewClickListener
) : RecyclerView.ViewHolder(itemView) {
    private val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar_review)
    private val usernameView: TextView = itemView.findViewById(R.id.tv_username_review)
    private val verifiedIcon: ImageView = itemView.findViewById(R.id.iv_author_verified_review)
    private val dateView: TextView = itemView.findViewById(R.id.tv_date_review)
    private val bodyView: TextView = itemView.findViewById(R.id.tv_body_review)
    private val likesLayout: LinearLayout = itemView.findViewById(R.id.ll_likes_review)
    private val likesView: TextView = itemView.findViewById(R.id.tv_likes_counter_review)
    private val replyView: TextView = itemView.findViewById(R.id.tv_reply_review)
    /**
     * Index 0 is star 1 and index 4 is star 5, which the rating loop relies on.
     */
    private val stars: Array<ImageView> = arrayOf(
        itemView.findViewById(R.id.iv_star1_review),
        itemView.findViewById(R.id.iv_star2_review),
        itemView.findViewById(R.id.iv_star3_review),
        itemView.findViewById(R.id.iv_star4_review),
        itemView.findViewById(R.id.iv_star5_review)
    )

    init {
        usernameView.typeface = UptodownApp.tfRobotoBold
        dateView.typeface = UptodownApp.tfRobotoLight
        bodyView.typeface = UptodownApp.tfRobotoLight
        likesView.typeface = UptodownApp.tfRobotoLight
        replyView.typeface = UptodownApp.tfRobotoLight
    }

    fun bindReview(review: Review, position: Int) {
        // As on the detail screen: star 1 always lit, star n lit when rating >= n.
        for (i in stars.indices) {
            // Example: rating 3 lights indices 0, 1 and 2 and leaves 3 and 4 off. Rating 0 still
            // lights index 0.
            val on = i == 0 || review.rating >= i + 1
            stars[i].setColorFilter(
                ContextCompat.getColor(context, if (on) R.color.app_detail_star_on else R.color.app_detail_star_off)
            )
        }
        val user = review.user
        if (user?.avatarReviewWithParams != null) {
            Picasso.get().load(user.avatarReviewWithParams).into(avatarView)
        } else {
            // Cancelling stops an avatar that is still loading for this row's previous review from
            // landing in the recycled view.
            Picasso.get().cancelRequest(avatarView)
            avatarView.setImageDrawable(null)
        }
        usernameView.text = user?.name
        // Only the value 1 shows the badge. Any other value hides it and frees its space.
        verifiedIcon.visibility = if (review.authorVerified == 1) View.VISIBLE else View.GONE
        // A ready-made relative time wins over unix_time. With neither, the date is cleared so a
        // recycled row shows no stale date.
        if (review.timeAgo != null) {
            dateView.text = review.timeAgo
        } else if (review.unix_time != null) {
            // unix_time is in seconds, DateUtils expects milliseconds
            dateView.text = DateUtils.formatDateTime(context, review.unix_time!!.toLong() * 1000L, 0)
        } else {
            dateView.text = null
        }
        bodyView.text = review.textFormatted
        likesView.text = review.likes.toString()
        // With 2 answers the label is the reply string followed by " (2)". With none it is the
        // plain string.
        replyView.text = if (review.answersCount > 0) {
            context.getString(R.string.reply) + " (" + review.answersCount + ")"
        } else {
            context.getString(R.string.reply)
        }
        likesLayout.setOnClickListener { listener.onReviewLikeClicked(position) }
        replyView.setOnClickListener { listener.onReplyToReviewClicked(position) }
    }
}
