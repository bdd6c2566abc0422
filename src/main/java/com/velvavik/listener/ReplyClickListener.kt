package com.velvavik.listener

import com.velvavik.models.Review

/**
 * Taps on a reply row's like action.
 */
interface ReplyClickListener {
    fun onReplyLikeClicked(reply: Review)
}
