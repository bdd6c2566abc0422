// Smallest class that compiles, until the issue that writes this screen does.
package com.velvavik.activities

class AppDetailActivity : BaseActivity() {
    inner class UpdateStatus(val packagename: String?) : Runnable {
        override fun run() {}
    }

    inner class UpdateRootInstalling(val packagename: String, val resultCode: Int) : Runnable {
        override fun run() {}
    }
}
