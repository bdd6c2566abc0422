package com.velvavik.listener

import android.view.View

/**
 * A tap or long press on an installed app's row, given by the row's view and adapter position.
 */
interface AppClickListener {
    fun onRowClicked(view: View, position: Int)
    fun onRowLongClicked(view: View, position: Int)
}
