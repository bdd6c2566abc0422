/*
 * Fills MoreInfo's languages section with one TextView per language. It hands the section a click
 * listener built from the list, the arrow icon, the activity and the section. The companion
 * functions forward the toggle and the scroll to MoreInfo's own static helpers.
 */
package com.velvavik.activities

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.velvavik.R
import com.velvavik.util.StaticResources

/**
 * Shows MoreInfo's languages section once the languages have loaded: one row each in a list that
 * the section's header opens and closes. No languages hide the section.
 */
class LanguagesDisplayCoroutine(private val moreInfo: MoreInfo, private val languages: ArrayList<String>) {
    operator fun invoke() {
        val section = moreInfo.findViewById<RelativeLayout>(R.id.rl_languages_more_info)
        if (languages.isEmpty()) {
            section.visibility = View.GONE
            return
        }
        val list = moreInfo.findViewById<LinearLayout>(R.id.ll_languages_more_info)
        // Rows are appended to whatever the list already holds, in the order of the languages
        // list.
        for (language in languages) {
            val row = TextView(moreInfo)
            row.text = language
            // Each row gets 4 dp of padding above and below, converted to pixels.
            row.setPadding(0, StaticResources.dpToPx(4), 0, StaticResources.dpToPx(4))
            list.addView(row)
        }
        section.setOnClickListener(
            MoreInfoLayoutClickListener(list, moreInfo.findViewById(R.id.iv_languages_more_info), moreInfo, section)
        )
    }

    companion object {
        @JvmStatic
        fun scrollToLayout(moreInfo: MoreInfo, section: RelativeLayout) {
            MoreInfo.scrollToLayout(moreInfo, section)
        }

        @JvmStatic
        fun onLanguageToggleClick(list: LinearLayout, arrow: ImageView, moreInfo: MoreInfo, section: RelativeLayout, view: View) {
            // The runnable built from the activity and the section is passed to MoreInfo.toggle
            // together with the list and the arrow.
            MoreInfo.toggle(list, arrow, section, MoreInfoContainerTaskRunnable(moreInfo, section))
        }
    }
}
