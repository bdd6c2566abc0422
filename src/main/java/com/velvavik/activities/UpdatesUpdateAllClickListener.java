/*
 * Forwards each view click to Updates.onUpdateAllClick, passing the Updates instance captured at
 * construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class UpdatesUpdateAllClickListener implements View.OnClickListener {

    public final Updates updates;

    public UpdatesUpdateAllClickListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public void onClick(View v) {
        Updates.onUpdateAllClick(updates, v);
    }
}
