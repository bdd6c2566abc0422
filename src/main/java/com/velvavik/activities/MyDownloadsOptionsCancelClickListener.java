/*
 * Stateless click listener shared through INSTANCE, since the private constructor blocks other
 * instances; each click goes to MyDownloads.onCancelClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyDownloadsOptionsCancelClickListener
implements View.OnClickListener {
    public static final MyDownloadsOptionsCancelClickListener INSTANCE = new MyDownloadsOptionsCancelClickListener();

    private MyDownloadsOptionsCancelClickListener() {
    }

    @Override
    public final void onClick(View view) {
        MyDownloads.onCancelClick(view);
    }
}
