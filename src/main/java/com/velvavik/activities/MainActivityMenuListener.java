/*
 * Click handler that keeps one MainActivity and, on every click, forwards it with the clicked view
 * to MainActivity.onNextSlideBridge.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityMenuListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivityMenuListener(MainActivity activity) { // 初始化 activity.
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onNextSlideBridge(this.activity, view);
    }
}
