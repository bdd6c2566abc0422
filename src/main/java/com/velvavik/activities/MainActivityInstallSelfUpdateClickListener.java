/*
 * A View.OnClickListener that keeps one MainActivity and hands each click and its view to the
 * static MainActivity.onInstallClick.
 */
package com.velvavik.activities;

import android.view.View;

/**
 * Install click, forwarded with the activity captured at construction.
 */
public final class MainActivityInstallSelfUpdateClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityInstallSelfUpdateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onInstallClick(this.activity, v);
    }
}
