package com.velvavik.listener

import com.velvavik.models.AppInfo

/**
 * Result of looking an app up by package name; null when the store does not have it.
 */
interface AsyncTaskGetProgramByPackagenameListener {
    fun onAppInfoReceived(appInfo: AppInfo?)
}
