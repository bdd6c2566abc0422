/*
 * Stateless listener shared through the single INSTANCE; each click passes only the clicked view
 * to OldVersionsActivity.ignoreClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class OldVersionsIgnoreClickListener implements View.OnClickListener {

    public static final OldVersionsIgnoreClickListener INSTANCE = new OldVersionsIgnoreClickListener();

    private OldVersionsIgnoreClickListener() {
    }

    @Override
    public void onClick(View view) {
        OldVersionsActivity.ignoreClick(view);
    }
}
