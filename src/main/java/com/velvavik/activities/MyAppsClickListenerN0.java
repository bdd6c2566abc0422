package com.velvavik.activities;

import android.view.View;

/**
 * Stateless overlay handler; one shared instance is reused across views.
 */
public final class MyAppsClickListenerN0 implements View.OnClickListener {

    public static final MyAppsClickListenerN0 INSTANCE = new MyAppsClickListenerN0();

    private MyAppsClickListenerN0() {
    }

    @Override
    public void onClick(View v) {
        MyApps.onOverlayClick(v);
    }
}
