// Smallest class that compiles, until the issue that writes this screen does.
package com.velvavik.activities

import com.velvavik.fragments.AppDetailsFragment

class AppDetailActivity : BaseActivity() {
    // Another app's detail (a similar app tapped in this screen) replaces the one shown.
    fun viewAppDetail(idPrograma: Int) {
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, AppDetailsFragment.newInstance(null, idPrograma))
            .addToBackStack(null)
            .commit()
    }

    inner class UpdateStatus(val packagename: String?) : Runnable {
        override fun run() {}
    }

    inner class UpdateRootInstalling(val packagename: String, val resultCode: Int) : Runnable {
        override fun run() {}
    }

    inner class UpdateUI(val code: Int, val download: com.velvavik.models.Download?) : Runnable {
        override fun run() {}
    }

    fun reloadFragment() {}
}
