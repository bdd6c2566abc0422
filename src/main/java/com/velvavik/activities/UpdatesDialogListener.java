/*
 * Dialog click listener bound to one Updates instance that passes each click's dialog and button
 * index to Updates.onUpdateDialogClick along with that instance.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

public final class UpdatesDialogListener implements DialogInterface.OnClickListener {

    public final Updates updates;

    public UpdatesDialogListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Updates.onUpdateDialogClick(updates, dialogInterface, i);
    }
}
