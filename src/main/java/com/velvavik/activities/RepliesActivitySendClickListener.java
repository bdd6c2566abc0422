/*
 * Holds a RepliesActivity and hands each click on the attached view to
 * RepliesActivity.onSendClick, passing both that activity and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class RepliesActivitySendClickListener
implements View.OnClickListener {
    public final RepliesActivity repliesActivity;

    public RepliesActivitySendClickListener(RepliesActivity repliesActivity) {
        this.repliesActivity = repliesActivity;
    }

    @Override
    public final void onClick(View view) {
        RepliesActivity.onSendClick(this.repliesActivity, view);
    }
}
