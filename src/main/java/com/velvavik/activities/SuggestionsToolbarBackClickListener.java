/*
 * Forwards each view click to Suggestions.onToolbarNavigationClick, passing the Suggestions
 * instance captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class SuggestionsToolbarBackClickListener implements View.OnClickListener {

    public final Suggestions suggestions;

    public SuggestionsToolbarBackClickListener(Suggestions suggestions) {
        this.suggestions = suggestions;
    }

    @Override
    public void onClick(View v) {
        Suggestions.onToolbarNavigationClick(suggestions, v);
    }
}
