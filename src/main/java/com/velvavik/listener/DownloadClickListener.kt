package com.velvavik.listener

/**
 * Taps on a download row and on its cancel button, by adapter position.
 */
interface DownloadClickListener {
    fun onRowClicked(position: Int)
    fun onCancelDownload(position: Int)
}
