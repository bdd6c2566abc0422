/*
 * Shows one review reply as a list row. The views are looked up once at construction, when the
 * fonts are set and the likes row is hidden. bindReply then fills the avatar, name, verified
 * badge, date, body and like count for each item. Tapping the likes area passes the bound review
 * to the listener.
 */
package com.velvavik.viewholders

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.ReplyClickListener
import com.velvavik.models.Review

class ReplyViewHolder(
    itemView: View,
    private val context: Context,
    private val listener: ReplyClickListener
) : RecyclerView.ViewHolder(itemView) {
    private val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar_reply)
    private val usernameView: TextView = itemView.findViewById(R.id.tv_username_reply)
    private val verifiedIcon: ImageView = itemView.findViewById(R.id.iv_author_verified_reply)
    private val dateView: TextView = itemView.findViewById(R.id.tv_date_reply)
    private val bodyView: TextView = itemView.findViewById(R.id.tv_body_reply)
    private val likesLayout: LinearLayout = itemView.findViewById(R.id.ll_likes_reply)
    private val likesView: TextView = itemView.findViewById(R.id.tv_likes_reply)

    init {
        usernameView.typeface = UptodownApp.tfRobotoBold
        dateView.typeface = UptodownApp.tfRobotoLight
        bodyView.typeface = UptodownApp.tfRobotoLight
        likesView.typeface = UptodownApp.tfRobotoLight

        likesLayout.visibility = View.GONE
    }

    /**
     * Holders are recycled. Avatar and name are cleared when missing. The date is set only when
     * present, so otherwise it keeps the previous item's value.
     */
    fun bindReply(item: Review) {
        // A recycled view may still have a Picasso load pending from its previous item. Cancelling
        // it first stops that late image from landing here after the view is cleared.
        if (item.user != null && item.user!!.avatarReviewWithParams != null) {
            Picasso.get().load(item.user!!.avatarReviewWithParams).into(avatarView)
        } else {
            Picasso.get().cancelRequest(avatarView)
            avatarView.setImageDrawable(null)
        }
        usernameView.text = item.user?.name ?: ""
        // Only the value 1 shows the badge. INVISIBLE rather than GONE keeps the badge's space, so
        // the row layout does not shift between items.
        if (item.authorVerified == 1) {
            verifiedIcon.visibility = View.VISIBLE
        } else {
            verifiedIcon.visibility = View.INVISIBLE
        }
        // A ready-made timeAgo string takes priority, and unix_time is used only when timeAgo is
        // null. Flags 0 leaves the date format to the DateUtils defaults.
        if (item.timeAgo != null) {
            dateView.text = item.timeAgo
        } else if (item.unix_time != null) {
            // unix_time is in seconds, DateUtils expects milliseconds
            dateView.text =
                DateUtils.formatDateTime(context, item.unix_time!!.toLong() * 1000L, 0)
        }
        bodyView.text = item.textFormatted
        likesView.text = item.likes.toString()

        // The listener is set again on every bind, so the click reports the review bound most
        // recently, not one captured by an earlier bind of this recycled holder.
        likesLayout.setOnClickListener {
            listener.onReplyLikeClicked(item)
        }
    }
}
