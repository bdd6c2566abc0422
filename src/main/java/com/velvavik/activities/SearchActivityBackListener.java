/*
 * Stateless click handler with one shared instance that only hands the clicked view to
 * SearchActivity.handleNoopClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class SearchActivityBackListener implements View.OnClickListener {
    public static final SearchActivityBackListener instance = new SearchActivityBackListener();

    private SearchActivityBackListener() {}

    @Override
    public final void onClick(View view) {
        SearchActivity.handleNoopClick(view);
    }
}
