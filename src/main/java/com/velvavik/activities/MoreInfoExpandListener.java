/*
 * Click handler that keeps one MoreInfo and forwards it with the clicked view to
 * MoreInfo.onBackClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MoreInfoExpandListener implements View.OnClickListener {
    public final MoreInfo info;

    public MoreInfoExpandListener(MoreInfo info) {
        this.info = info;
    }

    @Override
    public final void onClick(View view) {
        MoreInfo.onBackClick(this.info, view);
    }
}
