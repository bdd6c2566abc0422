/*
 * Click handler fixed to one BaseActivity and one Download when it is created. Every click passes
 * that pair and the clicked view to BaseActivity.dispatchCurrentDownloadClick. A new listener is
 * needed for each download shown.
 */
package com.velvavik.activities;

import android.view.View;

import com.velvavik.models.Download;

public final class BaseActivityDownloadOpenListener implements View.OnClickListener {
    public final BaseActivity activity;
    public final Download download;

    public BaseActivityDownloadOpenListener(BaseActivity activity, Download download) {
        this.activity = activity;
        this.download = download;
    }

    @Override
    public final void onClick(View view) {
        BaseActivity.dispatchCurrentDownloadClick(this.activity, this.download, view);
    }
}
