/*
 * Runs the shared TV activity setup, then shows the tv_my_apps_activity layout, the same layout
 * TvRollbackActivity inflates.
 */
package com.velvavik.tv.ui.activity;

import android.os.Bundle;

import com.velvavik.R;

import org.jetbrains.annotations.Nullable;

public final class TvUpdatesActivity extends TvBaseActivity
{
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_my_apps_activity);
    }
}
