/*
 * Runnable holding a MoreInfo and a RelativeLayout that, when run, passes both to
 * MoreInfo.scrollToLayout; the layout is fixed at construction.
 */
package com.velvavik.activities;

import android.widget.RelativeLayout;

public final class MoreInfoLayoutRunnable implements Runnable {
    public final MoreInfo info;
    public final RelativeLayout layout;

    public MoreInfoLayoutRunnable(MoreInfo info, RelativeLayout layout) {
        this.info = info;
        this.layout = layout;
    }

    @Override
    public final void run() {
        MoreInfo.scrollToLayout(this.info, this.layout);
    }
}
