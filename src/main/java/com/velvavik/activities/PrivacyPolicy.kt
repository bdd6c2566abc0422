/*
 * Shows one static text screen, where the boolean extra "dmca" picks both the toolbar title and
 * the body string. The privacy policy is shown when the extra is absent or false. The toolbar's
 * back arrow goes through a listener to onBackClick, which finishes the activity.
 */
package com.velvavik.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.velvavik.R

/** The privacy policy, or the DMCA notice when opened with the extra "dmca" (from the app detail). */
class PrivacyPolicy : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy_policy)
        val dmca = intent.getBooleanExtra("dmca", false)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_privacy)
        toolbar.setNavigationIcon(R.drawable.vector_arrow_angle_left)
        toolbar.setNavigationOnClickListener(PrivacyPolicyClickListener(this))
        // Title and body are chosen by the same flag, so they always match.
        toolbar.title = getString(if (dmca) R.string.dmca_title else R.string.privacy_policy_title)
        findViewById<TextView>(R.id.tv_text_privacy).setText(if (dmca) R.string.dmca_text else R.string.privacy_policy_text)
    }

    companion object {
        @JvmStatic
        fun onBackClick(activity: PrivacyPolicy, view: View) {
            activity.finish()
        }
    }
}
