/*
 * Forwards focus changes of a view to Suggestions.onMessageFocusChanged, passing the captured
 * Suggestions instance, the view and whether it now has focus.
 */
package com.velvavik.activities;

import android.view.View;

public final class SuggestionsMessageFocusChangeListener implements View.OnFocusChangeListener {

    public final Suggestions suggestions;

    public SuggestionsMessageFocusChangeListener(Suggestions suggestions) {
        this.suggestions = suggestions;
    }

    @Override
    public void onFocusChange(View view, boolean z) {
        Suggestions.onMessageFocusChanged(suggestions, view, z);
    }
}
