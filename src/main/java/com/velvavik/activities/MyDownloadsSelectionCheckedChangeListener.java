/*
 * Forwards each checked-state change of the attached CompoundButton, with the button and its new
 * state, to MyDownloads.onSelectionChanged along with the stored MyDownloads instance.
 */
package com.velvavik.activities;

import android.widget.CompoundButton;

public final class MyDownloadsSelectionCheckedChangeListener
implements CompoundButton.OnCheckedChangeListener {
    public final MyDownloads myDownloads;

    public MyDownloadsSelectionCheckedChangeListener(MyDownloads myDownloads) {
        this.myDownloads = myDownloads;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        MyDownloads.onSelectionChanged(this.myDownloads, compoundButton, isChecked);
    }
}
