/*
 * Stateless listener shared through the single INSTANCE; each click passes only the view to
 * MyApps.onOverlayClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyAppsOverlayClickListener implements View.OnClickListener {

    public static final MyAppsOverlayClickListener INSTANCE = new MyAppsOverlayClickListener();

    private MyAppsOverlayClickListener() {
    }

    @Override
    public void onClick(View v) {
        MyApps.onOverlayClick(v);
    }
}
