/*
 * Item click listener bound to one SearchActivity. It forwards the adapter view, the clicked row
 * view, its position and its row id unchanged to SearchActivity.handleRecentItemClick, which must
 * resolve the item itself.
 */
package com.velvavik.activities;

import android.view.View;
import android.widget.AdapterView;

public final class SearchActivityItemClickListener implements AdapterView.OnItemClickListener {
    public final SearchActivity activity;

    public SearchActivityItemClickListener(SearchActivity activity) { // 初始化 activity.
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        SearchActivity.handleRecentItemClick(this.activity, parent, view, position, id);
    }
}
