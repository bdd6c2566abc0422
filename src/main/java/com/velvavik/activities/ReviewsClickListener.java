/*
 * Stateless click listener, shared as a single instance, that passes each clicked view to
 * ReviewsActivity.onLoadingLayoutClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class ReviewsClickListener implements View.OnClickListener {

    public static final ReviewsClickListener instance = new ReviewsClickListener();

    private ReviewsClickListener() {}

    @Override
    public final void onClick(View view) {
        ReviewsActivity.onLoadingLayoutClick(view);
    }
}
