package com.velvavik.listener

/** Clicks on a row of pending updates (UpdatesViewHolder), by adapter position. */
interface UpdateClickListener {
    fun onRowClicked(position: Int)
    fun onRowLongClicked(position: Int)
    fun onAppButtonClicked(position: Int)
}
