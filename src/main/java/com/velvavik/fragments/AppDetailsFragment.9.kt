package com.velvavik.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.AppDetailActivity
import com.velvavik.activities.Gallery
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.activities.RepliesActivity
import com.velvavik.models.AppInfo
import com.velvavik.models.Review
import com.velvavik.util.StaticResources
import com.velvavik.views.FullHeightImageView

@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {
    private var galleryScroll: HorizontalScrollView? = null
    private var galleryContainer: LinearLayout? = null
    private var appInfo: AppInfo? = null
    private var downloadPathAdapter: DownloadPathAdapter? = null
    private var actionsLayout: LinearLayout? = null
    private var firstLoad = true

    /**
     * One callback per thumbnail. A failed load removes that thumbnail from the gallery row
     * instead of leaving an empty slot.
     */
    private inner class ScreenShotLoadCallback(private val imageView: FullHeightImageView) : Callback {
        override fun onSuccess() {
            imageView.setLoadedOnce(true)
        }

        override fun onError(e: Exception) {
            imageView.setVisibility(View.GONE)
        }
    }

    private fun createHiddenReviewView(params: LinearLayout.LayoutParams): View {
        val relativeLayout = layoutInflater.inflate(R.layout.review, actionsLayout, false) as RelativeLayout
        relativeLayout.layoutParams = params
        // INVISIBLE rather than GONE, so the placeholder still takes its weighted share of the
        // row.
        relativeLayout.visibility = View.INVISIBLE
        return relativeLayout
    }

    /**
     * A MainActivityScrollable host pops every fragment on its back stack, and an
     * AppDetailActivity host finishes. Any other host, or no host, leaves the screen as it is.
     */
    private fun closeScreen(view: View) {
        if (activity != null) {
            if (activity is MainActivityScrollable) {
                val mainActivityScrollable = (activity as MainActivityScrollable?)!!
                mainActivityScrollable.popAllFragmentsOnBackStack()
            } else if (activity is AppDetailActivity) {
                val appDetailActivity = activity as AppDetailActivity?
                appDetailActivity!!.finish()
            }
        }
    }

    internal fun populateReviews(context: Context) {
        try {
            val reviews = appInfo!!.reviews
            if (reviews != null && reviews.size > 0) {
                val marginGrid = StaticResources.dpToPx(8)
                val marginBase = StaticResources.dpToPx(50)
                // Any screen_type other than "phone", compared case-insensitively, gets the
                // two-column grid. Phones get one full review per row.
                if (!getString(R.string.screen_type).equals("phone", ignoreCase = true)) {
                    val layoutParamsReview = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    layoutParamsReview.setMargins(0, marginGrid, 0, marginGrid)
                    var position = 0
                    val reviewsSize = reviews.size
                    while (position < reviewsSize) {
                        val sectionLayout = LinearLayout(context)
                        sectionLayout.orientation = LinearLayout.HORIZONTAL
                        sectionLayout.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        val cellParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        // The left cell takes a right margin and the right cell a left margin, so
                        // two cells in a row are separated by twice marginGrid.
                        cellParams.setMargins(0, marginGrid, marginGrid, marginGrid)
                        cellParams.weight = 1f
                        val leftView = createReviewView(cellParams, reviews[position], context)
                        sectionLayout.addView(leftView)
                        if (position + 1 < reviews.size) {
                            val rightParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            rightParams.setMargins(marginGrid, marginGrid, 0, marginGrid)
                            rightParams.weight = 1f
                            val rightView = createReviewView(rightParams, reviews[position + 1], context)
                            sectionLayout.addView(rightView)
                        } else {
                            // With an odd number of reviews the last row would hold one cell that
                            // fills the whole width. An invisible copy of the review layout,
                            // sharing the left cell's weight-1 params, keeps that cell at half
                            // width. For example, 5 reviews give 3 rows, and the third row pairs
                            // review 4 with the placeholder.
                            sectionLayout.addView(createHiddenReviewView(cellParams))
                        }
                        actionsLayout!!.addView(sectionLayout)
                        position += 2
                    }
                } else {
                    val layoutParamsReview = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // This one params object is shared by every review view on phones, so each
                    // gets the same marginGrid top and marginBase bottom.
                    layoutParamsReview.setMargins(0, marginGrid, 0, marginBase)
                    var position = 0
                    val reviewsLength = reviews.size
                    while (position < reviewsLength) {
                        val relativeLayout = layoutInflater.inflate(R.layout.review, actionsLayout, false) as RelativeLayout
                        relativeLayout.layoutParams = layoutParamsReview
                        val imageViewThumb = relativeLayout.findViewById<ImageView>(R.id.iv_avatar_review)
                        val textViewUser = relativeLayout.findViewById<TextView>(R.id.tv_username_review)
                        val imageViewVerified = relativeLayout.findViewById<ImageView>(R.id.iv_author_verified_review)
                        val textViewReviewDate = relativeLayout.findViewById<TextView>(R.id.tv_date_review)
                        val textViewReviewBody = relativeLayout.findViewById<TextView>(R.id.tv_body_review)
                        val textViewReviewActions = relativeLayout.findViewById<TextView>(R.id.tv_reviews_counter_review)
                        val textViewReviewLikesCounter = relativeLayout.findViewById<TextView>(R.id.tv_likes_counter_review)
                        val textViewOriginalReview = relativeLayout.findViewById<TextView>(R.id.tv_view_original_review)
                        val linearLayoutReviewReplies = relativeLayout.findViewById<LinearLayout>(R.id.ll_reviews_counter_review)
                        val linearLayoutLikesReview = relativeLayout.findViewById<LinearLayout>(R.id.ll_likes_review)
                        val imageViewReviewRating1 = relativeLayout.findViewById<ImageView>(R.id.iv_star1_review)
                        val imageViewReviewRating2 = relativeLayout.findViewById<ImageView>(R.id.iv_star2_review)
                        val imageViewReviewRating3 = relativeLayout.findViewById<ImageView>(R.id.iv_star3_review)
                        val imageViewReviewRating4 = relativeLayout.findViewById<ImageView>(R.id.iv_star4_review)
                        val imageViewReviewRating5 = relativeLayout.findViewById<ImageView>(R.id.iv_star5_review)
                        imageViewReviewRating1.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.app_detail_star_on
                            )
                        )
                        imageViewReviewRating2.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.app_detail_star_off
                            )
                        )
                        imageViewReviewRating3.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.app_detail_star_off
                            )
                        )
                        imageViewReviewRating4.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.app_detail_star_off
                            )
                        )
                        imageViewReviewRating5.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.app_detail_star_off
                            )
                        )
                        // Star 1 is always lit. Stars 2 to 4 light when the rating is at least
                        // their number, and star 5 only when the rating equals exactly 5. A rating
                        // of 3 lights stars 1 to 3. A rating of 0 still shows one lit star, and a
                        // rating above 5 leaves star 5 dark.
                        if (reviews[position].rating >= 2) {
                            imageViewReviewRating2.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.app_detail_star_on
                                )
                            )
                        }
                        if (reviews[position].rating >= 3) {
                            imageViewReviewRating3.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.app_detail_star_on
                                )
                            )
                        }
                        if (reviews[position].rating >= 4) {
                            imageViewReviewRating4.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.app_detail_star_on
                                )
                            )
                        }
                        if (reviews[position].rating == 5) {
                            imageViewReviewRating5.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.app_detail_star_on
                                )
                            )
                        }
                        textViewUser.typeface = UptodownApp.tfRobotoBold
                        textViewReviewDate.typeface = UptodownApp.tfRobotoLight
                        textViewReviewBody.typeface = UptodownApp.tfRobotoLight
                        textViewReviewActions.typeface = UptodownApp.tfRobotoLight
                        textViewReviewLikesCounter.typeface = UptodownApp.tfRobotoLight
                        textViewOriginalReview.typeface = UptodownApp.tfRobotoBold
                        textViewReviewBody.maxLines = 4
                        val user = reviews[position].user
                        if (user?.avatarReviewWithParams != null) {
                            Picasso.get()
                                .load(user.avatarReviewWithParams)
                                .into(imageViewThumb)
                        }
                        if (reviews[position].authorVerified == 1) {
                            imageViewVerified.visibility = View.VISIBLE
                        }
                        if (user != null) {
                            textViewUser.text = user.name
                        }
                        var timeAgo = reviews[position].timeAgo
                        if (timeAgo == null) {
                            val unixTime = reviews[position].unix_time
                            if (unixTime != null) {
                                // unix_time is in seconds and formatDateTime takes milliseconds.
                                // Widening to Long before multiplying matters: any value above
                                // 2,147,483 seconds times 1000 would overflow Int. Flags 0 gives
                                // the default date format, used only when the review has no
                                // timeAgo text.
                                timeAgo = DateUtils.formatDateTime(
                                    context,
                                    unixTime.toLong() * 1000,
                                    0
                                )
                            }
                        }
                        if (timeAgo != null) {
                            textViewReviewDate.text = timeAgo
                        }
                        val body = reviews[position].text
                        textViewReviewLikesCounter.text = reviews[position].likes.toString()
                        // A review with no text hides its body, replies and likes rows, and gets
                        // no click listeners, so those actions exist only for reviews with text.
                        if (body != null && body.isNotEmpty()) {
                            textViewReviewBody.text = body
                            // With zero answers the replies label keeps whatever text the layout
                            // gives it.
                            if (reviews[position].answersCount > 0) {
                                textViewReviewActions.text = String.format(
                                    "%s (%s)",
                                    getString(R.string.reply),
                                    reviews[position].answersCount
                                )
                            }
                            // The tag is the index into this reviews list. openReplies reads it
                            // back against appInfo.reviews, so both must still be the same list
                            // when the click arrives.
                            linearLayoutReviewReplies.tag = position
                            linearLayoutReviewReplies.setOnClickListener { v -> openReplies(v) }
                            linearLayoutReviewReplies.isFocusable = true
                            linearLayoutLikesReview.tag = position
                            linearLayoutLikesReview.setOnClickListener { view: View -> onReviewLikeClick(reviews, view) }
                            linearLayoutLikesReview.isFocusable = true
                        } else {
                            textViewReviewBody.visibility = View.GONE
                            linearLayoutReviewReplies.visibility = View.GONE
                            linearLayoutLikesReview.visibility = View.GONE
                        }
                        actionsLayout!!.addView(relativeLayout)
                        position++
                    }
                }
            } else {
                // actionsLayout is hidden when reviews is null or empty.
                actionsLayout!!.visibility = View.GONE
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun onRetryClick(view: View) {
        openVirusTotalReport()
    }

    private fun openReplies(v: View) {
        // Proceeds only when UptodownApp.preventClicksRepeated() returns true and the fragment is
        // attached. The review and the whole appInfo go along as extras.
        if (UptodownApp.preventClicksRepeated() && activity != null) {
            val position = v.tag as Int
            val intent = Intent(activity!!, RepliesActivity::class.java)
            val review = appInfo!!.reviews!![position]
            intent.putExtra("review", review)
            intent.putExtra("appInfo", appInfo)
            startActivity(intent)
            activity!!.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        }
    }

    private fun onRefreshClick(view: View) {
        openReviews()
    }

    private fun onReviewLikeClick(reviews: ArrayList<Review>, v: View) {
        // A review already marked liked in StaticResources, checked by id, is not sent again. The
        // user gets a short Snackbar instead.
        if (UptodownApp.preventClicksRepeated()) {
            val tag = v.tag as Int
            if (!StaticResources.isReviewLiked(reviews[tag].id)) {
                launchReviewLike(reviews[tag])
            } else {
                Snackbar.make(actionsLayout!!, R.string.review_already_liked, Snackbar.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private fun onPrimaryOpenClick(activity: Activity, view: View) {
        showAppDialog(activity)
    }

    internal fun populateScreenShots() {
        // A null screenShots hides the gallery. A list where every entry is featured also hides
        // it, through showGallery.
        if (appInfo!!.screenShots != null) {
            galleryScroll!!.visibility = View.VISIBLE
            val marginBetween = StaticResources.dpToPx(8)
            // Stays true while no screenshot has been added; the gallery is hidden in that case
            var showGallery = true
            val screenShotList = appInfo!!.screenShots
            val size = screenShotList!!.size
            var i = 0
            while (i < size) {
                // Only screenshots with imageFeatured == 0 get a thumbnail. Nothing is added while
                // the fragment is detached from its activity.
                if (activity != null && appInfo!!.screenShots!![i].imageFeatured == 0) {
                    val imageView = FullHeightImageView(
                        activity!!
                    )
                    val layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                    if (i != 0) {
                        layoutParams.setMargins(marginBetween, 0, 0, 0)
                    }
                    imageView.layoutParams = layoutParams
                    Picasso.get()
                        .load(appInfo!!.screenShots!![i].urlThumbnailWithParams)
                        .into(imageView, ScreenShotLoadCallback(imageView))
                    galleryContainer!!.addView(imageView)
                    // The tag is the index into the full screenShots list, featured entries
                    // included. openGallery sends that same full list, so the index it passes
                    // lines up with it.
                    imageView.tag = i
                    imageView.setOnClickListener { view: View -> openGallery(view) }
                    imageView.isFocusable = true
                    showGallery = false
                }
                i++
            }
            if (showGallery) {
                galleryScroll!!.visibility = View.GONE
            }
        } else {
            galleryScroll!!.visibility = View.GONE
        }
    }

    private fun onSecondaryOpenClick(activity: Activity, view: View) {
        showAppDialog(activity)
    }

    private fun openGallery(v: View) {
        // Skipped while the host is finishing, so no new activity starts from a screen that is
        // closing.
        if (activity != null && !activity!!.isFinishing) {
            val tag = v.tag as Int
            val intent = Intent(activity!!, Gallery::class.java)
            intent.putParcelableArrayListExtra("imagenes", appInfo!!.screenShots)
            intent.putExtra("indice", tag)
            startActivity(intent)
            activity!!.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        }
    }

    private fun onActionClick(view: View) {
        openMoreInfo()
    }

    companion object {
        fun newInstance(appInfo: AppInfo?, idPrograma: Int): AppDetailsFragment {
            val fragment = AppDetailsFragment()
            val args = Bundle()
            // The "appInfo" argument is present only when appInfo is not null. "idPrograma" is
            // always set, so code reading the arguments must allow for a missing appInfo.
            if (appInfo != null) {
                args.putParcelable("appInfo", appInfo)
            }
            args.putInt("idPrograma", idPrograma)
            fragment.arguments = args
            return fragment
        }
    }
}
