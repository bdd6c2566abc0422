package com.velvavik.activities;

import android.view.View;

/**
 * Clicks go to RepliesActivity.onLoginWallClick with the activity captured at construction and the
 * clicked view.
 */
public final class RepliesActivitySecondClickListener
implements View.OnClickListener {
    public final RepliesActivity repliesActivity;

    public RepliesActivitySecondClickListener(RepliesActivity repliesActivity) {
        this.repliesActivity = repliesActivity;
    }

    @Override
    public final void onClick(View view) {
        RepliesActivity.onLoginWallClick(this.repliesActivity, view);
    }
}
