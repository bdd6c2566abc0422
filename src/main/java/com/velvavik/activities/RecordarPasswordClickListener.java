/*
 * Forwards each view click to RecordarPassword.onRecoverClick, passing the RecordarPassword
 * instance captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class RecordarPasswordClickListener implements View.OnClickListener {

    public final RecordarPassword recordarPassword;

    public RecordarPasswordClickListener(RecordarPassword recordarPassword) {
        this.recordarPassword = recordarPassword;
    }

    @Override
    public void onClick(View v) {
        RecordarPassword.onRecoverClick(recordarPassword, v);
    }
}
