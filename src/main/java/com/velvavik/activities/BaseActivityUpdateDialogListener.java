/*
 * Dialog click listener that holds one Update and its BaseActivity, and passes them together with
 * the dialog and the pressed button index to BaseActivity.dispatchIgnoreUpdate.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

import com.velvavik.models.Update;

public final class BaseActivityUpdateDialogListener implements DialogInterface.OnClickListener {

    public final Update update;
    public final BaseActivity baseActivity;

    public BaseActivityUpdateDialogListener(Update update, BaseActivity baseActivity) {
        this.update = update;
        this.baseActivity = baseActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BaseActivity.dispatchIgnoreUpdate(update, baseActivity, dialogInterface, i);
    }
}
