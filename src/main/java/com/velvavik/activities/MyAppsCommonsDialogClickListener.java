/*
 * Stateless dialog listener used through the single INSTANCE; each button press goes, with its
 * dialog and button index, to MyAppsUpdatesCommons.onDialogDismissClick.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

public final class MyAppsCommonsDialogClickListener implements DialogInterface.OnClickListener {

    public static final MyAppsCommonsDialogClickListener INSTANCE = new MyAppsCommonsDialogClickListener();

    private MyAppsCommonsDialogClickListener() {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MyAppsUpdatesCommons.onDialogDismissClick(dialogInterface, i);
    }
}
