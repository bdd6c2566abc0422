package com.velvavik.tv.ui.activity

import android.content.Intent
import androidx.leanback.widget.Presenter
import com.velvavik.R
import com.velvavik.activities.BaseActivity
import com.velvavik.models.AppInfo

/**
 * Base of the TV screens: the phone screens' base (activity stack, receivers, language, active
 * flag), plus opening an app's detail from a card.
 */
open class TvBaseActivity : BaseActivity() {

    /** Opens the detail screen of the clicked card's app. */
    fun startTvAppDetail(appInfo: AppInfo, holder: Presenter.ViewHolder?) {
        val intent = Intent(this, TvAppDetailActivity::class.java)
        intent.putExtra("appInfo", appInfo)
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }
}
