/*
 * Holds a RecordarPassword and hands each click on the attached view to
 * RecordarPassword.onBackClick, passing both that instance and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class RecordarPasswordBackClickListener
implements View.OnClickListener {
    public final RecordarPassword recordarPassword;

    public RecordarPasswordBackClickListener(RecordarPassword recordarPassword) {
        this.recordarPassword = recordarPassword;
    }

    @Override
    public final void onClick(View view) {
        RecordarPassword.onBackClick(this.recordarPassword, view);
    }
}
