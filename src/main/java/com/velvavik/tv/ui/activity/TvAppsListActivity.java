/*
 * Opens the apps list screen on TV: runs the base activity's setup, then inflates the tv_apps_list
 * layout as its content.
 */
package com.velvavik.tv.ui.activity;

import android.os.Bundle;

import com.velvavik.R;

import org.jetbrains.annotations.Nullable;

public final class TvAppsListActivity extends TvBaseActivity
{
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_apps_list);
    }
}
