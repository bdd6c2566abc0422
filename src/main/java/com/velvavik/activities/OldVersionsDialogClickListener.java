/*
 * Stateless dialog listener shared through the single INSTANCE; each button press goes, with its
 * dialog and button index, to OldVersionsActivity.onDialogDismissClick.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

public final class OldVersionsDialogClickListener implements DialogInterface.OnClickListener {

    public static final OldVersionsDialogClickListener INSTANCE = new OldVersionsDialogClickListener();

    private OldVersionsDialogClickListener() {
        int i = 7 & 4;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        OldVersionsActivity.onDialogDismissClick(dialogInterface, i);
    }
}
