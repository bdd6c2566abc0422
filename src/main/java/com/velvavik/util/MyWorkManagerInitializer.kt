/*
 * Initializes WorkManager with a default-built configuration when onCreate runs, then returns
 * true.
 */
package com.velvavik.util

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager

class MyWorkManagerInitializer : DummyContentProvider() {
    override fun onCreate(): Boolean {
        val myConfig = Configuration.Builder().build()
        WorkManager.initialize(context!!, myConfig)
        return true
    }
}
