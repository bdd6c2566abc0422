/*
 * Stateless click listener, shared as a single instance, that passes each clicked view to
 * MainActivity.ignoreViewClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {

    public static final MainActivityClickListener instance = new MainActivityClickListener();

    private MainActivityClickListener() {}

    @Override
    public final void onClick(View view) {
        MainActivity.ignoreViewClick(view);
    }
}
