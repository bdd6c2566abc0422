package com.velvavik.activities

import android.os.Bundle
import com.velvavik.fragments.AppDetailsFragment
import com.velvavik.models.Download

/**
 * An app's detail on its own screen (opened with the extra "idPrograma"). It hosts
 * AppDetailsFragment and passes the download and package events posted to it on to that fragment.
 */
class AppDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, AppDetailsFragment.newInstance(null, intent.getIntExtra("idPrograma", 0)))
                .commit()
        }
    }

    /** The detail shown now, the last one a similar app put on top. */
    private fun detail(): AppDetailsFragment? =
        supportFragmentManager.findFragmentById(android.R.id.content) as? AppDetailsFragment

    // Another app's detail (a similar app tapped in this screen) replaces the one shown.
    fun viewAppDetail(idPrograma: Int) {
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, AppDetailsFragment.newInstance(null, idPrograma))
            .addToBackStack(null)
            .commit()
    }

    inner class UpdateStatus(val packagename: String?) : Runnable {
        override fun run() {
            detail()?.UpdateStatus(packagename)?.run()
        }
    }

    inner class UpdateRootInstalling(val packagename: String, val resultCode: Int) : Runnable {
        override fun run() {
            detail()?.UpdateRootInstalling(packagename, resultCode)?.run()
        }
    }

    inner class UpdateUI(val code: Int, val download: Download?) : Runnable {
        override fun run() {
            detail()?.UpdateUI(code, download)?.run()
        }
    }

    fun reloadFragment() {
        detail()?.reloadFragment()
    }
}
