package com.velvavik.activities

import kotlin.jvm.internal.Ref

/**
 * Hands the badge counts that MainActivity reads off the main thread back to its views (posted
 * through CounterUpdateRunnable).
 */
object CountRefreshDelay {
    @JvmStatic
    fun postCountUpdate(activity: MainActivity, updatesCount: Ref.IntRef, downloadsCount: Ref.IntRef) {
        activity.setNotificatorsCount(updatesCount.element, downloadsCount.element)
    }
}
