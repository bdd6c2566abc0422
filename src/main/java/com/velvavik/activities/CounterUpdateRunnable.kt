/*
 * Wraps a MainActivity and two shared IntRef counters in a Runnable that passes them to
 * CountRefreshDelay.postCountUpdate.
 */
package com.velvavik.activities

import kotlin.jvm.internal.Ref

class CounterUpdateRunnable(
    @JvmField val activity: MainActivity,
    @JvmField val firstCounter: Ref.IntRef,
    @JvmField val secondCounter: Ref.IntRef): Runnable {

    override fun run() {
        CountRefreshDelay.postCountUpdate(activity, firstCounter, secondCounter)
    }
}
