/*
 * Holds an Updates instance and hands each click to Updates.onUpdateClick with that instance and
 * the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class UpdatesClickListener
implements View.OnClickListener {
    public final Updates updates;

    public UpdatesClickListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public final void onClick(View view) {
        Updates.onUpdateClick(this.updates, view);
    }
}
