package com.velvavik

import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor

/**
 * What work-testing's WorkManagerTestInitHelper does (work-testing is not served for 2.8.x):
 * synchronous executors + in-memory database, installed as the WorkManager delegate
 * (re-installable per test, unlike WorkManager.initialize()).
 */
object TestWorkManager {
    /** [synchronous] false keeps WorkManager's own threads, as the app's MyWorkManagerInitializer does. */
    fun init(context: Context, synchronous: Boolean = true) {
        val sync = SynchronousExecutor()
        val builder = Configuration.Builder()
        if (synchronous) builder.setExecutor(sync).setTaskExecutor(sync)
        val config = builder
            .setMinimumLoggingLevel(Log.DEBUG)
            // Robolectric leaves the context's ApplicationInfo.processName null when the manifest has
            // application meta-data, so WorkManager would take this for a secondary process.
            .setDefaultProcessName(context.packageName)
            .build()
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor), true)
        )
    }

    fun close() {
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
    }
}
