/*
 * Dialog button handler that holds one MainActivity and passes it, the dialog and the pressed
 * button index to MainActivity.onPermissionDialogOk.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

public final class MainActivityDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MainActivityDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.onPermissionDialogOk(this.activity, dialog, which);
    }
}
