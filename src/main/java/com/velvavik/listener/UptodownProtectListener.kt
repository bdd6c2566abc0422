package com.velvavik.listener

/**
 * A tap on the protect card of the installed apps list.
 */
interface UptodownProtectListener {
    fun onProtectClicked()
}
