/*
 * Forwards each view click to Suggestions.onSendButtonClick, passing the Suggestions instance
 * captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class SuggestionsSendClickListener implements View.OnClickListener {

    public final Suggestions suggestions;

    public SuggestionsSendClickListener(Suggestions suggestions) {
        this.suggestions = suggestions;
    }

    @Override
    public void onClick(View v) {
        Suggestions.onSendButtonClick(suggestions, v);
    }
}
