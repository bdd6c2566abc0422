/*
 * Reloads the updates list and then, whether or not loading threw, ends the loading state.
 */
package com.velvavik.activities

import android.view.View

class UpdatesRefreshCoroutine(private val updates: Updates) {

    fun execute() {
        try {
            try {
                updates.loadUpdates()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } finally {
            // Bloque finally, siempre se ejecuta
            if (updates.loadingLayout == null) {
                updates.finishLoadingUpdates()
            } else {
                updates.loadingLayout?.visibility = View.GONE
                updates.launchAsyncTaskCheckUptodownProtect()
                updates.finishLoadingUpdates()
            }
        }
    }
}
