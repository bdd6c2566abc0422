/*
 * Adapts a RepliesActivity to TextView.OnEditorActionListener by passing each editor action, with
 * its view, action id and key event, to RepliesActivity.onReplyEditorAction.
 */
package com.velvavik.activities;

import android.view.KeyEvent;
import android.widget.TextView;

public final class RepliesActivityEditorActionListener
implements TextView.OnEditorActionListener {
    public final RepliesActivity repliesActivity;

    public RepliesActivityEditorActionListener(RepliesActivity repliesActivity) {
        this.repliesActivity = repliesActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The returned flag tells the framework whether the action was consumed.
        return RepliesActivity.onReplyEditorAction(this.repliesActivity, textView, actionId, keyEvent);
    }
}
