package com.velvavik.activities;

import android.view.View;

/**
 * Holds no state, so the single shared INSTANCE serves every view; clicks go to onCancelClick.
 */
public final class MyDownloadsClickListener2
implements View.OnClickListener {
    public static final MyDownloadsClickListener2 INSTANCE = new MyDownloadsClickListener2();

    private MyDownloadsClickListener2() {
    }

    @Override
    public final void onClick(View view) {
        MyDownloads.onCancelClick(view);
    }
}
