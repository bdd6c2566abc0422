/*
 * Click handler that keeps one BaseActivity and, on every click, hands it with the clicked view to
 * BaseActivity.dispatchQueueSecondClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class BaseActivityOptionListener implements View.OnClickListener {
    public final BaseActivity activity;

    public BaseActivityOptionListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BaseActivity.dispatchQueueSecondClick(this.activity, view);
    }
}
