/*
 * Stateless click listener shared through INSTANCE, since the private constructor blocks other
 * instances; each click goes to MainActivity.ignoreBridgeClick with the view only.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityStaticClickListener
implements View.OnClickListener {
    public static final MainActivityStaticClickListener INSTANCE = new MainActivityStaticClickListener();

    private MainActivityStaticClickListener() {
    }

    @Override
    public final void onClick(View view) {
        MainActivity.ignoreBridgeClick(view);
    }
}
