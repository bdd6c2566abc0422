/*
 * Click handler that keeps one MyDownloads and forwards it with the clicked view to
 * MyDownloads.onOptionClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsOptionListener implements View.OnClickListener {
    public final MyDownloads downloads;

    public MyDownloadsOptionListener(MyDownloads downloads) {
        this.downloads = downloads;
    }

    @Override
    public final void onClick(View view) {
        MyDownloads.onOptionClick(this.downloads, view);
    }
}
