/*
 * Click handler that keeps one BaseActivity and, on every click, passes it with the clicked view
 * to BaseActivity.dispatchQueueFirstClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class BaseActivityViewListener implements View.OnClickListener {
    public final BaseActivity activity;

    public BaseActivityViewListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BaseActivity.dispatchQueueFirstClick(this.activity, view);
    }
}
