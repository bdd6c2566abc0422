/*
 * Forwards each view click to MyDownloads.onToolbarBackClick, passing the MyDownloads instance
 * captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsToolbarBackClickListener implements View.OnClickListener {

    public final MyDownloads myDownloads;

    public MyDownloadsToolbarBackClickListener(MyDownloads myDownloads) {
        this.myDownloads = myDownloads;
    }

    @Override
    public void onClick(View v) {
        MyDownloads.onToolbarBackClick(myDownloads, v);
    }
}
