package com.velvavik.listener

/**
 * Taps on the old versions list: a row's action button or report icon (both give the adapter
 * position), and the pager row's back and forward arrows.
 */
interface OldVersionClickListener {
    fun onActionClicked(position: Int)
    fun onVirusTotalReportClicked(oldVersionId: Int)
    fun onPreviousPage()
    fun onNextPage()
}
