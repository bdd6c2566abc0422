/*
 * Sets the adapter's download-all control from the flags: hidden without active data, install-all
 * or hidden (per showInstallAll) when outdated downloaded apps exist, otherwise download-all; with
 * no adapter nothing happens.
 */
package com.velvavik.activities

class UpdatesAllStatusCoroutine(
    private val isActiveData: Boolean,
    private val hasOutdatedDownloadedApps: Boolean,
    private val updates: Updates
) {
    fun execute() {
        if (isActiveData) {
            if (hasOutdatedDownloadedApps) {
                if (updates.showInstallAll) {
                    updates.updatesAdapter?.setDownloadAllStatusInstallAll()
                } else {
                    updates.updatesAdapter?.setDownloadAllInvisible()
                }
            } else {
                updates.updatesAdapter?.setDownloadAllStatusDownloadAll()
            }
        } else {
            updates.updatesAdapter?.setDownloadAllInvisible()
        }
    }
}
