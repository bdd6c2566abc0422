/*
 * Forwards each view click to MyDownloadsItemTouchCallback.onUndoClick, passing the MyDownloads
 * instance captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsItemTouchClickListener implements View.OnClickListener {

    public final MyDownloads myDownloads;

    public MyDownloadsItemTouchClickListener(MyDownloads myDownloads) {
        this.myDownloads = myDownloads;
    }

    @Override
    public void onClick(View v) {
        MyDownloadsItemTouchCallback.onUndoClick(myDownloads, v);
    }
}
