/*
 * Click handler that keeps one BaseActivity and, on every click, forwards it with the clicked view
 * to BaseActivity.onMyDownloadsButtonClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class BaseActivityTapListener implements View.OnClickListener {
    public final BaseActivity activity;

    public BaseActivityTapListener(BaseActivity activity) { // 初始化 activity.
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BaseActivity.onMyDownloadsButtonClick(this.activity, view);
    }
}
