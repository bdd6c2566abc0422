/*
 * Describes one storage volume, which counts as mounted only when state equals
 * Environment.MEDIA_MOUNTED.
 */
package com.velvavik.models

import android.os.Environment

class StorageInfo(var path: String?) {
    var state: String? = null
    var freeStorage: Long= 0
    var isRemovable: Boolean = false

    val isMounted: Boolean
        get() = Environment.MEDIA_MOUNTED == this.state
}
