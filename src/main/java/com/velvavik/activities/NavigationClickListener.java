/*
 * Forwards each view click to VirusTotalReport.onNavigationClick, passing the VirusTotalReport
 * instance captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class NavigationClickListener implements View.OnClickListener {

    public final VirusTotalReport virusTotalReport;

    public NavigationClickListener(VirusTotalReport virusTotalReport) {
        this.virusTotalReport = virusTotalReport;
    }

    @Override
    public void onClick(View v) {
        VirusTotalReport.onNavigationClick(virusTotalReport, v);
    }
}
