package com.velvavik.listener

/**
 * A tap or long press on an outdated app's row, or on its download/update button, given by the
 * row's adapter position.
 */
interface UpdateClickListener {
    fun onRowClicked(position: Int)
    fun onRowLongClicked(position: Int)
    fun onAppButtonClicked(position: Int)
}
