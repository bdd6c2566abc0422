package com.velvavik.activities;

import android.view.View;

/**
 * Cancel-all button bound to one Updates screen.
 */
public final class UpdatesClickListenerZ0 implements View.OnClickListener {

    public final Updates updates;

    public UpdatesClickListenerZ0(Updates updates) {
        this.updates = updates;
    }

    @Override
    public void onClick(View v) {
        Updates.onCancelAllClick(updates, v);
    }
}
