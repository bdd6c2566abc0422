package com.velvavik.activities;

import android.view.View;

/**
 * Stateless singleton for empty-view clicks; no screen instance is passed.
 */
public final class MyDownloadsClickListenerE0 implements View.OnClickListener {

    public static final MyDownloadsClickListenerE0 INSTANCE = new MyDownloadsClickListenerE0();

    private MyDownloadsClickListenerE0() {
    }

    @Override
    public void onClick(View v) {
        MyDownloads.onEmptyViewClick(v);
    }
}
