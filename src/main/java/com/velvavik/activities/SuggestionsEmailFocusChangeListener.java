/*
 * Forwards focus changes of a view to Suggestions.onEmailFocusChanged, passing the captured
 * Suggestions instance, the view and whether it now has focus.
 */
package com.velvavik.activities;

import android.view.View;

public final class SuggestionsEmailFocusChangeListener implements View.OnFocusChangeListener {

    public final Suggestions suggestions;

    public SuggestionsEmailFocusChangeListener(Suggestions suggestions) {
        this.suggestions = suggestions;
    }

    @Override
    public void onFocusChange(View view, boolean z) {
        Suggestions.onEmailFocusChanged(suggestions, view, z);
    }
}
