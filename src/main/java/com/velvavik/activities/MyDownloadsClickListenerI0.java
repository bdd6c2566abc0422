package com.velvavik.activities;

import android.view.View;

/**
 * Stateless overlay handler shared as one instance; it carries no screen reference.
 */
public final class MyDownloadsClickListenerI0 implements View.OnClickListener {

    public static final MyDownloadsClickListenerI0 INSTANCE = new MyDownloadsClickListenerI0();

    private MyDownloadsClickListenerI0() {
    }

    @Override
    public void onClick(View v) {
        MyDownloads.onOverlayClick(v);
    }
}
