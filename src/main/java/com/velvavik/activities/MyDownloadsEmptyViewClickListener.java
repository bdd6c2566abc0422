/*
 * Stateless listener shared through the single INSTANCE; each click passes only the clicked view
 * to MyDownloads.onEmptyViewClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsEmptyViewClickListener implements View.OnClickListener {

    public static final MyDownloadsEmptyViewClickListener INSTANCE = new MyDownloadsEmptyViewClickListener();

    private MyDownloadsEmptyViewClickListener() {
    }

    @Override
    public void onClick(View v) {
        MyDownloads.onEmptyViewClick(v);
    }
}
