/*
 * Shows the TV app detail layout and supplies three Runnables that push a download's progress, a
 * status text, or an install status for a package into the detail fragment. When run, each one
 * looks only at the first fragment in the support fragment manager. It calls that fragment only if
 * it is a TvAppDetailFragment; otherwise the update is dropped. They touch fragment views, so they
 * belong on the main thread.
 */
package com.velvavik.tv.ui.activity

import android.os.Bundle
import com.velvavik.R
import com.velvavik.models.Download
import com.velvavik.tv.ui.fragment.TvAppDetailFragment

class TvAppDetailActivity: TvBaseActivity() {
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.tv_app_detail_activity)
   }

   inner class UpdateUI(private val position: Int, private val download: Download?) : Runnable {
      override fun run() {
         val fragment = supportFragmentManager.fragments
         if (fragment.size > 0) {
            val fragmentDetail = fragment[0]
            if (fragmentDetail is TvAppDetailFragment) {
               fragmentDetail.updateUI(position, download)
            }
         }
      }
   }

   inner class UpdateStatus(private val status: String?) : Runnable {
      override fun run() {
         val fragment = supportFragmentManager.fragments
         if (fragment.size > 0) {
            val fragmentDetail = fragment[0]
            if (fragmentDetail is TvAppDetailFragment) {
               fragmentDetail.updateStatus(status)
            }
         }
      }
   }

   inner class UpdateRootInstalling(private val packageName: String, private val status: Int) : Runnable {
      override fun run() {
         val fragment = supportFragmentManager.fragments
         if (fragment.size > 0) {
            val fragmentDetail = fragment[0]
            if (fragmentDetail is TvAppDetailFragment) {
               // Status goes first here, the reverse of this class's constructor order.
               fragmentDetail.updateStatus(status, packageName)
            }
         }
      }
   }
}
