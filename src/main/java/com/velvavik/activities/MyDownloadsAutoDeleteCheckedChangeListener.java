/*
 * Forwards each checked-state change of the attached CompoundButton, with the button and its new
 * state, to MyDownloads.onAutoDeleteChanged along with the stored MyDownloads instance.
 */
package com.velvavik.activities;

import android.widget.CompoundButton;

public final class MyDownloadsAutoDeleteCheckedChangeListener
implements CompoundButton.OnCheckedChangeListener {
    public final MyDownloads myDownloads;

    public MyDownloadsAutoDeleteCheckedChangeListener(MyDownloads myDownloads) {
        this.myDownloads = myDownloads;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        MyDownloads.onAutoDeleteChanged(this.myDownloads, compoundButton, isChecked);
    }
}
