/*
 * Click handler that keeps one SearchActivity and, on every click, forwards it with the clicked
 * view to SearchActivity.handleVoiceClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class SearchActivityTapListener implements View.OnClickListener {
    public final SearchActivity activity;

    public SearchActivityTapListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SearchActivity.handleVoiceClick(this.activity, view);
    }
}
