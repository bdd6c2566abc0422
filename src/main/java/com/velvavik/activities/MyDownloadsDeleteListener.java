/*
 * Click handler that keeps one MyDownloads and forwards it with the clicked view to
 * MyDownloads.onDeleteClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsDeleteListener implements View.OnClickListener {
    public final MyDownloads downloads;

    public MyDownloadsDeleteListener(MyDownloads downloads) {
        this.downloads = downloads;
    }

    @Override
    public final void onClick(View view) {
        MyDownloads.onDeleteClick(this.downloads, view);
    }
}
