/*
 * Editor action listener bound to one SearchActivity. It returns
 * SearchActivity.handleEditorAction's result unchanged, where true marks the action as consumed;
 * the KeyEvent may be null when the action did not come from a key press.
 */
package com.velvavik.activities;

import android.view.KeyEvent;
import android.widget.TextView;

public final class SearchActivityEditorListener implements TextView.OnEditorActionListener {
    public final SearchActivity activity;

    public SearchActivityEditorListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return SearchActivity.handleEditorAction(this.activity, v, actionId, event);
    }
}
