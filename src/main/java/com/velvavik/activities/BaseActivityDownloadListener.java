/*
 * Click handler bound to one BaseActivity and one Download at construction. Each click forwards
 * both, plus the clicked view, to BaseActivity.dispatchDownloadItemClick. Both fields are final,
 * so a listener never changes its target after it is built.
 */
package com.velvavik.activities;

import android.view.View;

import com.velvavik.models.Download;

public final class BaseActivityDownloadListener implements View.OnClickListener {
    public final BaseActivity activity;
    public final Download download;

    public BaseActivityDownloadListener(BaseActivity activity, Download download) {
        this.activity = activity;
        this.download = download;
    }

    @Override
    public final void onClick(View view) {
        BaseActivity.dispatchDownloadItemClick(this.activity, this.download, view);
    }
}
