/*
 * Stateless listener shared through the single INSTANCE; each click passes only the clicked view
 * to MyDownloads.onOpenClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsOpenClickListener implements View.OnClickListener {

    public static final MyDownloadsOpenClickListener INSTANCE = new MyDownloadsOpenClickListener();

    private MyDownloadsOpenClickListener() {
    }

    @Override
    public void onClick(View v) {
        MyDownloads.onOpenClick(v);
    }
}
