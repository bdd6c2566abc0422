/*
 * Click handler that keeps one SearchActivity and, on every click, forwards it with the clicked
 * view to SearchActivity.handleBackClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class SearchActivityViewListener implements View.OnClickListener {
    public final SearchActivity activity;

    public SearchActivityViewListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SearchActivity.handleBackClick(this.activity, view);
    }
}
