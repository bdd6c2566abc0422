/*
 * Holds a ReviewsActivity and hands each click on the attached view to
 * ReviewsActivity.onNavigationClick, passing both that activity and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class ReviewsActivityClickListener
implements View.OnClickListener {
    public final ReviewsActivity reviewsActivity;

    public ReviewsActivityClickListener(ReviewsActivity reviewsActivity) {
        this.reviewsActivity = reviewsActivity;
    }

    @Override
    public final void onClick(View view) {
        ReviewsActivity.onNavigationClick(this.reviewsActivity, view);
    }
}
