/*
 * Click handler that keeps one MoreInfo and forwards it with the clicked view to
 * MoreInfo.onIapClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MoreInfoTapListener implements View.OnClickListener {
    public final MoreInfo info;

    public MoreInfoTapListener(MoreInfo info) { // 初始化 info.
        this.info = info;
    }

    @Override
    public final void onClick(View view) {
        MoreInfo.onIapClick(this.info, view);
    }
}
