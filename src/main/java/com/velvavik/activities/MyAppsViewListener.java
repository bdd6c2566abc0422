/*
 * Click handler that keeps one MyApps and forwards it with the clicked view to MyApps.onViewClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MyAppsViewListener implements View.OnClickListener {
    public final MyApps apps;

    public MyAppsViewListener(MyApps apps) { // 初始化 apps.
        this.apps = apps;
    }

    @Override
    public final void onClick(View view) {
        MyApps.onViewClick(this.apps, view);
    }
}
