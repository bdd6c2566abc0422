/*
 * Shows the TV downloads layout; its UpdateUI Runnable hands a list position and a possibly null
 * Download to the first fragment when that is a TvMyDownloadsFragment. It drops the update if
 * there is no fragment or the fragment is of another type.
 */
package com.velvavik.tv.ui.activity

import android.os.Bundle
import com.velvavik.R
import com.velvavik.models.Download
import com.velvavik.tv.ui.fragment.TvMyDownloadsFragment

class TvMyDownloadsActivity: TvBaseActivity() {
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.tv_my_downloads_activity)
   }

   inner class UpdateUI(private val position: Int, private val download: Download?) : Runnable {
      override fun run() {
         val fragment = supportFragmentManager.fragments
         if (fragment.size > 0) {
            val fragmentDetail = fragment[0]
            if (fragmentDetail is TvMyDownloadsFragment) {
               fragmentDetail.updateUI(position, download)
            }
         }
      }
   }
}
