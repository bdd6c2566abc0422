/*
 * Holds a RepliesActivity and hands each click on the attached view to
 * RepliesActivity.onBackClick, passing both that activity and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class RepliesActivityBackClickListener
implements View.OnClickListener {
    public final RepliesActivity repliesActivity;

    public RepliesActivityBackClickListener(RepliesActivity repliesActivity) {
        this.repliesActivity = repliesActivity;
    }

    @Override
    public final void onClick(View view) {
        RepliesActivity.onBackClick(this.repliesActivity, view);
    }
}
