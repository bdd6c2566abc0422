/*
 * Click handler that keeps one SearchActivity and, on every click, forwards it with the clicked
 * view to SearchActivity.handleClearClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class SearchActivityOpenListener implements View.OnClickListener {
    public final SearchActivity activity;

    public SearchActivityOpenListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SearchActivity.handleClearClick(this.activity, view);
    }
}
