/*
 * Routes clicks on the Updates header's cancel-all button to Updates.onCancelAllClick, which asks
 * for confirmation before anything is cancelled.
 */
package com.velvavik.activities;

import android.view.View;

/**
 * Cancel-all button bound to one Updates screen.
 */
public final class UpdatesCancelAllClickListener implements View.OnClickListener {

    public final Updates updates;

    public UpdatesCancelAllClickListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public void onClick(View v) {
        Updates.onCancelAllClick(updates, v);
    }
}
