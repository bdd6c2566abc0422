package com.velvavik.activities;

import android.view.View;

/**
 * Stateless singleton set on views whose clicks should go to the ignore handler.
 */
public final class OldVersionsClickListenerX implements View.OnClickListener {

    public static final OldVersionsClickListenerX INSTANCE = new OldVersionsClickListenerX();

    private OldVersionsClickListenerX() {
    }

    @Override
    public void onClick(View view) {
        OldVersionsActivity.ignoreClick(view);
    }
}
