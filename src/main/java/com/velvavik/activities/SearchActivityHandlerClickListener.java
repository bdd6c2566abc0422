/*
 * Forwards each view click to the static SearchActivity.RecentSearchAdapter.handleDeleteClick,
 * passing the adapter captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class SearchActivityHandlerClickListener implements View.OnClickListener {

    public final SearchActivity.RecentSearchAdapter handler;

    public SearchActivityHandlerClickListener(SearchActivity.RecentSearchAdapter handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        SearchActivity.RecentSearchAdapter.handleDeleteClick(handler, v);
    }
}
