/*
 * Stateless listener shared through the single INSTANCE; each click passes the view to the static
 * VirusTotalReport.onLoadingClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {

    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    private NoOpClickListener() {
    }

    @Override
    public void onClick(View view) {
        VirusTotalReport.onLoadingClick(view);
    }
}
