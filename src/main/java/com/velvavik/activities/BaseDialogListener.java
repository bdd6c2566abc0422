/*
 * Stateless dialog click listener, shared as a single instance, that passes each click's dialog
 * and button index to BaseActivity.dispatchDismissQuietly.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

public final class BaseDialogListener implements DialogInterface.OnClickListener {

    public static final BaseDialogListener instance = new BaseDialogListener();

    private BaseDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BaseActivity.dispatchDismissQuietly(dialogInterface, i);
    }
}
