/*
 * Forwards each view click to OldVersionsActivity.onToolbarBackClick, passing the activity
 * instance captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class OldVersionsToolbarBackClickListener implements View.OnClickListener {

    public final OldVersionsActivity oldVersionsActivity;

    public OldVersionsToolbarBackClickListener(OldVersionsActivity oldVersionsActivity) {
        this.oldVersionsActivity = oldVersionsActivity;
    }

    @Override
    public void onClick(View view) {
        OldVersionsActivity.onToolbarBackClick(oldVersionsActivity, view);
    }
}
