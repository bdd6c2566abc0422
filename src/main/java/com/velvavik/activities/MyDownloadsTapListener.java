/*
 * Click handler that keeps one MyDownloads and forwards it with the clicked view to
 * MyDownloads.onTapClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsTapListener implements View.OnClickListener {
    public final MyDownloads downloads;

    public MyDownloadsTapListener(MyDownloads downloads) {
        this.downloads = downloads;
    }

    @Override
    public final void onClick(View view) {
        MyDownloads.onTapClick(this.downloads, view);
    }
}
