/*
 * Stateless listener shared through the single INSTANCE; each click passes only the clicked view
 * to MyDownloads.onOverlayClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsOverlayClickListener implements View.OnClickListener {

    public static final MyDownloadsOverlayClickListener INSTANCE = new MyDownloadsOverlayClickListener();

    private MyDownloadsOverlayClickListener() {
    }

    @Override
    public void onClick(View v) {
        MyDownloads.onOverlayClick(v);
    }
}
