/*
 * Forwards each checked-state change of the attached CompoundButton, with the button and its new
 * state, to MyDownloads.onFilterChanged along with the stored MyDownloads instance.
 */
package com.velvavik.activities;

import android.widget.CompoundButton;

public final class MyDownloadsFilterCheckedChangeListener
implements CompoundButton.OnCheckedChangeListener {
    public final MyDownloads myDownloads;

    public MyDownloadsFilterCheckedChangeListener(MyDownloads myDownloads) {
        this.myDownloads = myDownloads;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        MyDownloads.onFilterChanged(this.myDownloads, compoundButton, isChecked);
    }
}
