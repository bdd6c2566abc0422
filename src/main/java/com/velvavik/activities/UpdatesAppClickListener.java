/*
 * Binds one App to a click, so each click calls Updates.onInstallAppClick with the stored Updates
 * instance, that App and the view.
 */
package com.velvavik.activities;

import android.view.View;

import com.velvavik.models.App;

public final class UpdatesAppClickListener
implements View.OnClickListener {
    public final Updates updates;
    public final App app;

    public UpdatesAppClickListener(Updates updates, App app) {
        this.updates = updates;
        this.app = app;
    }

    @Override
    public final void onClick(View view) {
        Updates.onInstallAppClick(this.updates, this.app, view);
    }
}
