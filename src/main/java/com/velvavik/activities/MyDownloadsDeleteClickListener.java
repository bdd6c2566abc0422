/*
 * Stateless listener shared through the single INSTANCE; each click passes only the clicked view
 * to MyDownloads.onDeleteClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsDeleteClickListener implements View.OnClickListener {

    public static final MyDownloadsDeleteClickListener INSTANCE = new MyDownloadsDeleteClickListener();

    private MyDownloadsDeleteClickListener() {
    }

    @Override
    public void onClick(View v) {
        MyDownloads.onDeleteClick(v);
    }
}
