/*
 * Binds one App to a click, so each click calls Updates.onAppActionClick with the stored Updates
 * instance, that App and the view.
 */
package com.velvavik.activities;

import android.view.View;

import com.velvavik.models.App;

public final class UpdatesAppActionClickListener
implements View.OnClickListener {
    public final Updates updates;
    public final App app;

    public UpdatesAppActionClickListener(Updates updates, App app) {
        this.updates = updates;
        this.app = app;
    }

    @Override
    public final void onClick(View view) {
        Updates.onAppActionClick(this.updates, this.app, view);
    }
}
