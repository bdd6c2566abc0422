/*
 * Stateless click handler with one shared instance that only hands the clicked view to
 * MyDownloads.onBackupClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsBackupListener implements View.OnClickListener {
    public static final MyDownloadsBackupListener instance = new MyDownloadsBackupListener();

    private MyDownloadsBackupListener() {}

    @Override
    public final void onClick(View view) {
        MyDownloads.onBackupClick(view);
    }
}
