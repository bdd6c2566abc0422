/*
 * Forwards each dialog button press to Updates.onDialogButtonClick, passing the captured Updates
 * instance, the dialog and the pressed button's index.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

public final class UpdatesDialogClickListener implements DialogInterface.OnClickListener {

    public final Updates updates;

    public UpdatesDialogClickListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Updates.onDialogButtonClick(updates, dialogInterface, i);
    }
}
