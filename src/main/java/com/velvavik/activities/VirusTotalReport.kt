// Smallest class that compiles, until the issue that writes this screen does.
package com.velvavik.activities

import android.view.View

class VirusTotalReport : BaseActivity() {
    companion object {
        @JvmStatic
        fun onNavigationClick(activity: VirusTotalReport, view: View) {
            activity.finish()
        }

        // Swallows taps on the loading overlay.
        @JvmStatic
        fun onLoadingClick(view: View) {
        }
    }
}
