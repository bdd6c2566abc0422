/*
 * Stateless dialog button handler with one shared instance that passes the dialog and pressed
 * button index to MyApps.onDialogClick.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

public final class MyAppsDialogListener implements DialogInterface.OnClickListener {
    public static final MyAppsDialogListener instance = new MyAppsDialogListener();

    private MyAppsDialogListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MyApps.onDialogClick(dialog, which);
    }
}
