/*
 * Shows the old-versions layout for TV; UpdateUI, when run, forwards a position and a possibly
 * null Download to the first fragment in the support fragment manager if it is a
 * TvOldVersionsFragment. Otherwise the update is lost.
 */
package com.velvavik.tv.ui.activity

import android.os.Bundle
import com.velvavik.R
import com.velvavik.models.Download
import com.velvavik.tv.ui.fragment.TvOldVersionsFragment

class TvOldVersionsActivity : TvBaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_old_versions)
    }

    inner class UpdateUI(private val position: Int, private val download: Download?) : Runnable {
        override fun run() {
            val fragments = supportFragmentManager.fragments
            if (fragments.size > 0) {
                val fragmentDetail = fragments[0]
                if (fragmentDetail is TvOldVersionsFragment) {
                    fragmentDetail.updateUI(position, download)
                }
            }
        }
    }
}
