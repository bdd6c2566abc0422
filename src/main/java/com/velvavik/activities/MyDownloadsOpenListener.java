/*
 * Click handler that keeps one MyDownloads and forwards it with the clicked view to
 * MyDownloads.onOpenClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsOpenListener implements View.OnClickListener {
    public final MyDownloads downloads;

    public MyDownloadsOpenListener(MyDownloads downloads) {
        this.downloads = downloads;
    }

    @Override
    public final void onClick(View view) {
        MyDownloads.onOpenClick(this.downloads, view);
    }
}
