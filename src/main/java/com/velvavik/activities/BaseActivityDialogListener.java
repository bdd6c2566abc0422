/*
 * Stateless dialog button handler that passes the dialog and the index of the pressed button to
 * BaseActivity.dispatchDismiss, so one shared instance can serve every dialog.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

public final class BaseActivityDialogListener implements DialogInterface.OnClickListener {
    /**
     * The only instance, since the constructor is private; it holds no state, so sharing it across
     * dialogs is fine.
     */
    public static final BaseActivityDialogListener instance = new BaseActivityDialogListener();

    private BaseActivityDialogListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BaseActivity.dispatchDismiss(dialog, which);
    }
}
