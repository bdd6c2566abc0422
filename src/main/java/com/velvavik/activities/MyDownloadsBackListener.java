/*
 * Stateless click handler with one shared instance that only hands the clicked view to
 * MyDownloads.onBackClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsBackListener implements View.OnClickListener {
    public static final MyDownloadsBackListener instance = new MyDownloadsBackListener();

    private MyDownloadsBackListener() {}

    @Override
    public final void onClick(View view) {
        MyDownloads.onBackClick(view);
    }
}
