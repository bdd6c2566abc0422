// Smallest class that compiles, until the issue that writes this screen does.
package com.velvavik.activities

class MyDownloads : BaseActivity() {
    inner class UpdateRootInstalling(val resultCode: Int) : Runnable {
        override fun run() {}
    }

    inner class UpdateAdapter(val resultCode: Int) : Runnable {
        override fun run() {}
    }
}
