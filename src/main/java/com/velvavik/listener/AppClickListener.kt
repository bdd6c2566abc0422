package com.velvavik.listener

import android.view.View

/** Clicks on a row of installed apps (AppsViewHolder), by adapter position. */
interface AppClickListener {
    fun onRowClicked(view: View, position: Int)
    fun onRowLongClicked(view: View, position: Int)
}
