/*
 * Click handler that keeps one MainActivity and, on every click, forwards it with the clicked view
 * to MainActivity.onWebsiteMenuClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityViewListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivityViewListener(MainActivity activity) { // 初始化 activity.
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onWebsiteMenuClick(this.activity, view);
    }
}
