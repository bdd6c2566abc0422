/*
 * Runnable that passes the MoreInfo instance and RelativeLayout captured at construction to
 * LanguagesDisplayCoroutine.scrollToLayout when run; both final fields keep the same targets.
 */
package com.velvavik.activities;

import android.widget.RelativeLayout;

public final class MoreInfoContainerTaskRunnable implements Runnable {

    public final MoreInfo moreInfo;
    public final RelativeLayout container;

    public MoreInfoContainerTaskRunnable(MoreInfo moreInfo, RelativeLayout container) {
        this.moreInfo = moreInfo;
        this.container = container;
    }

    @Override
    public void run() {
        LanguagesDisplayCoroutine.scrollToLayout(moreInfo, container);
    }
}
