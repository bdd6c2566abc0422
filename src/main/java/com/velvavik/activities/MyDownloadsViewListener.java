/*
 * Click handler that keeps one MyDownloads and forwards it with the clicked view to
 * MyDownloads.onViewClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsViewListener implements View.OnClickListener {
    public final MyDownloads downloads;

    public MyDownloadsViewListener(MyDownloads downloads) {
        this.downloads = downloads;
    }

    @Override
    public final void onClick(View view) {
        MyDownloads.onViewClick(this.downloads, view);
    }
}
