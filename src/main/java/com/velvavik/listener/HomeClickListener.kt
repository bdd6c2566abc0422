package com.velvavik.listener

import android.view.View
import com.velvavik.models.AppInfo
import com.velvavik.models.Category

/**
 * Taps on the home, category and search lists: an app (with its list position when the row knows
 * it), the program of the day, a category, and the "see more" of a top or recent row.
 */
interface HomeClickListener {
    fun onAppInfoClicked(view: View, app: AppInfo)
    fun onAppInfoClicked(view: View, app: AppInfo, position: Int)
    fun onProgramDayClicked(view: View)
    fun onCategoryClicked(category: Category)
    fun onSeeMoreTop(category: Category)
    fun onSeeMoreRecent(category: Category)
}
