/*
 * Dialog button handler holding a list and an Updates screen. Each press passes both, the dialog
 * and the button index to Updates.onItemsDialogClick. The list is stored by reference, not copied,
 * so changes made to it later are seen at click time.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class UpdatesIncludeExcludedAppListener implements DialogInterface.OnClickListener {
    public final ArrayList items;
    public final Updates updates;

    public UpdatesIncludeExcludedAppListener(ArrayList items, Updates updates) {
        this.items = items;
        this.updates = updates;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Updates.onItemsDialogClick(this.items, this.updates, dialog, which);
    }
}
