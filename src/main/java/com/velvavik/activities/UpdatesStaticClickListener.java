/*
 * Stateless click listener shared through INSTANCE, since the private constructor blocks other
 * instances; each click goes to Updates.onDismissClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class UpdatesStaticClickListener
implements View.OnClickListener {
    public static final UpdatesStaticClickListener INSTANCE = new UpdatesStaticClickListener();

    private UpdatesStaticClickListener() {
    }

    @Override
    public final void onClick(View view) {
        Updates.onDismissClick(view);
    }
}
