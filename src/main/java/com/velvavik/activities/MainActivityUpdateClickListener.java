/*
 * Ties one Update to a click: each click calls MainActivity.onInstallBridge with the stored
 * activity, that Update and the clicked view, so different listener objects carry different Update
 * values.
 */
package com.velvavik.activities;

import android.view.View;

import com.velvavik.models.Update;

public final class MainActivityUpdateClickListener
implements View.OnClickListener {
    public final MainActivity mainActivity;
    public final Update update;

    public MainActivityUpdateClickListener(MainActivity mainActivity, Update update) {
        this.mainActivity = mainActivity;
        int i = 2 >> 0;
        this.update = update;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onInstallBridge(this.mainActivity, this.update, view);
    }
}
