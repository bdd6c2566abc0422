/*
 * Describes a storage volume, which counts as mounted only when state equals
 * Environment.MEDIA_MOUNTED.
 */
package com.velvavik.core.models

import android.os.Environment

class StorageInfo(var path: String?) {
    var state: String? = null
    var isRemovable = false
    var freeStorage: Long = 0
    val isMounted: Boolean
        get() = Environment.MEDIA_MOUNTED == state
}
