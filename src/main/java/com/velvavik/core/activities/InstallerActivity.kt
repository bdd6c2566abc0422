// Smallest class that compiles, until the issue that writes this screen does.
package com.velvavik.core.activities

import androidx.appcompat.app.AppCompatActivity

open class InstallerActivity : AppCompatActivity() {
    fun installingApk() {}
}
