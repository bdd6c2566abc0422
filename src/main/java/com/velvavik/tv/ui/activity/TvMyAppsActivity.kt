/*
 * Shows the TV my-apps layout; ExecuteEndTracking, when run, calls fin() on the first fragment of
 * the support fragment manager if that is a TvMyAppsFragment, and otherwise does nothing.
 */
package com.velvavik.tv.ui.activity

import android.os.Bundle
import com.velvavik.R
import com.velvavik.tv.ui.fragment.TvMyAppsFragment

class TvMyAppsActivity: TvBaseActivity() {
   public override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.tv_my_apps_activity)
   }

   inner class ExecuteEndTracking : Runnable {
      override fun run() {
         val fragment = supportFragmentManager.fragments
         if (fragment.size > 0) {
            val fragmentDetail = fragment[0]
            if (fragmentDetail is TvMyAppsFragment) {
               fragmentDetail.fin()
            }
         }
      }
   }
}
