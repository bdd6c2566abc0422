/*
 * Click handler that keeps one Updates and, on every click, forwards it with the clicked view to
 * Updates.onOpenClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class UpdatesOpenListener implements View.OnClickListener {
    public final Updates updates;

    public UpdatesOpenListener(Updates updates) { // 初始化 updates.
        this.updates = updates;
    }

    @Override
    public final void onClick(View view) {
        Updates.onOpenClick(this.updates, view);
    }
}
