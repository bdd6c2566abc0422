/*
 * Click handler that keeps one MoreInfo and forwards it with the clicked view to
 * MoreInfo.onAuthorClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MoreInfoViewListener implements View.OnClickListener {
    public final MoreInfo info;

    public MoreInfoViewListener(MoreInfo info) {
        this.info = info;
    }

    @Override
    public final void onClick(View view) {
        MoreInfo.onAuthorClick(this.info, view);
    }
}
