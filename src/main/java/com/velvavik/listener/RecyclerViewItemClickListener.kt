package com.velvavik.listener

/**
 * A tap on a list row, given by its adapter position.
 */
interface RecyclerViewItemClickListener {
    fun onRowClicked(position: Int)
}
