package com.velvavik.listener

/**
 * Taps on a review row's like and reply actions, by adapter position.
 */
interface ReviewClickListener {
    fun onReviewLikeClicked(position: Int)
    fun onReplyToReviewClicked(position: Int)
}
