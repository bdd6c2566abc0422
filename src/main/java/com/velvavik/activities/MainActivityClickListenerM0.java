/*
 * Forwards each view click to MainActivity.onLangContinueClick, passing the MainActivity instance
 * supplied at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityClickListenerM0 implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityClickListenerM0(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onLangContinueClick(activity, v);
    }
}
