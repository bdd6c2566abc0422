package com.velvavik.tv.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.leanback.widget.Presenter
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.core.activities.CoreBaseActivity
import com.velvavik.models.AppInfo
import com.velvavik.util.StaticResources

/**
 * Base of the TV screens. Like the phone screens' base it keeps the screen on the activity stack
 * the receivers read, the active flag they check, and the package to drop from the database after
 * an uninstall.
 */
open class TvBaseActivity : CoreBaseActivity() {
    var active = false
    var packageNameToDeleteFromDataBase: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StaticResources.activity_stack.add(this)
    }

    override fun onDestroy() {
        StaticResources.activity_stack.remove(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        active = true
        (application as UptodownApp).onActivityResumed()
    }

    override fun onPause() {
        super.onPause()
        active = false
        (application as UptodownApp).onActivityPaused()
    }

    override fun onStoragePermissionGranted() {
    }

    override fun onStoragePermissionDenied() {
    }

    override fun onSDCardStoragePermissionGranted() {
    }

    override fun onSDCardStoragePermissionGrantedWrongPath() {
    }

    override fun onSDCardStoragePermissionDenied() {
    }

    /** Opens the detail screen of the clicked card's app. */
    fun startTvAppDetail(appInfo: AppInfo, holder: Presenter.ViewHolder?) {
        val intent = Intent(this, TvAppDetailActivity::class.java)
        intent.putExtra("appInfo", appInfo)
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }
}
