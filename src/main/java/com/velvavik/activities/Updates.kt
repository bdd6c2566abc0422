// Smallest class that compiles, until the issue that writes this screen does.
package com.velvavik.activities

class Updates : BaseActivity() {
    inner class LoadAppsRunnable : Runnable {
        override fun run() {}
    }

    inner class UpdateRootInstalling(val packagename: String, val resultCode: Int) : Runnable {
        override fun run() {}
    }

    inner class ExecuteIniTracking : Runnable {
        override fun run() {}
    }

    inner class ExecuteEndTracking : Runnable {
        override fun run() {}
    }
}
