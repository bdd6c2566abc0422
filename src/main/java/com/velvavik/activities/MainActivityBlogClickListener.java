/*
 * Forwards each view click to MainActivity.onBlogMenuBridge, passing the MainActivity instance
 * supplied at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityBlogClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityBlogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onBlogMenuBridge(this.activity, v);
    }
}
