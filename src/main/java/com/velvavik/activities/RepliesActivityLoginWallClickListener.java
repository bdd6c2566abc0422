/*
 * Holds a RepliesActivity and hands each click on the attached view to
 * RepliesActivity.onLoginWallClick, passing both that activity and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class RepliesActivityLoginWallClickListener
implements View.OnClickListener {
    public final RepliesActivity repliesActivity;

    public RepliesActivityLoginWallClickListener(RepliesActivity repliesActivity) {
        this.repliesActivity = repliesActivity;
    }

    @Override
    public final void onClick(View view) {
        RepliesActivity.onLoginWallClick(this.repliesActivity, view);
    }
}
