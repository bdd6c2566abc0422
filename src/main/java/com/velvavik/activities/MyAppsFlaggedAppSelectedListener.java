/*
 * Dialog listener that passes the captured list and MyApps instance, plus the dialog and the
 * chosen position, to MyApps.onAppSelected.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class MyAppsFlaggedAppSelectedListener
implements DialogInterface.OnClickListener {
    public final ArrayList arrayList;
    public final MyApps myApps;

    public MyAppsFlaggedAppSelectedListener(ArrayList arrayList, MyApps myApps) {
        this.arrayList = arrayList;
        this.myApps = myApps;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // which is the index of the chosen item, or a negative button constant when a dialog
        // button was pressed.
        MyApps.onAppSelected(this.arrayList, this.myApps, dialogInterface, which);
    }
}
