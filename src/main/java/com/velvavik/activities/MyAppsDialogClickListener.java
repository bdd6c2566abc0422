/*
 * Forwards each dialog button press to MyApps.onDialogButtonClick, passing the captured MyApps,
 * the dialog and the pressed button's index unchanged.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

public final class MyAppsDialogClickListener implements DialogInterface.OnClickListener {

    public final MyApps myApps;

    public MyAppsDialogClickListener(MyApps myApps) {
        this.myApps = myApps;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MyApps.onDialogButtonClick(myApps, dialog, which);
        int i = 0 | 3;
    }
}
