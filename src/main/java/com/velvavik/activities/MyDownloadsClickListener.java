/*
 * Click listener bound to one MyDownloads that passes each clicked view to
 * MyDownloads.onDownloadsClick along with that instance.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsClickListener implements View.OnClickListener {

    public final MyDownloads myDownloads;

    public MyDownloadsClickListener(MyDownloads myDownloads) {
        this.myDownloads = myDownloads;
    }

    @Override
    public final void onClick(View view) {
        MyDownloads.onDownloadsClick(myDownloads, view);
    }
}
